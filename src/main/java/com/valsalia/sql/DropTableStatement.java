/*
 * Carries the table name and ifExists value the parser sets.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class DropTableStatement extends ParsedStatement {
	public Object ifExists;
	public com.valsalia.sql.common.TableName table;
}
