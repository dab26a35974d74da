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
}
