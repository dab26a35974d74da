/*
 * Reads and writes a type 0x0080 record of four 2-byte fields at offsets 0, 2, 4 and 6: first row,
 * last row, first column and last column.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;

class DimensionRecord extends ContinuableRecord {
    private int rowFirst, rowLast;
    private int colFirst, colLast;

    /**
     * All four bounds stay zero when the record is built this way.
     */
    protected DimensionRecord() {
        super(0x0080);
    }

    protected DimensionRecord(int recordType, ByteArrayBuffer record) {
        super(recordType);
        rowFirst = record.getInt(0, 2);
        rowLast = record.getInt(2, 2);
        colFirst = record.getInt(4, 2);
        colLast = record.getInt(6, 2);
    }

    /**
     * Writes the same 8-byte layout that the parsing constructor reads, so parsed bounds are
     * written back unchanged.
     */
    protected byte[] serialize(BiffWorkbook out) {
        byte[] b = new byte[8];
        IntBytes.putInt(rowFirst, b, 0, 2);
        IntBytes.putInt(rowLast, b, 2, 2);
        IntBytes.putInt(colFirst, b, 4, 2);
        IntBytes.putInt(colLast, b, 6, 2);
        return b;
    }
}
