/*
 * Holds a count-prefixed list of 16-bit indexes for record type 27. In BIFF8 each entry also
 * carries two more 16-bit values, kept in parallel lists. Both the parsing constructor and
 * serialize pick the entry width, 6 bytes or 2, from workbook.isBiff8(), so data parsed and
 * written with workbooks of the same kind keeps its layout. The count written is always the size
 * of indexes; the parallel lists only fill the extra slots.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;
import com.valsalia.global.IntList;

 class IndexListRecord extends ContinuableRecord
{
    protected IntList indexes;
    private IntList firstValues;
    private IntList secondValues;
    
    /**
     * The parallel lists exist only for BIFF8; otherwise they stay null.
     */
    protected IndexListRecord(final BiffWorkbook workbook) {
        super(27);
        this.indexes = new IntList();
        if (workbook.isBiff8()) {
            this.firstValues = new IntList();
            this.secondValues = new IntList();
        }
    }
    
    protected IndexListRecord(final int type, final ByteArrayBuffer data, final BiffWorkbook workbook) {
        super(type);
        final int recordCount = data.getInt(0, 2);
        this.indexes = new IntList(recordCount);
        // Entries start after the 2-byte count, so in BIFF8 entry i sits at offset 2 + 6i.
        int index = 2;
        if (workbook.isBiff8()) {
            this.firstValues = new IntList(recordCount);
            this.secondValues = new IntList(recordCount);
            for (int i = 0; i < recordCount; ++i) {
                this.indexes.add(data.getInt(index, 2));
                this.firstValues.add(data.getInt(index + 2, 2));
                this.secondValues.add(data.getInt(index + 4, 2));
                index += 6;
            }
        }
        else {
            for (int i = 0; i < recordCount; ++i) {
                this.indexes.add(data.getInt(index, 2));
                index += 2;
            }
        }
    }
    
    @Override
    protected byte[] serialize(final BiffWorkbook workbook) {
        byte[] tmpBuffer;
        if (workbook.isBiff8()) {
            // Three indexes take 2 + 3*6 = 20 bytes here, and 2 + 3*2 = 8 bytes in the other form.
            tmpBuffer = new byte[2 + this.indexes.size() * 6];
            IntBytes.putInt(this.indexes.size(), tmpBuffer, 0, 2);
            int index = 2;
            for (int i = 0; i < this.indexes.size(); ++i) {
                IntBytes.putInt(this.indexes.get(i), tmpBuffer, index, 2);
                // The lists are null when the record was built for a non-BIFF8 workbook, and empty
                // when it was built for BIFF8 and only indexes were added. Each
                // entry then writes 0 in the middle slot, the array's default, and 255 in the last
                // slot.
                if (this.firstValues != null && i < this.firstValues.size()) {
                    // secondValues must hold at least as many entries as firstValues, since only
                    // the size of firstValues is checked.
                    IntBytes.putInt(this.firstValues.get(i), tmpBuffer, index + 2, 2);
                    IntBytes.putInt(this.secondValues.get(i), tmpBuffer, index + 4, 2);
                }
                else {
                    IntBytes.putInt(255, tmpBuffer, index + 4, 2);
                }
                index += 6;
            }
        }
        else {
            tmpBuffer = new byte[2 + this.indexes.size() * 2];
            IntBytes.putInt(this.indexes.size(), tmpBuffer, 0, 2);
            int index = 2;
            for (int i = 0; i < this.indexes.size(); ++i) {
                IntBytes.putInt(this.indexes.get(i), tmpBuffer, index, 2);
                index += 2;
            }
        }
        return tmpBuffer;
    }
}
