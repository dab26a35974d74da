/*
 * Holds the new database's name, IF NOT EXISTS marker and a parameter marker for its source.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class CreateDatabaseStatement extends ParsedStatement {
	public com.valsalia.sort.ParameterExpression source;
	public Object ifNotExists;
	public String name;
}
