package com.valsalia.sql.excel;

/**
 * Cell range that additionally carries a sheet index.
 *
 */
class RangeHeaderRecord extends CellRange {
    protected int sheetIndex;

    /**
     * Sheet index and columns are written as two-byte values. Rows take two bytes in BIFF8 and one
     * byte otherwise, keeping only their low eight bits.
     */
    protected void writeData(com.valsalia.global.ByteArrayBuffer records, BiffWorkbook b) {
        records.writeShort(sheetIndex);
        records.writeShort(firstColumn);
        records.writeShort(lastColumn);
        if (b.isBiff8()) {
            records.writeShort(firstRow);
            records.writeShort(lastRow);
        } else {
            records.writeByte((byte) firstRow);
            records.writeByte((byte) lastRow);
        }
    }

    protected RangeHeaderRecord(int sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
        super(firstRow, firstCol, lastRow, lastCol);
        sheetIndex = sheet;
    }
}
