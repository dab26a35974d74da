package com.valsalia.sql;

import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.ObjectPool;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A stored table opened from a pool: a storage layer (a sheet) says how many columns and rows it
 * has, opens a cursor on a column, fetches rows into a RowBuffer and reads a value of a row; this
 * class makes a TableCursor of those. Rows are numbered from 1 as the storage numbers them; the
 * cursor's rows are those after the title row (tableIndex, from 1; 0 for a table without one).
 */
public abstract class TableBase extends TableCursor implements TableData {
	private final String tableName;
	protected int accessMode;
	protected int openType;
	protected int access;
	protected int create;
	protected int timeout;
	/** the rows are kept in memory between reads */
	protected boolean cacheRecords = true;
	/** the row of the column titles, from 1; 0 for a table without one */
	protected int tableIndex;
	private TableColumn[] columns;
	private int lockCount;
	/** record number -> the transaction that holds its lock */
	private final Map<Integer, Object> recordLocks = new HashMap<Integer, Object>();

	protected TableBase(String key, String tableName, int accessMode, int openType, int access, int create, int timeout) throws SQLException {
		this.tableName = tableName;
		this.accessMode = accessMode;
		this.openType = openType;
		this.access = access;
		this.create = create;
		this.timeout = timeout;
	}

	protected abstract ObjectPool getPool();

	public abstract int getColumnCount();

	public abstract int getRowCount(boolean update, int access) throws SQLException;

	protected abstract TableColumn openRecordCursor(QueryContext query, int flag, com.valsalia.sql.common.DataSet dataSet, int colIndex, String cachedFilePath) throws SQLException;

	protected abstract int fetchRows(TransactionalConnection trans, int rowId, int size, RowBuffer ptr, int access) throws SQLException;

	protected abstract Object readValue(Object[] row, Column ref, int rowId, String name) throws SQLException;

	/** The key of a table in its pool: the file, the open mode and the table. */
	protected static String buildPoolKey(ConnectionInfo source, int openMode, String tableName) {
		return source.getCacheKey() + (char) openMode + tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/** The column cursors are opened again on the next read. */
	protected synchronized void refreshCache() throws SQLException {
		if (columns != null && columns.length != getColumnCount()) {
			columns = null;
		}
	}

	/** Takes the table out of its pool: the next open of its key opens it again. */
	public void closeTable() throws SQLException {
		getPool().evict(this);
	}

	/**
	 * A statement is done with the table: its locks go, and the table stays in its pool, open, for
	 * the next statement (the driver's releaseAll clears the pools).
	 */
	public synchronized void close() throws SQLException {
		lockCount = 0;
	}

	public TableData getTable() {
		return this;
	}

	public synchronized void lock() {
		lockCount++;
	}

	/** Whether a transaction other than trans holds the lock of the record. */
	protected synchronized boolean isRecordLocked(TransactionalConnection trans, int recordNumber, int access) {
		Object holder = recordLocks.get(Integer.valueOf(recordNumber));
		return holder != null && holder != trans;
	}

	private synchronized TableColumn column(int index) throws SQLException {
		refreshCache();
		if (columns == null) {
			columns = new TableColumn[getColumnCount()];
		}
		if (index < 0 || index >= columns.length) {
			throw com.valsalia.global.SQLState.SQLException("Invalid column index " + index + " of table " + tableName, 213249);
		}
		if (columns[index] == null) {
			columns[index] = openRecordCursor(null, 0, null, index, null);
		}
		return columns[index];
	}

	public String getColumnName(int index) throws SQLException {
		return column(index).getName();
	}

	public int getColumnType(int index) throws SQLException {
		return column(index).getSqlType();
	}

	public int getColumnSize(int index) throws SQLException {
		return column(index).getLength();
	}

	public int getRowCount() throws SQLException {
		return Math.max(0, getRowCount(false, 0) - tableIndex);
	}

	public Object[] readRow(int rowNumber) throws SQLException {
		RowBuffer buffer = new RowBuffer(1);
		if (fetchRows(null, rowNumber + tableIndex, 1, buffer, 0) == 0) {
			throw com.valsalia.global.SQLState.SQLException("No row " + rowNumber + " in table " + tableName, 270338);
		}
		Object[] values = new Object[getColumnCount()];
		for (int i = 0; i < values.length; i++) {
			TableColumn c = column(i);
			values[i] = readValue(buffer.rows[0], c, rowNumber, c.getName());
		}
		return values;
	}
}
