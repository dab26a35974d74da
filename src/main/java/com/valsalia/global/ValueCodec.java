/*
 * Converts column values into the Java types that JDBC getters return, and compares values and
 * rows. Text is parsed as BigDecimal, and byte arrays are decoded in the given charset. Most
 * getters map null to null or to zero. Any other value goes through toNumber or toMillis. Values
 * that cannot be read raise the SQLException built by cannotConvert.
 */
package com.valsalia.global;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Compares and converts column values.
 */
public class ValueCodec {

	/** Whether two values are equal; two nulls are. */
	public static boolean valuesEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Whether two rows hold equal values, a missing value counting as null. */
	public static boolean rowsEqual(Object[] a, Object[] b) {
		if (a == null || b == null) {
			// True only when both rows are null; a null row against a real one is unequal.
			return a == b;
		}
		// The loop runs to the longer length, so a shorter row is padded with nulls: {1} equals
		// {1, null} but not {1, 2}.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			if (!valuesEqual(i < a.length ? a[i] : null, i < b.length ? b[i] : null)) {
				return false;
			}
		}
		return true;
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
		// parseNumber always yields a BigDecimal, so "007" becomes 7 and "1e3" becomes 1E+3, while
		// "abc" stays text.
		return number != null ? number : text;
	}

	/** The number that text spells, or null when it spells none. */
	public static Number parseNumber(String text) {
		try {
			// Surrounding spaces are dropped first, so " 12 " reads as 12.
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The text of a value; bytes are decoded in the charset. */
	public static String toStringValue(Object value, String charset) throws SQLException {
		if (value instanceof byte[]) {
			// A byte[] is decoded as text rather than shown as an array reference; any other
			// object gives its toString().
			return StringCodec.decode((byte[]) value, charset);
		}
		return value == null ? null : value.toString();
	}

	private static SQLException cannotConvert(Object value, String target) {
		// Every converter shares this message, which names the source class, the value and the
		// target. value is never null here, because each caller handles null first.
		return SQLState.SQLException("Can't convert " + value.getClass().getName() + " value " + value + " to " + target, 139264);
	}

	/** A boolean: numbers are true when not 0, text when it reads "true", "yes" or a number not 0. */
	public static boolean toBoolean(Object value) throws SQLException {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		// Other text is trimmed and matched without regard to case: "no" and "abc" give false,
		// while "2.5" gives true.
		String text = value.toString().trim();
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")) {
			return true;
		}
		Number number = parseNumber(text);
		return number != null && number.doubleValue() != 0;
	}

	/** The number of a value: numbers as they are, booleans as 1 or 0, dates as milliseconds, text as it reads. */
	private static Number toNumber(Object value, String charset, String target) throws SQLException {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
		}
		if (value instanceof java.util.Date) {
			return Long.valueOf(((java.util.Date) value).getTime());
		}
		// Text and bytes are turned into text and parsed; anything that does not parse throws
		// rather than yielding 0.
		Number number = parseNumber(toStringValue(value, charset));
		if (number == null) {
			throw cannotConvert(value, target);
		}
		return number;
	}

	public static byte toByte(Object value, String charset) throws SQLException {
		// Narrowing keeps only the low bits: "300" parses to 300, and byteValue gives 44.
		return value == null ? 0 : toNumber(value, charset, "byte").byteValue();
	}

	public static short toShort(Object value, String charset) throws SQLException {
		return value == null ? 0 : toNumber(value, charset, "short").shortValue();
	}

	public static int toInt(Object value, String charset) throws SQLException {
		// intValue drops any fraction, so "2.9" gives 2.
		return value == null ? 0 : toNumber(value, charset, "int").intValue();
	}

	public static long toLong(Object value, String charset) throws SQLException {
		return value == null ? 0 : toNumber(value, charset, "long").longValue();
	}

	public static float toFloat(Object value, String charset) throws SQLException {
		return value == null ? 0 : toNumber(value, charset, "float").floatValue();
	}

	/** A double; text is read with the java.text.DecimalFormat pattern when one is given. */
	public static double toDouble(Object value, String charset, String pattern) throws SQLException {
		if (value == null) {
			return 0;
		}
		// The pattern applies only to non-numbers; a Number value skips it and converts directly.
		if (pattern != null && !(value instanceof Number)) {
			try {
				// DecimalFormat uses the default locale's symbols and stops at the first character
				// it cannot read. With English symbols and the pattern "#,##0.0", the text
				// "1,234.5 kg" gives 1234.5.
				return new java.text.DecimalFormat(pattern).parse(toStringValue(value, charset).trim()).doubleValue();
			} catch (java.text.ParseException e) {
				throw cannotConvert(value, "double");
			}
		}
		return toNumber(value, charset, "double").doubleValue();
	}

	public static BigDecimal toBigDecimal(Object value, String charset) throws SQLException {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		Number number = toNumber(value, charset, "BigDecimal");
		// A Double goes through its shortest decimal text, so 0.1 becomes 0.1 rather than its
		// binary expansion. Other numbers, including BigDecimal parsed from text, use toString.
		return number instanceof Double || number instanceof Float ? BigDecimal.valueOf(number.doubleValue()) : new BigDecimal(number.toString());
	}

	public static BigDecimal toScaledBigDecimal(Object value, int scale, String charset) throws SQLException {
		BigDecimal decimal = toBigDecimal(value, charset);
		// HALF_UP rounds ties away from zero: 2.345 at scale 2 gives 2.35, and -2.345 gives -2.35.
		// A null value stays null.
		return decimal == null ? null : decimal.setScale(scale, java.math.RoundingMode.HALF_UP);
	}

	/** The bytes of a value: text encoded in the charset. */
	public static byte[] toBytes(Object value, String charset) throws SQLException {
		if (value == null || value instanceof byte[]) {
			return (byte[]) value;
		}
		// Non-byte values become text first, so the number 12 becomes the charset's bytes for
		// "12".
		return StringCodec.encode(toStringValue(value, charset), charset);
	}

	/**
	 * The date and time of a value: dates as they are, numbers as milliseconds, text in the JDBC
	 * forms or, when a pattern is given, by that java.text.SimpleDateFormat pattern (leniently
	 * when lenient). A calendar gives the time zone that text without one is read in.
	 */
	private static long toMillis(Object value, Calendar calendar, String charset, String pattern, boolean lenient) throws SQLException {
		// Dates and numbers skip text parsing and ignore the calendar; a Number is taken as epoch
		// milliseconds.
		if (value instanceof java.util.Date) {
			return ((java.util.Date) value).getTime();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = toStringValue(value, charset);
		if (pattern != null) {
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
			format.setLenient(lenient);
			if (calendar != null) {
				format.setTimeZone(calendar.getTimeZone());
			}
			try {
				return format.parse(text.trim()).getTime();
			} catch (java.text.ParseException e) {
				throw cannotConvert(value, "date " + pattern);
			}
		}
		long millis = DateParser.parse(text).getTime();
		if (calendar != null) {
			// DateParser reads text in the default time zone; the calendar's zone moves it.
			java.util.TimeZone zone = java.util.TimeZone.getDefault();
			// The offsets are taken at the parsed instant. With a default zone one hour ahead of
			// UTC and a UTC calendar, 3600000 - 0 = 3600000 ms are added.
			millis += zone.getOffset(millis) - calendar.getTimeZone().getOffset(millis);
		}
		return millis;
	}

	public static java.sql.Date toDate(Object value, Calendar calendar, String charset, String pattern, boolean lenient) throws SQLException {
		return value == null ? null : new java.sql.Date(toMillis(value, calendar, charset, pattern, lenient));
	}

	public static java.sql.Time toTime(Object value, Calendar calendar, String charset, String pattern, boolean lenient) throws SQLException {
		return value == null ? null : new java.sql.Time(toMillis(value, calendar, charset, pattern, lenient));
	}

	public static java.sql.Timestamp toTimestamp(Object value, Calendar calendar, String charset, String pattern, boolean lenient) throws SQLException {
		if (value == null || value instanceof java.sql.Timestamp) {
			// An existing Timestamp is returned as is and keeps its nanoseconds; other values
			// carry no precision below a millisecond.
			return (java.sql.Timestamp) value;
		}
		return new java.sql.Timestamp(toMillis(value, calendar, charset, pattern, lenient));
	}

	public static java.sql.Clob toClob(Object value, String charset) throws SQLException {
		if (value == null || value instanceof java.sql.Clob) {
			return (java.sql.Clob) value;
		}
		// A Clob or null is returned unchanged; any other value is copied as the full characters
		// of its text.
		return new javax.sql.rowset.serial.SerialClob(toStringValue(value, charset).toCharArray());
	}

	public static java.sql.Blob toBlob(Object value, String charset) throws SQLException {
		if (value == null || value instanceof java.sql.Blob) {
			return (java.sql.Blob) value;
		}
		return new javax.sql.rowset.serial.SerialBlob(toBytes(value, charset));
	}

	public static java.net.URL toURL(Object value, String charset) throws SQLException {
		if (value == null || value instanceof java.net.URL) {
			return (java.net.URL) value;
		}
		try {
			// The text is trimmed before parsing, and a malformed URL is reported through
			// cannotConvert like the other failed conversions.
			return new java.net.URL(toStringValue(value, charset).trim());
		} catch (java.net.MalformedURLException e) {
			throw cannotConvert(value, "URL");
		}
	}

	/** The text UTF-8 bytes spell (IntBytes.unescape gives them). */
	public static String decode(byte[] bytes) {
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}
}
