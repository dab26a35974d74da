/*
 * Carries the name and ifExists value the parser sets.
 */
package com.valsalia.sql;

/**
 * A parsed statement of its kind; the parser fills the fields it names.
 */
public class DropDatabaseStatement extends ParsedStatement {
	public Object ifExists;
	public String name;
}
