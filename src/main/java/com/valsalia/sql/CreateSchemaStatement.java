/*
 * Holds the schema name and IF NOT EXISTS marker set by the parser.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class CreateSchemaStatement extends ParsedStatement {
	public Object ifNotExists;
	public String name;
}
