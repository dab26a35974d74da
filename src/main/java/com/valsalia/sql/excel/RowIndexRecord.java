package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntList;

 class RowIndexRecord extends ContinuableRecord
{
    protected int position;
    private int startOffset;
    private int endOffset;
    protected int flags;
    private IntList bitSet;
    
    protected void markRange(final int rangeStartOffset, final int rangeEndOffset) {
        this.bitSet.set(rangeStartOffset, rangeEndOffset);
    }
    
    protected RowIndexRecord(final int recordID, final ByteArrayBuffer data, final BiffWorkbook workbook) {
        super(recordID);
        // Reading starts at offset 4, and the leading 4 bytes are not stored. serialize writes
        // those 4 bytes through skip.
        int index = 4;
        // BIFF8 stores the two offsets in 4 bytes each; older formats use 2 bytes each.
        if (workbook.isBiff8()) {
            this.startOffset = data.getInt(index, 4);
            index += 4;
            this.endOffset = data.getInt(index, 4);
            index += 4;
        }
        else {
            this.startOffset = data.getInt(index, 2);
            index += 2;
            this.endOffset = data.getInt(index, 2);
            index += 2;
        }
        this.flags = data.getInt(index, 4);
        index += 4;
        // One 32-bit word per 32 positions, rounded up. Offsets 0 to 100 give 3 full words plus 1
        // for the remainder of 4, so 4 words.
        int bitSetSize = (this.endOffset - this.startOffset) / 32;
        if ((this.endOffset - this.startOffset) % 32 != 0) {
            ++bitSetSize;
        }
        this.bitSet = new IntList(bitSetSize);
        for (int i = 0; i < bitSetSize; ++i) {
            this.bitSet.add(data.getInt(index, 4));
            index += 4;
        }
    }
    
    /**
     * startOffset stays 0 and every word starts as 0.
     */
    protected RowIndexRecord(final int maxRows) {
        super(523);
        this.endOffset = maxRows;
        int bitSetSize = (this.endOffset - this.startOffset) / 32;
        if ((this.endOffset - this.startOffset) % 32 != 0) {
            ++bitSetSize;
        }
        this.bitSet = new IntList(bitSetSize);
        for (int i = 0; i < bitSetSize; ++i) {
            this.bitSet.add(0);
        }
    }
    
    @Override
    protected byte[] serialize(final BiffWorkbook workbook) {
        final ByteArrayBuffer out = new ByteArrayBuffer(256);
        out.setSize(4);
        if (workbook.isBiff8()) {
            out.writeInt(this.startOffset);
            out.writeInt(this.endOffset);
        }
        else {
            out.writeShort(this.startOffset);
            out.writeShort(this.endOffset);
        }
        out.writeInt(this.flags);
        // Writes exactly the words held, so reading back needs the offsets to match the word
        // count.
        for (int i = 0; i < this.bitSet.size(); ++i) {
            out.writeInt(this.bitSet.get(i));
        }
        return out.toByteArray();
    }
}
