/*
 * Implements TableCursor over abstract storage hooks. It caches one column cursor per column and
 * keeps record locks and per-transaction pointers in maps guarded by the table's monitor. Column
 * metadata goes through column(), which drops the cache when the column count changes; endWrite
 * drops it after every change. Row numbers from callers are shifted by tableIndex before they
 * reach fetchRows. hold counts connections, while lock and close only raise and reset a statement
 * lock counter; only closeTable takes the table out of its pool.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.ObjectPool;
import com.valsalia.concurrent.RegionLock;
import com.valsalia.sql.common.Column;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A stored table opened from a pool: a storage layer (a sheet) says how many columns and rows it
 * has, opens a cursor on a column, fetches rows into a RowBuffer and reads a value of a row; this
 * class makes a TableCursor of those. Rows are numbered from 1 as the storage numbers them; the
 * cursor's rows are those after the title row (tableIndex, from 1; 0 for a table without one).
 * A statement changes records through the pointer of its transaction (pointerOf): the storage
 * layer inserts, updates and deletes them, locking each record for the transaction
 * (lockRecord), and a transaction that buffers its changes applies or takes them back at its end
 * (commitRecord, rollbackRecord).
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
	/**
	 * Raised by lock. close sets it back to 0 rather than lowering it by one.
	 */
	private int lockCount;
	/** the open connections that opened the table (ConnectionContext) */
	private int holders;
	/** record number -> the transaction that holds its lock */
	private final Map<Integer, Object> recordLocks = new HashMap<Integer, Object>();
	/** the indexes kept in step with the records; null for a table without any */
	protected IndexManager indexManager;
	/** transaction -> the pointer through which it changes this table */
	private final Map<TransactionalConnection, RecordPointer> pointers = new HashMap<TransactionalConnection, RecordPointer>();

	protected TableBase(String key, String tableName, int accessMode, int openType, int access, int create, int timeout) throws SQLException {
		this.tableName = tableName;
		this.accessMode = accessMode;
		this.openType = openType;
		this.access = access;
		this.create = create;
		this.timeout = timeout;
	}

	/**
	 * The pool this table came from; closeTable evicts the table from it.
	 */
	protected abstract ObjectPool getPool();

	public abstract int getColumnCount();

	public abstract int getRowCount(boolean update, int access) throws SQLException;

	/**
	 * column() calls this with only colIndex set: the query, data set and path are null and the
	 * flag is 0.
	 */
	protected abstract TableColumn openRecordCursor(QueryContext query, int flag, com.valsalia.sql.common.DataSet dataSet, int colIndex, String cachedFilePath) throws SQLException;

	/**
	 * Gives how many rows it placed in ptr; readRow treats 0 as no such row. rowId is a storage
	 * row number, already shifted by tableIndex.
	 */
	protected abstract int fetchRows(TransactionalConnection trans, int rowId, int size, RowBuffer ptr, int access) throws SQLException;

	/**
	 * Reads the value of one column from the whole raw row. readRow passes the cursor row number
	 * and the column's name.
	 */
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
		// Only a change in the column count invalidates the cache here; a change that keeps the
		// count leaves the old cursors until endWrite clears them.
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
		// Resets the counter no matter how many lock calls came before.
		lockCount = 0;
	}

	public TableData getTable() {
		return this;
	}

	/** How many open connections hold the table. */
	public synchronized int referenceCount() {
		return holders;
	}

	/** A connection takes (1) or lets go of (-1) the table; gives how many hold it now. */
	public synchronized int hold(int change) {
		// Gives the total after the change: a table held by none gives 1 after hold(1).
		return holders += change;
	}

	public synchronized void lock() {
		lockCount++;
	}

	/** Whether a transaction other than trans holds the lock of the record. */
	protected synchronized boolean isRecordLocked(TransactionalConnection trans, int recordNumber, int access) {
		// access is not read. A record that is free, or held by trans itself, counts as unlocked.
		Object holder = recordLocks.get(Integer.valueOf(recordNumber));
		return holder != null && holder != trans;
	}

	/**
	 * Synchronized so the array is built, and each slot opened, only once under the table's
	 * monitor.
	 */
	private synchronized TableColumn column(int index) throws SQLException {
		refreshCache();
		if (columns == null) {
			// Sized to the current count, because refreshCache has just dropped an array of any
			// other size.
			columns = new TableColumn[getColumnCount()];
		}
		// Checked after sizing, so an index that was valid before the table lost columns now
		// fails.
		if (index < 0 || index >= columns.length) {
			throw com.valsalia.global.SQLState.SQLException("Invalid column index " + index + " of table " + tableName, 213249);
		}
		if (columns[index] == null) {
			// Opened lazily on first use; later calls reuse the cursor until the cache is dropped.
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
		// The storage count minus the title rows, floored at 0. Ten storage rows under a title in
		// row 1 give 9, and an empty sheet with tableIndex 1 gives 0 rather than -1.
		return Math.max(0, getRowCount(false, 0) - tableIndex);
	}

	/** The values of a row; null for a row without values (a deleted record). */
	public Object[] readRow(int rowNumber) throws SQLException {
		RowBuffer buffer = new RowBuffer(1);
		// Cursor row n is storage row n + tableIndex, so row 1 under a title in row 1 is storage
		// row 2. No transaction is passed.
		if (fetchRows(null, rowNumber + tableIndex, 1, buffer, 0) == 0) {
			throw com.valsalia.global.SQLState.SQLException("No row " + rowNumber + " in table " + tableName, 270338);
		}
		boolean empty = true;
		// A null row array also counts as empty, because the loop body never runs.
		for (int i = 0; buffer.rows[0] != null && i < buffer.rows[0].length; i++) {
			empty &= buffer.rows[0][i] == null;
		}
		if (empty) {
			return null;
		}
		// Each value goes through readValue with its column, so it is typed as the column declares
		// instead of being taken raw from the buffer.
		Object[] values = new Object[getColumnCount()];
		for (int i = 0; i < values.length; i++) {
			TableColumn c = column(i);
			values[i] = readValue(buffer.rows[0], c, rowNumber, c.getName());
		}
		return values;
	}

	/** Inserts a record of the values of the columns colIndex; gives its number. */
	protected abstract int insertRecord(RecordPointer pointer, int[] colIndex, Object[] value, Object[] oldValue, com.valsalia.concurrent.BufferConfig options, String cachedFilePath) throws SQLException;

	/** Sets columns of a record (quinaryIndex: int[] columns, or int[][] column groups); gives its number. */
	protected abstract int updateRecord(RecordPointer pointer, int recordNumber, RowBuffer chunkData, Object quinaryIndex, Object[] value, Object[] sample, int[] indices, boolean firstModifyThenWrite, com.valsalia.concurrent.BufferConfig options, String cachedFilePath) throws SQLException;

	/** Deletes a record; false when it was not there. */
	protected abstract boolean deleteRecord(RecordPointer pointer, int recordNumber, boolean delete, com.valsalia.concurrent.BufferConfig options, String cachedFilePath) throws SQLException;

	/** Writes a change the transaction held (Operation.apply). */
	public abstract void commitRecord(Operation op) throws SQLException;

	/** Takes back a change of the transaction; force also undoes what reached the table. */
	public abstract void rollbackRecord(Operation op, boolean forceRollback) throws SQLException;

	/**
	 * The pointer through which trans changes this table: its cursor type is the transaction's
	 * isolation, and types 2, 4 and 8 keep their changes until commit. A transaction with nothing
	 * pending starts with a new one.
	 */
	public synchronized RecordPointer pointerOf(TransactionalConnection trans) {
		RecordPointer pointer = pointers.get(trans);
		// The old pointer is kept only while its cursor type still matches the isolation level and
		// the transaction has operations pending. Otherwise a new pointer replaces it in the map.
		if (pointer == null || pointer.getCursorType() != trans.transactionMode || trans.pendingOperations.size() == 0) {
			// READ_COMMITTED, REPEATABLE_READ and SERIALIZABLE (JDBC 2, 4 and 8) get a
			// BufferedPointer. Any other mode, such as READ_UNCOMMITTED or NONE, gets a plain
			// RecordPointer.
			switch (trans.transactionMode) {
			case Connection.TRANSACTION_READ_COMMITTED:
			case Connection.TRANSACTION_REPEATABLE_READ:
			case Connection.TRANSACTION_SERIALIZABLE:
				pointer = new BufferedPointer(this, trans, trans.transactionMode);
				break;
			default:
				pointer = new RecordPointer(this, trans, trans.transactionMode);
			}
			pointers.put(trans, pointer);
		}
		return pointer;
	}

	/**
	 * Locks a record for trans until the lock is released; null when trans holds it already. A
	 * record another transaction holds can't be locked.
	 */
	protected synchronized RegionLock lockRecord(final TransactionalConnection trans, final int recordNumber, boolean shared, int timeout) throws SQLException {
		final Integer key = Integer.valueOf(recordNumber);
		Object holder = recordLocks.get(key);
		// Taking the lock again is allowed for the same transaction. The null return tells the
		// caller that no new lock was taken, so unlockRecord releases nothing.
		if (holder == trans) {
			return null;
		}
		if (holder != null) {
			// There is no wait: shared and timeout are not read, and a conflict fails at once.
			throw com.valsalia.global.SQLState.SQLException("Failed to lock Record " + recordNumber + " in " + tableName + " since it has been locked by another process", 270338);
		}
		recordLocks.put(key, trans);
		// release runs outside this synchronized method, so it takes the table's monitor itself.
		// It removes the entry only while trans still holds it.
		return new RegionLock() {
			public void release() {
				synchronized (TableBase.this) {
					recordLocks.remove(key, trans);
				}
			}
		};
	}

	/**
	 * recordNumber is not read; the null returned by a repeated lockRecord is skipped.
	 */
	protected void unlockRecord(int recordNumber, RegionLock lock) throws SQLException {
		if (lock != null) {
			lock.release();
		}
	}

	/** A change of the records starts: a read-only transaction may make none. */
	protected void beginWrite(RecordPointer pointer) throws SQLException {
		// A pointer without a transaction is never stopped here.
		if (pointer.getTransaction() != null && pointer.getTransaction().readOnly) {
			throw com.valsalia.global.SQLState.SQLException("Failed to change table " + tableName + " of a read-only connection", 147456);
		}
	}

	/** A change of the records is done: the column cursors are opened again, to type the columns by the rows now. */
	protected synchronized void endWrite(RecordPointer pointer) throws SQLException {
		// Dropping every cursor makes column() open each one again on its next use.
		columns = null;
	}

	/**
	 * A statement that changed what the table is made of (DROP TABLE) lets go of it: with a
	 * negative releaseLevel the table also leaves its pool, so the next open reads the workbook
	 * again.
	 */
	public void configure(int level, int releaseLevel) throws SQLException {
		// close runs first to reset the lock count. Only a negative releaseLevel evicts the table,
		// and level is not read.
		close();
		if (releaseLevel < 0) {
			closeTable();
		}
	}
}
