/*
 * Reads and writes a fixed 12-byte record for a run of columns from firstColumn to lastColumn,
 * with a width, a format index and option bits, where bit 0 marks the run as hidden. A run can be
 * parsed from a stream, created for a single column, or copied from another run with new bounds.
 * Equality and hashing use the bounds, the format index, the width and the hidden bit, and ignore
 * the other option bits.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.IntBytes;
import com.valsalia.global.ByteArrayBuffer;

class ColumnInfo extends ContinuableRecord
{
  protected int signature = -80298029;
  protected int reservedOne;
  protected int reservedTwo;
  protected int firstColumn;
  protected int lastColumn;
  protected int xfIndex;
  protected int charWidth;
  private int options;
  
  private boolean isHidden()
  {
    return (options & 0x1) != 0;
  }
  
  protected ColumnInfo(int type, ByteArrayBuffer stream) {
    super(type);
    // Each field is a 2-byte value at a fixed offset of 0, 2, 4, 6 or 8 in the record body.
    firstColumn = stream.getInt(0, 2);
    lastColumn = stream.getInt(2, 2);
    // the width is stored in 1/256 of a character
    charWidth = (stream.getInt(4, 2) / 256);
    xfIndex = stream.getInt(6, 2);
    this.options = stream.getInt(8, 2);
  }
  
  /**
   * Covers exactly one column, and options stays zero, so the run is not hidden.
   */
  protected ColumnInfo(int index, int charWidth, BiffWorkbook workbook) {
    super(125);
    this.firstColumn = index;
    this.lastColumn = index;
    this.charWidth = charWidth;
    xfIndex = workbook.getDefaultDateFormatIndex();
  }
  
  /**
   * Width, format index and every option bit come from source, and only the bounds come from the
   * arguments.
   */
  protected ColumnInfo(ColumnInfo source, int extraColumns, int columns) {
    super(125);
    firstColumn = extraColumns;
    lastColumn = columns;
    this.charWidth = source.charWidth;
    xfIndex = source.xfIndex;
    options = source.options;
  }
  
  protected byte[] serialize(BiffWorkbook workbook) {
    // Bytes 10 and 11 are always left zero.
    byte[] bytes = new byte[12];
    IntBytes.putInt(firstColumn, bytes, 0, 2);
    IntBytes.putInt(lastColumn, bytes, 2, 2);
    // The read divided by 256 with truncation, so a stored width of 2600 reads as 10 and is
    // written back here as 2560.
    IntBytes.putInt(charWidth * 256, bytes, 4, 2);
    IntBytes.putInt(xfIndex, bytes, 6, 2);
    IntBytes.putInt(options, bytes, 8, 2);
    return bytes;
  }
  
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ColumnInfo)) {
      return false;
    }
    ColumnInfo that = (ColumnInfo)obj;
    // Only the hidden bit of options takes part, which matches the fields that hashCode combines.
    return (firstColumn == that.firstColumn) && (lastColumn == that.lastColumn) && 
      (xfIndex == that.xfIndex) && (charWidth == that.charWidth) && (isHidden() == that.isHidden());
  }
  
  public int hashCode() {
    int result = 0;
    result = 31 * result + firstColumn;
    result = 31 * result + lastColumn;
    result = 31 * result + xfIndex;
    result = 31 * result + charWidth;
    result = 31 * result + (isHidden() ? 1 : 0);
    return result;
  }
}
