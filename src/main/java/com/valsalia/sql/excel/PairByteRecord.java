package com.valsalia.sql.excel;

/**
 * A simple BIFF record with two bytes of data.
 *
 */
class PairByteRecord extends ContinuableRecord {
    private byte firstByte;
    private byte secondByte;

    protected byte[] serialize(BiffWorkbook workbook) {
        byte[] data = new byte[2];
        data[0] = firstByte;
        data[1] = secondByte;
        return data;
    }

    /**
     * Reads only the first two bytes of the record data, so the buffer must hold at least two
     * bytes.
     */
    protected PairByteRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g) {
        super(biffRecordId);
        firstByte = g.getByte(0);
        secondByte = g.getByte(1);
    }

    /**
     * Sets up a new 2 byte record using the supplied bytes.
     *
     */
    protected PairByteRecord(int firstValue, int secondValue) {
        super(0xC1);
        // Only the low eight bits of each argument are kept, so 0x1FF is stored as 0xFF.
        firstByte = (byte) firstValue;
        secondByte = (byte) secondValue;
    }
}
