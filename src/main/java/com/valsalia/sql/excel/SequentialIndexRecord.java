/*
 * Builds a record of type 317 holding the indexes 1 to length in order. It serializes them as
 * consecutive 16-bit values with no count prefix.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.IntBytes;

class SequentialIndexRecord extends ContinuableRecord
{
    private int[] indexes;
    
    protected SequentialIndexRecord(final int length) {
        super(317);
        this.indexes = new int[length];
        for (int i = 0; i < length; ++i) {
            this.indexes[i] = i + 1;
        }
    }
    
    @Override
    protected byte[] serialize(final BiffWorkbook workbook) {
        // Length 3 gives 6 bytes holding 1, 2 and 3; length 0 gives an empty array.
        final byte[] buf = new byte[this.indexes.length * 2];
        for (int i = 0; i < this.indexes.length; ++i) {
            IntBytes.putInt(this.indexes[i], buf, i * 2, 2);
        }
        return buf;
    }
}
