/*
 * Holds a row index record: the rows from firstRow up to endRow, a 4-byte value kept as
 * defaultWidthPosition, and one offset per block of 32 rows. When read, the row fields are 4 or 2
 * bytes wide depending on the BIFF version. When built for writing, it has one zero offset per
 * block, to be filled through setBlockOffset before serialize writes it.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntList;

 class RowIndexRecord extends ContinuableRecord
{
    protected int position;
    private int firstRow;
    private int endRow;
    protected int defaultWidthPosition;
    private IntList blockOffsets;
    
    protected void setBlockOffset(final int block, final int offset) {
        // block ranges over the blocks counted at construction, from 0 to blockCount - 1.
        this.blockOffsets.set(block, offset);
    }
    
    protected RowIndexRecord(final int recordID, final ByteArrayBuffer data, final BiffWorkbook workbook) {
        super(recordID);
        // Reading starts at offset 4, and the leading 4 bytes are not stored. serialize writes
        // those 4 bytes through skip.
        int index = 4;
        // BIFF8 stores the two rows in 4 bytes each; older formats use 2 bytes each.
        if (workbook.isBiff8()) {
            this.firstRow = data.getInt(index, 4);
            index += 4;
            this.endRow = data.getInt(index, 4);
            index += 4;
        }
        else {
            this.firstRow = data.getInt(index, 2);
            index += 2;
            this.endRow = data.getInt(index, 2);
            index += 2;
        }
        this.defaultWidthPosition = data.getInt(index, 4);
        index += 4;
        // One 32-bit offset per block of 32 rows, rounded up. Rows 0 to 100 give 3 full blocks plus
        // 1 for the remainder of 4, so 4 offsets.
        int blockCount = (this.endRow - this.firstRow) / 32;
        if ((this.endRow - this.firstRow) % 32 != 0) {
            ++blockCount;
        }
        this.blockOffsets = new IntList(blockCount);
        for (int i = 0; i < blockCount; ++i) {
            this.blockOffsets.add(data.getInt(index, 4));
            index += 4;
        }
    }
    
    /**
     * firstRow stays 0 and every block offset starts as 0.
     */
    protected RowIndexRecord(final int maxRows) {
        // Builds a record of type 523 for writing. maxRows 64 gives 2 blocks, 65 gives 3, and 0
        // gives none.
        super(523);
        this.endRow = maxRows;
        int blockCount = (this.endRow - this.firstRow) / 32;
        if ((this.endRow - this.firstRow) % 32 != 0) {
            ++blockCount;
        }
        this.blockOffsets = new IntList(blockCount);
        for (int i = 0; i < blockCount; ++i) {
            this.blockOffsets.add(0);
        }
    }
    
    @Override
    protected byte[] serialize(final BiffWorkbook workbook) {
        final ByteArrayBuffer out = new ByteArrayBuffer(256);
        // The row fields follow at offset 4, in the width the reading constructor expects for the
        // workbook's version.
        out.setSize(4);
        if (workbook.isBiff8()) {
            out.writeInt(this.firstRow);
            out.writeInt(this.endRow);
        }
        else {
            out.writeShort(this.firstRow);
            out.writeShort(this.endRow);
        }
        out.writeInt(this.defaultWidthPosition);
        // Writes exactly the offsets held, so reading back needs the rows to match the offset
        // count.
        for (int i = 0; i < this.blockOffsets.size(); ++i) {
            out.writeInt(this.blockOffsets.get(i));
        }
        return out.toByteArray();
    }
}
