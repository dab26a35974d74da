package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ObjectArrayList;

class CellRangeListRecord extends ContinuableRecord
{
    private int firstIndex;
    private int secondIndex;
    private ObjectArrayList ranges;
    
    /**
     * Starts with no ranges, firstIndex 0 and secondIndex 55.
     */
    protected CellRangeListRecord() {
        super(239);
        this.secondIndex = 55;
        this.ranges = new ObjectArrayList(0);
    }
    
    protected CellRangeListRecord(final int type, final ByteArrayBuffer data) {
        super(type);
        this.firstIndex = data.getInt(0, 2);
        this.secondIndex = data.getInt(2, 2);
        final int numRanges = data.getInt(4, 2);
        this.ranges = new ObjectArrayList(numRanges);
        int index = 6;
        // Each range takes 6 bytes: 2-byte first and last column, then 1-byte first and last row
        // read unsigned. Rows therefore lie in 0 to 255.
        for (int i = 0; i < numRanges; ++i) {
            final int firstColumn = data.getInt(index, 2);
            final int lastColumn = data.getInt(index + 2, 2);
            final int firstRow = data.getUnsignedByte(index + 4);
            final int lastRow = data.getUnsignedByte(index + 5);
            index += 6;
            this.ranges.add(new CellRange(firstColumn, firstRow, lastColumn, lastRow));
        }
    }
    
    @Override
    protected byte[] serialize(final BiffWorkbook workbook) {
        final ByteArrayBuffer out = new ByteArrayBuffer();
        out.writeShort(this.firstIndex);
        out.writeShort(this.secondIndex);
        out.writeShort(this.ranges.size());
        for (int i = 0; i < this.ranges.size(); ++i) {
            final CellRange range = (CellRange)this.ranges.get(i);
            out.writeShort(range.firstColumn);
            out.writeShort(range.lastColumn);
            // Rows are cast to one byte, so values above 255 keep only their low 8 bits.
            out.writeByte((byte)range.firstRow);
            out.writeByte((byte)range.lastRow);
        }
        return out.toByteArray();
    }
}
