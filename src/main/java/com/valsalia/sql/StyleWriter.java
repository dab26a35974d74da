/*
 * Holds a column definition as plain settable fields and turns text into date, time or timestamp
 * values. setupDateTime sets only the type and the pattern. parseValue then tries that pattern
 * first and falls back to the JDBC escape forms. When neither parses it returns the original text,
 * so callers must accept a String where they expected a date.
 */
package com.valsalia.sql;

/**
 * The definition of a column: its SQL type, length, scale, display size, the bytes a value
 * takes, and for date and time columns the pattern their text is written in.
 */
public class StyleWriter implements com.valsalia.sql.common.Column {
	private int type;
	private int length;
	private int scale;
	private int displaySize;
	private int byteLength;
	private String formatPattern;

	public int getType() {
		return type;
	}

	/**
	 * Gives the same field as getType.
	 */
	public int getSqlType() {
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
		// Copies all six fields, so the two definitions match fully afterwards.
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
		// options is not read; length, scale, display size and byte length keep their earlier
		// values.
		column.type = type;
		column.formatPattern = pattern;
	}

	/**
	 * The date, time or timestamp that text in a column of that type stands for: read with the
	 * column's pattern, else in JDBC escape form (yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd hh:mm:ss); text
	 * that is neither stays text. name is the column's, for the message of a bad pattern.
	 */
	public static Object parseValue(String text, StyleWriter column, String name) throws java.sql.SQLException {
		// Surrounding spaces are trimmed, because valueOf rejects them.
		String value = text.trim();
		try {
			if (column.formatPattern != null) {
				// A new SimpleDateFormat is built on every call. Its parse(String) may stop before
				// the end of the text, so trailing text after a match is ignored.
				java.util.Date d = new java.text.SimpleDateFormat(column.formatPattern).parse(value);
				// Any type other than DATE or TIME yields a Timestamp.
				switch (column.type) {
				case java.sql.Types.DATE:
					return new java.sql.Date(d.getTime());
				case java.sql.Types.TIME:
					return new java.sql.Time(d.getTime());
				default:
					return new java.sql.Timestamp(d.getTime());
				}
			}
			switch (column.type) {
			case java.sql.Types.DATE:
				return java.sql.Date.valueOf(value);
			case java.sql.Types.TIME:
				return java.sql.Time.valueOf(value);
			default:
				// Text of at most 10 characters is read as a yyyy-mm-dd date at midnight, giving a
				// Timestamp of that day at 00:00:00.0. Longer text must be in the full timestamp
				// escape form.
				return value.length() <= 10 ? new java.sql.Timestamp(java.sql.Date.valueOf(value).getTime()) : java.sql.Timestamp.valueOf(value);
			}
		} catch (java.text.ParseException | IllegalArgumentException ex) {
			// The untrimmed original is returned, not the trimmed value.
			return text;
		}
	}
}
