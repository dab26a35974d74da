/*
 * Carries the view name and ifExists value the parser sets.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class DropViewStatement extends ParsedStatement {
	public com.valsalia.sql.common.TableName name;
	public Object ifExists;
}
