/*
 * Wraps the column's text once at construction; getText, getName and getTitle all return that same
 * string, and getTitle returns it whatever name mode is passed.
 */
package com.valsalia.sql;

/**
 * A column as a statement defines it: its definition and its name.
 */
public class ColumnDefinition extends StyleWriter {
	private final String text;

	public ColumnDefinition(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** The name of the column, as the statement writes it. */
	public String getName() {
		return text;
	}

	/**
	 * The title the column's name gives a sheet's title row: the name as written, in each name
	 * mode (ConnectionContext.getNameMode).
	 */
	public String getTitle(int nameMode) {
		return text;
	}
}
