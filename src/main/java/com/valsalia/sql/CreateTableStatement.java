/*
 * Holds target table, primary key text, IF NOT EXISTS marker and the list of rows the parser
 * collected.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class CreateTableStatement extends ParsedStatement {
	public Object ifNotExists;
	public com.valsalia.sql.common.TableName table;
	public String primaryKeys;
	public com.valsalia.global.ObjectArrayList rows;
}
