/*
 * Declares the read surface a statement uses over an open table, plus the hooks its transaction
 * calls at commit and rollback. Subclasses must supply the metadata and row reading. The cleanup
 * hooks do nothing by default, and referenceCount defaults to 1, so a transaction sees itself as
 * the only holder. afterCommit throws unless it is overridden, so deferred work may be handed only
 * to a cursor that overrides it.
 */
package com.valsalia.sql;

import java.sql.SQLException;

/**
 * An open table as a statement reads it: its columns (numbered from 0), its rows (numbered from
 * 1) with values typed as the columns declare, the table it reads, and the lock a transaction takes
 * on it.
 */
public abstract class TableCursor {
	public abstract TableData getTable() throws SQLException;

	public abstract void lock() throws SQLException;

	public abstract int getColumnCount() throws SQLException;

	public abstract String getColumnName(int column) throws SQLException;

	/** The java.sql.Types code of the column. */
	public abstract int getColumnType(int column) throws SQLException;

	public abstract int getColumnSize(int column) throws SQLException;

	public abstract int getRowCount() throws SQLException;

	/**
	 * Gives the values of the row, numbered from 1.
	 */
	public abstract Object[] readRow(int rowNumber) throws SQLException;

	public abstract void close() throws SQLException;

	// What the transaction that holds a cursor asks of it (TransactionalConnection). A cursor that
	// holds nothing for uncommitted changes keeps these as they are.

	/** Drops what the cursor holds for changes the transaction took back. */
	public void rollbackCleanup() {
	}

	/** Drops what the cursor holds for changes the transaction committed. */
	public void commitCleanup() {
	}

	/** How many hold the cursor; the transaction closes it when it is the only one. */
	public int referenceCount() {
		return 1;
	}

	/** Does the work the cursor left until its transaction committed (TransactionalConnection.deferAction). */
	public void afterCommit(Object argument, byte[] recordBytes) throws SQLException {
		throw com.valsalia.global.SQLState.SQLException(getClass().getName() + " leaves no work until commit.", 262144);
	}
}
