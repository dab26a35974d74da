package com.valsalia.sql.excel;

/**
 * Cell range that additionally carries a sheet index.
 *
 */
class RangeHeaderRecord extends CellRange {
    protected int sheetIndex;

    /**
     * Sheet index and rows are written as two-byte values. Columns take two bytes in BIFF8 and one
     * byte otherwise, keeping only their low eight bits.
     */
    protected void writeData(com.valsalia.global.ByteArrayBuffer records, BiffWorkbook b) {
        records.writeShort(sheetIndex);
        records.writeShort(firstRow);
        records.writeShort(lastRow);
        if (b.isBiff8()) {
            records.writeShort(firstColumn);
            records.writeShort(lastColumn);
        } else {
            records.writeByte((byte) firstColumn);
            records.writeByte((byte) lastColumn);
        }
    }

    protected RangeHeaderRecord(int sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
        super(firstRow, firstCol, lastRow, lastCol);
        sheetIndex = sheet;
    }
}
