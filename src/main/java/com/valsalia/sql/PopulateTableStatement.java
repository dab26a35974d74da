/*
 * Carries what the parser fills in for this statement: the name of the target table and the list
 * of rows.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class PopulateTableStatement extends ParsedStatement {
	public com.valsalia.sql.common.TableName table;
	public com.valsalia.global.ObjectArrayList rows;
}
