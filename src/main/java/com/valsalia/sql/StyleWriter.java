package com.valsalia.sql;

/**
 * The definition of a column: its SQL type, length, scale, display size, the bytes a value
 * takes, and for date and time columns the pattern their text is written in.
 */
public class StyleWriter {
	private int type;
	private int length;
	private int scale;
	private int displaySize;
	private int byteLength;
	private String formatPattern;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setDisplaySize(int displaySize) {
		this.displaySize = displaySize;
	}

	public void setByteLength(int byteLength) {
		this.byteLength = byteLength;
	}

	public String getFormatPattern() {
		return formatPattern;
	}

	/** Takes every part of the definition of source. */
	public void copyFrom(StyleWriter source) {
		type = source.type;
		length = source.length;
		scale = source.scale;
		displaySize = source.displaySize;
		byteLength = source.byteLength;
		formatPattern = source.formatPattern;
	}

	/**
	 * Makes column a date or time column of the type, whose text is written in pattern (null for
	 * the default of the type).
	 */
	public static void setupDateTime(StyleWriter column, int type, String pattern, StyleRecord options) {
		column.type = type;
		column.formatPattern = pattern;
	}
}
