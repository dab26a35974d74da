/*
 * Serves a fixed list of rows through the ResultSet API. A 1-based cursor ranges from 0 (before
 * the first row) to rows.size()+1 (after the last) and selects a row. Every getter goes through
 * value(), which checks the open state, row and column, records nulls for wasNull and reshapes
 * numbers to their column's type. Typed getters then convert further through number() and date(),
 * and label overloads resolve through findColumn first. Metadata is built from the same label,
 * type and table arrays. Every update and insert call throws.
 */
package com.valsalia.sql.common;

import com.valsalia.global.SQLState;
import com.valsalia.sort.ExpressionUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

/**
 * The rows of a query, held in memory: a read-only, scrollable result set whose values keep the
 * types the sheet gave them (numbers, text, dates, booleans) and whose metadata names the column
 * labels, types and tables.
 */
public class QueryResult implements ResultSet {
	/**
	 * The column arrays run in parallel from index 0, and labels.length is the column count every
	 * index check uses, so types and tables must be at least that long.
	 */
	private final String[] labels;
	private final int[] types;
	private final String[] tables;
	private final List<Object[]> rows;
	/**
	 * 0 is before the first row, 1 to rows.size() is a row, and rows.size()+1 is after the last
	 * row; every movement method keeps the cursor in that range.
	 */
	private int cursor = 0;
	private boolean closed;
	/**
	 * Set by each value() call, so wasNull reports on the last column read, including reads made
	 * inside other getters.
	 */
	private boolean lastNull;
	private Statement statement;
	private int fetchSize;

	public QueryResult(String[] labels, int[] types, String[] tables, List<Object[]> rows) {
		this.labels = labels;
		this.types = types;
		this.tables = tables;
		this.rows = rows;
	}

	/** The rows of the result, each its values in column order. */
	public List<Object[]> getRows() {
		return rows;
	}

	public void setStatement(Statement statement) {
		this.statement = statement;
	}

	/** Keeps the first maxRows rows (all when maxRows is 0 or less). */
	public void setMaxRows(long maxRows) {
		// Trims from the end of the same list getRows returns: 10 rows with maxRows 3 leave rows 1
		// to 3, and 0 or a negative value removes nothing.
		while (maxRows > 0 && rows.size() > maxRows) {
			rows.remove(rows.size() - 1);
		}
	}

	private void checkOpen() throws SQLException {
		if (closed) {
			throw SQLState.SQLException("The result set is closed", 270337);
		}
	}

	private Object value(int column) throws SQLException {
		checkOpen();
		// Both checks are 1-based, so column 1 reads index 0 of the row array.
		if (cursor < 1 || cursor > rows.size()) {
			throw SQLState.SQLException("No current row", 270337);
		}
		if (column < 1 || column > labels.length) {
			throw SQLState.SQLException("Invalid column index: " + column, 270337);
		}
		Object v = rows.get(cursor - 1)[column - 1];
		lastNull = v == null;
		// Only Numbers are reshaped; strings, dates and booleans come back exactly as stored.
		return v instanceof Number ? numberOfType((Number) v, types[column - 1]) : v;
	}

	/** A number as the class of its column's type, when it fits that class exactly. */
	private static Object numberOfType(Number n, int type) {
		// Exactness is tested through double: a Double 3.0 in an INTEGER column becomes Integer 3.
		// A 3.5, or a value too large for intValue to hold, fails the test and is returned
		// unchanged.
		switch (type) {
		case Types.INTEGER:
			return n.doubleValue() == n.intValue() ? (Object) Integer.valueOf(n.intValue()) : n;
		case Types.BIGINT:
			return n.doubleValue() == n.longValue() ? (Object) Long.valueOf(n.longValue()) : n;
		case Types.DOUBLE:
		case Types.FLOAT:
			// DOUBLE and FLOAT always become Double, so a BigDecimal in such a column keeps only
			// double precision.
			return Double.valueOf(n.doubleValue());
		case Types.DECIMAL:
		case Types.NUMERIC:
			// Other numbers go through toString, so Double 0.1 becomes BigDecimal 0.1 rather than
			// the binary expansion that new BigDecimal(double) would give.
			return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
		default:
			return n;
		}
	}

	private static SQLException conversion(Object v, String type) {
		return SQLState.SQLException("Can't convert " + v + " to " + type, 270338);
	}

	private Number number(int column, String type) throws SQLException {
		Object v = value(column);
		// Null passes through, and each caller turns it into 0, false or null.
		if (v == null) {
			return null;
		} else if (v instanceof Number) {
			return (Number) v;
		} else if (v instanceof Boolean) {
			// Booleans count as 1 and 0, so getInt on TRUE gives 1.
			return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
		}
		try {
			// Anything else is parsed as trimmed decimal text, so " 12.5 " gives 12.5. Text such
			// as "abc" raises the conversion error naming the requested SQL type.
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException ex) {
			throw conversion(v, type);
		}
	}

	private java.util.Date date(int column, String type) throws SQLException {
		Object v = value(column);
		// Stored dates, java.sql subclasses included, come back as they are; the getDate, getTime
		// and getTimestamp callers rewrap them when the class differs.
		if (v == null || v instanceof java.util.Date) {
			return (java.util.Date) v;
		}
		try {
			String s = v.toString().trim();
			// Text of 10 characters or fewer must be in Date.valueOf's yyyy-[m]m-[d]d form; longer
			// text must be in Timestamp.valueOf's form with a time part. Either parser's
			// IllegalArgumentException becomes the conversion error.
			return s.length() <= 10 ? java.sql.Date.valueOf(s) : java.sql.Timestamp.valueOf(s);
		} catch (IllegalArgumentException ex) {
			throw conversion(v, type);
		}
	}

	private static SQLException notUpdatable() {
		return SQLState.SQLException("The result set is read only", 270337);
	}

	private static SQLException notSupported(String what) {
		return new SQLFeatureNotSupportedException(what + " is not supported");
	}

	public boolean next() throws SQLException {
		checkOpen();
		// The guard stops the cursor at rows.size()+1, so calling next() past the end keeps
		// returning false without moving further. On an empty result the first call moves to 1 and
		// returns false.
		if (cursor <= rows.size()) {
			cursor++;
		}
		return cursor <= rows.size();
	}

	public boolean previous() throws SQLException {
		checkOpen();
		// Stops at 0, so previous() before the first row keeps returning false.
		if (cursor > 0) {
			cursor--;
		}
		return cursor >= 1;
	}

	public boolean absolute(int row) throws SQLException {
		checkOpen();
		int n = rows.size();
		// Non-negative rows clamp to rows.size()+1; negative rows count back from the end and
		// clamp to 0. With 5 rows, absolute(-1) gives 5, absolute(-7) gives 0 (before first) and
		// absolute(9) gives 6 (after last).
		cursor = row >= 0 ? Math.min(row, n + 1) : Math.max(0, n + 1 + row);
		return cursor >= 1 && cursor <= n;
	}

	public boolean relative(int rows) throws SQLException {
		checkOpen();
		// The parameter rows hides the field, so this adds the offset. Clamping to 0 first keeps a
		// move back past the start from being read by absolute as a count from the end: at row 2,
		// relative(-5) becomes absolute(0).
		return absolute(Math.max(0, cursor + rows));
	}

	public boolean first() throws SQLException {
		return absolute(1);
	}

	public boolean last() throws SQLException {
		// -1 counts from the end, so this lands on the last row; with no rows it stays at 0 and
		// returns false.
		return absolute(-1);
	}

	public void beforeFirst() throws SQLException {
		absolute(0);
	}

	public void afterLast() throws SQLException {
		checkOpen();
		// Set directly rather than through absolute, but to the same after-last position absolute
		// would give.
		cursor = rows.size() + 1;
	}

	public boolean isBeforeFirst() throws SQLException {
		checkOpen();
		// This and the next three report false for an empty result, whatever the cursor holds.
		return cursor == 0 && !rows.isEmpty();
	}

	public boolean isAfterLast() throws SQLException {
		checkOpen();
		return cursor > rows.size() && !rows.isEmpty();
	}

	public boolean isFirst() throws SQLException {
		checkOpen();
		return cursor == 1 && !rows.isEmpty();
	}

	public boolean isLast() throws SQLException {
		checkOpen();
		return cursor == rows.size() && !rows.isEmpty();
	}

	public int getRow() throws SQLException {
		checkOpen();
		// Off-row positions, 0 or after the last row, report 0.
		return cursor >= 1 && cursor <= rows.size() ? cursor : 0;
	}

	public void close() {
		// Only sets the flag: the rows stay, later reads fail in checkOpen, and wasNull,
		// getStatement, getRows and any metadata already obtained keep working.
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean wasNull() throws SQLException {
		// Not checked against closing, and reflects the last value() call even when a conversion
		// after it threw.
		return lastNull;
	}

	public int findColumn(String label) throws SQLException {
		// Labels match case-insensitively and the first match wins, so with two columns labelled
		// ID the second can only be read by index.
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].equalsIgnoreCase(label)) {
				return i + 1;
			}
		}
		throw SQLState.SQLException("Invalid column name: " + label, 270337);
	}

	public Object getObject(int column) throws SQLException {
		return value(column);
	}

	public String getString(int column) throws SQLException {
		Object v = value(column);
		// A Double in a column not typed DOUBLE is handed to text as a BigDecimal built from its
		// decimal string; only DOUBLE columns hand over the Double itself.
		return v == null ? null : v instanceof Double && types[column - 1] != Types.DOUBLE ? ExpressionUtil.text(new BigDecimal(v.toString())) : ExpressionUtil.text(v);
	}

	public String getNString(int column) throws SQLException {
		return getString(column);
	}

	public boolean getBoolean(int column) throws SQLException {
		Object v = value(column);
		if (v == null || v instanceof Boolean) {
			// NULL reads as false with wasNull true, and any non-zero number, such as 0.5, reads
			// as true.
			return v != null && ((Boolean) v).booleanValue();
		} else if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim();
		// Only these four texts are accepted after trimming; "yes" or "2" raises the conversion
		// error.
		if (s.equalsIgnoreCase("true") || s.equals("1")) {
			return true;
		} else if (s.equalsIgnoreCase("false") || s.equals("0")) {
			return false;
		}
		throw conversion(v, "BOOLEAN");
	}

	public byte getByte(int column) throws SQLException {
		Number n = number(column, "TINYINT");
		// NULL gives 0, and wasNull tells it apart from a stored 0. Values narrow through Number,
		// so the text "300" becomes BigDecimal 300 and byteValue gives 44.
		return n == null ? 0 : n.byteValue();
	}

	public short getShort(int column) throws SQLException {
		Number n = number(column, "SMALLINT");
		return n == null ? 0 : n.shortValue();
	}

	public int getInt(int column) throws SQLException {
		Number n = number(column, "INTEGER");
		// Fractions are truncated: the text "12.9" becomes BigDecimal 12.9 and intValue gives 12.
		return n == null ? 0 : n.intValue();
	}

	public long getLong(int column) throws SQLException {
		Number n = number(column, "BIGINT");
		return n == null ? 0 : n.longValue();
	}

	public float getFloat(int column) throws SQLException {
		Number n = number(column, "REAL");
		return n == null ? 0 : n.floatValue();
	}

	public double getDouble(int column) throws SQLException {
		Number n = number(column, "DOUBLE");
		return n == null ? 0 : n.doubleValue();
	}

	public BigDecimal getBigDecimal(int column) throws SQLException {
		Number n = number(column, "DECIMAL");
		// Non-BigDecimal numbers go through toString, the same rule numberOfType uses.
		return n == null ? null : n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	@Deprecated
	public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
		BigDecimal d = getBigDecimal(column);
		// HALF_UP rounding with scale 2 turns 2.345 into 2.35 and 2.344 into 2.34.
		return d == null ? null : d.setScale(scale, java.math.RoundingMode.HALF_UP);
	}

	public byte[] getBytes(int column) throws SQLException {
		Object v = value(column);
		// A stored byte[] is returned as is; anything else is the UTF-8 encoding of getString's
		// text, which reads the value a second time.
		return v == null ? null : v instanceof byte[] ? (byte[]) v : getString(column).getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	public java.sql.Date getDate(int column) throws SQLException {
		java.util.Date d = date(column, "DATE");
		// Rewrapping keeps the millisecond instant, so a Timestamp read through getDate becomes a
		// java.sql.Date with the same getTime().
		return d == null ? null : d instanceof java.sql.Date ? (java.sql.Date) d : new java.sql.Date(d.getTime());
	}

	public java.sql.Time getTime(int column) throws SQLException {
		java.util.Date d = date(column, "TIME");
		return d == null ? null : d instanceof java.sql.Time ? (java.sql.Time) d : new java.sql.Time(d.getTime());
	}

	public java.sql.Timestamp getTimestamp(int column) throws SQLException {
		java.util.Date d = date(column, "TIMESTAMP");
		return d == null ? null : d instanceof java.sql.Timestamp ? (java.sql.Timestamp) d : new java.sql.Timestamp(d.getTime());
	}

	public java.sql.Date getDate(int column, java.util.Calendar cal) throws SQLException {
		// The Calendar is never consulted, so the result equals getDate(column); the Time and
		// Timestamp overloads below behave the same way.
		return getDate(column);
	}

	public java.sql.Time getTime(int column, java.util.Calendar cal) throws SQLException {
		return getTime(column);
	}

	public java.sql.Timestamp getTimestamp(int column, java.util.Calendar cal) throws SQLException {
		return getTimestamp(column);
	}

	public Object getObject(int column, java.util.Map<String, Class<?>> map) throws SQLException {
		// The type map is not consulted.
		return getObject(column);
	}

	public <T> T getObject(int column, Class<T> type) throws SQLException {
		Object v;
		// Each listed class goes through its own getter so that getter's conversion rules apply.
		// Any other class gets the raw value, which must then match by cast.
		if (type == String.class) {
			v = getString(column);
		} else if (type == Integer.class) {
			v = Integer.valueOf(getInt(column));
		} else if (type == Long.class) {
			v = Long.valueOf(getLong(column));
		} else if (type == Double.class) {
			v = Double.valueOf(getDouble(column));
		} else if (type == BigDecimal.class) {
			v = getBigDecimal(column);
		} else if (type == Boolean.class) {
			v = Boolean.valueOf(getBoolean(column));
		} else if (type == java.sql.Date.class) {
			v = getDate(column);
		} else if (type == java.sql.Timestamp.class) {
			v = getTimestamp(column);
		} else if (type == java.sql.Time.class) {
			v = getTime(column);
		} else {
			v = getObject(column);
		}
		// Primitive getters turn NULL into 0 or false, so lastNull, set by the getter's value()
		// call, brings back null: getObject(c, Integer.class) on a NULL returns null, not 0.
		if (lastNull) {
			return null;
		}
		try {
			// Asking for an unlisted class such as Float.class on a stored Double fails the cast,
			// and the conversion error names that class.
			return type.cast(v);
		} catch (ClassCastException ex) {
			throw conversion(v, type.getName());
		}
	}

	public java.io.Reader getCharacterStream(int column) throws SQLException {
		String s = getString(column);
		// The reader wraps the whole string, already held in memory.
		return s == null ? null : new java.io.StringReader(s);
	}

	public java.io.Reader getNCharacterStream(int column) throws SQLException {
		return getCharacterStream(column);
	}

	public java.io.InputStream getAsciiStream(int column) throws SQLException {
		byte[] b = getBytes(column);
		return b == null ? null : new java.io.ByteArrayInputStream(b);
	}

	public java.io.InputStream getBinaryStream(int column) throws SQLException {
		// The binary and unicode streams share getAsciiStream's bytes: a stored byte[] or the
		// UTF-8 text.
		return getAsciiStream(column);
	}

	@Deprecated
	public java.io.InputStream getUnicodeStream(int column) throws SQLException {
		return getAsciiStream(column);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Checked only when the metadata is created; the returned object then reads the arrays and
		// rows directly, even after close.
		checkOpen();
		return new ResultSetMetaData() {
			// Turns a 1-based column into an array index, with the same bounds as value();
			// getColumnCount and the methods that ignore the column skip it.
			private int at(int column) throws SQLException {
				if (column < 1 || column > labels.length) {
					throw SQLState.SQLException("Invalid column index: " + column, 270337);
				}
				return column - 1;
			}

			public int getColumnCount() {
				return labels.length;
			}

			public String getColumnLabel(int column) throws SQLException {
				return labels[at(column)];
			}

			public String getColumnName(int column) throws SQLException {
				return labels[at(column)];
			}

			public int getColumnType(int column) throws SQLException {
				return types[at(column)];
			}

			public String getColumnTypeName(int column) throws SQLException {
				return SqlTypeNames.getName(types[at(column)], true);
			}

			public String getColumnClassName(int column) throws SQLException {
				// Types not listed here, VARCHAR among them, report String.
				switch (types[at(column)]) {
				case Types.INTEGER:
					return Integer.class.getName();
				case Types.BIGINT:
					return Long.class.getName();
				case Types.DOUBLE:
					return Double.class.getName();
				case Types.DECIMAL:
				case Types.NUMERIC:
					return BigDecimal.class.getName();
				case Types.BOOLEAN:
				case Types.BIT:
					return Boolean.class.getName();
				case Types.DATE:
					return java.sql.Date.class.getName();
				case Types.TIME:
					return java.sql.Time.class.getName();
				case Types.TIMESTAMP:
					return java.sql.Timestamp.class.getName();
				default:
					return String.class.getName();
				}
			}

			public String getTableName(int column) throws SQLException {
				String t = tables[at(column)];
				// A column with no table reports an empty name instead of null.
				return t == null ? "" : t;
			}

			public int getColumnDisplaySize(int column) throws SQLException {
				// Returns the widest text among the label and every non-null value, scanning all
				// rows on each call. A label "ID" with values whose text is "7" and "1234" gives
				// 4.
				int col = at(column), size = labels[col].length();
				for (Object[] r : rows) {
					if (r[col] != null) {
						size = Math.max(size, ExpressionUtil.text(r[col]).length());
					}
				}
				return size;
			}

			public int getPrecision(int column) throws SQLException {
				// Precision reuses the display width rather than anything stored per type.
				return getColumnDisplaySize(column);
			}

			public int getScale(int column) throws SQLException {
				int t = types[at(column)];
				// Only DOUBLE and DECIMAL report scale 15; NUMERIC and every other type report 0.
				return t == Types.DOUBLE || t == Types.DECIMAL ? 15 : 0;
			}

			public boolean isSigned(int column) throws SQLException {
				int t = types[at(column)];
				return t == Types.INTEGER || t == Types.BIGINT || t == Types.DOUBLE || t == Types.DECIMAL || t == Types.NUMERIC;
			}

			public int isNullable(int column) {
				// Every column is reported as nullable, whatever its values are.
				return columnNullable;
			}

			public boolean isAutoIncrement(int column) {
				return false;
			}

			public boolean isCaseSensitive(int column) throws SQLException {
				// Only VARCHAR columns are reported as case sensitive.
				return types[at(column)] == Types.VARCHAR;
			}

			public boolean isSearchable(int column) {
				return true;
			}

			public boolean isCurrency(int column) {
				return false;
			}

			public String getSchemaName(int column) {
				return "";
			}

			public String getCatalogName(int column) {
				return "";
			}

			public boolean isReadOnly(int column) {
				return true;
			}

			public boolean isWritable(int column) {
				return false;
			}

			public boolean isDefinitelyWritable(int column) {
				return false;
			}

			public <T> T unwrap(Class<T> iface) throws SQLException {
				throw notSupported("unwrap");
			}

			public boolean isWrapperFor(Class<?> iface) {
				return false;
			}
		};
	}

	public Statement getStatement() {
		return statement;
	}

	public SQLWarning getWarnings() {
		return null;
	}

	public void clearWarnings() {
	}

	public String getCursorName() throws SQLException {
		throw notSupported("getCursorName");
	}

	public int getType() {
		// Rows are fixed in memory and the cursor moves both ways, which this type and the
		// read-only concurrency below describe.
		return TYPE_SCROLL_INSENSITIVE;
	}

	public int getConcurrency() {
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() {
		return HOLD_CURSORS_OVER_COMMIT;
	}

	public int getFetchDirection() {
		return FETCH_FORWARD;
	}

	public void setFetchDirection(int direction) throws SQLException {
		if (direction != FETCH_FORWARD && direction != FETCH_REVERSE && direction != FETCH_UNKNOWN) {
			throw SQLState.SQLException("Invalid fetch direction: " + direction, 270337);
		}
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int rows) {
		fetchSize = rows;
	}

	public boolean rowUpdated() {
		return false;
	}

	public boolean rowInserted() {
		return false;
	}

	public boolean rowDeleted() {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Works for any class or interface this object is an instance of, such as ResultSet or
		// QueryResult itself; anything else throws SQLFeatureNotSupportedException.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw notSupported("unwrap to " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}

	/**
	 * Label overloads resolve the name first, so an unknown label throws before any value is read
	 * and lastNull keeps its previous state.
	 */
	public String getString(String label) throws SQLException {
		return getString(findColumn(label));
	}

	public boolean getBoolean(String label) throws SQLException {
		return getBoolean(findColumn(label));
	}

	public byte getByte(String label) throws SQLException {
		return getByte(findColumn(label));
	}

	public short getShort(String label) throws SQLException {
		return getShort(findColumn(label));
	}

	public int getInt(String label) throws SQLException {
		return getInt(findColumn(label));
	}

	public long getLong(String label) throws SQLException {
		return getLong(findColumn(label));
	}

	public float getFloat(String label) throws SQLException {
		return getFloat(findColumn(label));
	}

	public double getDouble(String label) throws SQLException {
		return getDouble(findColumn(label));
	}

	@Deprecated
	public java.math.BigDecimal getBigDecimal(String label, int scale) throws SQLException {
		return getBigDecimal(findColumn(label), scale);
	}

	public byte[] getBytes(String label) throws SQLException {
		return getBytes(findColumn(label));
	}

	public java.sql.Date getDate(String label) throws SQLException {
		return getDate(findColumn(label));
	}

	public java.sql.Time getTime(String label) throws SQLException {
		return getTime(findColumn(label));
	}

	public java.sql.Timestamp getTimestamp(String label) throws SQLException {
		return getTimestamp(findColumn(label));
	}

	public java.io.InputStream getAsciiStream(String label) throws SQLException {
		return getAsciiStream(findColumn(label));
	}

	@Deprecated
	public java.io.InputStream getUnicodeStream(String label) throws SQLException {
		return getUnicodeStream(findColumn(label));
	}

	public java.io.InputStream getBinaryStream(String label) throws SQLException {
		return getBinaryStream(findColumn(label));
	}

	public Object getObject(String label) throws SQLException {
		return getObject(findColumn(label));
	}

	public java.io.Reader getCharacterStream(String label) throws SQLException {
		return getCharacterStream(findColumn(label));
	}

	public java.math.BigDecimal getBigDecimal(String label) throws SQLException {
		return getBigDecimal(findColumn(label));
	}

	/**
	 * Every update, insert, delete, refresh and insert-row move throws the read-only error, before
	 * looking at the cursor or the column.
	 */
	public void updateNull(int column) throws SQLException {
		throw notUpdatable();
	}

	public void updateBoolean(int column, boolean x) throws SQLException {
		throw notUpdatable();
	}

	public void updateByte(int column, byte x) throws SQLException {
		throw notUpdatable();
	}

	public void updateShort(int column, short x) throws SQLException {
		throw notUpdatable();
	}

	public void updateInt(int column, int x) throws SQLException {
		throw notUpdatable();
	}

	public void updateLong(int column, long x) throws SQLException {
		throw notUpdatable();
	}

	public void updateFloat(int column, float x) throws SQLException {
		throw notUpdatable();
	}

	public void updateDouble(int column, double x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBigDecimal(int column, java.math.BigDecimal x) throws SQLException {
		throw notUpdatable();
	}

	public void updateString(int column, String x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBytes(int column, byte[] x) throws SQLException {
		throw notUpdatable();
	}

	public void updateDate(int column, java.sql.Date x) throws SQLException {
		throw notUpdatable();
	}

	public void updateTime(int column, java.sql.Time x) throws SQLException {
		throw notUpdatable();
	}

	public void updateTimestamp(int column, java.sql.Timestamp x) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(int column, java.io.InputStream x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(int column, java.io.InputStream x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(int column, java.io.Reader x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateObject(int column, Object x, int scaleOrLength) throws SQLException {
		throw notUpdatable();
	}

	public void updateObject(int column, Object x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNull(String label) throws SQLException {
		throw notUpdatable();
	}

	public void updateBoolean(String label, boolean x) throws SQLException {
		throw notUpdatable();
	}

	public void updateByte(String label, byte x) throws SQLException {
		throw notUpdatable();
	}

	public void updateShort(String label, short x) throws SQLException {
		throw notUpdatable();
	}

	public void updateInt(String label, int x) throws SQLException {
		throw notUpdatable();
	}

	public void updateLong(String label, long x) throws SQLException {
		throw notUpdatable();
	}

	public void updateFloat(String label, float x) throws SQLException {
		throw notUpdatable();
	}

	public void updateDouble(String label, double x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBigDecimal(String label, java.math.BigDecimal x) throws SQLException {
		throw notUpdatable();
	}

	public void updateString(String label, String x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBytes(String label, byte[] x) throws SQLException {
		throw notUpdatable();
	}

	public void updateDate(String label, java.sql.Date x) throws SQLException {
		throw notUpdatable();
	}

	public void updateTime(String label, java.sql.Time x) throws SQLException {
		throw notUpdatable();
	}

	public void updateTimestamp(String label, java.sql.Timestamp x) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(String label, java.io.InputStream x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(String label, java.io.InputStream x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(String label, java.io.Reader x, int length) throws SQLException {
		throw notUpdatable();
	}

	public void updateObject(String label, Object x, int scaleOrLength) throws SQLException {
		throw notUpdatable();
	}

	public void updateObject(String label, Object x) throws SQLException {
		throw notUpdatable();
	}

	public void insertRow() throws SQLException {
		throw notUpdatable();
	}

	public void updateRow() throws SQLException {
		throw notUpdatable();
	}

	public void deleteRow() throws SQLException {
		throw notUpdatable();
	}

	public void refreshRow() throws SQLException {
		throw notUpdatable();
	}

	public void cancelRowUpdates() throws SQLException {
		throw notUpdatable();
	}

	public void moveToInsertRow() throws SQLException {
		throw notUpdatable();
	}

	public void moveToCurrentRow() throws SQLException {
		throw notUpdatable();
	}

	/**
	 * Ref, Blob, Clob, Array, URL, RowId, NClob and SQLXML reads throw
	 * SQLFeatureNotSupportedException for every column, even one holding NULL.
	 */
	public java.sql.Ref getRef(int column) throws SQLException {
		throw notSupported("getRef");
	}

	public java.sql.Blob getBlob(int column) throws SQLException {
		throw notSupported("getBlob");
	}

	public java.sql.Clob getClob(int column) throws SQLException {
		throw notSupported("getClob");
	}

	public java.sql.Array getArray(int column) throws SQLException {
		throw notSupported("getArray");
	}

	public Object getObject(String label, java.util.Map<String, Class<?>> map) throws SQLException {
		// Resolves the label and then drops the map, like the index overload.
		return getObject(findColumn(label), map);
	}

	public java.sql.Ref getRef(String label) throws SQLException {
		throw notSupported("getRef");
	}

	public java.sql.Blob getBlob(String label) throws SQLException {
		throw notSupported("getBlob");
	}

	public java.sql.Clob getClob(String label) throws SQLException {
		throw notSupported("getClob");
	}

	public java.sql.Array getArray(String label) throws SQLException {
		throw notSupported("getArray");
	}

	public java.sql.Date getDate(String label, java.util.Calendar cal) throws SQLException {
		// Resolves the label; the Calendar is then ignored as in the index overloads.
		return getDate(findColumn(label), cal);
	}

	public java.sql.Time getTime(String label, java.util.Calendar cal) throws SQLException {
		return getTime(findColumn(label), cal);
	}

	public java.sql.Timestamp getTimestamp(String label, java.util.Calendar cal) throws SQLException {
		return getTimestamp(findColumn(label), cal);
	}

	public java.net.URL getURL(int column) throws SQLException {
		throw notSupported("getURL");
	}

	public java.net.URL getURL(String label) throws SQLException {
		throw notSupported("getURL");
	}

	public void updateRef(int column, java.sql.Ref x) throws SQLException {
		throw notUpdatable();
	}

	public void updateRef(String label, java.sql.Ref x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(int column, java.sql.Blob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(String label, java.sql.Blob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(int column, java.sql.Clob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(String label, java.sql.Clob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateArray(int column, java.sql.Array x) throws SQLException {
		throw notUpdatable();
	}

	public void updateArray(String label, java.sql.Array x) throws SQLException {
		throw notUpdatable();
	}

	public java.sql.RowId getRowId(int column) throws SQLException {
		throw notSupported("getRowId");
	}

	public java.sql.RowId getRowId(String label) throws SQLException {
		throw notSupported("getRowId");
	}

	public void updateRowId(int column, java.sql.RowId x) throws SQLException {
		throw notUpdatable();
	}

	public void updateRowId(String label, java.sql.RowId x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNString(int column, String x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNString(String label, String x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(int column, java.sql.NClob x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(String label, java.sql.NClob x) throws SQLException {
		throw notUpdatable();
	}

	public java.sql.NClob getNClob(int column) throws SQLException {
		throw notSupported("getNClob");
	}

	public java.sql.NClob getNClob(String label) throws SQLException {
		throw notSupported("getNClob");
	}

	public java.sql.SQLXML getSQLXML(int column) throws SQLException {
		throw notSupported("getSQLXML");
	}

	public java.sql.SQLXML getSQLXML(String label) throws SQLException {
		throw notSupported("getSQLXML");
	}

	public void updateSQLXML(int column, java.sql.SQLXML x) throws SQLException {
		throw notUpdatable();
	}

	public void updateSQLXML(String label, java.sql.SQLXML x) throws SQLException {
		throw notUpdatable();
	}

	public String getNString(String label) throws SQLException {
		// National-character reads are plain getString reads.
		return getNString(findColumn(label));
	}

	public java.io.Reader getNCharacterStream(String label) throws SQLException {
		return getNCharacterStream(findColumn(label));
	}

	public void updateNCharacterStream(int column, java.io.Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateNCharacterStream(String label, java.io.Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(int column, java.io.InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(int column, java.io.InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(int column, java.io.Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(String label, java.io.InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(String label, java.io.InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(String label, java.io.Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(int column, java.io.InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(String label, java.io.InputStream x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(int column, java.io.Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(String label, java.io.Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(int column, java.io.Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(String label, java.io.Reader x, long length) throws SQLException {
		throw notUpdatable();
	}

	public void updateNCharacterStream(int column, java.io.Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNCharacterStream(String label, java.io.Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(int column, java.io.InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(int column, java.io.InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(int column, java.io.Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateAsciiStream(String label, java.io.InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBinaryStream(String label, java.io.InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateCharacterStream(String label, java.io.Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(int column, java.io.InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateBlob(String label, java.io.InputStream x) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(int column, java.io.Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateClob(String label, java.io.Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(int column, java.io.Reader x) throws SQLException {
		throw notUpdatable();
	}

	public void updateNClob(String label, java.io.Reader x) throws SQLException {
		throw notUpdatable();
	}

	public <T> T getObject(String label, Class<T> type) throws SQLException {
		// Resolves the label, then applies the same per-class conversion and NULL-to-null rule as
		// the index overload.
		return getObject(findColumn(label), type);
	}
}
