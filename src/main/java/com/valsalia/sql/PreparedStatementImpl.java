/*
 * Binds values into the current row of a parsed statement and then runs that statement. Every
 * setter goes through bind, which checks the index and writes into the live row that outputRow
 * returns. Streams, readers, LOBs, URLs and XML are read into bytes or strings first, and the
 * calendar variants move the instant before binding. addBatch keeps a snapshot of the row.
 * executeBatch swaps the kept rows into the shared parameter set for one connection call and
 * always puts the earlier rows back. The parsed statement comes from connection.getCachedSql and
 * is expired when the statement closes.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * A statement parsed once, run with the values bound to its parameter markers. The values go in
 * the current row of the parsed statement's parameter set; addBatch keeps a copy of the row and
 * executeBatch runs every kept row in one call (AbstractConnection.runSingle with the row range).
 */
public class PreparedStatementImpl extends StatementImpl implements PreparedStatement {
	/**
	 * Comes from the connection's SQL cache at construction. Its parameter set holds the rows that
	 * bind writes and executeBatch swaps.
	 */
	protected SqlCache parsedStatement;
	/**
	 * Read only by givenSql, to name the prepared SQL in its error.
	 */
	private final String sql;
	/** what the statement asks of an INSERT: generated keys (Boolean.TRUE, column indexes or names) or null */
	private final Object preparedParam;
	/**
	 * Holds one snapshot per addBatch, in call order. executeBatch empties it whether the run
	 * succeeds or fails.
	 */
	private final ObjectArrayList batchRows = new ObjectArrayList();

	/**
	 * Looks up the parsed form through connection.getCachedSql with false. preparedParam is passed
	 * unchanged to every update and execute run.
	 */
	public PreparedStatementImpl(AbstractConnection connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, Object preparedParam) throws SQLException {
		super(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
		this.sql = sql;
		this.preparedParam = preparedParam;
		this.parsedStatement = connection.getCachedSql(sql, false);
	}

	/**
	 * The marker count is the width of the first parameter row. Rows of width 3 give 3, so indexes
	 * 1 to 3 are valid. With no rows array the count is 0 and every index check fails.
	 */
	private int parameterCount() {
		ParameterSet parameters = parsedStatement.parameters;
		return parameters.rows == null ? 0 : parameters.rows[0].length;
	}

	/**
	 * Calls checkOpen before the range test. The index must lie in 1..parameterCount; 0 or
	 * anything past the count throws.
	 */
	protected void checkParameterIndex(int parameterIndex) throws SQLException {
		checkOpen();
		if (parameterIndex < 1 || parameterIndex > parameterCount()) {
			throw SQLState.SQLException("Invalid parameter index " + parameterIndex + ": the statement has " + parameterCount() + " parameters.", 270336);
		}
	}

	/** The row of values bound now; a call leaves its output values in it. */
	protected Object[] outputRow() {
		ParameterSet parameters = parsedStatement.parameters;
		// With no rows array a fresh empty row comes back, so clearing does nothing and addBatch
		// keeps an empty snapshot. Otherwise the live array at position is returned, and writing
		// to it changes the shared parameter set.
		return parameters.rows == null ? new Object[0] : parameters.rows[parameters.position];
	}

	/** The charset value conversions read and write text in. */
	protected String charset() {
		return connection.getEncoding();
	}

	/** The calendar of dates and times given without one: the default time zone. */
	protected Calendar defaultCalendar() {
		// Builds a new instance on every call, so a caller may change it freely.
		return Calendar.getInstance();
	}

	/**
	 * Every setter ends here. The index is checked first, then slot parameterIndex - 1 is
	 * overwritten, so setInt(2, 7) writes slot 1.
	 */
	protected void bind(int parameterIndex, Object value) throws SQLException {
		checkParameterIndex(parameterIndex);
		outputRow()[parameterIndex - 1] = value;
	}

	public ResultSet executeQuery() throws SQLException {
		// Unlike the update paths, this passes null in place of preparedParam. The result set is
		// fetched from queryResult afterwards.
		run(parsedStatement, 74, null);
		return queryResult();
	}

	public int executeUpdate() throws SQLException {
		run(parsedStatement, 76, preparedParam);
		// A negative update count is reported as 0, so a caller never sees -1 here.
		return Math.max(getUpdateCount(), 0);
	}

	public boolean execute() throws SQLException {
		run(parsedStatement, 0, preparedParam);
		// Returns true exactly when the run left a result set.
		return getResultSet() != null;
	}

	public void addBatch() throws SQLException {
		checkOpen();
		// The row is cloned so that later setters do not alter the kept values. The clone is
		// shallow, so a mutable value such as a byte[] is still shared.
		batchRows.add(outputRow().clone());
	}

	public void clearBatch() throws SQLException {
		checkOpen();
		batchRows.clear();
	}

	/** Runs the statement once a kept row; a failure ends the batch with the counts of the rows run. */
	public int[] executeBatch() throws SQLException {
		checkOpen();
		int count = batchRows.size();
		// An empty batch returns an empty count array and never reaches the connection.
		if (count == 0) {
			return new int[0];
		}
		ParameterSet parameters = parsedStatement.parameters;
		// The current rows are saved so the finally block can restore them. Values bound before
		// the batch survive it, but position comes back as 0.
		Object[][] current = parameters.rows;
		Object[][] rows = new Object[count][];
		batchRows.copyInto(rows);
		// The first slot is the inclusive range of rows to run: three kept rows give {0, 2}. The
		// second slot starts null and is read back as the int[] of counts.
		Object[] cis = new Object[] { new int[] { 0, count - 1 }, null };
		// For the duration of the run, the kept rows replace the parameter rows, starting at row
		// 0.
		parameters.rows = rows;
		parameters.position = 0;
		try {
			connection.runSingle(this, 76, parsedStatement, cis, preparedParam);
			return (int[]) cis[1];
		} catch (SQLException e) {
			// If no counts were stored before the failure, the BatchUpdateException carries an
			// empty array. The message, SQL state, vendor code and cause are all carried over.
			int[] done = cis[1] == null ? new int[0] : (int[]) cis[1];
			throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), done, e);
		} finally {
			// Runs on success and on failure. It hands the parsed statement to executeCached with
			// true, restores the saved rows at position 0, and empties the batch.
			connection.executeCached(parsedStatement, true);
			parameters.rows = current;
			parameters.position = 0;
			batchRows.clear();
		}
	}

	public void clearParameters() throws SQLException {
		checkOpen();
		// Nulls the live row in place. The row keeps its length, so the marker count does not
		// change.
		java.util.Arrays.fill(outputRow(), null);
	}

	/** Before it runs, the statement does not know the columns of its result. */
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		return null;
	}

	/** The number of parameter markers; their types follow the values bound to them. */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		checkOpen();
		// Every answer is read from the values bound right now. A parameter's type follows its
		// current value, and an unbound parameter reads as null.
		return new ParameterMetaData() {
			public int getParameterCount() {
				return parameterCount();
			}

			public int isNullable(int param) throws SQLException {
				checkParameterIndex(param);
				return ParameterMetaData.parameterNullable;
			}

			public boolean isSigned(int param) throws SQLException {
				// Only a Number counts as signed; null or any other value gives false.
				return value(param) instanceof Number;
			}

			public int getPrecision(int param) throws SQLException {
				checkParameterIndex(param);
				return 0;
			}

			public int getScale(int param) throws SQLException {
				checkParameterIndex(param);
				return 0;
			}

			public int getParameterType(int param) throws SQLException {
				Object value = value(param);
				// The checks run in order. Number gives NUMERIC, Boolean gives BOOLEAN, and any
				// java.util.Date, java.sql Date, Time and Timestamp included, gives TIMESTAMP.
				// String gives VARCHAR, and everything else, null included, gives OTHER.
				return value instanceof Number ? Types.NUMERIC : value instanceof Boolean ? Types.BOOLEAN : value instanceof java.util.Date ? Types.TIMESTAMP : value instanceof String ? Types.VARCHAR : Types.OTHER;
			}

			public String getParameterTypeName(int param) throws SQLException {
				return com.valsalia.sql.common.SqlTypeNames.getName(getParameterType(param), true);
			}

			public String getParameterClassName(int param) throws SQLException {
				Object value = value(param);
				// A parameter still unbound (null) reports java.lang.Object.
				return value == null ? Object.class.getName() : value.getClass().getName();
			}

			public int getParameterMode(int param) throws SQLException {
				checkParameterIndex(param);
				// Every marker reports IN mode, whatever has been bound to it.
				return ParameterMetaData.parameterModeIn;
			}

			// Shared by the type answers: it checks the index, then reads the live row.
			private Object value(int param) throws SQLException {
				checkParameterIndex(param);
				return outputRow()[param - 1];
			}

			public <T> T unwrap(Class<T> iface) throws SQLException {
				// This metadata wraps nothing, so unwrap always throws and isWrapperFor is always
				// false.
				throw SQLState.SQLException("Not a wrapper of " + iface.getName(), 139299);
			}

			public boolean isWrapperFor(Class<?> iface) {
				return false;
			}
		};
	}

	// The SQL of a prepared statement is given when it is made.

	private SQLException givenSql() {
		// A new exception is built per call, quoting the prepared SQL. The SQL-taking execute and
		// addBatch variants throw it instead of running anything.
		return SQLState.SQLException("A PreparedStatement runs the SQL it was prepared with: " + sql, 155648);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		throw givenSql();
	}

	public int executeUpdate(String sql) throws SQLException {
		throw givenSql();
	}

	public boolean execute(String sql) throws SQLException {
		throw givenSql();
	}

	public void addBatch(String sql) throws SQLException {
		throw givenSql();
	}

	public void close() throws SQLException {
		// The guard means a second close neither closes again nor expires the parsed statement
		// twice.
		if (!isClosed()) {
			super.close();
			parsedStatement.expire(-1);
		}
	}

	// Binding values.

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// The SQL type is not kept; the slot simply holds null.
		bind(parameterIndex, null);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		// As with the two-argument form, both the type and the type name are ignored.
		bind(parameterIndex, null);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// Primitives are boxed. The box class is what getParameterType and getParameterClassName
		// report later.
		bind(parameterIndex, Boolean.valueOf(x));
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		bind(parameterIndex, Byte.valueOf(x));
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		bind(parameterIndex, Short.valueOf(x));
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		bind(parameterIndex, Integer.valueOf(x));
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		bind(parameterIndex, Long.valueOf(x));
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		bind(parameterIndex, Float.valueOf(x));
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		bind(parameterIndex, Double.valueOf(x));
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		// A null BigDecimal binds null, like every null reference passed to these setters.
		bind(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		bind(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		bind(parameterIndex, value);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		bind(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		bind(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		bind(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		bind(parameterIndex, x);
	}

	/** A date in the calendar's time zone is bound as the same wall-clock date of the default zone. */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// A null date or a null calendar binds the date unchanged. Otherwise a new Date is built
		// at the shifted instant.
		bind(parameterIndex, x == null || cal == null ? x : new Date(shift(x.getTime(), cal)));
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		bind(parameterIndex, x == null || cal == null ? x : new Time(shift(x.getTime(), cal)));
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		if (x == null || cal == null) {
			bind(parameterIndex, x);
			return;
		}
		// The shift works in milliseconds, so the nanos are copied back afterwards to keep
		// sub-millisecond precision.
		Timestamp shifted = new Timestamp(shift(x.getTime(), cal));
		shifted.setNanos(x.getNanos());
		bind(parameterIndex, shifted);
	}

	private static long shift(long millis, Calendar cal) {
		// Adds the calendar zone's offset and subtracts the default zone's, both taken at the
		// original instant. Example: with a UTC+2 calendar and a UTC default, 00:00 UTC becomes
		// 02:00 UTC.
		return millis + cal.getTimeZone().getOffset(millis) - java.util.TimeZone.getDefault().getOffset(millis);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		bind(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// targetSqlType is not used; the value is bound as given.
		bind(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// Only a BigDecimal uses scaleOrLength, rescaled HALF_UP, so 2.345 at scale 2 binds 2.35.
		// Any other value binds unchanged.
		bind(parameterIndex, x instanceof BigDecimal ? ((BigDecimal) x).setScale(scaleOrLength, java.math.RoundingMode.HALF_UP) : x);
	}

	/**
	 * Reads at most length bytes, or to end of stream when length is negative; a null stream gives
	 * null. Reading stops at the first read that returns 0 or -1. Example: a length of 10000 reads
	 * 8192 bytes, then 1808.
	 */
	private static byte[] readBytes(InputStream in, long length) throws SQLException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// A negative length means no limit, so Long.MAX_VALUE serves as the byte budget.
			long left = length < 0 ? Long.MAX_VALUE : length;
			int n;
			// Each read asks for the smaller of the buffer size and what is left, so the int cast
			// never exceeds 8192.
			while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				out.write(buffer, 0, n);
				left -= n;
			}
			return out.toByteArray();
		} catch (IOException e) {
			// The IOException is wrapped with its message and kept as the cause. The stream is not
			// closed here.
			throw SQLState.SQLException("Failed to read a parameter stream: " + e.getMessage(), e, 393216);
		}
	}

	/** CREATE DATABASE ... FROM ? reads the stream itself; other statements take its bytes. */
	private Object streamValue(InputStream in, long length) throws SQLException {
		// Scans every statement of the parsed SQL. If any of them is a CREATE DATABASE, the stream
		// itself is bound unread and length is ignored.
		for (ParsedStatement statement : parsedStatement.statements) {
			if (statement instanceof CreateDatabaseStatement) {
				return in;
			}
		}
		return readBytes(in, length);
	}

	/**
	 * Follows the same rules as readBytes, counted in chars: a null reader gives null and a
	 * negative length reads to the end.
	 */
	private static String readText(Reader in, long length) throws SQLException {
		if (in == null) {
			return null;
		}
		try {
			StringWriter out = new StringWriter();
			char[] buffer = new char[8192];
			long left = length < 0 ? Long.MAX_VALUE : length;
			int n;
			while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				out.write(buffer, 0, n);
				left -= n;
			}
			return out.toString();
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to read a parameter stream: " + e.getMessage(), e, 393216);
		}
	}

	/**
	 * The int length widens to long; a negative int still means read to the end.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		setAsciiStream(parameterIndex, x, (long) length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		byte[] bytes = readBytes(x, length);
		// The bytes are decoded as US-ASCII, so any byte above 127 becomes the replacement
		// character.
		bind(parameterIndex, bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.US_ASCII));
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		// A length of -1 makes the stream read to its end.
		setAsciiStream(parameterIndex, x, -1L);
	}

	/** @deprecated as in java.sql.PreparedStatement */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		byte[] bytes = readBytes(x, length);
		// Decoded as UTF-16 big-endian, two bytes per char, and bound as a String. The length
		// counts bytes.
		bind(parameterIndex, bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_16BE));
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// Goes through streamValue, so whether the stream or its bytes get bound depends on the
		// parsed statements.
		bind(parameterIndex, streamValue(x, length));
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		bind(parameterIndex, streamValue(x, length));
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		bind(parameterIndex, streamValue(x, -1));
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		// The reader is drained into a String now, and the length counts chars.
		bind(parameterIndex, readText(reader, length));
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		bind(parameterIndex, readText(reader, length));
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		bind(parameterIndex, readText(reader, -1));
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		bind(parameterIndex, readText(value, length));
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		bind(parameterIndex, readText(value, -1));
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		// Copies the whole Clob into a String, starting at its first char (Clob positions start at
		// 1).
		bind(parameterIndex, x == null ? null : x.getSubString(1, (int) x.length()));
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		bind(parameterIndex, readText(reader, length));
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		bind(parameterIndex, readText(reader, -1));
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		// An NClob is a Clob, so the same whole-content copy applies.
		setClob(parameterIndex, value);
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		bind(parameterIndex, readText(reader, length));
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		bind(parameterIndex, readText(reader, -1));
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		// Copies the whole Blob into a byte[], starting at its first byte.
		bind(parameterIndex, x == null ? null : x.getBytes(1, (int) x.length()));
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		bind(parameterIndex, streamValue(inputStream, length));
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		bind(parameterIndex, streamValue(inputStream, -1));
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		// Binds the text form, not the URL object.
		bind(parameterIndex, x == null ? null : x.toString());
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		// Ref, Array and RowId are refused with SQLFeatureNotSupportedException. Neither the index
		// nor the open state is checked first.
		throw new SQLFeatureNotSupportedException("setRef");
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		throw new SQLFeatureNotSupportedException("setArray");
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLFeatureNotSupportedException("setRowId");
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		// Binds the XML as its string form.
		bind(parameterIndex, xmlObject == null ? null : xmlObject.getString());
	}
}
