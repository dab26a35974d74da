/*
 * Loads one worksheet XML part into the row tables inherited from ExcelSheetBase, guesses column
 * SQL types from the cells and their styles, and turns the tables back into XML on save. When the
 * dimension reports rows, they are copied on the workbook's packageStream through run, with busy
 * true until that loop ends; otherwise they are copied at once. rows holds per-row cell lists
 * indexed by column, and rowInfo holds matching arrays of sheetData child position and spans, both
 * grown together by setRow. loadFromStream polls busy to wait for rows, and writeSheetData uses
 * the stored positions to find, insert or remove row elements.
 */
package com.valsalia.sql.excel;

import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueCodec;
import com.valsalia.global.DateParser;
import com.valsalia.sql.StyleRecord;
import com.valsalia.sql.StyleWriter;
import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlException;
import com.valsalia.xml.XmlHelper;
import com.valsalia.xml.XmlPart;

import java.sql.SQLException;
import java.sql.Time;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;

public class XlsxSheet extends ExcelSheetBase implements Runnable {
    /**
     * The parsed worksheet part. run releases it when the workbook closes during loading.
     */
    protected XmlPart part;
    /**
     * Mirrors the dimension element found before sheetData. Its lastRow decides whether rows load
     * in the background, and writeSheetData writes its ref back.
     */
    private DimensionInfo dimension;
    /**
     * XlsxColumn entries from the cols element ahead of sheetData, or null until setCellFormat
     * creates that element.
     */
    private ObjectList columns;
    /**
     * Its row children are read by writeRow and rebuilt by writeSheetData.
     */
    protected XmlElement sheetData;

    protected static final int ROW_MODE_A = 0x00;//0b0000 0000
    protected static final int ROW_MODE_B = 0x01;//0b0000 0001
    protected static final int ROW_MODE_C = 0x02;//0b0000 0010
    protected static final int ROW_MODE_D = 0x03;//0b0000 0011

    protected int getLastRowIndex() {
        return dimension.lastRow;
    }

    protected int getLastColumnIndex() {
        return dimension.lastColumn;
    }

    /**
     * Sets lastRow outright, so a smaller count also lowers it. writeSheetData writes this value
     * into the dimension ref.
     */
    protected void ensureRowCount(int rowCount) {
        dimension.lastRow = rowCount;
    }

    protected void ensureColumnCount(int i) {
        dimension.lastColumn = i;
    }

    // for saving sheet
    protected void writeSheetData(boolean addCalcPr) throws SQLException {
        // update dimension
        if (dimension.element != null) {
            // The ref always starts at A1. With lastRow 10 and lastColumn 3 it becomes A1:C10,
            // since columnToLetters takes the zero-based index 2. It stays A1 when both are at
            // most 1.
            String ref = "A1";

            if (dimension.lastRow > 1 || dimension.lastColumn > 1) {
                ref += ":" + CellReferenceUtil.columnToLetters(dimension.lastColumn - 1) + dimension.lastRow;
            }
            dimension.element.setAttribute("ref", ref);
        }
        // create row elements
        int removedRows = 0; // the count of removed rows
        // Each rowInfo entry holds a row's original child position in sheetData. rowOffset counts
        // elements inserted and removedRows counts elements deleted so far, and together they map
        // an old position to the current one. Example: after one insertion, an element first at
        // child 4 now sits at 5.
        int rowOffset = 0; // to change row index
        for (int i = 0; i < rowInfo.size(); i++) {
            int[] ar = (int[]) rowInfo.get(i);
            if (ar == null) {
                continue;
            }
            XmlElement row = null;
            // A negative ar[0], as placed by getRowInfo, means the row has no element yet, and one
            // is created below.
            if (ar[0] >= 0) {
                row = (XmlElement) sheetData.getChildAt(ar[0] + rowOffset - removedRows);
                // An array longer than three marks a row to drop. Its element is removed, and
                // later rows are renumbered one lower through removedRows.
                if (ar.length > 3) {
                    sheetData.removeChild(row);
                    removedRows++;
                    continue;
                }
            }
            if (row == null) {
                row = new XmlElement("row");
                // The new element goes at the row's index less the rows removed so far, which
                // keeps the sheetData children in row order.
                sheetData.insertChild(i - removedRows, row);
                rowOffset++;
            }
            ar[0] = i;
            // r is 1-based and shifted down by removed rows: row index 6 after two removals is
            // written as r=5.
            row.setAttribute("r", (i + 1 - removedRows) + "");
            // A zero first span leaves any existing spans attribute as it was.
            if (ar[1] > 0) {
                row.setAttribute("spans", ar[1] + ":" + ar[2]);
            }
            ObjectList refs = (ObjectList) rows.get(i);
            // A row with no cell list keeps its element but loses all its cells.
            if (refs == null) {
                row.removeChildren();
                continue;
            }
            ObjectList childs = new ObjectArrayList();
            for (int x = 0; x < refs.size(); x++) {
                CellContent r = (CellContent) refs.get(x);
                XmlElement cell = null;
                // -1 means no style. Only simple values look one up, and later steps reset it to
                // -1 when a value does not fit its format.
                int fomatIndex = -1;
                if (SerializableValue.isSimpleValue(r)) {
                    fomatIndex = getStyleIndex(r);
                }
                // A CellValue with a non-negative index came from this row's XML, so that child
                // element is reused unchanged rather than rebuilt from the value.
                if ((r instanceof CellValue) && ((CellValue) r).index >= 0) {
                    cell = (XmlElement) row.getChildAt(((CellValue) r).index);
                } else if (r != null) {
                    Object val = r.getValue();

                    // A null value makes an empty c element only for a BlankCell; other nulls
                    // write no cell at all.
                    if (val == null) {
                        if (r instanceof BlankCell) {
                            cell = new XmlElement("c");
                        }
                    } else {
                        // A Date without a style of its own gets a built-in one through addStyle.
                        // The style is picked by the value's class: java.sql.Date, Time, or any
                        // other Date.
                        if (fomatIndex <= 0 && val instanceof Date) {
                            // apply default date style
                            int defaultStyle = -1;
                            if (val instanceof java.sql.Date) {
                                defaultStyle = 14;
                            } else if (val instanceof Time) {
                                defaultStyle = 21;
                            } else {
                                defaultStyle = 22;
                            }
                            fomatIndex = ((XlsxWorkbook) owner).addStyle(defaultStyle);
                        }
                        // A style index of 0 or below skips conversion, so the value's own class
                        // decides the cell type.
                        if (fomatIndex > 0) {
                            // apply column or user style
                            CellRefRecord s = (CellRefRecord) ((XlsxWorkbook) owner).getStyleValue(4, fomatIndex);

                            // With a date format, text is parsed first by the style's DateFormat
                            // and then by DateParser, and the date is stored as the number that
                            // numberFromDate gives. If neither parser succeeds, the style is
                            // dropped and the value is written by its own class.
                            if (s.isDateFormat()) {
                                Date date = null;
                                if (val instanceof Date) {
                                    date = (Date) val;
                                } else {
                                    // The text comes from ValueCodec in the handle's charset, or
                                    // from toString if that throws.
                                    String sVal = null; // the value as text
                                    try {
                                        sVal = ValueCodec.toStringValue(val, ((XlsxWorkbook) owner).handle.charsetName);
                                    } catch (SQLException e1) {
                                        sVal = val.toString();
                                    }
                                    try {
                                        date = s.getDateFormat().parse(sVal);
                                    } catch (ParseException e) {
                                        try {
                                            date = DateParser.parse(sVal);
                                        } catch (SQLException e2) {
                                        }
                                    }
                                }
                                if (date == null) {
                                    fomatIndex = -1;
                                } else {
                                    val = ValueCodec.ofDouble(((XlsxWorkbook) owner).numberFromDate(date));
                                }
                            } else if (s.isNumberFormat()) {
                                // A Number is kept. Other values are parsed by the style's
                                // NumberFormat and then by ValueCodec.parseNumber, and a null
                                // result drops the style.
                                Number n = null;
                                if (val instanceof Number) {
                                    n = (Number) val;
                                } else {
                                    String sVal = null; // the value as text
                                    try {
                                        sVal = ValueCodec.toStringValue(val, ((XlsxWorkbook) owner).handle.charsetName);
                                    } catch (SQLException e1) {
                                        sVal = val.toString();
                                    }
                                    try {
                                        n = s.getNumberFormat().parse(sVal);
                                    } catch (ParseException e) {
                                        n = ValueCodec.parseNumber(sVal);
                                    }
                                }
                                if (n == null) {
                                    fomatIndex = -1;
                                } else {
                                    val = n;
                                }
                            }
                        }

                        if (val instanceof byte[] || val instanceof char[]) {
                            // 写入SharedString使用
                            val = ValueCodec.toStringValue(val, ((XlsxWorkbook) owner).handle.charsetName);
                        }
                        if (val instanceof String) {
                            // A string already in the shared strings table is written as its
                            // index, with the type name at index 1. Any other string becomes an
                            // inline is element rather than a new shared entry.
                            int idx = ((XlsxWorkbook) owner).getSharedStrings().indexOf(((String) val));
                            if (idx >= 0) {
                                XmlElement v = new XmlElement("v", idx + "");
                                cell = new XmlElement("c", v);
                                cell.setAttribute("t", CellValues.CELL_TYPE_NAMES[1]);
                            } else {
                                XmlElement t = new XmlElement("t", val);
                                if (!((String) val).trim().equals(val)) {
                                    // a reader drops edge spaces that are not marked
                                    t.setAttribute("xml:space", "preserve");
                                }
                                XmlElement is = new XmlElement("is", t);
                                cell = new XmlElement("c", is);
                                cell.setAttribute("t", CellValues.CELL_TYPE_NAMES[2]);
                            }
                        } else if (val instanceof Number) {
                            // Numbers, including dates converted above, are written as their value
                            // in v, with the type name at index 0.
                            XmlElement v = new XmlElement("v", val);
                            cell = new XmlElement("c", v);
                            cell.setAttribute("t", CellValues.CELL_TYPE_NAMES[0]);
                        } else if (val instanceof Boolean) {
                            XmlElement v = new XmlElement("v", (val == Boolean.TRUE ? "1" : "0"));
                            cell = new XmlElement("c", v);
                            cell.setAttribute("t", CellValues.CELL_TYPE_NAMES[3]);
                        } else if (val instanceof ErrorValue) {
                            XmlElement v = new XmlElement("v", val.toString());
                            cell = new XmlElement("c", v);
                            cell.setAttribute("t", CellValues.CELL_TYPE_NAMES[5]);
                        } else {
                            // Any other value class stops the save with an SQLException.
                            throw SQLState.SQLException("Unknown " + val, 40960);
                        }
                    }
                }
                if (cell != null) {
                    // The reference joins the letters of the cell's list position with the
                    // renumbered row: list index 2 in row index 4, with no removals, gives C5.
                    cell.setAttribute("r", CellReferenceUtil.columnToLetters(x) + (i + 1 - removedRows));

                    childs.add(cell);
                    // s is set only for positive indexes, so style 0 is never written.
                    if (fomatIndex > 0) {
                        cell.setAttribute("s", fomatIndex + "");
                    }
                }
            }
            // The row's children are replaced by the cells in column order, reused elements
            // included.
            row.setChildren(childs);
        }
        // sheetCalcPr goes right after sheetData and only when none exists, so repeated saves add
        // it once.
        if (addCalcPr && (XmlHelper.getChild(part.root, "sheetCalcPr") == null)) {
            XmlElement calcPr = new XmlElement("sheetCalcPr");
            calcPr.setAttribute("fullCalcOnLoad", "true");
            part.root.insertChild(part.root.indexOf(sheetData) + 1, calcPr);
        }
    }

    /**
     * For an existing part, the root must be worksheet and sheetData must exist, or an
     * SQLException is thrown; dimension and cols count only before sheetData. A missing part gets
     * a fresh skeleton instead. An XmlException from either path is rethrown as an SQLException.
     */
    protected XlsxSheet(XlsxWorkbook workbook, ConnectionInfo info) throws SQLException {
        super(workbook, workbook.handle);
        try {
            if (info.exists()) {
                part = workbook.xmlParser.execute(info, null, true);
                if (!part.root.getName().equals("worksheet")) {
                    throw SQLState.SQLException("Failed to find worksheet information.", 139264);
                }
                XmlElement ret = XmlHelper.getChildBefore(part.root, "dimension", "sheetData");
                if (ret != null) {
                    dimension = new DimensionInfo(ret);
                } else {
                    dimension = new DimensionInfo(null);
                }
                // themes is null here, and create ignores it for code 15.
                columns = XlsxElements.readColumns(15, part.root, "sheetData", null);

                sheetData = XmlHelper.getChild(part.root, "sheetData");
                if (sheetData == null) {
                    throw SQLState.SQLException("Failed to find sheet data information.", 139264);
                }
                // busy is set before the task goes to packageStream, so a reader that checks it at
                // once already waits; run clears it at the end.
                if (dimension.lastRow > 0) {
                    busy = true;
                    workbook.packageStream.execute(this);
                } else {
                    // Every child is read on this thread before the constructor returns, and a
                    // failing row throws straight to the caller.
                    for (int index = 0;; index++) {
                        Object row = sheetData.getChildAt(index);
                        if (row == null) {
                            break;
                        }
                        writeRow(index, (XmlElement) row);
                    }
                }

            } else {
                part = new XmlPart(info, null, workbook.handle, "UTF-8");
                part.format.encoding = "UTF-8";
                part.format.standalone = Boolean.TRUE;
                part.root = new XmlElement("worksheet");

                part.root.setAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
                part.root.setAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

                // Children are added in the order dimension, sheetViews, sheetFormatPr, sheetData,
                // pageMargins. setCellFormat and writeSheetData keep that order by inserting cols
                // before sheetData and sheetCalcPr after it.
                XmlElement elem = new XmlElement("dimension");
                elem.setAttribute("ref", "A1");
                part.root.addChild(elem);
                dimension = new DimensionInfo(elem);

                elem = new XmlElement("sheetViews");
                part.root.addChild(elem);

                XmlElement sub = new XmlElement("sheetView");
                sub.setAttribute("workbookViewId", "0");
                elem.addChild(sub);

                sub = new XmlElement("sheetFormatPr");
                sub.setAttribute("defaultRowHeight", "15");
                part.root.addChild(sub);

                sheetData = new XmlElement("sheetData");
                part.root.addChild(sheetData);

                sub = new XmlElement("pageMargins");
                sub.setAttribute("left", "0.7");
                sub.setAttribute("right", "0.7");
                sub.setAttribute("top", "0.75");
                sub.setAttribute("bottom", "0.75");
                sub.setAttribute("header", "0.3");
                sub.setAttribute("footer", "0.3");
                part.root.addChild(sub);
            }
        } catch (XmlException xmle) {
            throw SQLState.SQLException("Failed to load sheet names", xmle, 393216);
        }
    }

    /**
     * Passes each sheetData child to writeRow with its position, until a child is missing or the
     * workbook closes. The first failing row ends loading, so later rows are never loaded. If the
     * workbook has closed meanwhile, the part is released quietly; otherwise the error is printed
     * with the 1-based child number. busy is cleared in every case, and that ends the wait in
     * loadFromStream.
     */
    public void run() {
        try {
            XlsxWorkbook wb = (XlsxWorkbook) owner;
            int index = 0;
            for (;;) {
                if (wb.isClosed()) {
                    break;
                }
                Object row = sheetData.getChildAt(index);
                if (row == null) {
                    break;
                }
                try {
                    writeRow(index, ((XmlElement) row));
                } catch (SQLException e1) {
                    if (wb.isClosed()) {
                        try {
                            part.release();
                        } catch (XmlException e) {
                        }
                        break;
                    }
                    System.err.println("Failed Row " + (index + 1) + ":" + e1.getMessage());
                    e1.printStackTrace();
                    break;
                } catch (Throwable e) {
                    if (wb.isClosed()) {
                        try {
                            part.release();
                        } catch (XmlException e1) {
                        }
                        break;
                    }
                    System.err.println("Failed Row " + (index + 1) + ":" + e.getMessage());
                    e.printStackTrace();
                    break;
                }
                index++;
            }
        } finally {
            busy = false;
        }
    }

    /**
     * Rows without r, or with r below 1, are skipped; an r at or past getMaxRows, or a child that
     * is not a row, throws. Each cell's r, such as C5, is split at its first digit. The cell is
     * kept only when its row number matches the row's own and its letters give a non-negative
     * column.
     */
    private void writeRow(int index, XmlElement row) throws SQLException {
        if (row.getName().equals("row")) {
            String idx = XmlHelper.getAttribute(row, "r");
            if (idx != null) {
                int rowIndex = Integer.parseInt(idx) - 1;
                if (rowIndex >= getMaxRows()) {
                    throw SQLState.SQLException("A sheet can't have more than " + getMaxRows() + " rows.",
                            139264);
                }
                if (rowIndex >= 0) {
                    // The first span entry is index, the child position, which writeSheetData
                    // later uses to find this element.
                    int[] spans = parseSpans(row, index);

                    ObjectArrayList cells = new ObjectArrayList(getLastColumnIndex());
                    for (int i = 0;; i++) {
                        Object obj = row.getChildAt(i);
                        if (obj == null) {
                            break;
                        }
                        XmlElement cell = (XmlElement) obj;
                        if (cell != null) {
                            String s = XmlHelper.getAttribute(cell, "r");
                            if (s != null) {
                                int pos = XlsxElements.findDigitStart(s);
                                if (pos > 0) {
                                    int x = CellReferenceUtil.parseColumnOfRef(s.substring(0, pos));
                                    if (x >= 0 && rowIndex == Integer.parseInt(s.substring(pos)) - 1) {
                                        // fill missing columns, then map the cell to its column
                                        cells.addCopies(x + 1 - cells.size(), null);
                                        // Example: an empty list and cell D7 give x 3, so four
                                        // slots are added and slot 3 takes the cell. create
                                        // receives the child position i, which writeSheetData uses
                                        // to reuse the element.
                                        cells.set(x, CellValue.create((XlsxWorkbook) owner, cell, i));
                                    }
                                }
                            }
                        }
                    }
                    // A row with no usable cells is still stored, with an empty list rather than
                    // null.
                    setRow(rowIndex, spans, cells);
                }
            }
            return;
        }
        throw SQLState.SQLException("A unknown row element " + row + " at row " + (index + 1), 40960);
    }

    /**
     * Synchronized so that a reader sees rows and rowInfo grow together. Missing indexes before
     * row are filled with null in both lists. Example: with two rows held, setting row 5 adds
     * nulls at 2, 3 and 4 and then appends at 5. An existing index is replaced.
     */
    protected final synchronized void setRow(int row, Object rowInfo, ObjectArrayList vect) {
        for (int size = this.rows.size(); size < row; size++) {
            this.rowInfo.add((Object) null);
            this.rows.add((Object) null);
        }
        // a reader waits for the row count, so a new row is added whole, not set after a null
        if (row == this.rows.size()) {
            this.rowInfo.add(rowInfo);
            this.rows.add(vect);
            return;
        }
        this.rowInfo.set(row, rowInfo);
        this.rows.set(row, vect);
    }

    @Override
    @SuppressWarnings("unused")
    protected void removeRowEntries(int offsetToInsert) {
    }

    @Override
    @SuppressWarnings("unused")
    protected void insertRowEntries(int offsetToInsert) {
    }

    @SuppressWarnings("unused")
    protected void removeColumnEntries(int columnIndex) {
    }

    @SuppressWarnings("unused")
    protected void insertColumnEntries(int columnIndexToInsert) {
    }

    @SuppressWarnings("unused")
    protected void putRow(int writeRowIndex, int sourceRowCount, ObjectList sourceRowInfo) throws SQLException {
    }

    /**
     * Chooses s1's SQL type, length and scale for column s1.precision. A type cached in the
     * column's XlsxColumn is reused. Otherwise rows up to lastIndex are scanned after waiting for
     * the background load to reach them: value kinds go into ts and empty cells into ws, with row
     * styles and the column style as fallbacks. Several kinds are merged by the rules below. When
     * no type results, s1 stays unchanged unless no rows lie past preLoadThreshold.
     */
    @SuppressWarnings("unused")
    protected void loadFromStream(ColumnMeta s1, int lastIndex, int preLoadThreshold, StyleRecord hint) throws SQLException {
        XlsxColumn ci = findColumn(s1.precision);
        // The same value that XlsxColumn.marker starts with; while type keeps it, no type has been
        // chosen.
        int type = -80298029;
        int size = 0;
        int scale = 0;
        if (ci != null) {
            type = ci.marker;
            // A cached numeric type (2) also restores size and scale; text (12) restores only
            // size.
            switch (type) {
                case 2:
                    size = ci.size;
                    scale = ci.scale;
                    break;
                case 12:
                    size = ci.size;
                    break;
                default:
                    break;
            }
        }
        if (type == -80298029 && lastIndex >= 0) {
            // A lastIndex of 0 stands for no limit and is widened to Short.MAX_VALUE rows.
            if (lastIndex == 0) {
                lastIndex = Short.MAX_VALUE;
            }
            // Polls every millisecond while run is still loading and fewer than lastIndex plus one
            // rows are held. An interrupt is ignored and the poll goes on.
            while (busy && rows.size() <= lastIndex) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e1) {
                }
            }
            IntList ts = new IntList();
            IntList ws = new IntList();
            // Scanning starts one row before preLoadThreshold, or at 0, and stops before lastIndex
            // or the row count, whichever is smaller.
            for (int i = preLoadThreshold > 0 ? preLoadThreshold - 1 : 0; i < lastIndex && i < getRowCount(); i++) {
                CellContent rec = this.getCellRecord(i, s1.precision);
                // A missing cell adds 0 once to ws, which counts only when no cell value gives a
                // kind.
                if (rec == null) {
                    if (ws.indexOf(0) < 0) {
                        ws.add(0);
                    }
                    continue;
                }

                int sType = rec.getValueType();
                // The return skips every later step, so s1 keeps its current type and nothing is
                // cached.
                if (sType == 1111) {
                    // other type: no type is guessed
                    return;
                }
                if (sType == 12) {
                    // A text cell in row preLoadThreshold-1 is skipped entirely, adding neither to
                    // ts nor to the length.
                    if (i == preLoadThreshold - 1) {
                        continue;
                    }
                    // size becomes the length of the longest string seen: abc and hello give 5.
                    Object val = rec.getValue();
                    if (val instanceof String && ((String) val).length() > size) {
                        size = ((String) val).length();
                    }
                } else if (sType == 8) {
                    // A double kind is narrowed by the Java class of the CellValue's value:
                    // Integer gives 4, Long -5, a null value 0, and Double stays 8.
                    if (rec instanceof CellValue) {
                        Object value = rec.getValue();
                        if (value instanceof Double) {
                        } else if (value instanceof Integer) {
                            sType = 4;
                        } else if (value instanceof Long) {
                            sType = -5;
                        } else if (value == null) {
                            sType = 0;
                        }
                    }
                }
                // Kinds 0, 8 and 93 may be changed by the cell's style through resolveType; other
                // kinds go to ts unchanged.
                if (sType == 0 || sType == 8 || sType == 93) {
                    if (SerializableValue.isSimpleValue(rec)) {

                        int fomatIndex = getStyleIndex(rec);
                        if (fomatIndex > 0) {
                            // apply column or user style

                            CellRefRecord s = (CellRefRecord) ((XlsxWorkbook) owner).getStyleValue(4, fomatIndex);
                            if (s != null) {
                                // A numeric result takes its scale from the largest maximum
                                // fraction digit count seen, and its size from 1 + integer digits
                                // + 1 + fraction digits: 4 and 2 give 8. A sum that overflows int
                                // and turns negative falls back to the length of formatCode.
                                sType = CellRefRecord.resolveType(s, sType);
                                if (sType == 2) {
                                    NumberFormat l = s.getNumberFormat();
                                    if (scale < l.getMaximumFractionDigits()) {
                                        scale = l.getMaximumFractionDigits();
                                    }
                                    // 1234 . 43
                                    int stmp = 1 + l.getMaximumIntegerDigits() + 1 + l.getMaximumFractionDigits();
                                    if (stmp > size) {
                                        size = stmp;
                                    } else if (stmp < 0) {
                                        size = s.formatCode.length();
                                    }
                                }
                            }
                        }
                        // A kind of 0 after styling counts only in ws; every other kind goes to ts
                        // once.
                        if (sType == 0) {
                            if (ws.indexOf(sType) < 0) {
                                ws.add(sType);
                            }
                        } else if (ts.indexOf(sType) < 0) {
                            ts.add(sType);
                        }
                    }
                } else {
                    if (ts.indexOf(sType) < 0) {
                        ts.add(sType);
                    }
                }
            }
            // When ts and ws are both empty, row styles decide: each row's s attribute is resolved
            // against the still unchosen type.
            if (ts.size() == 0) {
                if (ws.size() == 0) {
                    // This loop starts at preLoadThreshold, one row later than the cell scan. It
                    // finds the row element through the child position in rowInfo, skipping rows
                    // without rowInfo or whose lookup throws.
                    for (int i = preLoadThreshold; i < lastIndex && i < getRowCount(); i++) {
                        int[] spans = null;
                        try {
                            spans = getRowInfo(i, false);
                            if (spans == null) {
                                continue;
                            }
                            XmlElement row = (XmlElement) sheetData.getChildAt(spans[0]);
                            if (row != null) {
                                int sidx = XmlHelper.getIntOrZero(row, "s");
                                if (sidx > 0) {
                                    CellRefRecord s = (CellRefRecord) ((XlsxWorkbook) owner).getStyleValue(4, sidx);
                                    if (s != null) {
                                        int sType = CellRefRecord.resolveType(s, type);
                                        if (sType == 2) {
                                            NumberFormat l = s.getNumberFormat();
                                            if (scale < l.getMaximumFractionDigits()) {
                                                scale = l.getMaximumFractionDigits();
                                            }
                                            // 1234 . 43
                                            int stmp = 1 + l.getMaximumIntegerDigits() + 1 + l.getMaximumFractionDigits();
                                            if (stmp > size) {
                                                size = stmp;
                                            } else if (stmp < 0) {
                                                size = s.formatCode.length();
                                            }
                                        }
                                        if (ws.indexOf(sType) < 0) {
                                            ws.add(sType);
                                        }
                                    }
                                }
                            }
                        } catch (SQLException e) {
                        }
                    }
                }
                // Last of all, the column's own style, if positive, is resolved to a kind.
                if (ws.size() == 0 && ci != null && ci.style > 0) {
                    ws.add(CellRefRecord.resolveType(((CellRefRecord) ((XlsxWorkbook) owner).getStyleValue(4, ci.style)), type));
                }
                if (ws.size() == 0) {
                }
                // ts then takes whatever ws holds, possibly nothing.
                ts = ws;
            }

            if (ts.size() == 1) {
                type = ts.get(0);

            } else if (ts.size() > 1) {
                // Several kinds are merged. Date and timestamp alone give 93. A mix of date kinds
                // with other kinds leaves type unchosen, because the olen test then fails.
                int olen = ts.size();
                ts.removeValue(91);
                ts.removeValue(93);
                if (ts.size() == 0) {
                    // only date and timestamp
                    type = 93;
                } else if (olen == ts.size()) {
                    // With no date kind, 4 and -5 are removed. If nothing is left, the type is -5.
                    // If one kind is left, it gives 8 when it is 8, else that kind, so int with
                    // text gives 12. Exactly 8 and 2 left give 8, and anything else leaves type
                    // unchosen.
                    ts.removeValue(4);
                    ts.removeValue(-5);
                    if (ts.size() == 0) {
                        // something of int and long
                        type = -5;
                    } else if (1 == ts.size()) {
                        // int/long mixed with one other type
                        ts.removeValue(8);
                        if (ts.size() == 0) {
                            type = 8;
                        } else if (ts.size() == 1) {
                            type = ts.get(0);
                        }
                    } else if (2 == ts.size()) {
                        // int/long mixed with double and numeric
                        ts.removeValue(8);
                        ts.removeValue(2);
                        if (ts.size() == 0) {
                            type = 8;
                        }
                    }
                }
            }
        }

        // Length follows the chosen type: 8 for long, double and the date kinds, and 4 for int. A
        // 0 kind becomes text of length 16.
        if (type != -80298029) {
            s1.setType(type);
            switch (type) {
                case -5:
                    s1.setLength(8);
                    break;
                case 0:
                    s1.setType(12);
                    s1.setLength(16);
                    break;
                case 2:
                    s1.setLength(size);
                    s1.setDisplaySize(size);
                    s1.setScale(scale);
                    break;
                case 4:
                    s1.setLength(4);
                    break;
                case 8:
                    s1.setLength(8);
                    break;
                // Text uses the longest string, or 20 when none was measured; above 255 characters
                // the type becomes -1.
                case 12:
                    if (size > 255) {
                        s1.setType(-1); // long text type only for text column
                    }
                    s1.setLength(size > 0 ? size : 20);
                    break;
                case 91:
                case 93:
                    s1.setLength(8);
                    StyleWriter.setupDateTime(s1, s1.getType(), null, hint);
                    break;
                default:
                    break;
            }
            // The cache stores s1's final type, so a 0 kind is cached as 12 and an over-long text
            // as -1. Entries that span several columns are never written.
            if (ci != null && ci.minColumn == ci.maxColumn) {
                // the column entry covers this column only
                ci.marker = s1.getType();
                switch (s1.getType()) {
                    case 2:
                        ci.size = s1.getLength();
                        ci.scale = s1.getScale();
                        break;
                    case 12:
                        ci.size = s1.getLength();
                        break;
                    default:
                        break;
                }
            }
        } else if (getRowCount() == 0 || getRowCount() <= preLoadThreshold) {
            // no rows to inspect
            s1.setType(12);
            // Reached only when no type was chosen and no rows lie past preLoadThreshold;
            // otherwise s1 is left untouched.
            s1.setLength(20);
        }
    }

    /**
     * col ranges are 1-based and inclusive, while cIdx is zero-based: min 2 and max 4 match cIdx 1
     * to 3. The first matching entry in list order wins.
     */
    private XlsxColumn findColumn(int cIdx) {
        if (columns != null) {
            for (int i = 0; i < columns.size(); i++) {
                XlsxColumn info = (XlsxColumn) columns.get(i);
                if (info.minColumn <= cIdx + 1 && info.maxColumn >= cIdx + 1) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Gives the zero-based column its own col entry with a custom width of w. A shared range is
     * split so that its other columns keep their old attributes. Split entries copy every
     * attribute of the original, including its style, before min, max and width are set.
     */
    protected void setCellFormat(int column, int w) throws SQLException {
        XlsxColumn r = null;
        XmlElement cols;
        if (columns == null) {
            cols = new XmlElement("cols");
            // cols goes right before sheetData, where readColumns looks for it.
            part.root.insertElementBefore(cols, sheetData);
            columns = new ObjectArrayList();
        } else {
            // A non-null columns means a cols element already stands ahead of sheetData, found
            // when loading or inserted by an earlier call, so this lookup finds it.
            cols = XmlHelper.getChildBefore(part.root, "cols", sheetData.getName());
            XlsxColumn ci = findColumn(column);
            if (ci != null) {
                if (ci.minColumn == ci.maxColumn) {
                    // single column entry
                    r = ci;
                } else if (ci.minColumn == column + 1) {
                    // we change min
                    ci.minColumn++;
                    ci.element.setAttribute("min", ci.minColumn + "");
                } else if (ci.maxColumn == column + 1) {
                    // we change max
                    ci.maxColumn--;
                    ci.element.setAttribute("max", ci.maxColumn + "");
                } else {
                    // new XML element for the columns after the columnIndex
                    XmlElement elem = new XmlElement("col");
                    // Example: an entry 2..6 and column index 3 (column 4) leave 2..3 here, add
                    // 5..6 as a copy, and below a single entry 4..4.
                    elem.copyAttributes(ci.element);
                    elem.setAttribute("min", (column + 2) + "");
                    elem.setAttribute("max", ci.maxColumn + "");
                    cols.addChild(elem);
                    columns.add(new XlsxColumn(elem));
                    // change XlsxColumn.maxColumn
                    ci.maxColumn = column;
                    ci.element.setAttribute("max", ci.maxColumn + "");
                }
                // create an entry for this column
                if (r == null) {
                    // The single entry is also a copy of the original, so it keeps the range's
                    // style.
                    XmlElement elem = new XmlElement("col");
                    elem.copyAttributes(ci.element);
                    elem.setAttribute("min", (column + 1) + "");
                    elem.setAttribute("max", (column + 1) + "");
                    cols.addChild(elem);
                    r = new XlsxColumn(elem);
                    columns.add(r);
                }
            }
        }
        // With no covering entry, the new element has only min, max and width, and so no column
        // style.
        if (r == null) {
            // not found, create a new
            XmlElement elem = new XmlElement("col");
            elem.setAttribute("min", (column + 1) + "");
            elem.setAttribute("max", (column + 1) + "");
            cols.addChild(elem);
            r = new XlsxColumn(elem);
            columns.add(r);
        }
        // width is kept in WIDTH_UNIT steps: w 12 is stored as 96 and written back as 96 * 0.125,
        // giving the attribute 12.0.
        r.width = w * 8;
        r.element.setAttribute("width", (r.width * 0.125) + "");
        r.element.setAttribute("customWidth", "1");
    }

    @Override
    protected void reset() {
        part.markModified();
    }

    /**
     * Builds the rowInfo triple of child position, first span value and last span value, with
     * zeros when spans is absent. Example: 1:5 gives 1 and 5. With a space, each side keeps only
     * the part before its colon, so 1:3 5:8 gives 1 and 5; only the first space splits.
     */
    protected int[] parseSpans(XmlElement row, int absoluteRowIndex) {
        int[] rowInfo = { absoluteRowIndex, 0, 0 };
        String spans = XmlHelper.getAttribute(row, "spans");
        if (spans != null) {
            int space = spans.indexOf(' ');
            int colon;
            if (space > 0) {
                String start = spans.substring(0, space);
                colon = start.indexOf(':');
                if (colon > 0) {
                    rowInfo[1] = Integer.parseInt(start.substring(0, colon));
                } else {
                    rowInfo[1] = Integer.parseInt(start);
                }
                String end = spans.substring(space + 1);
                colon = end.indexOf(':');
                if (colon > 0) {
                    rowInfo[2] = Integer.parseInt(end.substring(0, colon));
                } else {
                    rowInfo[2] = Integer.parseInt(end);
                }
            } else {
                colon = spans.indexOf(':');
                rowInfo[1] = Integer.parseInt(spans.substring(0, colon));
                rowInfo[2] = Integer.parseInt(spans.substring(colon + 1));
            }
        }
        return rowInfo;
    }

    /**
     * Returns the stored triple for row d, or null when there is none. With pr, a placeholder is
     * stored through setRow, and its -1 position tells writeSheetData to create a new row element.
     * A d at or past getMaxRows throws.
     */
    protected int[] getRowInfo(int d, boolean pr) throws SQLException {
        if (d >= getMaxRows()) {
            throw SQLState.SQLException("A sheet can't have more than " + getMaxRows() + " rows.",
                    139264);
        }
        int[] rowInfo = null;
        if (d < this.rowInfo.size()) {
            rowInfo = (int[]) this.rowInfo.get(d);
        }
        if (rowInfo == null && pr) {
            rowInfo = new int[] { -1, 0, 0 };// absolute row index, span of first cell, span of last cell
            setRow(d, rowInfo, null);
        }
        return rowInfo;
    }
}
