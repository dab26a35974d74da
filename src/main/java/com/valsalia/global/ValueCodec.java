package com.valsalia.global;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Compares and converts column values.
 */
public class ValueCodec {

	/** Whether two values are equal; two nulls are. */
	public static boolean valuesEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static Object ofInt(int value) {
		return Integer.valueOf(value);
	}

	public static Object ofLong(long value) {
		return Long.valueOf(value);
	}

	public static Object ofDouble(double value) {
		return Double.valueOf(value);
	}

	/**
	 * The number that text spells, or the text itself when it spells none.
	 */
	public static Object fromText(String text) {
		Number number = parseNumber(text);
		return number != null ? number : text;
	}

	/** The number that text spells, or null when it spells none. */
	public static Number parseNumber(String text) {
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The text of a value; bytes are decoded in the charset. */
	public static String toStringValue(Object value, String charset) throws SQLException {
		if (value instanceof byte[]) {
			return StringCodec.decode((byte[]) value, charset);
		}
		return value == null ? null : value.toString();
	}
}
