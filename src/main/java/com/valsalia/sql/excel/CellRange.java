/*
 * Holds an inclusive rectangle of cell coordinates with value equality, an overlap test and a text
 * form built from its two corner addresses. The BorderSideWriter callbacks shift the bounds in
 * place as rows or columns are inserted or removed. hashCode depends on all four bounds, so a
 * range stored as a hash key must be taken out before a shift and put back afterwards.
 */
package com.valsalia.sql.excel;

class CellRange
  implements BorderSideWriter
{
  protected int firstRow;
  protected int firstColumn;
  protected int lastRow;
  protected int lastColumn;
  
  protected CellRange(int firstRow, int firstColumn, int lastRow, int lastColumn)
  {
    this.firstRow = firstRow;
    this.firstColumn = firstColumn;
    this.lastRow = lastRow;
    this.lastColumn = lastColumn;
  }
  
  public int hashCode() {
    // XOR of the four bounds, so ranges that hold the same numbers in different fields share a
    // hash; equals still tells them apart.
    return 65535 ^ firstRow ^ lastRow ^ firstColumn ^ lastColumn;
  }
  
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof CellRange)) {
      return false;
    }
    CellRange other = (CellRange)o;
    return (firstColumn == other.firstColumn) && (lastColumn == other.lastColumn) && (firstRow == other.firstRow) && (lastRow == other.lastRow);
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    CellReferenceUtil.appendCellAddress(buffer, firstRow, firstColumn);
    buffer.append('-');
    CellReferenceUtil.appendCellAddress(buffer, lastRow, lastColumn);
    return buffer.toString();
  }
  
  boolean intersects(CellRange other) {
    if (other == this) {
      return true;
    }
    // Both ends are inclusive, so ranges that share only one edge row or column intersect, e.g.
    // rows 0-3 and 3-5.
    if ((lastRow >= other.firstRow) && (firstRow <= other.lastRow) && (lastColumn >= other.firstColumn) && (firstColumn <= other.lastColumn))
    {
      return true;
    }
    return false;
  }
  
  public void rowInserted(int index) {
    if (index > lastRow) {
      return;
    }
    // Inserting at or above the first row moves the whole range down, and inserting inside it only
    // grows lastRow: rows 2-4 become 3-5 for an insert at 2 and 2-5 for an insert at 3.
    if (index <= firstRow) {
      firstRow += 1;
    }
    if (index <= lastRow) {
      lastRow += 1;
    }
  }
  
  public void rowRemoved(int index)
  {
    if (index > lastRow) {
      return;
    }
    // Comparisons are strict, so removing row 2 from rows 2-4 gives 2-3, removing row 0 gives 1-3,
    // and removing row 4 leaves the range unchanged.
    if (index < firstRow) {
      firstRow -= 1;
    }
    if (index < lastRow) {
      lastRow -= 1;
    }
  }
  
  public void columnInserted(int index)
  {
    if (index > lastColumn) {
      return;
    }
    // Same rules as rowInserted, applied to columns.
    if (index <= firstColumn) {
      firstColumn += 1;
    }
    if (index <= lastColumn) {
      lastColumn += 1;
    }
  }
  
  public void columnRemoved(int index)
  {
    if (index > lastColumn) {
      return;
    }
    // Same rules as rowRemoved, applied to columns.
    if (index < firstColumn) {
      firstColumn -= 1;
    }
    if (index < lastColumn) {
      lastColumn -= 1;
    }
  }
}
