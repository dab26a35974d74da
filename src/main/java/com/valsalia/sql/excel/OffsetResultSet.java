/*
 * Exposes an ExcelTable as a result set that hides its first rowOffset rows: rewind skips them
 * again after the base rewind, and getRowNumber subtracts them. Both constructors store the
 * offset, then run initialize, which prepares the table and opens a cursor from startRow. On an
 * SQLException, the partly built result set is released through ResultSetCleaner before the
 * exception is rethrown.
 */
package com.valsalia.sql.excel;

import com.valsalia.sql.excel.FontRecord;
import com.valsalia.sql.ResultSetCleaner;
import com.valsalia.sql.TransactionalConnection;

import java.sql.SQLException;

public class OffsetResultSet extends com.valsalia.sql.BaseResultSet {
	protected int rowOffset = 0;

	/**
	 * Example: with rowOffset 2 the base cursor is moved past two rows, and a base row number of 5
	 * is reported as 3.
	 */
	public void rewind() throws SQLException {
		super.rewind();
		if (rowOffset > 0) {
			super.skipRows(rowOffset);
		}
	}

	private void setRowOffset(int rowOffset) throws SQLException {
		this.rowOffset = rowOffset;
	}

	public int getRowNumber(boolean ignoreFilter) throws SQLException {
		return super.getRowNumber(ignoreFilter) - rowOffset;
	}

	protected OffsetResultSet(TransactionalConnection connection, ExcelTable workbook, com.valsalia.sql.common.StatementContext statement, int rowOffset, int type, int fetchSize, com.valsalia.concurrent.BufferConfig bufferConfig,
							  int startRow, boolean skipHiddenColumns) throws SQLException {
		super(ConnectionContext.create(connection, statement.getCatalog(), statement, type, bufferConfig), statement.getSql());
		setRowOffset(rowOffset);
		try {
			// The holder is filled before initialize, which hands it to openCursor.
			tableHolder.set(workbook);
			initialize(this, workbook, startRow, type, fetchSize, bufferConfig, skipHiddenColumns);
		} catch (SQLException e) {
			ResultSetCleaner.release(this, -1);
			throw e;
		}
	}

	protected OffsetResultSet(FontRecord workbook, String originalSql, int rowOffset, int type, int fetchSize, com.valsalia.concurrent.BufferConfig bufferConfig, int startRow, boolean skipHiddenColumns)
			throws SQLException {
		super(workbook, originalSql);
		setRowOffset(rowOffset);
		try {
			initialize(this, getWorkbook(), startRow, type, fetchSize, bufferConfig, skipHiddenColumns);
		} catch (SQLException e) {
			ResultSetCleaner.release(this, -1);
			throw e;
		}
	}

	protected ExcelTable getWorkbook() throws SQLException {
		return (ExcelTable) tableHolder.get();
	}

	protected int getHeaderSize() throws SQLException {
		return 4;
	}

	protected int getFooterSize() {
		return 4;
	}

	/**
	 * Table settings are applied first. columnRefs is sized from getColumnCount only after
	 * initHiddenColumns has run, and the cursor is opened last.
	 */
	private final static void initialize(OffsetResultSet resultSet, ExcelTable workbook, int startRow, int type, int fetchSize, com.valsalia.concurrent.BufferConfig bufferConfig,
										 boolean skipHiddenColumns) throws SQLException {
		workbook.updateFromOptions(bufferConfig);
		workbook.setAccessMode(type);
		workbook.initHiddenColumns(skipHiddenColumns, bufferConfig);
		resultSet.columnRefs = new SstCellRef[workbook.getColumnCount()];
		resultSet.cursor = workbook.openCursor(resultSet.tableHolder, startRow);
	}

	/**
	 * Ignores its arguments and returns a new empty list on each call.
	 */
	protected com.valsalia.global.ObjectArrayList getEmptyList(int rowCount, boolean newValidRows, String newFlags) throws SQLException {
		return new com.valsalia.global.ObjectArrayList(0);
	}
}
