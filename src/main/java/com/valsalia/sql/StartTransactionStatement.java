/*
 * Holds the transaction options a START TRANSACTION statement was parsed with.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class StartTransactionStatement extends ParsedStatement {
	public TransactionOptions options;
}
