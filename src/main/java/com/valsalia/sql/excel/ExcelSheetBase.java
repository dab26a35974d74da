/*
 * Keeps a sheet's cells for either an xls or an xlsx workbook, chosen by the owner's type, in two
 * index-aligned lists: rowInfo holds per-row settings and rows holds each row's cell list, with
 * null for a row that stores nothing. Reads wait while the busy flag is set and the wanted row is
 * not yet stored, and edits wait until the flag clears. setValue works out the value and its
 * format and hands the record to putCell. Row and column insertions and removals shift the stored
 * cells and row settings, then call the subclass hooks that keep the sheet's own counts and
 * entries in step.
 */
package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.StyleRecord;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

abstract class ExcelSheetBase {
	protected Object owner;
	/**
	 * Fixed at construction from the owner's type; it picks the limits, the shape of the rowInfo
	 * entries and which record classes setValue builds.
	 */
	private boolean isXlsx;
	/*
	 * Each element in rowInfo is an object representing a row.<p>
	 * In xls, the object is a ColumnInfoRecord<p>
	 * In xlsx, the object is an int array whose elements 1 and 2 hold the column range of the row
	 */
	protected com.valsalia.concurrent.ObjectList rowInfo;
	/*
	 * Elements in the outer list are corresponding to those in rowInfo.<p>
	 * Each element in the outer list is a list of the cells of the row.
	 */
	protected com.valsalia.concurrent.ObjectList rows;
	/**
	 * While true, readers poll every millisecond until their row is stored, and edits poll until
	 * it clears.
	 */
	protected boolean busy = false;

	protected abstract void reset();

	protected int getMaxRows() {
		// The xlsx limits are 2^20 rows and 2^14 columns; xls allows 2^16 rows and 2^8 columns.
		return isXlsx ? 1048576 : 65536;
	}

	protected int getMaxColumns() {
		return isXlsx ? 16384 : 256;
	}

	protected ExcelSheetBase(Object owner, BufferConfig config) {
		this.owner = owner;
		this.isXlsx = owner instanceof XlsxWorkbook;
		rowInfo = new com.valsalia.concurrent.ObjectList(isXlsx ? ((XlsxWorkbook) owner).packageStream : null, config);
		// rows is created from rowInfo, and every method here that adds, inserts or removes a row
		// changes both lists at the same index.
		rows = new com.valsalia.concurrent.ObjectList(rowInfo);
	}

	/**
	 * Waits while a load is busy and has not reached the row, then copies the row's values. A
	 * stored row with no cells, or a row of the sheet past the stored ones (a file's empty last
	 * rows), gives null; a row past the sheet's last row throws. Only xls numbers
	 * are formatted; they come back as FormattedDecimal carrying their display text.
	 */
	protected final Object[] getRowValues(int rowIndex, boolean formatted) throws SQLException {
		// The loop ends once the row is stored or busy clears; an interrupt is swallowed, so the
		// wait simply continues.
		while (busy && rows.size() <= rowIndex)
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		if (rowIndex < rows.size()) {
			ObjectList cells = (ObjectList) rows.get(rowIndex);
			if (cells != null) {
				Object[] values = new Object[cells.size()];
				for (int j = 0; j < values.length; j++) {
					CellContent cell = (CellContent) cells.get(j);
					if (cell != null) {
						values[j] = cell.getValue();
						if (formatted && values[j] != null) {
							// The format index comes from the record type: its own format field,
							// its held index, or the position of its referenced format in the
							// workbook; -1 means none was found.
							int formatIndex = -1;
							if (cell instanceof RowRangeRecord)
								formatIndex = ((RowRangeRecord) cell).formatIndex;
							else if (cell instanceof SerializableIntHolder)
								formatIndex = ((SerializableIntHolder) cell).index;
							else if (cell instanceof ReferenceHolder)
								formatIndex = ((BiffWorkbook) owner).indexOfExtendedFormat(((ReferenceHolder) cell).target);
							// Formatting applies to xls only; xlsx values are returned as stored.
							if (formatIndex >= 0 && !isXlsx) {
								XfRecord ext = ((BiffWorkbook) owner).getExtendedFormat(formatIndex);
								if (ext != null && ext.indexes != null) {
									CellRefRecord r = ext.indexes;
									if (r.isDateFormat()) {
										if (values[j] instanceof Date) {
											DateFormat df = r.getDateFormat();
											if (df != null)
												df.format(values[j]);
										}
									} else {
										if (values[j] instanceof Number) {
											NumberFormat nf = r.getNumberFormat();
											if (nf != null) {
												String s = nf.format(values[j]);
												// The number is kept together with the text the
												// format produced for it.
												values[j] = new FormattedDecimal((Number) values[j], s);
											}
										}
									}
								}
							}
						}
					}
				}
				return values;
			}
		} else if (rowIndex >= getLastRowIndex())
			throw SQLState.SQLException("There're only row " + rows.size() + " but you wish to get row " + (rowIndex + 1) + ".", 139264);
		return null;
	}

	protected final int getRowCount() {
		// The row count is the subclass's last row index, not the size of the stored list.
		return getLastRowIndex();
	}

	protected final Object getValue(int rowIndex, int columnIndex) {
		while (busy && rows.size() <= rowIndex)
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		// Reads one cell after the same wait as getRowValues; a missing row, or a column past the
		// row's list, gives null.
		CellContent cell = getCellRecord(rowIndex, columnIndex);
		return cell != null ? cell.getValue() : null;
	}

	/**
	 * Does not wait on busy; it returns whatever is stored at the moment.
	 */
	protected final CellContent getCellRecord(int rowIndex, int columnIndex) {
		if (rowIndex < rows.size()) {
			ObjectList cells = (ObjectList) rows.get(rowIndex);
			if (cells != null && cells.size() > columnIndex)
				return (CellContent) cells.get(columnIndex);
		}
		return null;
	}

	protected void setValue(int rowIndex, int columnIndex, Object value) throws SQLException {
		// -999 marks that no format was given, so setValue looks for the existing cell's format or
		// a date format.
		setValue(rowIndex, columnIndex, value, -999);
	}

	protected void setValue(int rowIndex, int columnIndex, Object value, int formatIndex) throws SQLException {
		if (columnIndex >= getMaxColumns())
			throw SQLState.SQLException("A sheet can't have more than " + getMaxColumns() + " columns.", 139264);
		if (isXlsx) {
			// For xlsx, settings[1] and settings[2] hold the row's first and last column as
			// 1-based numbers; a row whose settings[1] is 0 is not widened here. Writing column 4
			// in a row spanning 2..3 widens it to 2..5.
			int[] settings = ((XlsxSheet) this).getRowInfo(rowIndex, true);
			if (settings[1] > 0) {
				// The row has cells, so extend its column range to cover this cell
				if (columnIndex + 1 < settings[1])
					settings[1] = columnIndex + 1;
				if (columnIndex + 1 > settings[2])
					settings[2] = columnIndex + 1;
				if (getLastColumnIndex() < settings[2])
					ensureColumnCount(settings[2]);
			}
		} else {
			// For xls, lastCol is one past the highest used column, so writing column 7 makes it
			// at least 8, and the sheet's column count is raised to match.
			ColumnInfoRecord settings = ((SheetWriter) this).getRow(rowIndex, true);
			if (columnIndex >= settings.lastCol)
				settings.lastCol = columnIndex + 1; // extend the range
			if (getLastColumnIndex() < settings.lastCol)
				ensureColumnCount(settings.lastCol);
		}
		ObjectArrayList style = null;
		// A StyledValue is unwrapped; its style list is applied only after the cell is stored.
		if (value instanceof StyledValue) {
			StyledValue w = (StyledValue) value;
			value = w.value;
			style = w.style;
		}
		// An empty string is stored as null; in BIFF8 other strings are also added to the
		// workbook's shared strings.
		if (value instanceof String) {
			if (((String) value).length() == 0)
				value = null;
			else if (!isXlsx && ((BiffWorkbook) owner).isBiff8())
				((BiffWorkbook) owner).getSharedStrings().add((String) value);
		}
		SerializableValue record;
		// The existing cell is looked up only when no format was given or the value is the marker
		// that asks to keep the old value.
		if (formatIndex == -999 || value == CellValues.NULL_MARKER) {
			CellContent last = getCellRecord(rowIndex, columnIndex);
			if (value == CellValues.NULL_MARKER) {
				if (last == null)
					value = null;
				else
					// Keep the existing value
					value = last.getValue();
			}
			if (formatIndex == -999) {
				if (last != null) {
					// To keep the format
					if (isXlsx) {
						// The old format carries over only from a simple value in xlsx or a
						// formula-like record in xls; otherwise -999 remains.
						if (SerializableValue.isSimpleValue(last))
							formatIndex = getStyleIndex(last);
					} else if (SerializableValue.isFormulaLike(last))
						formatIndex = getFormatIndex(last);
				} else if (!isXlsx) {
					// For a new cell
					int dateIndex = ((BiffWorkbook) owner).getOrCreateDateFormatIndex(value);
					if (dateIndex >= 0)
						formatIndex = dateIndex;
				}
			}
			// Still -999 means a plain value record; any other index gives the format-holding
			// record of the workbook type.
			if (formatIndex == -999)
				record = new SerializableValue(value);
			else if (isXlsx)
				record = new StyledCell(value, formatIndex);
			else
				record = new SerializableIntHolder(value, formatIndex);
		} else
			record = isXlsx ? new StyledCell(value, formatIndex) : new SerializableIntHolder(value, formatIndex);
		putCell(rowIndex, columnIndex, record);
		// Grow the row count to the stored rows, this row included.
		if (getLastRowIndex() < rows.size())
			ensureRowCount(rows.size());
		if (style != null)
			putRow(rowIndex, columnIndex, style);
	}

	/**
	 * Same lookup as in getRowValues, but when nothing is found it falls back to the workbook's
	 * date format index for the value.
	 */
	protected int getFormatIndex(CellContent cell) {
		int f = -1;
		if (cell instanceof RowRangeRecord)
			f = ((RowRangeRecord) cell).formatIndex;
		else if (cell instanceof SerializableIntHolder)
			f = ((SerializableIntHolder) cell).index;
		else if (cell instanceof ReferenceHolder)
			f = ((BiffWorkbook) owner).indexOfExtendedFormat(((ReferenceHolder) cell).target);
		if (f < 0)
			f = ((BiffWorkbook) owner).getDateFormatIndex(cell.getValue());
		return f;
	}

	/**
	 * Only the two xlsx cell record types carry a style id; any other record gives -1.
	 */
	protected int getStyleIndex(CellContent cell) {
		int f = -1;
		if (cell instanceof CellValue)
			f = ((CellValue) cell).styleIndex;
		else if (cell instanceof StyledCell)
			f = ((StyledCell) cell).styleId;
		return f;
	}

	/**
	 * Synchronized, so concurrent writers don't interleave the padding and storing of rows.
	 * Missing rows before rowIndex are padded with null in both lists, then the row's cell list is
	 * padded with nulls up to the column. Storing at row 5 when 3 rows exist adds nulls at 3 and 4
	 * and appends the new row at 5.
	 */
	protected synchronized void putCell(int rowIndex, int columnIndex, CellContent record) {
		// The column count grows first, so the sheet's width covers the stored cell.
		if (columnIndex >= getLastColumnIndex())
			ensureColumnCount(columnIndex + 1);
		while (rows.size() < rowIndex) {
			rowInfo.add(null);
			rows.add(null);
		}
		ObjectArrayList cells = null;
		boolean isNew = false, isInsert = false;
		if (rows.size() > rowIndex) {
			cells = (ObjectArrayList) rows.get(rowIndex);
			if (cells == null) {
				cells = new ObjectArrayList(columnIndex + 1);
				isInsert = true;
			}
		} else {
			isNew = true;
			cells = new ObjectArrayList(columnIndex + 1);
		}
		cells.addCopies(columnIndex + 1 - cells.size(), null); // There are at least "columnIndex + 1" elements in "cells" now
		cells.set(columnIndex, record);
		// A new row is appended to both lists; a null slot is filled through assign, and an
		// existing list through set.
		if (isNew) {
			rowInfo.add(null);
			rows.add(cells);
		} else if (isInsert)
			rows.assign(rowIndex, cells);
		else
			rows.set(rowIndex, cells);
	}

	/**
	 * Edits wait for busy to clear entirely, not just for one row; interrupts are ignored.
	 */
	private void waitWhileBusy() {
		while (busy)
			// Wait until the busy flag is cleared
			try {
				Thread.sleep(1);
			} catch (InterruptedException e1) {
			}
	}

	/**
	 * For xls with removeFormat the row is removed and later rows move up; otherwise the row's
	 * cells are dropped in place, and for xls its settings too, so no row index changes.
	 * Out-of-range indexes are ignored.
	 */
	protected final void clearRow(int rowIndex, boolean removeFormat) {
		if (rowIndex < 0 || rowIndex >= getMaxRows())
			return;
		waitWhileBusy();
		if (removeFormat && !isXlsx)
			removeRow(rowIndex); // This removes the whole row
		else if (rows.size() > rowIndex) {
			if (!isXlsx)
				rowInfo.set(rowIndex, null);
			rows.set(rowIndex, null);
		}
	}

	protected final void setRowValues(int rowIndex, Object[] values) throws SQLException {
		if (values == null)
			return;
		waitWhileBusy();
		// Holding the lock across the loop keeps one row's values from interleaving with another
		// writer's; putCell's lock is reentrant, so the nested calls don't block.
		synchronized (this) {
			for (int i = 0; i < values.length; i++)
				setValue(rowIndex, i, values[i]);
		}
	}

	protected final int appendRow(Object[] values) throws SQLException {
		waitWhileBusy();
		synchronized (this) {
			// The new row goes at the current row count, so it lands after every existing row; the
			// count is read again after the values are set.
			int r = getRowCount();
			insertRow(r);
			setRowValues(r, values);
			return getRowCount();
		}
	}

	protected final void removeRow(int rowIndex) {
		if (rowIndex < 0 || rowIndex >= getMaxRows())
			return;
		waitWhileBusy();
		synchronized (this) {
			// The sheet's row count drops by one only when the removed row lies inside it.
			if (rowIndex < getLastRowIndex())
				ensureRowCount(getLastRowIndex() - 1);
			if (rows.size() > rowIndex) {
				if (isXlsx) {
					int[] s = (int[]) rowInfo.get(rowIndex);
					// An xlsx row whose settings have a non-negative first element keeps its slot:
					// a settings array of at most three elements is replaced by ByteUtils.grow(s,
					// 1), only the cells are cleared, and later rows do not move. Otherwise the
					// row leaves both lists and later rows shift up.
					if (s != null && s[0] >= 0) {
						if (s.length <= 3)
							rowInfo.set(rowIndex, ByteUtils.grow(s, 1));
						rows.set(rowIndex, null);
					} else {
						rowInfo.removeAt(rowIndex);
						rows.removeAt(rowIndex);
					}
				} else {
					rowInfo.removeAt(rowIndex);
					rows.removeAt(rowIndex);
				}
			}
			// For xls, each later row's record has firstCol lowered by one, and cells that write
			// border sides are told which row was removed.
			if (!isXlsx) {
				// Update the records and cells of the following rows
				for (int i = rowIndex; i < rowInfo.size(); i++) {
					ColumnInfoRecord r = (ColumnInfoRecord) rowInfo.get(i);
					if (r != null) {
						r.firstCol--;
						ObjectList cells = (ObjectList) rows.get(i);
						if (cells != null) {
							for (int j = 0; j < cells.size(); j++) {
								Object o = cells.get(j);
								if (o instanceof BorderSideWriter)
									((BorderSideWriter) o).rowRemoved(rowIndex);
							}
						}
					}
				}
			}
			removeRowEntries(rowIndex);
		}
	}

	protected final void insertRow(int rowIndex) throws SQLException {
		if (rowIndex < 0)
			return;
		else if (rowIndex >= getMaxRows() || getLastRowIndex() >= getMaxRows())
			throw SQLState.SQLException("A sheet can't have more than " + getMaxRows() + " rows.", 139264);
		waitWhileBusy();
		// Inserting at or past the end only raises the row count; the stored lists shift only when
		// the row lies within them.
		if (rowIndex >= getLastRowIndex()) {
			ensureRowCount(rowIndex + 1);
		}
		if (rows.size() > rowIndex) {
			rowInfo.insert(rowIndex, null);
			rows.insert(rowIndex, null);
		}
		// The loop starts after the new empty slot, so only the rows that moved down have firstCol
		// raised and their cells told.
		if (!isXlsx) {
			// Update the records and cells of the following rows
			for (int i = rowIndex + 1; i < rowInfo.size(); i++) {
				ColumnInfoRecord r = (ColumnInfoRecord) rowInfo.get(i);
				if (r != null) {
					r.firstCol++;
					ObjectList cells = (ObjectList) rows.get(i);
					if (cells != null) {
						for (int j = 0; j < cells.size(); j++) {
							Object o = cells.get(j);
							if (o instanceof BorderSideWriter)
								((BorderSideWriter) o).rowInserted(rowIndex);
						}
					}
				}
			}
		}
		insertRowEntries(rowIndex);
	}

	protected final void removeColumn(int columnIndex) {
		if (columnIndex < 0 || columnIndex >= getMaxColumns())
			return;
		waitWhileBusy();
		// The column count shrinks only when the removed column lies inside it.
		if (columnIndex < getLastColumnIndex())
			ensureColumnCount(getLastColumnIndex() - 1);
		for (int i = 0; i < rowInfo.size(); i++) {
			Object _r = rowInfo.get(i);
			if (_r != null) {
				if (isXlsx) {
					int[] r = (int[]) _r;
					// The 1-based span shrinks around the removed 0-based column: removing column
					// 2 turns 2..5 into 2..4 and 4..6 into 3..5.
					if (r[1] > 0) {
						// There're cells in this row, so shift its column range
						if (columnIndex < r[1])
							r[1]--;
						if (columnIndex < r[2])
							r[2]--;
					}
					// the cells after the column move left, as in xls
					ObjectList cells = (ObjectList) rows.get(i);
					if (cells != null && cells.size() > columnIndex)
						cells.removeAt(columnIndex);
				} else {
					ColumnInfoRecord settings = (ColumnInfoRecord) _r;
					// lastCol drops only when the removed column is below it; after the cells
					// shift left, those that write border sides are told of the removal.
					if (columnIndex < settings.lastCol)
						settings.lastCol--;
					// Move the cells in the same row
					ObjectList cells = (ObjectList) rows.get(i);
					if (cells != null && cells.size() > columnIndex) {
						cells.removeAt(columnIndex); // Remove the cell
						for (int j = columnIndex; j < cells.size(); j++) {
							Object o = cells.get(j);
							if (o instanceof BorderSideWriter)
								((BorderSideWriter) o).columnRemoved(columnIndex);
						}
					}
				}
			}
		}
		removeColumnEntries(columnIndex);
	}

	protected final void insertColumn(int columnIndex) throws SQLException {
		if (columnIndex < 0)
			return;
		else if (columnIndex >= getMaxColumns() || getLastColumnIndex() >= getMaxColumns())
			throw SQLState.SQLException("A sheet can't have more than " + getMaxColumns() + " columns.", 139264);
		waitWhileBusy();
		if (columnIndex >= getLastColumnIndex()) {
			ensureColumnCount(columnIndex + 1);
		}
		for (int i = 0; i < rowInfo.size(); i++) {
			Object _r = rowInfo.get(i);
			if (_r != null) {
				if (isXlsx) {
					int[] r = (int[]) _r;
					if (r[1] > 0) {
						// A span value moves right when the insert lands at or before it, unless
						// it already sits at the column limit: inserting at column 1 turns 2..5
						// into 3..6.
						if (columnIndex <= r[1] - 1 && r[1] < getMaxColumns())
							r[1]++;
						if (columnIndex <= r[2] - 1 && r[2] < getMaxColumns())
							r[2]++;
					}
					// the cells from the column on move right, as in xls
					ObjectList cells = (ObjectList) rows.get(i);
					// Only xlsx rows with a cell at or beyond the column get a null inserted;
					// shorter rows are left alone.
					if (cells != null && cells.size() > columnIndex)
						cells.insert(columnIndex, null);

				} else {
					ColumnInfoRecord r = (ColumnInfoRecord) _r;
					// lastCol is one past the last used column, so it also grows when the insert
					// is exactly at it.
					if (columnIndex <= r.lastCol && r.lastCol < getMaxColumns())
						r.lastCol++;
					// Move the cells in the same row
					ObjectList cells = (ObjectList) rows.get(i);
					// Unlike xlsx, an xls row whose list ends exactly at the column also gets the
					// null appended.
					if (cells != null && cells.size() >= columnIndex) {
						cells.insert(columnIndex, null);
						for (int j = columnIndex + 1; j < cells.size(); j++) {
							Object o = cells.get(j);
							if (o instanceof BorderSideWriter)
								((BorderSideWriter) o).columnInserted(columnIndex);
						}
					}
				}
			}
		}
		insertColumnEntries(columnIndex);
	}

	/**
	 * The subclass keeps the sheet's row and column counts, which can differ from the stored list
	 * sizes; the edits above raise or lower them through ensureRowCount and ensureColumnCount.
	 */
	protected abstract int getLastRowIndex();

	protected abstract int getLastColumnIndex();

	protected abstract void ensureRowCount(int rowCount);

	protected abstract void ensureColumnCount(int colCount);

	/**
	 * These hooks run last in the row and column edits, after the stored lists have been shifted.
	 */
	protected abstract void removeRowEntries(int rowIndex);

	protected abstract void insertRowEntries(int rowIndex);

	protected abstract void removeColumnEntries(int columnIndex);

	protected abstract void insertColumnEntries(int columnIndex);

	protected abstract void putRow(int rowIndex, int sheetIndex, ObjectList _row) throws SQLException;

	protected abstract void setCellFormat(int rowIndex, int columnIndex) throws SQLException;

	protected abstract void loadFromStream(ColumnMeta cm, int maxRows, int timeout, StyleRecord style) throws SQLException;
}
