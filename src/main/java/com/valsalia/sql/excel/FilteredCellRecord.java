package com.valsalia.sql.excel;

/**
 * This class reads a record covering a range of cells and collects the
 * formula cells that lie within this range.
 *
 */

class FilteredCellRecord extends BinaryRecord {

    /**The range of cells covered by this record. */
    private CellRange bounds;

    /**The accepted cells. */
    private com.valsalia.global.ObjectArrayList cells = new com.valsalia.global.ObjectArrayList();

    /**Constructor to create a record from data representation taken from BIFF file.
     */
    protected FilteredCellRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g, BiffWorkbook workbook) {
        // First and last row are two-byte values at 0 and 2. First and last column are single
        // unsigned bytes at 4 and 5.
        super(biffRecordId, g);

        // Get the range block from the record data.
        int startRow = g.getInt(0, 2);
        int endRow = g.getInt(2, 2);
        int startCol = g.getUnsignedByte(4);
        int endCol = g.getUnsignedByte(5);

        bounds = new CellRange(startRow, startCol, endRow, endCol);
    }

    /**
     * Bounds are inclusive. The cell's first index is checked against the column bounds and its
     * last index against the row bounds. Rejected cells are not stored.
     */
    protected boolean accept(FormulaCellRecord f) {
        // The cell is only kept if it lies within the range of this record.
        if (f.getFirstIndex() < bounds.firstRow ||
                f.getFirstIndex() > bounds.lastRow ||
                    f.getLastIndex() < bounds.firstColumn ||
                        f.getLastIndex() > bounds.lastColumn) {
            return false;
        }
        cells.add(f);
        return true;
    }

    /** Whether the cell is the first of the range, which the record follows in a sheet. */
    protected boolean startsAt(IndexSpan cell) {
        return cell.getFirstIndex() == bounds.firstRow && cell.getLastIndex() == bounds.firstColumn;
    }
}
