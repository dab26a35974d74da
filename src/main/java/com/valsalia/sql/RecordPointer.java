/*
 * Bundles a table, a transaction and a cursor type, all fixed at construction. The pointer does
 * nothing with them itself: the table is a public field, and the other two are read back through
 * getters.
 */
package com.valsalia.sql;

/**
 * Where a transaction changes a table: the table, the transaction and its cursor type (the
 * transaction's isolation when the pointer was made). Types 2, 4 and 8 keep their changes in a
 * BufferedPointer until commit; the others write them to the table at once.
 */
public class RecordPointer {
	public final TableBase table;
	private final TransactionalConnection transaction;
	private final int cursorType;

	public RecordPointer(TableBase table, TransactionalConnection transaction, int cursorType) {
		this.table = table;
		this.transaction = transaction;
		this.cursorType = cursorType;
	}

	public TransactionalConnection getTransaction() {
		return transaction;
	}

	public int getCursorType() {
		return cursorType;
	}
}
