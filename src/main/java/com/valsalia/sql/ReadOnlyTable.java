/*
 * Exposes a named table whose metadata, rows and closing all pass straight through to the
 * TableCursor it was given. The only thing this class adds is the name.
 */
package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A stored table opened through its cursor and only read: everything is read through the
 * cursor. An UpdatableTable can be changed as well.
 */
public class ReadOnlyTable extends BaseTable {
	public final TableCursor cursor;
	private final String name;

	public ReadOnlyTable(String name, TableCursor cursor) {
		this.name = name;
		this.cursor = cursor;
	}

	public String getName() {
		return name;
	}

	public int getColumnCount() throws SQLException {
		return cursor.getColumnCount();
	}

	public String getColumnName(int column) throws SQLException {
		return cursor.getColumnName(column);
	}

	public int getColumnType(int column) throws SQLException {
		return cursor.getColumnType(column);
	}

	public int getColumnSize(int column) throws SQLException {
		return cursor.getColumnSize(column);
	}

	public int getRowCount() throws SQLException {
		return cursor.getRowCount();
	}

	/**
	 * Row numbers reach the cursor unchanged. SelectPlan asks for rows numbered from 1 and skips
	 * any null row.
	 */
	public Object[] readRow(int rowNumber) throws SQLException {
		return cursor.readRow(rowNumber);
	}

	/**
	 * Closing the table closes its cursor.
	 */
	public void close() throws SQLException {
		cursor.close();
	}
}
