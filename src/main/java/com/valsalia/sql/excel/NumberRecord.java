/*
 * Stores one double as the 8 raw bytes of its IEEE 754 bit pattern, read from offset 0 on parsing
 * and written the same way by serialize.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;

/** Double record for Excel file. */
class NumberRecord extends ContinuableRecord {
    protected double value;

    protected NumberRecord(int recordType, ByteArrayBuffer r) {
        super(recordType);
        value = Double.longBitsToDouble(r.getLong(0, 8));
    }

    protected NumberRecord(int recordType, double value) {
        super(recordType);
        this.value = value;
    }

    protected byte[] serialize(BiffWorkbook out) {
        byte[] b = new byte[8];
        // doubleToLongBits writes every NaN with the same canonical bit pattern.
        IntBytes.putLong(Double.doubleToLongBits(value), b, 0, 8);
        return b;
    }
}
