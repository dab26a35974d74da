package com.valsalia.sql.excel;

/**
 * This class represents the BIFF record defining the dimensions of a sheet.
 *
 */
class DimensionsRecord extends ContinuableRecord {

    /**Index of the first row. */
    protected int firstRow;

    /**Index of the first column. */
    protected int firstCol;

    /**
     * Only first row and column are written and all other bytes stay zero. BIFF8 uses 14 bytes,
     * with a four-byte row at 4 and the column at 10. Older versions use 10 bytes, with two-byte
     * fields at 2 and 6.
     */
    protected byte[] serialize(BiffWorkbook workbook) {
        byte[] data = null;
        if (workbook.isBiff8()) {
            data = new byte[14];
            com.valsalia.global.IntBytes.putInt(firstRow,
                                         data,
                                         4,
                                         4);
            com.valsalia.global.IntBytes.putInt(firstCol,
                                         data,
                                         10,
                                         2);
        } else {
            data = new byte[10];
            com.valsalia.global.IntBytes.putInt(firstRow,
                                         data,
                                         2,
                                         2);
            com.valsalia.global.IntBytes.putInt(firstCol,
                                         data,
                                         6,
                                         2);
        }
        return data;
    }

    /**Constructor setting up this record for a given dimension.
     * @param firstRow Index of the first row.
     * @param firstCol Index of the first column.
     */
    protected DimensionsRecord(int firstRow, int firstCol) {
        super(0x200);
        this.firstRow = firstRow;
        this.firstCol = firstCol;
    }

    /**
     * Constructor needed for BIFF record constructor interface.
     *
     */
    protected DimensionsRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g) {
        // Any size other than 10 is read with the BIFF8 layout, which needs at least 12 bytes.
        super(biffRecordId);
        // A record of 10 bytes uses the short layout, otherwise rows are stored with four bytes.
        if (g.size() == 10) {
            firstRow = g.getInt(2, 2);
            firstCol = g.getInt(6, 2);
        } else {
            firstRow = g.getInt(4, 4);
            firstCol = g.getInt(10, 2);
        }
    }
}
