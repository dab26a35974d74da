/*
 * Picks the class of a transactional table, index or blob from the transaction's isolation mode.
 * All three factories use the same switch and pass their five arguments on unchanged, so a new
 * isolation variant must be added to each of them for tables, indexes and blobs of one transaction
 * to keep matching classes.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.sql.common.TableName;

/**
 * The rest of class AbstractConnection: the factories of a paged storage engine's transaction
 * table, index and blob objects, which nothing calls and whose classes this tree does not hold.
 */
public abstract class AbstractConnection {
	public static TransactionTable newTransactionTable(TransactionalConnection transaction, String name, TableName table, int mode, BufferConfig config) {
		// transactionMode is a JDBC isolation level. READ_COMMITTED (2) has its own variant,
		// REPEATABLE_READ (4) and SERIALIZABLE (8) share one, and NONE or READ_UNCOMMITTED get the
		// base class. A null transaction behaves like 0.
		switch (transaction == null ? 0 : transaction.transactionMode) {
		case 2:
			return new ReadCommittedTable(transaction, name, table, mode, config);
		case 4:
		case 8:
			return new SerializableTable(transaction, name, table, mode, config);
		default:
			return new TransactionTable(transaction, name, table, mode, config);
		}
	}

	/**
	 * Same mapping as newTransactionTable: 2 gives the read-committed index, 4 or 8 the
	 * serializable one, any other mode or a null transaction the base index.
	 */
	public static TransactionIndex newTransactionIndex(TransactionalConnection transaction, String name, TableName table, int mode, BufferConfig config) {
		switch (transaction == null ? 0 : transaction.transactionMode) {
		case 2:
			return new ReadCommittedIndex(transaction, name, table, mode, config);
		case 4:
		case 8:
			return new SerializableIndex(transaction, name, table, mode, config);
		default:
			return new TransactionIndex(transaction, name, table, mode, config);
		}
	}

	/**
	 * Same mapping again for blobs, so a blob always shares the isolation variant of the table and
	 * index made for the same transaction.
	 */
	public static TransactionBlob newTransactionBlob(TransactionalConnection transaction, String name, TableName table, int mode, BufferConfig config) {
		switch (transaction == null ? 0 : transaction.transactionMode) {
		case 2:
			return new ReadCommittedBlob(transaction, name, table, mode, config);
		case 4:
		case 8:
			return new SerializableBlob(transaction, name, table, mode, config);
		default:
			return new TransactionBlob(transaction, name, table, mode, config);
		}
	}
}
