/*
 * Holds the source and target table names of a parsed rename statement.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class RenameStatement extends ParsedStatement {
	public com.valsalia.sql.common.TableName source;
	public com.valsalia.sql.common.TableName target;
}
