package com.valsalia.sql.excel;

class CellRange
  implements BorderSideWriter
{
  protected int firstColumn;
  protected int firstRow;
  protected int lastColumn;
  protected int lastRow;
  
  protected CellRange(int firstColumn, int firstRow, int lastColumn, int lastRow)
  {
    this.firstColumn = firstColumn;
    this.firstRow = firstRow;
    this.lastColumn = lastColumn;
    this.lastRow = lastRow;
  }
  
  public int hashCode() {
    return 65535 ^ firstColumn ^ lastColumn ^ firstRow ^ lastRow;
  }
  
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof CellRange)) {
      return false;
    }
    CellRange other = (CellRange)o;
    return (firstRow == other.firstRow) && (lastRow == other.lastRow) && (firstColumn == other.firstColumn) && (lastColumn == other.lastColumn);
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    CellReferenceUtil.appendCellAddress(buffer, firstColumn, firstRow);
    buffer.append('-');
    CellReferenceUtil.appendCellAddress(buffer, lastColumn, lastRow);
    return buffer.toString();
  }
  
  boolean intersects(CellRange other) {
    if (other == this) {
      return true;
    }
    if ((lastColumn >= other.firstColumn) && (firstColumn <= other.lastColumn) && (lastRow >= other.firstRow) && (firstRow <= other.lastRow))
    {
      return true;
    }
    return false;
  }
  
  public void rowInserted(int index) {
    if (index > lastColumn) {
      return;
    }
    if (index <= firstColumn) {
      firstColumn += 1;
    }
    if (index <= lastColumn) {
      lastColumn += 1;
    }
  }
  
  public void rowRemoved(int index)
  {
    if (index > lastColumn) {
      return;
    }
    if (index < firstColumn) {
      firstColumn -= 1;
    }
    if (index < lastColumn) {
      lastColumn -= 1;
    }
  }
  
  public void columnInserted(int index)
  {
    if (index > lastRow) {
      return;
    }
    if (index <= firstRow) {
      firstRow += 1;
    }
    if (index <= lastRow) {
      lastRow += 1;
    }
  }
  
  public void columnRemoved(int index)
  {
    if (index > lastRow) {
      return;
    }
    if (index < firstRow) {
      firstRow -= 1;
    }
    if (index < lastRow) {
      lastRow -= 1;
    }
  }
}
