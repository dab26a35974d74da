/*
 * Holds the view's name, its SQL text and the TEMPORARY and OR REPLACE flags.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class CreateViewStatement extends ParsedStatement {
	public com.valsalia.sql.common.TableName name;
	public String sql;
	public boolean temporary;
	public boolean orReplace;
}
