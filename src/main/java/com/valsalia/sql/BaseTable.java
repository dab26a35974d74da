/*
 * Defines what the query layer needs from a readable table: its columns, its row count and row
 * reads, plus two helpers built on them. getReadableRowCount caps the count by rowLimit, and
 * collectMetadata turns any table into the rows DatabaseMetaData reports, deciding TABLE or VIEW
 * by whether the table is updatable.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.SqlTypeNames;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * A table a statement reads: its name, its columns (numbered from 0) and rows (numbered from 1).
 * rowLimit, when positive, is the number of rows that can be read (the trial's cap).
 */
public abstract class BaseTable {
	/** collectMetadata: one row of DatabaseMetaData.getTables. */
	public static final int TABLE_ROWS = 71;
	/** collectMetadata: the rows of DatabaseMetaData.getColumns. */
	public static final int COLUMN_ROWS = 72;

	public int rowLimit;

	public abstract String getName();

	public abstract int getColumnCount() throws SQLException;

	public abstract String getColumnName(int column) throws SQLException;

	public abstract int getColumnType(int column) throws SQLException;

	public abstract int getColumnSize(int column) throws SQLException;

	public abstract int getRowCount() throws SQLException;

	public abstract Object[] readRow(int rowNumber) throws SQLException;

	public abstract void close() throws SQLException;

	/** The rows that can be read: all of them, or at most rowLimit. */
	public int getReadableRowCount() throws SQLException {
		int count = getRowCount();
		// Example: 500 rows with rowLimit 100 gives 100; a rowLimit of 0, a negative one or 600
		// gives 500.
		return rowLimit > 0 && rowLimit < count ? rowLimit : count;
	}

	/** Key rows (primary keys 51, index info 52): a sheet has neither keys nor indexes. */
	public ObjectArrayList getKeyRows(int type, boolean unique, String encoding) throws SQLException {
		return new ObjectArrayList();
	}

	/**
	 * Adds the metadata rows of table to rows: with TABLE_ROWS one getTables row (when its type is
	 * the one required, or none is required), with COLUMN_ROWS one getColumns row a column.
	 */
	public static void collectMetadata(int tableType, ObjectArrayList rows, BaseTable table, String catalog, String schema, String requiredTableType) throws SQLException {
		// The type is derived, not stored: only an UpdatableTable counts as TABLE, every other
		// table is listed as a VIEW.
		String type = table instanceof UpdatableTable ? "TABLE" : "VIEW";
		// The filter is case-insensitive and applies to both kinds, so asking for the columns of a
		// view with requiredTableType "table" adds no rows.
		if (requiredTableType != null && !requiredTableType.equalsIgnoreCase(type)) {
			return;
		}
		switch (tableType) {
		case TABLE_ROWS:
			// Ten values, one for each getTables column; remarks and the type details are always
			// null.
			rows.add(new Object[] { catalog, schema, table.getName(), type, null, null, null, null, null, null });
			break;
		case COLUMN_ROWS:
			for (int i = 0; i < table.getColumnCount(); i++) {
				int sqlType = table.getColumnType(i);
				// ORDINAL_POSITION is 1-based, hence i + 1; every column is reported nullable,
				// with radix 10, not auto-increment and not generated.
				rows.add(new Object[] { catalog, schema, table.getName(), table.getColumnName(i), Integer.valueOf(sqlType), SqlTypeNames.getName(sqlType, true), Integer.valueOf(table.getColumnSize(i)), null, null, Integer.valueOf(10), Integer.valueOf(DatabaseMetaData.columnNullable), null, null, null, null, null, Integer.valueOf(i + 1), "YES", null, null, null, null, "NO", "NO" });
			}
			break;
		default:
			// Any kind other than the two constants fails before a row is added.
			throw com.valsalia.global.SQLState.SQLException("Unknown metadata kind " + tableType + " for " + table.getName(), 270337);
		}
	}
}
