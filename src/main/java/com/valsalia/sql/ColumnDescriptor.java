package com.valsalia.sql;

/**
 * A column as a statement defines it: its definition and its name.
 */
public class ColumnDescriptor extends StyleWriter {
	private final String text;

	public ColumnDescriptor(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
