/*
 * Holds the records of one worksheet of a BIFF workbook, lets callers replace or edit them, and
 * serializes them into a byte buffer. Setters store records built or parsed elsewhere, while
 * cell-format methods copy the cell's current XfRecord, change one attribute, find or add the copy
 * in the workbook and store the resulting index through setValue. Row and column insert or remove
 * methods shift notes, comment records, merged ranges, column spans and page breaks together.
 * writeSheet emits everything in a fixed order, creates default records for missing ones, and
 * back-patches a row index placeholder once block offsets are known. loadFromStream infers a SQL
 * column type from cell values and number formats.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.IntList;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.NamedMap;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueCodec;
import com.valsalia.sql.StyleRecord;
import com.valsalia.sql.StyleWriter;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Date;

class SheetWriter
  extends ExcelSheetBase
{

  /**
   * Marks the workbook's reader as modified. setName calls it after changing the sheet name
   * string.
   */
  protected void reset() {
    workbook.reader.markModified();
  }
  /**
   * Shared owner of extended formats, fonts and shared strings. Every record in this class is
   * written with it as context.
   */
  private BiffWorkbook workbook;
  private BofRecord bof;
  private BiffStringRecord strings;
  /**
   * ColumnInfo spans, each covering firstColumn..lastColumn. findColumn takes the first span that
   * covers an index, which is why setCellFormat and removeColumnEntries split spans rather than
   * adding overlapping ones.
   */
  private ObjectArrayList columns; // ColumnInfo
  private StandardRecord standardRecord;
  private PasswordRecord passwordRecord;
  private boolean protectedFlag;
  protected RowColumnRecord rowColumn;

  /**
   * Delegates the lookup to the sheet's string record, which setName also updates.
   */
  protected String lookupString(String value) {
    return strings.getString(value);
  }

  protected boolean hasEntries() {
    return strings.isHidden();
  }

  protected void setName(String value) throws SQLException {
    strings.setValue(value);
    reset();
  }

  protected void addColumn(ColumnInfo info) {
    columns.add(info);
  }

  private void removeColumn(ColumnInfo info) {
    columns.removeElement(info);
  }

  /**
   * Linear scan that returns the first span covering index, or null when none does. With spans
   * 0..2 and 5..9, index 6 returns the second span and index 3 returns null.
   */
  private ColumnInfo findColumn(int index) {
    for (int i = 0; i < this.columns.size(); i++) {
      ColumnInfo info = (ColumnInfo) this.columns.get(i);
      if (info.firstColumn <= index && info.lastColumn >= index) {
        return info;
      }
    }
    return null;
  }

  protected void setPrinterSettings(StandardRecord record) throws SQLException {
    standardRecord = record;
  }

  protected void setPassword(PasswordRecord record) throws SQLException {
    passwordRecord = record;
  }

  protected void setProtect(FlagRecord record) throws SQLException {
    protectedFlag = record.enabled;
  }

  /**
   * The base class receives the workbook and its reader handle. Every list is created empty, so
   * the add methods and the loops in writeSheet need no null checks. The dimensions start at 0,0.
   * listeners stays null until addSharedFormula runs.
   */
  protected SheetWriter(BiffWorkbook workbook, BiffStringRecord strings,
      BofRecord bofRecord) {
    super(workbook, workbook.reader.handle);
    this.workbook = workbook;
    this.strings = strings;
    this.bof = bofRecord;
    this.dimensions = new DimensionsRecord(0, 0);
    this.columns = new ObjectArrayList();
    this.comments = new ObjectArrayList();
    this.drawings = new ObjectArrayList();
    this.cells = new ObjectArrayList();
    this.hyperlinks = new ObjectArrayList();
    this.validationHeaders = new ObjectArrayList();
    this.validations = new ObjectArrayList();
  }

  /**
   * Reads dimensions.firstRow, the field that ensureRowCount and setDimensions write. addCellRange
   * compares ranges against this value.
   */
  protected int getLastRowIndex() {
    return dimensions.firstRow;
  }

  /**
   * Reads dimensions.firstCol, the field that ensureColumnCount and setDimensions write.
   */
  protected int getLastColumnIndex() {
    return dimensions.firstCol;
  }

  protected void ensureRowCount(int count) {
    dimensions.firstRow = count;
  }

  protected void ensureColumnCount(int count) {
    dimensions.firstCol = count;
  }

  /**
   * Copies only the two fields, so the dimensions object created in the constructor stays the one
   * that writeSheet writes.
   */
  protected void setDimensions(DimensionsRecord record) {
    dimensions.firstRow = record.firstRow;
    dimensions.firstCol = record.firstCol;
  }
  private FlagRecord horizontalCenter;
  private FlagRecord verticalCenter;

  /**
   * The record type selects the slot: 131 goes to horizontalCenter and 132 to verticalCenter.
   * Records of any other type are silently ignored. writeSheet builds a false record of the same
   * type for an empty slot.
   */
  protected void setCentering(FlagRecord record) {
    switch (record.recordType) {
    case 131:
      horizontalCenter = record;
      break;
    case 132:
      verticalCenter = record;
      break;
    }
  }
  private NumberRecord marginLeft;
  private NumberRecord marginRight;
  private NumberRecord marginTop;
  private NumberRecord marginBottom;

  /**
   * Types 38, 39, 40 and 41 fill the left, right, top and bottom slots in that order, and any
   * other type is ignored. writeSheet writes a margin only when it is set and differs from 0.75
   * for left and right or 1.0 for top and bottom.
   */
  protected void setMargin(NumberRecord record) {
    switch (record.recordType) {
    case 38:
      marginLeft = record;
      break;
    case 39:
      marginRight = record;
      break;
    case 40:
      marginTop = record;
      break;
    case 41:
      marginBottom = record;
      break;
    }
  }
  private BinaryRecord binaryRecord;

  protected void setCodeName(BinaryRecord record) {
    binaryRecord = record;
  }
  private ZoomScaleRecord zoomScale;

  protected void setZoom(ZoomScaleRecord record) {
    zoomScale = record;
  }
  private FlagRecord printHeaders;

  protected void setPrintHeaders(FlagRecord record) {
    printHeaders = record;
  }
  FlagRecord printGridlines;

  protected void setPrintGridlines(FlagRecord record) {
    printGridlines = record;
  }
  FlagRecord gridSet;

  protected void setGridSet(FlagRecord record) {
    gridSet = record;
  }
  private RecordBase calcMode;

  protected void setCalcMode(RecordBase record) {
    calcMode = record;
  }
  private RecordBase calcCount;

  protected void setCalcCount(RecordBase record) {
    calcCount = record;
  }
  private RecordBase refMode;

  protected void setRefMode(RecordBase record) {
    refMode = record;
  }
  private FlagRecord iteration;

  protected void setIteration(FlagRecord record) {
    iteration = record;
  }
  private NumberRecord delta;

  protected void setDelta(NumberRecord record) {
    delta = record;
  }
  private FlagRecord saveRecalc;

  protected void setSaveRecalc(FlagRecord record) {
    saveRecalc = record;
  }
  private DimensionRecord dimensionRecord;

  protected void setGuts(DimensionRecord record) {
    dimensionRecord = record;
  }
  private BitFlagRecord bitFlags;

  protected void setSheetOptions(BitFlagRecord record) {
    bitFlags = record;
  }
  RecordBase defaultColumnWidth;

  protected void setDefaultColumnWidth(RecordBase record) {
    defaultColumnWidth = record;
  }

  /**
   * A height of 0 is ignored, and writeSheet then uses its default record.
   */
  protected void setDefaultRowHeight(RowColumnRecord rowColumnRecord) {
    if (rowColumnRecord.height != 0) {
      this.rowColumn = rowColumnRecord;
    }
  }
  private IndexListRecord indexList;

  protected void setHorizontalPageBreaks(IndexListRecord record) {
    indexList = record;
  }
  private PageBreaksRecord pageBreaks;

  protected void setVerticalPageBreaks(PageBreaksRecord record) {
    pageBreaks = record;
  }
  TextRecord pageHeader;

  protected void setHeader(TextRecord record) {
    pageHeader = record;
  }
  TextRecord pageFooter;

  protected void setFooter(TextRecord record) {
    pageFooter = record;
  }
  private SheetViewRecord sheetView;

  protected void setWindow2(SheetViewRecord record) {
    sheetView = record;
  }

  /**
   * Creates the view record on first use and keeps it, so writeSheet can write it unconditionally
   * and later calls share the same instance.
   */
  protected SheetViewRecord getSheetView() {
    if (sheetView == null) {
      sheetView = new SheetViewRecord(workbook);
    }
    return sheetView;
  }
  PaneRecord pane = null;

  protected void setPane(PaneRecord record) {
    pane = record;
  }
  private PageSetupRecord pageSetup;

  protected void setPageSetup(PageSetupRecord record) {
    pageSetup = record;
  }
  private CellRangeListRecord cellRangeList;

  protected void setPhonetic(CellRangeListRecord record) {
    cellRangeList = record;
  }
  private ObjectArrayList hyperlinks;

  /**
   * Comment records go into the hyperlinks list. writeSheet writes that list only for BIFF8
   * workbooks, and the row and column edit methods shift or drop its entries.
   */
  protected void addCommentRecord(CommentRecord record) {
    hyperlinks.add(record);
  }
  private ObjectArrayList drawings;

  protected void addDrawing(DrawingContainerRecord record) {
    drawings.add(record);
  }

  /**
   * Only the last drawing container is searched, for the Escher record matching the ObjectRecord
   * at xlsFileParams[0]. On a match the whole array becomes that record's extra, which
   * writeDrawings reads by position. With no containers or no match the array is dropped.
   */
  protected void addObject(Object[] xlsFileParams) throws SQLException {
    if (drawings.size() > 0) {
      DrawingContainerRecord drawingContainerRecord = (DrawingContainerRecord) drawings
          .get(drawings.size() - 1);
      EscherRecord dgRecord = drawingContainerRecord
          .findRecord((ObjectRecord) xlsFileParams[0]);
      if (dgRecord != null) {
        dgRecord.extra = xlsFileParams;
      }
    }
  }

  protected void setValidations(BiffRangeRecord record) {
    if (record.colLast == -1 && drawings.size() > 1) {
    }
    // Every header record is kept. addValidation fills blanks only when at least one header
    // exists, and writeValidations overwrites the count in the first one.
    this.validationHeaders.add(record);
  }

  /**
   * The record is always kept. Its cells are filled with blanks only when validationHeaders is non-empty.
   */
  protected void addValidation(HeaderFooterRecord record) {
    validations.add(record);
    if (this.validationHeaders.size() > 0) {
      CellRange[] cellRanges = record.getEntries();
      for (int i = 0; i < cellRanges.length; ++i) {
        fillBlankCells(cellRanges[i].firstColumn, cellRanges[i].firstRow,
            cellRanges[i].lastColumn, cellRanges[i].lastRow, record);
      }
    }
  }

  /**
   * Both bounds are inclusive. Only cells with no record get a SerializableValue(null), and
   * existing content is left alone. Columns 1..2 by rows 3..4 visit four cells.
   */
  private void fillBlankCells(int startColumn, int startRow, int endColumn,
      int endRow, HeaderFooterRecord record) {
    for (int row = startRow; row <= endRow; ++row) {
      for (int col = startColumn; col <= endColumn; ++col) {
        if (getCellRecord(row, col) == null) {
          putCell(row, col, new SerializableValue(null));
        }
      }
    }
  }
  private ObjectArrayList comments;

  /**
   * Returns the first note at exactly this row and column, or null. The scan is linear in the
   * number of notes.
   */
  private NoteRecord findNote(int row, int column) {
    NoteRecord note = null;
    for (int i = 0; i < this.comments.size(); i++) {
      note = (NoteRecord) this.comments.get(i);
      if (note.row == row && note.column == column) {
        return note;
      }
    }
    return null;
  }

  protected void addComment(NoteRecord record) {
    this.comments.add(record);
  }
  private ObjectArrayList listeners;

  /**
   * Creates the list on the first call and keeps insertion order. writeCell scans the listeners in
   * that order to find the shared formula that starts at a formula cell.
   */
  protected void addSharedFormula(FilteredCellRecord listener) {
    if (this.listeners == null) {
      this.listeners = new ObjectArrayList();
    }
    else {
      FilteredCellRecord record = (FilteredCellRecord) this.listeners
          .get(this.listeners.size() - 1);
    }
    this.listeners.add(listener);
  }

  /**
   * Only records reporting isFormula are offered, and the loop stops at the first listener that
   * accepts the record.
   */
  protected void addFormula(FormulaCellRecord formulaCellRecord) {
    if (this.listeners != null && formulaCellRecord.isFormula()) {
      Object value = null;
      for (int i = 0; i < this.listeners.size(); ++i) {
        FilteredCellRecord listener = (FilteredCellRecord) this.listeners
            .get(i);
        if (listener.accept(formulaCellRecord)) {
          break;
        }
      }
    }
  }

  protected void notifyListeners() {
    if (this.listeners != null) {
      for (int i = 0; i < this.listeners.size(); ++i) {
        FilteredCellRecord listener = (FilteredCellRecord) this.listeners
            .get(i);
      }
    }
  }
  private ObjectArrayList cells;

  /**
   * Ranges are appended as they come. Overlaps between them are resolved only at write time, by
   * dedupeCells and clearOverlaps.
   */
  protected void addMergedCells(MergedCells mergedCells) {
    cells.addAll(mergedCells.entries);
  }

  /**
   * Each range adjusts its own bounds through rowInserted.
   */
  private void shiftRowsDown(int row) {
    for (int i = 0; i < cells.size(); i++) {
      CellRange r = (CellRange) cells.get(i);
      r.rowInserted(row);
    }
  }

  /**
   * A range lying entirely in row index is removed from the list. Every other range adjusts itself
   * through rowRemoved.
   */
  private void removeCellsInRow(int index) {
    for (int i = 0; i < cells.size(); i++) {
      CellRange r = (CellRange) cells.get(i);
      if (r.firstRow != index || r.lastRow != index) {
        r.rowRemoved(index);
      }
      else {
        cells.removeAt(i);
      }
    }
  }

  /**
   * Returns a new array sized to the current list, filled by copyInto.
   */
  private CellRange[] toCellArray() {
    CellRange[] ra = new CellRange[cells.size()];
    cells.copyInto(ra);
    return ra;
  }

  /**
   * Keeps ranges in list order and drops any range that intersects one already kept, so earlier
   * ranges win. Given A1:B2, B2:C3 and D1:D1, the second is dropped. The field is replaced by the
   * filtered list, so the drop persists after writeSheet.
   */
  private void dedupeCells() {
    ObjectArrayList ranges = new ObjectArrayList(cells.size());
    for (int i = 0; i < cells.size(); i++) {
      boolean dupe = false;
      CellRange r = (CellRange) cells.get(i);
      for (int j = 0; j < ranges.size(); j++) {
        CellRange rr = (CellRange) ranges.get(j);
        if (rr.intersects(r)) {
          dupe = true;
          break;
        }
      }
      if (!dupe) {
        ranges.add(r);
      }
    }
    cells = ranges;
  }

  /**
   * Within each range, scanning column by column, the first cell with a non-zero value type keeps its
   * value. Later such cells get a null value.
   */
  private void clearOverlaps() {
    for (int i = 0; i < cells.size(); i++) {
      CellRange r = (CellRange) cells.get(i);
      boolean found = false;
      for (int col = r.firstColumn; col <= r.lastColumn; ++col) {
        for (int row = r.firstRow; row <= r.lastRow; ++row) {
          CellContent rec = getCellRecord(row, col);
          if (rec != null && rec.getValueType() != 0) {
            if (found) {
              putCell(row, col, new SerializableValue(null));
            }
            else {
              found = true;
            }
          }
        }
      }
    }
  }

  /**
   * Rebuilds the border formats of each merged range from the format of its top-left cell. Each
   * cell's copy sets position 6 to style 0, colour 32767, then copies a subset of positions 0 to 3
   * from the original. newFormats shares equal copies within one call. A cell whose copy already
   * exists in the workbook gets a SerializableIntHolder with the index, otherwise a
   * ReferenceHolder pointing at the copy. Filled edge cells get a null value.
   */
  protected void applyRangeFormats() {
    ObjectArrayList newFormats = new ObjectArrayList();

    for (int i = 0; i < cells.size(); i++) {
      CellRange r = (CellRange) cells.get(i);
      // The format can come from three holder kinds: an index in a RowRangeRecord or
      // SerializableIntHolder, or a direct XfRecord in a ReferenceHolder. For any other cell x
      // stays null and the range is skipped.
      CellContent r1 = getCellRecord(r.firstRow, r.firstColumn);
      XfRecord x = null;
      if (r1 instanceof RowRangeRecord) {
        x = workbook.getExtendedFormat(((RowRangeRecord) r1).formatIndex);
      }
      else if (r1 instanceof SerializableIntHolder) {
        x = workbook.getExtendedFormat(((SerializableIntHolder) r1).index);
      }
      else if (r1 instanceof ReferenceHolder) {
        x = ((ReferenceHolder) r1).target;
      }

      // A range is processed only when its top-left format both has a border and has its copied
      // flag set.
      if (x != null && x.hasBorder() && x.copied) {
        // 有边框的开始处理
        XfRecord xf = new XfRecord(x);
        // wrapFlag is cleared only on the top-left copy. The other copies keep the original's wrap
        // setting.
        xf.wrapFlag = 0;

        // The top-left copy keeps positions 2 and 0, adds 1 when the range is a single row and
        // adds 3 when it is a single column.
        xf.setBorder(6, 0, 32767);
        xf.setBorder(2, x.getBorderStyle(2), x.getBorderColor(2));
        xf.setBorder(0, x.getBorderStyle(0), x.getBorderColor(0));

        if (r.firstRow == r.firstRow && r.firstRow == r.lastRow) {
          xf.setBorder(1, x.getBorderStyle(1), x.getBorderColor(1));
        }
        if (r.firstColumn == r.lastColumn) {
          xf.setBorder(3, x.getBorderStyle(3), x.getBorderColor(3));
        }

        // When an equal copy was already built earlier in this call, that earlier instance
        // replaces the new one, so identical edge formats share one object.
        int idx = newFormats.indexOf(xf);
        if (idx != -1) {
          xf = (XfRecord) newFormats.get(idx);
        }
        else {
          newFormats.add(xf);
        }

        // Only a ReferenceHolder top-left cell is rewritten. If the workbook lacks the copy, its
        // target is swapped in place. If the workbook has it, the cell becomes a
        // SerializableIntHolder with that index and keeps its value. Top-left cells of the other
        // two kinds keep their original format.
        if (r1 instanceof ReferenceHolder) {
          idx = workbook.indexOfExtendedFormat(xf);
          if (idx < 0) {
            ((ReferenceHolder) r1).target = xf;
          }
          else {
            r1 = new SerializableIntHolder(r1.getValue(), workbook
                .indexOfExtendedFormat(xf));
            putCell(r.firstRow, r.firstColumn, r1);
          }
        }
        CellContent r2 = getCellRecord(r.lastRow, r.lastColumn);

        // With more than one row, the bottom-left cell (when there is also more than one column)
        // gets positions 2 and 1. Middle cells of the first column get position 2, plus 3 when the
        // range is one column wide.
        if (r.firstRow < r.lastRow) {
          if (r.firstColumn != r.lastColumn) {
            xf = new XfRecord(x);
            xf.setBorder(6, 0, 32767);
            xf.setBorder(2, x.getBorderStyle(2), x.getBorderColor(2));
            xf.setBorder(1, x.getBorderStyle(1), x.getBorderColor(1));

            idx = newFormats.indexOf(xf);
            if (idx != -1) {
              xf = (XfRecord) newFormats.get(idx);
            }
            else {
              newFormats.add(xf);
            }
            // Whether the workbook already holds the copy decides between an index holder and a
            // ReferenceHolder. Either way the new cell has a null value and replaces whatever was
            // there.
            if (workbook.indexOfExtendedFormat(xf) < 0) {
              r2 = new ReferenceHolder(null, xf);
            }
            else {
              r2 = new SerializableIntHolder(null, workbook
                  .indexOfExtendedFormat(xf));
            }
            putCell(r.lastRow, r.firstColumn, r2);
          }

          for (int row = r.firstRow + 1; row < r.lastRow; ++row) {
            xf = new XfRecord(x);
            xf.setBorder(6, 0, 32767);
            xf.setBorder(2, x.getBorderStyle(2), x.getBorderColor(2));
            if (r.firstColumn == r.lastColumn) {
              xf.setBorder(3, x.getBorderStyle(3), x.getBorderColor(3));
            }

            idx = newFormats.indexOf(xf);
            if (idx != -1) {
              xf = (XfRecord) newFormats.get(idx);
            }
            else {
              newFormats.add(xf);
            }
            if (workbook.indexOfExtendedFormat(xf) < 0) {
              r2 = new ReferenceHolder(null, xf);
            }
            else {
              r2 = new SerializableIntHolder(null, workbook
                  .indexOfExtendedFormat(xf));
            }
            putCell(row, r.firstColumn, r2);
          }
        }
        // With more than one column, the top-right cell (when there is also more than one row)
        // gets positions 3 and 0. Middle rows of the last column get 3. Middle columns of the
        // first row get 0, plus 1 when the range is one row high.
        if (r.firstColumn < r.lastColumn) {
          if (r.firstRow != r.lastRow) {
            xf = new XfRecord(x);
            xf.setBorder(6, 0, 32767);
            xf.setBorder(3, x.getBorderStyle(3), x.getBorderColor(3));
            xf.setBorder(0, x.getBorderStyle(0), x.getBorderColor(0));

            idx = newFormats.indexOf(xf);
            if (idx != -1) {
              xf = (XfRecord) newFormats.get(idx);
            }
            else {
              newFormats.add(xf);
            }
            if (workbook.indexOfExtendedFormat(xf) < 0) {
              r2 = new ReferenceHolder(null, xf);
            }
            else {
              r2 = new SerializableIntHolder(null, workbook
                  .indexOfExtendedFormat(xf));
            }
            putCell(r.firstRow, r.lastColumn, r2);
          }
          for (int row = r.firstRow + 1; row < r.lastRow; ++row) {
            xf = new XfRecord(x);
            xf.setBorder(6, 0, 32767);
            xf.setBorder(3, x.getBorderStyle(3), x.getBorderColor(3));

            idx = newFormats.indexOf(xf);
            if (idx != -1) {
              xf = (XfRecord) newFormats.get(idx);
            }
            else {
              newFormats.add(xf);
            }
            if (workbook.indexOfExtendedFormat(xf) < 0) {
              r2 = new ReferenceHolder(null, xf);
            }
            else {
              r2 = new SerializableIntHolder(null, workbook
                  .indexOfExtendedFormat(xf));
            }
            putCell(row, r.lastColumn, r2);
          }
          for (int col = r.firstColumn + 1; col < r.lastColumn; ++col) {
            xf = new XfRecord(x);
            xf.setBorder(6, 0, 32767);
            xf.setBorder(0, x.getBorderStyle(0), x.getBorderColor(0));
            if (r.firstRow == r.lastRow) {
              xf.setBorder(1, x.getBorderStyle(1), x.getBorderColor(1));
            }

            idx = newFormats.indexOf(xf);
            if (idx != -1) {
              xf = (XfRecord) newFormats.get(idx);
            }
            else {
              newFormats.add(xf);
            }
            if (workbook.indexOfExtendedFormat(xf) < 0) {
              r2 = new ReferenceHolder(null, xf);
            }
            else {
              r2 = new SerializableIntHolder(null, workbook
                  .indexOfExtendedFormat(xf));
            }
            putCell(r.firstRow, col, r2);
          }
        }

        // Any range larger than one cell rewrites its bottom-right cell with positions 3 and 1,
        // plus 0 for a single row and 2 for a single column. Middle columns of the last row get 1,
        // plus 0 for a single row. For A1:C1, A1 keeps 2, 0 and 1; B1 gets 0 and 1, written twice;
        // C1 gets 3, 1 and 0.
        if (r.firstColumn < r.lastColumn || r.firstRow < r.lastRow) {
          xf = new XfRecord(x);
          xf.setBorder(6, 0, 32767);

          xf.setBorder(3, x.getBorderStyle(3), x.getBorderColor(3));
          xf.setBorder(1, x.getBorderStyle(1), x.getBorderColor(1));
          if (r.firstRow == r.lastRow) {
            xf.setBorder(0, x.getBorderStyle(0), x.getBorderColor(0));
          }
          if (r.firstColumn == r.lastColumn) {
            xf.setBorder(2, x.getBorderStyle(2), x.getBorderColor(2));
          }

          idx = newFormats.indexOf(xf);
          if (idx != -1) {
            xf = (XfRecord) newFormats.get(idx);
          }
          else {
            newFormats.add(xf);
          }
          if (workbook.indexOfExtendedFormat(xf) < 0) {
            r2 = new ReferenceHolder(null, xf);
          }
          else {
            r2 = new SerializableIntHolder(null, workbook
                .indexOfExtendedFormat(xf));
          }
          putCell(r.lastRow, r.lastColumn, r2);

          for (int col = r.firstColumn + 1; col < r.lastColumn; ++col) {
            xf = new XfRecord(x);
            xf.setBorder(6, 0, 32767);
            xf.setBorder(1, x.getBorderStyle(1), x.getBorderColor(1));
            if (r.firstRow == r.lastRow) {
              xf.setBorder(0, x.getBorderStyle(0), x.getBorderColor(0));
            }

            idx = newFormats.indexOf(xf);
            if (idx != -1) {
              xf = (XfRecord) newFormats.get(idx);
            }
            else {
              newFormats.add(xf);
            }
            if (workbook.indexOfExtendedFormat(xf) < 0) {
              r2 = new ReferenceHolder(null, xf);
            }
            else {
              r2 = new SerializableIntHolder(null, workbook
                  .indexOfExtendedFormat(xf));
            }
            putCell(r.lastRow, col, r2);
          }
        }
      } // end if has border;
    }
  }

  /**
   * m1 maps old extended-format indexes to new ones. It is applied to each column span's xfIndex,
   * to each row record's outlineLevel, and to the format index of each cell in that row. A row
   * record's firstCol serves as the row index for getCellRecord, and lastCol bounds the column
   * scan. ReferenceHolder cells hold an XfRecord instead of an index and are not changed.
   */
  protected void remapIndexes(IntIntMap m1, IntIntMap m2, IntIntMap m3) {
    for (int i = 0; i < this.columns.size(); i++) {
      ColumnInfo column = (ColumnInfo) this.columns.get(i);
      column.xfIndex = m1.get(column.xfIndex);
    }
    if (rowInfo != null) {
      for (int i = 0; i < this.rowInfo.size(); i++) {
        ColumnInfoRecord rowInfo = (ColumnInfoRecord) this.rowInfo
            .get(i);
        if (rowInfo != null) {
          rowInfo.outlineLevel = m1.get(rowInfo.outlineLevel);
          for (int j = 0; j < rowInfo.lastCol; j++) {
            CellContent rec = getCellRecord(rowInfo.firstCol, j);
            if (rec instanceof RowRangeRecord) {
              RowRangeRecord cell = (RowRangeRecord) rec;
              cell.formatIndex = m1.get(cell.formatIndex);
            }
            else if (rec instanceof SerializableIntHolder) {
              SerializableIntHolder cell = (SerializableIntHolder) rec;
              cell.index = m1.get(cell.index);
            }
            else if (rec instanceof ReferenceHolder) {

            }
          }
        }
      }
    }
  }
  private ObjectArrayList validationHeaders;
  private ObjectArrayList validations;

  /**
   * A BOF record with flags 32 makes the sheet emit only its drawings. Otherwise the output is:
   * BOF, row index placeholder, calculation and print settings, page setup and protection, default
   * width and column spans, dimensions, rows in blocks of 32, drawings, notes, view and selection,
   * merged ranges, comment records, code name, validations, and a closing record. Missing settings
   * get default records, which are stored in their fields and so reused on the next write.
   */
  protected void writeSheet(ByteArrayBuffer out) {
    if (this.bof.flags == 32) {
      writeDrawings(out);
      return;
    }

    bof.writeRecord(out, workbook);

    // Rows are grouped in blocks of 32. For 70 rows, 70 / 32 gives 2 with remainder 6, so there
    // are 3 blocks holding 32, 32 and 6 rows.
    int indexBlocks = getRowCount() / 32;
    int totalDbcell = getRowCount() % 32;
    if (totalDbcell != 0) {
      indexBlocks++;
    }
    // This index record is written now as a placeholder and rewritten at the end, once every block
    // offset is known. position keeps where it starts in out.
    RowIndexRecord indexRecord = new RowIndexRecord(getRowCount());
    indexRecord.position = out.size();
    indexRecord.writeRecord(out, workbook);
    // Each default is assigned to its field before being written, so later calls write the same
    // object and see any values set on it since.
    if (calcMode == null) {
      calcMode = new RecordBase(13, (short) 1);
    }
    calcMode.writeRecord(out, workbook);
    if (calcCount == null) {
      calcCount = new RecordBase(12, (short) 100);
    }
    calcCount.writeRecord(out, workbook);
    if (this.refMode == null) {
      this.refMode = new RecordBase(15, (short) 1);
    }
    this.refMode.writeRecord(out, this.workbook);
    if (this.iteration == null) {
      this.iteration = new FlagRecord(17, false);
    }
    this.iteration.writeRecord(out, this.workbook);
    if (this.delta == null) {
      this.delta = new NumberRecord(16, 0.001D);
    }
    this.delta.writeRecord(out, this.workbook);
    if (this.saveRecalc == null) {
      this.saveRecalc = new FlagRecord(95, true);
    }
    this.saveRecalc.writeRecord(out, this.workbook);
    if (this.printHeaders == null) {
      this.printHeaders = new FlagRecord(42, false);
    }
    this.printHeaders.writeRecord(out, this.workbook);
    if (this.printGridlines == null) {
      this.printGridlines = new FlagRecord(43, false);
    }
    this.printGridlines.writeRecord(out, this.workbook);
    if (this.gridSet == null) {
      this.gridSet = new FlagRecord(130, true);
    }
    this.gridSet.writeRecord(out, this.workbook);
    if (this.dimensionRecord == null) {
      this.dimensionRecord = new DimensionRecord();
    }
    this.dimensionRecord.writeRecord(out, this.workbook);

    if (rowColumn == null) {
      this.rowColumn = new RowColumnRecord(285);
    }
    this.rowColumn.writeRecord(out, this.workbook);

    if (bitFlags == null) {
      bitFlags = new BitFlagRecord();
    }
    this.bitFlags.writeRecord(out, this.workbook);

    // Page-break records are written only when they exist and hold at least one index. An empty
    // list produces no record.
    if ((this.indexList != null) && (this.indexList.indexes.size() > 0)) {
      this.indexList.writeRecord(out, this.workbook);
    }

    if ((this.pageBreaks != null) && (this.pageBreaks.rowIndexes.size() > 0)) {
      this.pageBreaks.writeRecord(out, this.workbook);
    }

    if (this.pageHeader == null) {
      this.pageHeader = new TextRecord(20, null);
    }
    this.pageHeader.writeRecord(out, this.workbook);
    if (this.pageFooter == null) {
      this.pageFooter = new TextRecord(21, null);
    }
    this.pageFooter.writeRecord(out, this.workbook);
    if (this.horizontalCenter == null) {
      this.horizontalCenter = new FlagRecord(131, false);
    }
    this.horizontalCenter.writeRecord(out, this.workbook);

    if (this.verticalCenter == null) {
      this.verticalCenter = new FlagRecord(132, false);
    }
    this.verticalCenter.writeRecord(out, this.workbook);

    // The numbers are the defaults that are left out: 0.75 for the left and right margins and 1.0
    // for top and bottom. A margin equal to its default, or never set, writes nothing.
    if ((this.marginLeft != null) && (this.marginLeft.value != 0.75D)) {
      this.marginLeft.writeRecord(out, this.workbook);
    }
    if ((this.marginRight != null) && (this.marginRight.value != 0.75D)) {
      this.marginRight.writeRecord(out, this.workbook);
    }
    if ((this.marginTop != null) && (this.marginTop.value != 1.0D)) {
      this.marginTop.writeRecord(out, this.workbook);
    }
    if ((this.marginBottom != null) && (this.marginBottom.value != 1.0D)) {
      this.marginBottom.writeRecord(out, this.workbook);
    }

    if (this.standardRecord != null) {
      this.standardRecord.writeRecord(out, this.workbook);
    }

    if (this.pageSetup == null) {
      this.pageSetup = new PageSetupRecord(this.workbook);
    }
    this.pageSetup.writeRecord(out, this.workbook);

    // A protected sheet writes three flag records (types 18, 221 and 99) all set to true, then the
    // password record if one was set. An unprotected sheet writes none of them, even when a
    // password record exists.
    if (this.protectedFlag) {
      new FlagRecord(18, this.protectedFlag).writeRecord(out, this.workbook);
      new FlagRecord(221, this.protectedFlag).writeRecord(out, this.workbook);
      new FlagRecord(99, this.protectedFlag).writeRecord(out, this.workbook);
      if (this.passwordRecord != null) {
        this.passwordRecord.writeRecord(out, this.workbook);
      }
    }

    // Records where the default column width starts. The index record serializes this position
    // when it is rewritten at the end.
    indexRecord.defaultWidthPosition = out.size();

    if (this.defaultColumnWidth == null) {
      this.defaultColumnWidth = new RecordBase(85, (short) 8);
    }
    this.defaultColumnWidth.writeRecord(out, this.workbook);

    // The limit counts list entries, not column numbers. Spans beyond the first getMaxColumns
    // entries are not written.
    for (int i = 0; i < this.columns.size(); i++) {
      ColumnInfo column = (ColumnInfo) this.columns.get(i);
      if (i >= getMaxColumns()) {
        break;
      }
      column.writeRecord(out, this.workbook);
    }
    this.dimensions.writeRecord(out, this.workbook);

    // Within each block, all row records come first, then each row's cells. firstRowOffset is the
    // position right after the first row record, and offsets holds where each row's cells start.
    // Rows with no rowInfo entry are skipped in both passes. The block's offset in the index is
    // the position where the BreakRecord that closes the block begins.
    for (int i = 0; i < indexBlocks; i++) {
      int rows = 32;
      if (32 * i + 32 > getRowCount()) {
        rows = getRowCount() - 32 * i;
      }
      int rowOffset = out.size();
      int firstRowOffset = -1;
      for (int j = 0; j < rows; j++) {
        ColumnInfoRecord row = 32 * i + j < rowInfo.size() ? (ColumnInfoRecord) rowInfo.get(32 * i + j) : null;
        if (row != null) {
          row.writeRecord(out, workbook);
          if (firstRowOffset < 0) {
            firstRowOffset = out.size();
          }
        }
      }
      IntList offsets = new IntList();
      for (int j = 0; j < rows; j++) {
        ColumnInfoRecord row = 32 * i + j < rowInfo.size() ? (ColumnInfoRecord) rowInfo.get(32 * i + j) : null;
        if (row != null) {
          offsets.add(out.size());
          writeRow(row, out);
        }
      }
      indexRecord.setBlockOffset(i, out.size());
      new BreakRecord(out.size(), rowOffset, firstRowOffset, offsets)
          .writeRecord(out, this.workbook);
    }
    // The index record is serialized again now that every block offset is set, and copied over the
    // placeholder starting 4 bytes past its start, so the placeholder's leading bytes stay in
    // place.
    ByteUtils.copyInto(indexRecord.serialize(this.workbook), out.getBuffer(),
        indexRecord.position + 4);

    writeDrawings(out);

    if (this.comments.size() > 0) {
      for (int i = 0; i < this.comments.size(); i++) {
        NoteRecord note = (NoteRecord) this.comments.get(i);
        note.writeRecord(out, this.workbook);
      }

    }

    // getSheetView creates a default view if none was set, so a view record is written every time.
    getSheetView().writeRecord(out, this.workbook);

    // Without a pane, or with both splits zero, a single SelectionRecord of kind 3 is written.
    // Otherwise the pane is followed by kind 3, then kind 1 when xSplit is set, kind 2 when ySplit
    // is set, and kind 0 when both are set.
    if ((this.pane == null) || ((this.pane.xSplit == 0) && (this.pane.ySplit == 0))) {
      new SelectionRecord(PaneRecord.PANE_TOP_LEFT, 0, 0).writeRecord(out, this.workbook);
    }
    else {
      this.pane.writeRecord(out, this.workbook);
      new SelectionRecord(PaneRecord.PANE_TOP_LEFT, 0, 0).writeRecord(out, this.workbook);
      if (this.pane.xSplit != 0) {
        new SelectionRecord(PaneRecord.PANE_TOP_RIGHT, 0, this.pane.xSplit).writeRecord(out,
            this.workbook);
      }
      if (this.pane.ySplit != 0) {
        new SelectionRecord(PaneRecord.PANE_BOTTOM_LEFT, this.pane.ySplit, 0).writeRecord(out,
            this.workbook);
        if (this.pane.xSplit != 0) {
          new SelectionRecord(PaneRecord.PANE_BOTTOM_RIGHT, this.pane.ySplit, this.pane.xSplit)
              .writeRecord(out, this.workbook);
        }
      }
    }

    // The phonetic record exists only in BIFF8 output and is created empty when none was read.
    if (this.workbook.isBiff8()) {
      if (this.cellRangeList == null) {
        this.cellRangeList = new CellRangeListRecord();
      }
      this.cellRangeList.writeRecord(out, this.workbook);
    }

    // A zoom of 100 writes nothing, and neither does a zoom that was never set.
    if ((this.zoomScale != null) && (this.zoomScale.getScale() != 100)) {
      this.zoomScale.writeRecord(out, this.workbook);
    }

    // Ranges are deduplicated and the values hidden under each kept range are cleared, then ranges
    // are written in chunks of at most 1027. With 2100 ranges the chunks hold 1027, 1027 and 46.
    // BIFF5 workbooks skip the write but still go through dedupe and clearing.
    if (this.cells.size() > 0) {
      dedupeCells();
      clearOverlaps();

      for (int i = 0; i < this.cells.size(); i += 1027) {
        int len = 1027;
        if (i + len > this.cells.size()) {
          len = this.cells.size() - i;
        }
        MergedCells record = new MergedCells(this.cells, i, len);
        if (!this.workbook.isBiff5()) {
          record.writeRecord(out, this.workbook);
        }
      }
    }

    if (this.workbook.isBiff8()) {
      for (int i = 0; i < this.hyperlinks.size(); i++) {
        CommentRecord comment = (CommentRecord) this.hyperlinks.get(i);
        comment.writeRecord(out, this.workbook);
      }
    }

    if (this.binaryRecord != null) {
      this.binaryRecord.writeRecord(out, this.workbook);
    }
    if (this.workbook.isBiff8()) {
      writeValidations(out);
    }
    new FixedBytesRecord(10).writeRecord(out, this.workbook);
  }

  /**
   * Writes in two passes because each length depends on bytes written later. The first pass
   * records each container's start offset and writes it. Then, for each Escher record with extra,
   * it stores the bytes written since that start minus bodyStart as dataLength and writes the
   * ObjectRecord, DrawingContainerRecord and TextObjectRecord at positions 0, 1 and 2, skipping
   * nulls.
   */
  private void writeDrawings(ByteArrayBuffer out) {
    DrawingContainerRecord record;
    for (int i = 0; i < this.drawings.size(); i++) {
      record = (DrawingContainerRecord) this.drawings.get(i);
      record.offset = out.size();

      record.writeRecord(out, this.workbook);

      for (int j = 0; j < record.getRecordCount(); j++) {
        EscherRecord escherRecord = record.getRecord(j);
        if (escherRecord.extra != null) {
          escherRecord.dataLength = (out.size() - record.offset - escherRecord.bodyStart);
          ObjectRecord imageRecord = (ObjectRecord) escherRecord.extra[0];
          DrawingContainerRecord dgRecord = (DrawingContainerRecord) escherRecord.extra[1];
          TextObjectRecord textRecord = (TextObjectRecord) escherRecord.extra[2];

          if (imageRecord != null) {
            imageRecord.writeRecord(out, this.workbook);
          }
          if (dgRecord != null) {
            dgRecord.writeRecord(out, this.workbook);
          }
          if (textRecord != null) {
            textRecord.writeRecord(out, this.workbook);
          }
        }
      }
    }

    // The second pass patches each stored length into the buffer as an int at the container offset
    // plus bodyStart plus 4, after every attached record has been written.
    for (int i = 0; i < this.drawings.size(); i++) {
      record = (DrawingContainerRecord) this.drawings.get(i);
      for (int j = 0; j < record.getRecordCount(); j++) {
        EscherRecord escherRecord = record.getRecord(j);
        if (escherRecord.extra != null) {
          out.setInt(record.offset + escherRecord.bodyStart + 4,
              escherRecord.dataLength);
        }
      }
    }
  }

  /**
   * The count record goes before the validation records. When none exists, one is created with -1
   * and kept in validationHeaders; otherwise only the first entry's count is updated.
   */
  private void writeValidations(ByteArrayBuffer out) {
    if (this.validations.size() > 0) {
      BiffRangeRecord record;
      if (this.validationHeaders.size() == 0) {
        record = new BiffRangeRecord(-1, this.validations.size());
        this.validationHeaders.add(record);
      }
      else {
        record = (BiffRangeRecord) this.validationHeaders.get(0);
        record.flags = this.validations.size();
      }

      record.writeRecord(out, this.workbook);

      for (int i = 0; i < this.validations.size(); i++) {
        HeaderFooterRecord validation = (HeaderFooterRecord) this.validations
            .get(i);
        validation.writeRecord(out, this.workbook);
      }
    }
  }
  /**
   * pendingNumbers buffers a run of consecutive RK-encodable cells in the current row as {span,
   * record, rk value}. pendingLabels buffers a run of blank cells as {span, record}. rkIndex is a
   * one-element out-parameter filled by canUseRk.
   */
  private ObjectArrayList pendingNumbers = new ObjectArrayList(1);
  private int[] rkIndex = new int[1];
  private ObjectArrayList pendingLabels = new ObjectArrayList(1);
  /**
   * VALUE_ONE tags blank cells and VALUE_TWO tags RK-encodable cells. VALUE_TWO is also the run
   * length at which flushRowRecords switches to a multi-cell record.
   */
  private static final int VALUE_ONE = 1;
  private static final int VALUE_TWO = 2;

  /**
   * Classifies each cell from column 0 to lastCol - 1 and flushes the buffered run whenever the
   * class changes. Other cells are written at once. For a row of blank, blank, 5, 7, "x": the two
   * blanks queue, 5 flushes them as one IndexRecord, 5 and 7 queue, "x" flushes them as one
   * MulRkRecord and is written directly, and the final flush finds nothing.
   */
  private void writeRow(ColumnInfoRecord rowRecord, ByteArrayBuffer out) {
    this.pendingNumbers.clear();
    int pending = VALUE_ZERO;
    for (int i = 0; i < rowRecord.lastCol; i++) {
      CellContent record = getCellRecord(rowRecord.firstCol, i);
      int type = -1;

      if (BlankCell.isBlankValue(record)) {
        type = VALUE_ONE;
      }
      else if (RkRecord.canUseRk(rkIndex, record, workbook)) {
        type = VALUE_TWO;
      }
      else {
        type = VALUE_ZERO;
      }
      // pending starts as VALUE_ZERO, so the first cell flushes nothing unless it is blank or
      // RK-encodable. The flush sends out buffered runs before a cell of a different class is
      // handled.
      if (pending != type) {
        flushRowRecords(out);
        pending = type;
      }

      // The cell's own record is used as its position when it implements IndexSpan. Otherwise a
      // CellAddress is built from the row's firstCol and the column.
      IndexSpan span = (record instanceof IndexSpan) ? (IndexSpan) record
          : new CellAddress(rowRecord.firstCol, i);
      switch (type) {
      case VALUE_ONE:
        this.pendingLabels.add(new Object[] { span, record });
        break;
      case VALUE_TWO:
        this.pendingNumbers.add(new Object[] { span, record,
            new Integer(this.rkIndex[0]) });
        break;
      default:
        writeCell(span, record, out);
        break;
      }

    }
    flushRowRecords(out);
  }

  /**
   * A null record writes nothing. A RowRangeRecord is written as is and may be followed by its
   * shared formula and string records. A SerializableValue is turned into a concrete cell record
   * by the Java type of its value: Number or Date, Boolean, or any other value as a string. A null
   * value produces a BlankCell only when the record is formula-like, and nothing otherwise.
   */
  private void writeCell(IndexSpan indexSpan, CellContent record, ByteArrayBuffer out) {
    if (record != null) {
      if (record instanceof RowRangeRecord) {
        ((RowRangeRecord) record).writeRecord(out, this.workbook);
        if (record instanceof FormulaCellRecord) {
          FormulaCellRecord fRecord = (FormulaCellRecord) record;
          // The first cell of a shared formula is followed by the record of the shared formula.
          for (int i = 0; this.listeners != null && i < this.listeners.size(); i++) {
            if (((FilteredCellRecord) this.listeners.get(i)).startsAt(fRecord)) {
              ((FilteredCellRecord) this.listeners.get(i)).writeRecord(out, this.workbook);
            }
          }
          // A formula whose value type is 12 and whose value is a String is followed by a
          // TextRecord with id 519 holding that string.
          if ((fRecord.getValueType() == 12)
              && ((fRecord.getValue() instanceof String))) {
            TextRecord sRecord = new TextRecord(519,
                (String) fRecord.getValue());
            sRecord.writeRecord(out, this.workbook);
          }
        }
      }
      else if (record instanceof SerializableValue) {
        Object value = record.getValue();
        if ((value != null) || (SerializableValue.isFormulaLike(record))) {
          RowRangeRecord r = null;
          int xfIndex = getFormatIndex(record);

          if (value == null) {
            r = new BlankCell(indexSpan, xfIndex);
          }
          else if ((value instanceof Number) || (value instanceof Date)) {
            r = new NumberCell(indexSpan, record, xfIndex);
          }
          else if (value instanceof Boolean) {
            r = new BoolErrCell(indexSpan, record, xfIndex);
          }
          else {
            String s = null;
            // The string form uses the workbook charset. If conversion throws SQLException, the
            // value's toString is used instead.
            try {
              s = ValueCodec.toStringValue(value, this.workbook.getCharsetName());
            }
            catch (SQLException ex) {
              s = value.toString();
            }

            // In BIFF8 a string already present in the shared table is written as an index into
            // it. Otherwise, and in every non-BIFF8 workbook, it is written inline as a
            // StringCell. The shared table is not extended here.
            if (workbook.isBiff8()) {
              int i = workbook.getSharedStrings().indexOf(s);
              if (i >= 0) {
                r = new SharedStringRecord(indexSpan, xfIndex, i, workbook);
              }
              else {
                r = new StringCell(indexSpan, xfIndex, s);
              }
            }
            else {
              r = new StringCell(indexSpan, xfIndex, s);
            }
          }

          r.writeRecord(out, this.workbook);
        }
      }
    }
  }

  /**
   * Because writeRow flushes on every class change, at most one list is non-empty here. Two or
   * more buffered numbers become one MulRkRecord and a single one becomes an RkRecord, reusing the
   * record when it already is one. Blanks follow the same rule with IndexRecord and BlankCell.
   * Each list is cleared after writing.
   */
  private void flushRowRecords(ByteArrayBuffer out) {
    if (this.pendingNumbers.size() > 0) {
      IndexSpan indexSpan;
      CellContent numberChar2;
      if (this.pendingNumbers.size() >= VALUE_TWO) {
        new MulRkRecord(this.pendingNumbers, this)
            .writeRecord(out, this.workbook);
      }
      else {
        for (int i = 0; i < this.pendingNumbers.size(); i++) {
          Object[] others = (Object[]) this.pendingNumbers.get(i);
          indexSpan = (IndexSpan) others[0];
          numberChar2 = (CellContent) others[1];
          RkRecord record;
          if (numberChar2 instanceof RkRecord) {
            record = (RkRecord) numberChar2;
          }
          else {
            int formatIndex = getFormatIndex(numberChar2);
            record = new RkRecord(indexSpan, numberChar2, formatIndex,
                ((Number) others[2]).intValue());
          }
          writeCell(indexSpan, record, out);
        }
      }
      this.pendingNumbers.clear();
    }

    if (this.pendingLabels.size() > 0) {
      if (this.pendingLabels.size() >= VALUE_TWO) {
        new IndexRecord(this.pendingLabels, this).writeRecord(out,
            this.workbook);
      }
      else {
        for (int i = 0; i < this.pendingLabels.size(); i++) {
          Object[] others = (Object[]) this.pendingLabels.get(i);
          IndexSpan indexSpan = (IndexSpan) others[0];
          CellContent blankValue2 = (CellContent) others[1];
          BlankCell blankCell;
          if (blankValue2 instanceof BlankCell) {
            blankCell = (BlankCell) blankValue2;
          }
          else {
            int formatIndex = getFormatIndex(blankValue2);
            blankCell = new BlankCell(indexSpan, formatIndex);
          }
          writeCell(indexSpan, blankCell, out);
        }
      }
      pendingLabels.clear();
    }
  }

  /**
   * Throws SQLException for a column at or past getMaxColumns. With no covering span, a new
   * one-column span is added, with width 8 when the given width is not positive. A width that is
   * unchanged or not positive leaves an existing span alone. A one-column span is updated in
   * place; a wider span is split. Changing column 4 of span 2..6 gives 2..3, 5..6 and a new 4..4,
   * all appended.
   */
  protected void setCellFormat(int column, int width) throws SQLException {
    if (column >= getMaxColumns()) {
      throw SQLState.SQLException("A sheet can't have more than "
          + getMaxColumns() + " columns.", 139264);
    }
    ColumnInfo info = findColumn(column);

    if (info == null) {
      if (width <= 0) {
        width = 8;
      }
      info = new ColumnInfo(column, width, this.workbook);
      addColumn(info);
      return;
    }

    if ((width == info.charWidth) || (width <= 0)) {
      return;
    }

    if (info.firstColumn == info.lastColumn) {
      info.charWidth = width;
    }
    else {
      removeColumn(info);
      if (info.firstColumn < column) {
        ColumnInfo info2 = new ColumnInfo(info, info.firstColumn, column - 1);
        addColumn(info2);
      }
      if (info.lastColumn > column) {
        ColumnInfo info2 = new ColumnInfo(info, column + 1, info.lastColumn);
        addColumn(info2);
      }
      ColumnInfo info2 = new ColumnInfo(info, column, column);
      info2.charWidth = width;
      addColumn(info2);
    }
  }

  /**
   * getRow with create set makes the row record if missing, and throws SQLException past the
   * sheet's row limit.
   */
  protected void setRowHeight(int row, int value) throws SQLException {
    ColumnInfoRecord rowInfo = getRow(row, true);
    rowInfo.setWidth(value);
  }

  protected void setRowCollapsed(int row, boolean value) throws SQLException {
    ColumnInfoRecord rowInfo = getRow(row, true);
    rowInfo.setBestFit(value);
  }

  /**
   * For an empty or not formula-like cell, an outlined row's outlineLevel wins, else the covering
   * column span's xfIndex. A formula-like cell uses its own format index. If no source gives an
   * index of at least 0, the workbook's date format index for the cell value is used, with a null
   * value when there is no cell.
   */
  private int findCellFormat(int row, int column) throws SQLException {
    int format = -1;
    CellContent record = getCellRecord(row, column);
    if ((record == null) || (!SerializableValue.isFormulaLike(record))) {
      ColumnInfoRecord rowInfo = getRow(row, false);
      if ((rowInfo != null) && (rowInfo.isOutlined())) {
        format = rowInfo.outlineLevel;
      }
      else {
        ColumnInfo columnInfo = findColumn(column);
        if (columnInfo != null) {
          format = columnInfo.xfIndex;
        }
      }
    }
    else {
      format = getFormatIndex(record);
    }
    if (format < 0) {
      Object value = null;
      if (record != null) {
        value = record.getValue();
      }

      format = this.workbook.getDateFormatIndex(value);
    }
    return format;
  }

  /**
   * Copies the current format, returns early when the type already matches, then finds the changed
   * copy in the workbook or adds it, so equal formats share one index. setValue with NULL_MARKER
   * stores that index on the cell. The next three methods follow the same steps for rotation
   * level, font index and border.
   */
  protected void setCellByteFormat(int row, int column, byte typeValue)
      throws SQLException {
    int format = findCellFormat(row, column);
    XfRecord xfRecord = new XfRecord(this.workbook.getExtendedFormat(format));
    if (xfRecord.getType() == typeValue) {
      return;
    }
    xfRecord.setType(typeValue);
    int formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    if (formatIndex < 0) {
      this.workbook.addExtendedFormat(xfRecord);
      formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    }
    setValue(row, column, CellValues.NULL_MARKER, formatIndex);
  }

  protected void setCellRotation(int row, int column, byte rotation)
      throws SQLException {
    int format = findCellFormat(row, column);
    XfRecord xfRecord = new XfRecord(this.workbook.getExtendedFormat(format));
    if (xfRecord.getLevel() == rotation) {
      return;
    }
    xfRecord.setLevel(rotation);
    int formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    if (formatIndex < 0) {
      this.workbook.addExtendedFormat(xfRecord);
      formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    }
    setValue(row, column, CellValues.NULL_MARKER, formatIndex);
  }

  protected void setCellFormatAttr(int row, int column, int fontIndex)
      throws SQLException {
    int format = findCellFormat(row, column);
    XfRecord xfRecord = new XfRecord(this.workbook.getExtendedFormat(format));
    if (xfRecord.getFontIndex() == fontIndex) {
      return;
    }
    xfRecord.setFontIndex(fontIndex);
    int formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    if (formatIndex < 0) {
      this.workbook.addExtendedFormat(xfRecord);
      formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    }
    setValue(row, column, CellValues.NULL_MARKER, formatIndex);
  }

  /**
   * There is no early return, so the border copy is looked up and stored on the cell even when it
   * equals the current format.
   */
  protected void setCellFormatRange(int row, int column, int position,
      int style, int color) throws SQLException {
    int format = findCellFormat(row, column);
    XfRecord xfRecord = new XfRecord(this.workbook.getExtendedFormat(format));
    xfRecord.setBorder(position, style, color);
    int formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    if (formatIndex < 0) {
      this.workbook.addExtendedFormat(xfRecord);
      formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    }
    setValue(row, column, CellValues.NULL_MARKER, formatIndex);
  }

  /**
   * Also has no early-return check. The wrap flag copy is always looked up or added, then stored.
   */
  protected void setCellBoolFormat(int row, int column, boolean bool)
      throws SQLException {
    int format = findCellFormat(row, column);
    XfRecord xfRecord = new XfRecord(this.workbook.getExtendedFormat(format));
    xfRecord.setWrapped(bool);
    int formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    if (formatIndex < 0) {
      this.workbook.addExtendedFormat(xfRecord);
      formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
    }
    setValue(row, column, CellValues.NULL_MARKER, formatIndex);
  }

  /**
   * The comment record goes into the hyperlinks list. The cell gets a font and extended format
   * from findOrAddFont and findOrAddExtendedFormat, and its value becomes the given text or, when
   * that is null, the comment record's string form.
   */
  protected void setCellComment(CellRange range, Object authorRecord,
      String value) throws SQLException {
    CommentRecord note = new CommentRecord(range, authorRecord, value);
    addCommentRecord(note);
    int fontIndex = workbook.findOrAddFont("Arial", 12, false,
        12, 0, 1, 400, (byte) 0);
    int format = workbook.findOrAddExtendedFormat(fontIndex, 0, 1, false,
        (byte) 0, (byte) 0, 64);
    setValue(range.firstRow, range.firstColumn,
        value != null ? value : note.toString(), format);
  }

  /**
   * When the range reaches or passes the last row or column index read from dimensions, setValue
   * writes NULL_MARKER into its bottom-right cell before the range is added to the merged list.
   */
  protected void addCellRange(CellRange range) throws SQLException {
    if (range.lastColumn >= getLastColumnIndex()
        || range.lastRow >= getLastRowIndex()) {
      setValue(range.lastRow, range.lastColumn, CellValues.NULL_MARKER);
    }
    cells.add(range);
  }

  protected void removeCellRange(CellRange range) {
    cells.removeElement(range);
  }

  /**
   * The note at this cell is created or updated. In BIFF8 the first drawing container, created if
   * absent, must hold a shape record found by the note's shapeId. A new one is made with container
   * type 61442 if missing. The shape's attached object, drawing and text records are reused when
   * present; otherwise they are created, with the text record holding value.
   */
  protected void setCellString(int row, int column, String value)
      throws SQLException {
    setValue(row, column, CellValues.NULL_MARKER, -999);

    NoteRecord note = this.findNote(row, column);

    if (note == null) {
      note = new NoteRecord(row, column, value, this.workbook);
      this.addComment(note);
    }
    else {
      // In BIFF8 an existing note takes the write-access user name and the value goes to the
      // TextObjectRecord; older formats store the value in the note.
      if (this.workbook.isBiff8()) {
        note.text = this.workbook.getWriteAccess().applicationName;
      }
      else {
        note.text = value;
      }
    }

    if (this.workbook.isBiff8()) {
      if (this.drawings.size() == 0) {
        this.addDrawing(new DrawingContainerRecord());
      }
      DrawingContainerRecord comments = (DrawingContainerRecord) this.drawings.get(0);
      EscherRecord shapeRecord = comments.findRecordByIndex(note.shapeId);
      if (shapeRecord == null) {
        shapeRecord = EscherRecord.createContainer(61442);
        comments.addRecord(shapeRecord);
      }
      ObjectRecord imageRecord = null;
      DrawingContainerRecord dgRecord = null;
      TextObjectRecord textRecord = null;
      if (shapeRecord.extra != null) {
        imageRecord = (ObjectRecord) shapeRecord.extra[0];
        dgRecord = (DrawingContainerRecord) shapeRecord.extra[1];
        textRecord = (TextObjectRecord) shapeRecord.extra[2];
      }
      if (imageRecord == null) {
        imageRecord = new ObjectRecord(25, note.shapeId);
      }

      if (dgRecord == null) {
        dgRecord = new DrawingContainerRecord();
        dgRecord.addRecord(EscherRecord.createDefaultRecord());
      }
      if (textRecord == null) {
        textRecord = new TextObjectRecord(value);
      }
      else {
        textRecord.text = value;
      }
      // extra always holds ObjectRecord, DrawingContainerRecord and TextObjectRecord in that order.
      // writeDrawings and addRecordParams read it by position.
      shapeRecord.extra = (new Object[] { imageRecord, dgRecord, textRecord });
    }
  }

  /**
   * Notes in row index are removed and notes below it move up one row, with i-- revisiting the
   * slot a removal shifts into. In BIFF8, comment records confined to that row are removed and
   * others adjust through rowRemoved. Merged ranges follow the same rule. Row page breaks after
   * index drop by one and a break at index is removed.
   */
  protected void removeRowEntries(int index) {
    for (int i = 0; i < this.comments.size(); i++) {
      NoteRecord note = (NoteRecord) this.comments.get(i);
      if (note.row == index) {
        this.comments.removeAt(i);
        i--;
      }
      else if (note.row > index) {
        note.row -= 1;
      }
    }

    if (this.workbook.isBiff8()) {
      for (int i = 0; i < this.hyperlinks.size(); i++) {
        CommentRecord comment = (CommentRecord) this.hyperlinks.get(i);
        if (comment.header.firstRow != index
            || comment.header.lastRow != index) {
          comment.rowRemoved(index);
        }
        else {
          this.hyperlinks.removeAt(i);
          i--;
        }
      }
    }

    for (int i = 0; i < this.validations.size(); i++) {
      HeaderFooterRecord validation = (HeaderFooterRecord) this.validations
          .get(i);
    }

    for (int i = 0; i < this.cells.size(); i++) {
      CellRange cell = (CellRange) this.cells.get(i);
      if (cell.firstRow == index && cell.lastRow == index) {
        this.cells.removeAt(i--);
        continue;
      }
      cell.rowRemoved(index);
    }

    if (this.indexList != null) {
      for (int i = 0; i < this.indexList.indexes.size(); i++) {
        if (this.indexList.indexes.get(i) > index) {
          this.indexList.indexes.set(i, this.indexList.indexes.get(i) - 1);
        }
        else if (this.indexList.indexes.get(i) == index) {
          this.indexList.indexes.removeAt(i);
          i--;
        }
      }
    }
  }

  /**
   * Notes at or below newRowIndex move down one row. Comment records, BIFF8 only, and merged
   * ranges adjust through rowInserted. Row page breaks at or after the index also move down one.
   */
  protected void insertRowEntries(int newRowIndex) {
    for (int i = 0; i < this.comments.size(); i++) {
      NoteRecord note = (NoteRecord) this.comments.get(i);
      if (note.row >= newRowIndex) {
        note.row += 1;
      }
    }

    if (this.workbook.isBiff8()) {
      for (int i = 0; i < this.hyperlinks.size(); i++) {
        CommentRecord comment = (CommentRecord) this.hyperlinks.get(i);
        comment.rowInserted(newRowIndex);
      }
    }

    for (int i = 0; i < this.validations.size(); i++) {
      HeaderFooterRecord validation = (HeaderFooterRecord) this.validations
          .get(i);
    }

    for (int i = 0; i < this.cells.size(); i++) {
      CellRange cell = (CellRange) this.cells.get(i);
      cell.rowInserted(newRowIndex);
    }

    if (this.indexList != null) {
      for (int i = 0; i < this.indexList.indexes.size(); i++) {
        if (this.indexList.indexes.get(i) >= newRowIndex) {
          this.indexList.indexes.set(i, this.indexList.indexes.get(i) + 1);
        }
      }
    }

  }

  /**
   * Comment records and merged ranges are removed when confined to this column and adjusted
   * through columnRemoved otherwise. The pageBreaks indexes are shifted and removed as column
   * indexes. A column span covering the column is replaced by its left part and its right part
   * moved one column left, and spans further right shift left. Removing column 4 from span 2..6
   * gives 2..3 and 4..5.
   */
  protected void removeColumnEntries(int columnIndex) {
    for (int i = 0; i < this.comments.size(); i++) {
      NoteRecord note = (NoteRecord) this.comments.get(i);
      // Notes in column columnIndex are dropped, and i-- revisits the slot the next note moved into.
      // Notes further right move one column left.
      if (note.column == columnIndex) {
        this.comments.removeAt(i);
        i--;
      }
      else if (note.column > columnIndex) {
        note.column -= 1;
      }
    }

    if (this.workbook.isBiff8()) {
      for (int i = 0; i < this.hyperlinks.size(); i++) {
        CommentRecord comment = (CommentRecord) this.hyperlinks.get(i);
        if (comment.header.firstColumn != columnIndex
            || comment.header.lastColumn != columnIndex) {
          comment.columnRemoved(columnIndex);
        }
        else {
          this.hyperlinks.removeAt(i);
          i--;
        }
      }
    }

    for (int i = 0; i < this.validations.size(); i++) {
      HeaderFooterRecord validation = (HeaderFooterRecord) this.validations
          .get(i);
    }

    for (int i = 0; i < this.cells.size(); i++) {
      CellRange cell = (CellRange) this.cells.get(i);
      if (cell.firstColumn != columnIndex || cell.lastColumn != columnIndex) {
        cell.columnRemoved(columnIndex);
      }
      else {
        this.cells.removeAt(i);
        i--;
      }
    }

    if (this.pageBreaks != null) {
      for (int i = 0; i < this.pageBreaks.rowIndexes.size(); i++) {
        if (this.pageBreaks.rowIndexes.get(i) > columnIndex) {
          this.pageBreaks.rowIndexes.set(i,
              this.pageBreaks.rowIndexes.get(i) - 1);
        }
        else if (this.pageBreaks.rowIndexes.get(i) == columnIndex) {
          this.pageBreaks.rowIndexes.removeAt(i);
          i--;
        }
      }
    }

    for (int i = 0; i < this.columns.size(); i++) {
      ColumnInfo col = (ColumnInfo) this.columns.get(i);
      if (col.firstColumn <= columnIndex && col.lastColumn >= columnIndex) {
        this.columns.removeAt(i);
        i--;
        if (col.firstColumn < columnIndex) {
          // After removeAt and i--, each insert(++i) places the piece right after the previous one
          // and leaves i on it. The loop's i++ then skips the new pieces, so they are not
          // processed again.
          this.columns.insert(++i, new ColumnInfo(col, col.firstColumn, columnIndex - 1));
        }
        if (col.lastColumn > columnIndex) {
          this.columns.insert(++i, new ColumnInfo(col, columnIndex, col.lastColumn - 1));
        }
      }
      else if (col.firstColumn > columnIndex) {
        col.firstColumn -= 1;
        col.lastColumn -= 1;
      }
    }
  }

  /**
   * A span's first and last columns shift independently, so a span straddling the new column grows
   * by one. Inserting at 4 turns 2..6 into 2..7, and inserting at 2 turns it into 3..7. Notes,
   * comment records, merged ranges and pageBreaks indexes at or past the index also shift right by
   * one.
   */
  protected void insertColumnEntries(int newColumnIndex) {
    for (int i = 0; i < this.comments.size(); i++) {
      NoteRecord note = (NoteRecord) this.comments.get(i);
      if (note.column >= newColumnIndex) {
        note.column += 1;
      }
    }

    if (this.workbook.isBiff8()) {
      for (int i = 0; i < this.hyperlinks.size(); i++) {
        CommentRecord comment = (CommentRecord) this.hyperlinks.get(i);
        comment.columnInserted(newColumnIndex);
      }
    }

    for (int i = 0; i < this.columns.size(); i++) {
      ColumnInfo col = (ColumnInfo) this.columns.get(i);
      if (col.firstColumn >= newColumnIndex) {
        col.firstColumn += 1;
      }
      if (col.lastColumn >= newColumnIndex) {
        col.lastColumn += 1;
      }
    }

    for (int i = 0; i < this.validations.size(); i++) {
      HeaderFooterRecord validation = (HeaderFooterRecord) this.validations
          .get(i);
    }

    for (int i = 0; i < this.cells.size(); i++) {
      CellRange cell = (CellRange) this.cells.get(i);
      cell.columnInserted(newColumnIndex);
    }

    if (this.pageBreaks != null) {
      for (int i = 0; i < this.pageBreaks.rowIndexes.size(); i++) {
        if (this.pageBreaks.rowIndexes.get(i) >= newColumnIndex) {
          this.pageBreaks.rowIndexes.set(i,
              this.pageBreaks.rowIndexes.get(i) + 1);
        }
      }
    }
  }

  private static final int VALUE_ZERO = 0;

  /**
   * Sets the SQL type of the column at colDef.precision. A type cached in the covering span's
   * signature is reused, with reservedOne as length and reservedTwo as scale. Otherwise, when
   * maxrows is at least 0, rows are scanned: non-null types collect in ns and null types in nn,
   * and the sets are reduced to one type. A cell of type OTHER ends the method without changing
   * colDef. The result is finally cached when the span covers one column.
   */
  protected void loadFromStream(ColumnMeta colDef, int maxrows,
      int rowIndexFrom, StyleRecord styleRecord) throws SQLException {
    ColumnInfo col = findColumn(colDef.precision);
    // -80298029 marks a column type that is not known yet
    int type = -80298029;
    int length = 0;
    int decimal = 0;
    if (col != null) {
      type = col.signature;
      switch (type) {
      case java.sql.Types.NUMERIC:
        length = col.reservedOne;
        decimal = col.reservedTwo;
        break;
      case java.sql.Types.VARCHAR:
        length = col.reservedOne;
        break;
      }
    }

    // A maxrows of 0 means up to 32767 rows. A negative maxrows skips the scan, leaving only the
    // cached type or the fallback at the end.
    if ((type == -80298029) && (maxrows >= 0)) {
      if (maxrows == 0) {
        maxrows = 32767;
      }

      IntList ns = new IntList();
      IntList nn = new IntList();
      // Scanning starts one row before rowIndexFrom, or at row 0 when rowIndexFrom is 0, and stops
      // at getRowCount or maxrows.
      for (int i = rowIndexFrom > 0 ? rowIndexFrom - 1 : 0; i < maxrows; i++) {
        if (i >= getRowCount()) {
          break;
        }
        CellContent record = getCellRecord(i, colDef.precision);
        if (record == null) {
          if (nn.indexOf(java.sql.Types.NULL) < 0) {
            nn.add(java.sql.Types.NULL);
          }
        }
        else {
          int t = record.getValueType();
          if (t == java.sql.Types.OTHER) {
            return;
          }
          if (t == java.sql.Types.VARCHAR) {
            // A VARCHAR cell in row rowIndexFrom - 1 is skipped entirely, so neither its length
            // nor its type counts. Cells of other types in that row are still considered.
            if (i == rowIndexFrom - 1) {
              continue;
            }
            Object v1 = record.getValue();
            if (v1 instanceof String) {
              String v2 = (String) v1;
              if (v2.length() > length) {
                length = v2.length();
              }
            }
          }
          else if ((t == java.sql.Types.DOUBLE) && (record instanceof CellValue)) {
            Object o = record.getValue();
            if (!(o instanceof Double)) {
              if ((o instanceof Integer)) {
                t = java.sql.Types.INTEGER;
              }
              else if ((o instanceof Long)) {
                t = java.sql.Types.BIGINT;
              }
              else if (o == null) {
                t = java.sql.Types.NULL;
              }
            }
          }
          // Types other than NULL, DOUBLE and TIMESTAMP go straight into ns. Those three are
          // resolved through the cell's number format, but only for the three holder kinds. A
          // record of any other kind is not recorded at all.
          if ((t != java.sql.Types.NULL) && (t != java.sql.Types.DOUBLE)
              && (t != java.sql.Types.TIMESTAMP)) {
            if (ns.indexOf(t) < 0) {
              ns.add(t);
            }
          }
          else if ((record instanceof RowRangeRecord)
              || (record instanceof SerializableIntHolder)
              || (record instanceof ReferenceHolder)) {
            XfRecord x;
            if ((record instanceof RowRangeRecord)) {
              x = workbook.getExtendedFormat(((RowRangeRecord) record).formatIndex);
            }
            else if ((record instanceof SerializableIntHolder)) {
              x = workbook.getExtendedFormat(((SerializableIntHolder) record).index);
            }
            else {
              x = ((ReferenceHolder) record).target;
            }
            if (x != null) {
              t = CellRefRecord.resolveType(x.indexes, t);
              if (t == java.sql.Types.NUMERIC) {
                NumberFormat numberFormat = x.indexes.getNumberFormat();
                if (decimal < numberFormat.getMaximumFractionDigits()) {
                  decimal = numberFormat.getMaximumFractionDigits();
                }
                // Length counts one sign place, the integer digits, the decimal point and the
                // fraction digits, so 10 integer and 2 fraction digits give 14. If the sum
                // overflows int and turns negative, as with Integer.MAX_VALUE integer digits, the
                // length of the format code is used instead.
                int len = 1 + numberFormat.getMaximumIntegerDigits() + 1 + numberFormat.getMaximumFractionDigits();
                if (len > length) {
                  length = len;
                }
                else if (len < 0) {
                  length = x.indexes.formatCode.length();
                }
              }
            }
            if (t == java.sql.Types.NULL) {
              if (nn.indexOf(t) < 0) {
                nn.add(t);
              }
            }
            else if (ns.indexOf(t) < 0) {
              ns.add(t);
            }
          }
        }
      }
      // With no non-null types, the fallbacks run in order until nn has an entry: formats of
      // outlined rows from rowIndexFrom on, then the covering column's format, then extended
      // format 15. SQLException from getRow is ignored for that row. nn then stands in for ns.
      if (ns.size() == 0) {
        if (nn.size() == 0) {
          for (int i = rowIndexFrom; i < maxrows; i++) {
            if (i >= getRowCount()) {
              break;
            }
            try {
              ColumnInfoRecord rowInfo = getRow(i, false);
              if ((rowInfo != null) && (rowInfo.isOutlined())) {
                XfRecord x = workbook
                    .getExtendedFormat(rowInfo.outlineLevel);
                if (x == null) {
                  continue;
                }
                int t = CellRefRecord.resolveType(x.indexes, type);
                if (t == java.sql.Types.NUMERIC) {
                  NumberFormat numberFormat = x.indexes.getNumberFormat();
                  if (decimal < numberFormat.getMaximumFractionDigits()) {
                    decimal = numberFormat.getMaximumFractionDigits();
                  }
                  int len = 1 + numberFormat.getMaximumIntegerDigits() + 1 + numberFormat.getMaximumFractionDigits();
                  if (len > length) {
                    length = len;
                  }
                  else if (len < 0) {
                    length = x.indexes.formatCode.length();
                  }
                }
                if (nn.indexOf(t) < 0) {
                  nn.add(t);
                }
              }
            }
            catch (SQLException ex) {
            }
          }
        }
        if ((nn.size() == 0) && (col != null)) {
          nn.add(CellRefRecord.resolveType(workbook
              .getExtendedFormat(col.xfIndex).indexes, type));
        }
        if (nn.size() == 0) {
          nn.add(CellRefRecord.resolveType(workbook.getExtendedFormat(15).indexes,
              type));
        }
        ns = nn;
      }

      // When several types remain, DATE and TIMESTAMP are removed first. If only they were present
      // the result is TIMESTAMP, and if others remain the type stays unknown. Otherwise INTEGER
      // and BIGINT are removed: nothing left gives BIGINT, and one left then drops DOUBLE. So
      // {INTEGER, DOUBLE} gives DOUBLE and {INTEGER, VARCHAR} gives VARCHAR. {INTEGER, DOUBLE,
      // NUMERIC} also gives DOUBLE, while {VARCHAR, DOUBLE} stays unknown.
      if (ns.size() == 1) {
        type = ns.get(0);
      }
      else if (ns.size() > 1) {
        int oldT = ns.size();
        ns.removeValue(java.sql.Types.DATE);
        ns.removeValue(java.sql.Types.TIMESTAMP);
        if (ns.size() == 0) {
          type = java.sql.Types.TIMESTAMP;
        }
        else if (oldT == ns.size()) {
          ns.removeValue(java.sql.Types.INTEGER);
          ns.removeValue(java.sql.Types.BIGINT);
          if (ns.size() == 0) {
            type = java.sql.Types.BIGINT;
          }
          else if (1 == ns.size()) {
            ns.removeValue(java.sql.Types.DOUBLE);
            if (ns.size() == 0) {
              type = java.sql.Types.DOUBLE;
            }
            else if (ns.size() == 1) {
              type = ns.get(0);
            }
          }
          else if (2 == ns.size()) {
            ns.removeValue(java.sql.Types.DOUBLE);
            ns.removeValue(java.sql.Types.NUMERIC);
            if (ns.size() == 0) {
              type = java.sql.Types.DOUBLE;
            }
          }
        }
      }
    }

    // NULL is reported as VARCHAR of length 16. NUMERIC carries the measured length and scale.
    // VARCHAR longer than 255 becomes type -1, the java.sql.Types value of LONGVARCHAR, and a
    // length of 0 becomes 20. DATE and TIMESTAMP get length 8 plus date-time setup from the style
    // record.
    if (type != -80298029) {
      colDef.setType(type);
      switch (type) {
      case java.sql.Types.BIGINT:
        colDef.setLength(8);
        break;
      case java.sql.Types.NULL:
        colDef.setType(java.sql.Types.VARCHAR);
        colDef.setLength(16);
        break;
      case java.sql.Types.NUMERIC:
        colDef.setLength(length);
        colDef.setDisplaySize(length);
        colDef.setScale(decimal);
        break;
      case java.sql.Types.INTEGER:
        colDef.setLength(4);
        break;
      case java.sql.Types.DOUBLE:
        colDef.setLength(8);
        break;
      case java.sql.Types.VARCHAR:
        if (length > 255) {
          colDef.setType(-1);
        }
        colDef.setLength(length > 0 ? length : 20);
        break;
      case java.sql.Types.DATE:
      case java.sql.Types.TIMESTAMP:
        colDef.setLength(8);
        StyleWriter.setupDateTime(colDef, colDef.getType(), null, styleRecord);
        break;
      }

      // The result is cached only on a span covering exactly one column, so a multi-column span is
      // never marked with one column's type.
      if ((col != null) && (col.firstColumn == col.lastColumn)) {
        col.signature = colDef.getType();
        switch (colDef.getType()) {
        case java.sql.Types.NUMERIC:
          col.reservedOne = colDef.getLength();
          col.reservedTwo = colDef.getScale();
          break;
        case java.sql.Types.VARCHAR:
          col.reservedOne = colDef.getLength();
          break;
        }
      }
    }
    else {
      // An unknown type on a sheet with at most one row defaults to VARCHAR of length 20. With
      // more rows colDef is left unchanged.
      if (getRowCount() <= 1) {
        colDef.setType(java.sql.Types.VARCHAR);
        colDef.setLength(20);
      }
    }
  }

  /**
   * Despite the parameter names, rowIndexFrom and rows are used as the row and column of one cell.
   * Each entry of pojo is a String pair of key and value. Border and rotation changes go into one
   * copied format that is stored only when something changed. rowHeight is in points times 20, so
   * "12.5" gives 250, and "default" maps to DEFAULT_WIDTH. rowCollapsed is true only for "true",
   * ignoring case.
   */
  protected void putRow(int rowIndexFrom, int rows, ObjectList pojo)
      throws SQLException {
    NamedMap properties = new NamedMap(pojo.size() * 2, true);
    for (int i = 0; i < pojo.size(); i++) {
      String[] ss = (String[]) pojo.get(i);
      properties.put(ss[0], ss[1]);
    }

    int format = findCellFormat(rowIndexFrom, rows);
    XfRecord xfRecord = new XfRecord(workbook.getExtendedFormat(format));
    boolean modified = false;
    String borderType = (String) properties.get("borderType");
    String borderLineStyle = (String) properties.get("borderLineStyle");
    String borderColour2 = (String) properties.get("borderColour");
    if ((borderType != null) || (borderLineStyle != null)
        || (borderColour2 != null)) {
      // An unknown or missing border name leaves the border unchanged. When the style or colour
      // name is missing or unknown, giving an index below 0, the cell's current style or colour
      // for that position is kept.
      int border = ByteUtils.indexOf(BorderIndex.BORDER_NAMES, borderType);
      if (border >= 0) {
        int style = -1;
        if (borderLineStyle != null) {
          style = ByteUtils.indexOf(BorderStyles.STYLE_NAMES, borderLineStyle);
        }
        if (style < 0) {
          style = xfRecord.getBorderStyle(border);
        }
        int colorValue = -1;
        if (borderColour2 != null) {
          colorValue = ColorPalette.namedColors.get(borderColour2.toUpperCase());
        }
        if (colorValue < 0) {
          colorValue = xfRecord.getBorderColor(border);
        }
        xfRecord.setBorder(border, style, colorValue);
        modified = true;
      }
    }
    String fontName = (String) properties.get("cellFontName");

    String rotation = (String) properties.get("rotationAngle");
    if (rotation != null) {
      int type = TextRotation.parseRotation(rotation);
      if (type >= 0) {
        xfRecord.setFormat((byte) type, this.workbook);
        modified = true;
      }
    }

    if (modified) {
      int formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
      if (formatIndex < 0) {
        this.workbook.addExtendedFormat(xfRecord);
        formatIndex = this.workbook.indexOfExtendedFormat(xfRecord);
      }
      setValue(rowIndexFrom, rows, CellValues.NULL_MARKER, formatIndex);
    }

    String rowHeight = (String) properties.get("rowHeight");
    String rowCollapsed = (String) properties.get("rowCollapsed");
    if (rowHeight != null) {
      int height = -1;
      if (rowHeight.equalsIgnoreCase("default")) {
        height = ColumnInfoRecord.DEFAULT_WIDTH;
      }
      else {
        try {
          // A value that fails to parse leaves height at -1. Like zero or negative results, it is
          // not applied.
          height = (int) (Double.parseDouble(rowHeight) * 20.0);
        }
        catch (NumberFormatException ignored) {
        }
      }
      if (height > 0) {
        setRowHeight(rowIndexFrom, height);
      }
    }
    if (rowCollapsed != null) {
      setRowCollapsed(rowIndexFrom, rowCollapsed.equalsIgnoreCase("true"));
    }
  }
  /**
   * firstRow and firstCol are used as the sheet's row and column extents by the getters and ensure
   * methods above.
   */
  private DimensionsRecord dimensions;

  /**
   * Throws SQLException for a row at or past getMaxRows. It returns the stored record, or null
   * when there is none and create is false. With create set, a new record with the default height
   * is built and stored through putRow at its firstCol.
   */
  protected ColumnInfoRecord getRow(int rowIndexFrom, boolean create)
      throws SQLException {
    if (rowIndexFrom >= getMaxRows()) {
      throw SQLState.SQLException("A sheet can't have more than "
          + getMaxRows() + " rows.", 139264);
    }

    ColumnInfoRecord row = null;
    if (rowIndexFrom < this.rowInfo.size()) {
      row = (ColumnInfoRecord) this.rowInfo.get(rowIndexFrom);
    }
    if ((row == null) && (create)) {
      row = new ColumnInfoRecord(rowIndexFrom, ColumnInfoRecord.DEFAULT_WIDTH,
          false);
      putRow(row.firstCol, row);
    }
    return row;
  }

  /**
   * rows is padded to at least rowIndexFrom + 1 entries and rowInfo to rowIndexFrom. The record
   * then replaces the one at that index, or is appended. With rowInfo of size 3 and index 5, two
   * nulls are added and the record lands at 5, giving size 6.
   */
  protected final synchronized void putRow(int rowIndexFrom,
      ColumnInfoRecord rowRecord) {
    // rows must reach index rowIndexFrom and rowInfo must reach length rowIndexFrom, so that the
    // set or add below puts the record exactly at that index.
    while (this.rows.size() <= rowIndexFrom) {
      this.rows.add(null);
    }
    while (this.rowInfo.size() < rowIndexFrom) {
      this.rowInfo.add(null);
    }
    if (this.rowInfo.size() > rowIndexFrom) {
      this.rowInfo.set(rowIndexFrom, rowRecord);
    } else {
      this.rowInfo.add(rowRecord);
    }
  }
}
