/*
 * Holds two leading 16-bit values and a list of CellRange entries, and parses and writes one
 * layout: the two values, a 16-bit range count, then 6 bytes per range. serialize writes the count
 * from the list size, so the count always matches the entries that follow.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ObjectArrayList;

class CellRangeListRecord extends ContinuableRecord
{
    private int firstIndex;
    private int secondIndex;
    private ObjectArrayList ranges;
    
    /**
     * Builds an empty record of type 239 whose second value is 55. Serialized, it is 6 bytes long
     * with a range count of 0.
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
        // Entries start after the 6-byte header. With 2 ranges they sit at offsets 6 and 12, and
        // the record needs 18 bytes.
        int index = 6;
        // Each range takes 6 bytes: 2-byte first and last row, then 1-byte first and last column
        // read unsigned. Columns therefore lie in 0 to 255.
        for (int i = 0; i < numRanges; ++i) {
            final int firstRow = data.getInt(index, 2);
            final int lastRow = data.getInt(index + 2, 2);
            final int firstColumn = data.getUnsignedByte(index + 4);
            final int lastColumn = data.getUnsignedByte(index + 5);
            index += 6;
            this.ranges.add(new CellRange(firstRow, firstColumn, lastRow, lastColumn));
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
            out.writeShort(range.firstRow);
            out.writeShort(range.lastRow);
            // Columns are cast to one byte, so values above 255 keep only their low 8 bits.
            out.writeByte((byte)range.firstColumn);
            out.writeByte((byte)range.lastColumn);
        }
        return out.toByteArray();
    }
}
