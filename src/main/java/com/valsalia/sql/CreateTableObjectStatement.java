/*
 * Holds just the target table and its IF NOT EXISTS marker.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class CreateTableObjectStatement extends ParsedStatement {
	public Object ifNotExists;
	public com.valsalia.sql.common.TableName table;
}
