package com.valsalia.sql.excel;

import com.valsalia.global.ByteStream;
import com.valsalia.global.IntBytes;

class DimensionRecord extends ContinuableRecord {
    private int rowFirst, rowLast;
    private int colFirst, colLast;

    /**
     * All four bounds start at 0.
     */
    protected DimensionRecord() {
        super(0x0080);
    }

    /**
     * Four two-byte fields at offsets 0, 2, 4 and 6. serialize writes the same layout back.
     */
    protected DimensionRecord(int recordType, ByteStream record) {
        super(recordType);
        rowFirst = record.readInt(0, 2);
        rowLast = record.readInt(2, 2);
        colFirst = record.readInt(4, 2);
        colLast = record.readInt(6, 2);
    }

    protected byte[] serialize(BiffWorkbook out) {
        byte[] b = new byte[8];
        IntBytes.writeInt(rowFirst, b, 0, 2);
        IntBytes.writeInt(rowLast, b, 2, 2);
        IntBytes.writeInt(colFirst, b, 4, 2);
        IntBytes.writeInt(colLast, b, 6, 2);
        return b;
    }
}
