/*
 * Implements a JDBC CallableStatement on top of the prepared statement. The constructor finds each
 * CallStatement among the parsed expressions and binds it to the connection's procedure
 * definition. fetchOutParameter runs such a binding with a slice of the current parameter row,
 * then copies the results back into that row. Every getter that returns a value reads through
 * getColumnValue, which records the raw value so wasNull can answer for the latest read. The
 * by-name methods, apart from getSQLXML and getRowId, resolve the name to an index through
 * lookupParameterIndex and call the index form, so each conversion is defined once.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectHashtable;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueCodec;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Callable statement; parameters can be addressed by index or by name.
 */
public class CallableStatementImpl extends PreparedStatementImpl implements
        CallableStatement {

    /**
     * Raw value from the latest successful getColumnValue call; wasNull reports on it, so it is
     * null before any read and again after close.
     */
    private Object lastReadValue = null;

    /**
     * Constructor that prepares this callable statement.
     *
     * @param con
     * @param sql
     * @throws SQLException
     */
    public CallableStatementImpl(AbstractConnection con, String sql,
                                 int resultSetType, int resultSetConcurrency,
                                 int resultSetHoldability) throws SQLException {
        super(con, sql, resultSetType, resultSetConcurrency,
                resultSetHoldability, null);

        // Registration runs only when the parsed statement has no procedure calls yet; a parsed
        // statement that already holds bindings keeps them, and a missing table is created first.
        if ((parsedStatement.procedureCalls == null) || (parsedStatement.procedureCalls.size() == 0)) {
            if (parsedStatement.procedureCalls == null)
                parsedStatement.procedureCalls = new ObjectHashtable(
                        32, true);
            // register procedure calls
            for (int i = 0; i < parsedStatement.expressions.length; i++) {
                // Only CallStatement expressions get a binding; other expressions are skipped.
                // Each binding is keyed by its CallStatement node, which is how fetchOutParameter
                // finds it later.
                if (parsedStatement.expressions[i] instanceof CallStatement)
                    registerProcedureParameter((CallStatement) parsedStatement.expressions[i]);
            }
        }
    }

    /**
     * Every by-name overload below depends on this single mapping from name to index through the
     * parsed statement.
     */
    protected int lookupParameterIndex(String parameterName) throws SQLException {
        return parsedStatement.indexOfParameter(parameterName);
    }

    private void registerProcedureParameter(CallStatement call) throws SQLException {
        // Looks the procedure up in the connection's current catalog, with null as the second
        // argument. The count check rejects a call whose argument count differs from the
        // definition's parameter count, throwing code 270337 before any binding is built.
        ProcedureDefinition
                procedure = connection.getProcedure(connection.getCatalog(), null, call.procedureName);
        // verify procedure exists with the correct number of parameters
        if (procedure.parameterCount() != call.argumentCount())
            throw SQLState.SQLException(
                    "Call Stored procedure with wrong parameter count.", 270337);
        CallBinding
                binding = new CallBinding(connection, this, procedure.definition);
        parsedStatement.procedureCalls.put(call, binding);
    }

    /**
     * Executes a procedure call with the current argument values, copies the
     * resulting argument values back and stores the return value.
     */
    protected Object fetchOutParameter(CallStatement call, int type)
            throws SQLException {
        // Relies on the binding that registerProcedureParameter stored for this same call node in
        // the constructor.
        CallBinding
                binding =
                (CallBinding) parsedStatement.procedureCalls.get(call);
        if (call.arguments != null) {
            // copy the argument values into the bound call
            int in = call.arguments[0].getIndex() - 1;
            binding.statement.setObject(1, null);
            // Copies a contiguous block of the current parameter row (descriptors and values at
            // parameters.position) into row 0 of the bound statement. The block has as many
            // entries as the bound statement has descriptors and starts at the first argument's
            // 1-based index minus one. Example: a first argument at index 3 and two descriptors
            // copy source slots 2 and 3 into slots 0 and 1, so the call's arguments are taken as
            // adjacent parameters.
            for (int j = 0; j < binding.statement.parsedStatement.parameters.descriptors[0].length; j++) {
                binding.statement.parsedStatement.parameters.descriptors[0][j] =
                        parsedStatement.parameters.descriptors[parsedStatement.parameters.position][in + j];
                binding.statement.parsedStatement.parameters.rows[0][j] =
                        parsedStatement.parameters.rows[parsedStatement.parameters.position][in + j];
            }
        }

        // Runs the bound statement against its own parsed statement with the caller's type. The
        // returned object is both this method's result and the value stored into the result slot
        // below.
        Object obj = connection.runSingle(binding.statement, type, binding.statement.parsedStatement, null, null);

        if (call.arguments != null) {
            // write back argument values
            int in = call.arguments[0].getIndex() - 1;
            // Writes the same block back at the same offset, so values the procedure left in its
            // row 0 replace the caller's inputs; the descriptors are not copied back.
            for (int j = 0; j < binding.statement.parsedStatement.parameters.descriptors[0].length; j++) {
                parsedStatement.parameters.rows[parsedStatement.parameters.position][in + j] =
                        binding.statement.parsedStatement.parameters.rows[0][j];
            }
        }
        // When the call has a result placeholder, its 1-based index minus one picks the slot in
        // the current row that receives the return value; for example, index 1 fills slot 0.
        if (call.result != null) {
            int in = call.result.getIndex() - 1;
            // write the return value back into input set
            parsedStatement.parameters.rows[parsedStatement.parameters.position][in] = obj;
        }

        return obj;
    }

    public void close() throws SQLException {
        // Clearing the value after super.close makes wasNull answer true once the statement is
        // closed.
        super.close();
        lastReadValue = null;
    }

    /**
     * Get the column value for the current row
     *
     * @param column
     * @return
     * @throws SQLException
     */
    protected Object getColumnValue(int column) throws SQLException {
        try {
            // Indexes are 1-based into the output row. A NullPointerException during the read is
            // reported as needing a data row (code 139264). An index of 0 or past the row's end
            // becomes the invalid-index error (code 139299); for example, column 0 reads slot -1.
            // lastReadValue changes only when the read succeeds.
            lastReadValue = outputRow()[column - 1];
            return lastReadValue;
        } catch (NullPointerException ex) {
            throw SQLState.SQLException("Please move the cursor to a data row first!", 139264);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw SQLState.SQLException("Invalid column index: " + column, 139299);
        }
    }

    public void registerOutParameter(int parameterIndex, int sqlType)
            throws SQLException {
        // Only validates the index; the SQL type is not stored, so the getters convert whatever
        // value is actually in the output row.
        checkParameterIndex(parameterIndex);
    }

    public void registerOutParameter(int parameterIndex, int sqlType,
                                     int scale) throws SQLException {
        // The scale is dropped, and the call goes to the two-argument form.
        registerOutParameter(parameterIndex, sqlType);
    }

    public boolean wasNull() throws SQLException {
        // True when the latest successful read returned null, and also before any read. A getter
        // that throws leaves the previous answer in place.
        return lastReadValue == null;
    }

    public String getString(int parameterIndex) throws SQLException {
        // Each typed getter hands the raw value and the statement's charset to the matching
        // ValueCodec conversion. For a null value the primitive getters still return whatever
        // ValueCodec produces, so callers check wasNull.
        return ValueCodec.toStringValue(getColumnValue(parameterIndex), charset());
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        return ValueCodec.toBoolean(getColumnValue(parameterIndex));
    }

    public byte getByte(int parameterIndex) throws SQLException {
        return ValueCodec.toByte(getColumnValue(parameterIndex), charset());
    }

    public short getShort(int parameterIndex) throws SQLException {
        return ValueCodec.toShort(getColumnValue(parameterIndex), charset());
    }

    public int getInt(int parameterIndex) throws SQLException {
        return ValueCodec.toInt(getColumnValue(parameterIndex), charset());
    }

    public long getLong(int parameterIndex) throws SQLException {
        return ValueCodec.toLong(getColumnValue(parameterIndex), charset());
    }

    public float getFloat(int parameterIndex) throws SQLException {
        return ValueCodec.toFloat(getColumnValue(parameterIndex), charset());
    }

    public double getDouble(int parameterIndex) throws SQLException {
        return ValueCodec.toDouble(getColumnValue(parameterIndex), charset(), null);
    }

    /**
     * @deprecated
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale)
            throws SQLException {
        // Scaled variant for the deprecated JDBC signature; the scale goes to
        // ValueCodec.toScaledBigDecimal together with the raw value.
        return ValueCodec.toScaledBigDecimal(getColumnValue(parameterIndex), scale, charset());
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        return ValueCodec.toBytes(getColumnValue(parameterIndex), charset());
    }

    public Date getDate(int parameterIndex) throws SQLException {
        // The calendar-less date, time and timestamp getters pass defaultCalendar() to the
        // calendar forms further down.
        return getDate(parameterIndex, defaultCalendar());
    }

    public Time getTime(int parameterIndex) throws SQLException {
        return getTime(parameterIndex, defaultCalendar());
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return getTimestamp(parameterIndex, defaultCalendar());
    }

    public Object getObject(int parameterIndex) throws SQLException {
        // Returns the raw output value without conversion; the Map overload below does the same
        // and does not use the map.
        return getColumnValue(parameterIndex);
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal)
            throws SQLException {
        return ValueCodec.toTimestamp(getColumnValue(parameterIndex), cal, charset(), null, true);
    }

    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        return ValueCodec.toDate(getColumnValue(parameterIndex), cal, charset(), null, true);
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        return ValueCodec.toTime(getColumnValue(parameterIndex), cal, charset(), null, true);
    }

    public void registerOutParameter(int parameterIndex, int sqlType,
                                     String typeName) throws SQLException {
        // Like the other registerOutParameter forms, only the index is checked; the type and type
        // name are not kept.
        checkParameterIndex(parameterIndex);
    }

    public Array getArray(int parameterIndex) throws SQLException {
        Object obj = getColumnValue(parameterIndex);
        // A null value passes through as null. Any other value must already be a java.sql.Array,
        // since no conversion is attempted; otherwise the error names its class and value, with
        // code 139264.
        if (obj == null)
            return null;
        else if (obj instanceof Array)
            return (Array) obj;
        else
            throw SQLState.SQLException("Failed to get a java.sql.Array object from "
                    + obj.getClass().getName() + ": " + obj, 139264);
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        // Clob and Blob values are built by ValueCodec from the raw value and the charset.
        return ValueCodec.toClob(getColumnValue(parameterIndex), charset());
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        return ValueCodec.toBlob(getColumnValue(parameterIndex), charset());
    }

    public java.sql.Ref getRef(int parameterIndex) throws SQLException {
        Object obj = getColumnValue(parameterIndex);
        // Same rule as getArray, applied to java.sql.Ref.
        if (obj == null)
            return null;
        else if (obj instanceof java.sql.Ref)
            return (java.sql.Ref) obj;
        else
            throw SQLState.SQLException(
                    "Failed to get a java.sql.Ref value  from " + obj.getClass().getName()
                            + ": " + obj, 139264);
    }

    public Object getObject(int parameterIndex, Map map) throws SQLException {
        return getColumnValue(parameterIndex);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return ValueCodec.toBigDecimal(getColumnValue(parameterIndex), charset());
    }

    public void registerOutParameter(String parameterName, int sqlType)
            throws SQLException {
        // The name forms of registerOutParameter resolve the index first and then get the same
        // index check as the index forms.
        registerOutParameter(lookupParameterIndex(parameterName), sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType,
                                     int scale) throws SQLException {
        registerOutParameter(lookupParameterIndex(parameterName), sqlType,
                scale);
    }

    public void registerOutParameter(String parameterName, int sqlType,
                                     String typeName) throws SQLException {
        registerOutParameter(lookupParameterIndex(parameterName), sqlType,
                typeName);
    }

    public java.net.URL getURL(int parameterIndex) throws SQLException {
        return ValueCodec.toURL(getColumnValue(parameterIndex), charset());
    }

    public void setURL(String parameterName, java.net.URL val)
            throws SQLException {
        // The by-name setters resolve the index and call the inherited index setter, so conversion
        // and validation stay in the index methods.
        setURL(lookupParameterIndex(parameterName), val);
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        setNull(lookupParameterIndex(parameterName), sqlType);
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        setBoolean(lookupParameterIndex(parameterName), x);
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        setByte(lookupParameterIndex(parameterName), x);
    }

    public void setShort(String parameterName, short x) throws SQLException {
        setShort(lookupParameterIndex(parameterName), x);
    }

    public void setInt(String parameterName, int x) throws SQLException {
        setInt(lookupParameterIndex(parameterName), x);
    }

    public void setLong(String parameterName, long x) throws SQLException {
        setLong(lookupParameterIndex(parameterName), x);
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        setFloat(lookupParameterIndex(parameterName), x);
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        setDouble(lookupParameterIndex(parameterName), x);
    }

    public void setBigDecimal(String parameterName, BigDecimal x)
            throws SQLException {
        setBigDecimal(lookupParameterIndex(parameterName), x);
    }

    public void setString(String parameterName, String x) throws SQLException {
        setString(lookupParameterIndex(parameterName), x);
    }

    public void setBytes(String parameterName, byte x[]) throws SQLException {
        setBytes(lookupParameterIndex(parameterName), x);
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        // Passes defaultCalendar() to the calendar overload, which does the one name lookup;
        // setTime and setTimestamp below follow the same pattern.
        setDate(parameterName, x, defaultCalendar());
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        setTime(parameterName, x, defaultCalendar());
    }

    public void setTimestamp(String parameterName, Timestamp x)
            throws SQLException {
        setTimestamp(parameterName, x, defaultCalendar());
    }

    public void setAsciiStream(String parameterName, InputStream x, int len)
            throws SQLException {
        setAsciiStream(lookupParameterIndex(parameterName), x, len);
    }

    public void setBinaryStream(String parameterName, InputStream x, int len)
            throws SQLException {
        setBinaryStream(lookupParameterIndex(parameterName), x, len);
    }

    public void setObject(String parameterName, Object x, int targetSqlType,
                          int scale) throws SQLException {
        setObject(lookupParameterIndex(parameterName), x, targetSqlType, scale);
    }

    public void setObject(String parameterName, Object x, int targetSqlType)
            throws SQLException {
        setObject(lookupParameterIndex(parameterName), x, targetSqlType);
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        setObject(lookupParameterIndex(parameterName), x);
    }

    public void setCharacterStream(String parameterName, Reader reader,
                                   int length) throws SQLException {
        setCharacterStream(lookupParameterIndex(parameterName), reader, length);
    }

    public void setDate(String parameterName, Date x, Calendar cal)
            throws SQLException {
        setDate(lookupParameterIndex(parameterName), x, cal);
    }

    public void setTime(String parameterName, Time x, Calendar cal)
            throws SQLException {
        setTime(lookupParameterIndex(parameterName), x, cal);
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
            throws SQLException {
        setTimestamp(lookupParameterIndex(parameterName), x, cal);
    }

    public void setNull(String parameterName, int sqlType, String typeName)
            throws SQLException {
        setNull(lookupParameterIndex(parameterName), sqlType, typeName);
    }

    public String getString(String parameterName) throws SQLException {
        // The by-name getters reuse the index getters, so they also update lastReadValue and with
        // it wasNull.
        return getString(lookupParameterIndex(parameterName));
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        return getBoolean(lookupParameterIndex(parameterName));
    }

    public byte getByte(String parameterName) throws SQLException {
        return getByte(lookupParameterIndex(parameterName));
    }

    public short getShort(String parameterName) throws SQLException {
        return getShort(lookupParameterIndex(parameterName));
    }

    public int getInt(String parameterName) throws SQLException {
        return getInt(lookupParameterIndex(parameterName));
    }

    public long getLong(String parameterName) throws SQLException {
        return getLong(lookupParameterIndex(parameterName));
    }

    public float getFloat(String parameterName) throws SQLException {
        return getFloat(lookupParameterIndex(parameterName));
    }

    public double getDouble(String parameterName) throws SQLException {
        return getDouble(lookupParameterIndex(parameterName));
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        return getBytes(lookupParameterIndex(parameterName));
    }

    public Date getDate(String parameterName) throws SQLException {
        return getDate(lookupParameterIndex(parameterName));
    }

    public Time getTime(String parameterName) throws SQLException {
        return getTime(lookupParameterIndex(parameterName));
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        return getTimestamp(lookupParameterIndex(parameterName));
    }

    public Object getObject(String parameterName) throws SQLException {
        return getObject(lookupParameterIndex(parameterName));
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return getBigDecimal(lookupParameterIndex(parameterName));
    }

    public Object getObject(String parameterName, Map map)
            throws SQLException {
        return getObject(lookupParameterIndex(parameterName), map);
    }

    public java.sql.Ref getRef(String parameterName) throws SQLException {
        return getRef(lookupParameterIndex(parameterName));
    }

    public Blob getBlob(String parameterName) throws SQLException {
        return getBlob(lookupParameterIndex(parameterName));
    }

    public Clob getClob(String parameterName) throws SQLException {
        return getClob(lookupParameterIndex(parameterName));
    }

    public Array getArray(String parameterName) throws SQLException {
        return getArray(lookupParameterIndex(parameterName));
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        return getDate(lookupParameterIndex(parameterName), cal);
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        return getTime(lookupParameterIndex(parameterName), cal);
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal)
            throws SQLException {
        return getTimestamp(lookupParameterIndex(parameterName), cal);
    }

    public java.net.URL getURL(String parameterName) throws SQLException {
        return getURL(lookupParameterIndex(parameterName));
    }

    // The methods of JDBC 4 and later: by index as the getters above, by name through
    // lookupParameterIndex.

    public String getNString(int parameterIndex) throws SQLException {
        // The national-character getters return the same String conversion as getString, with no
        // separate handling.
        return getString(parameterIndex);
    }

    public String getNString(String parameterName) throws SQLException {
        return getString(lookupParameterIndex(parameterName));
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        // The whole value is converted to a String first and then wrapped in a StringReader; a
        // null value gives a null reader, not an empty one.
        String text = getString(parameterIndex);
        return text == null ? null : new java.io.StringReader(text);
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        return getCharacterStream(lookupParameterIndex(parameterName));
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        // Same reader as getCharacterStream.
        return getCharacterStream(parameterIndex);
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        return getCharacterStream(lookupParameterIndex(parameterName));
    }

    public java.sql.NClob getNClob(int parameterIndex) throws SQLException {
        // A null value maps to null; otherwise the text becomes a serial CLOB that also implements
        // NClob.
        String text = getString(parameterIndex);
        return text == null ? null : new NClobValue(text);
    }

    public java.sql.NClob getNClob(String parameterName) throws SQLException {
        return getNClob(lookupParameterIndex(parameterName));
    }

    /** An NClob of a text value. */
    private static class NClobValue extends javax.sql.rowset.serial.SerialClob implements java.sql.NClob {
        NClobValue(String text) throws SQLException {
            // Copies the text into the SerialClob's own character array; a null text would throw
            // here, so getNClob checks for null before constructing.
            super(text.toCharArray());
        }
    }

    public java.sql.SQLXML getSQLXML(int parameterIndex) throws SQLException {
        // getSQLXML and getRowId are unsupported in both forms and always throw
        // SQLFeatureNotSupportedException, without resolving the name.
        throw new java.sql.SQLFeatureNotSupportedException("getSQLXML");
    }

    public java.sql.SQLXML getSQLXML(String parameterName) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("getSQLXML");
    }

    public java.sql.RowId getRowId(int parameterIndex) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("getRowId");
    }

    public java.sql.RowId getRowId(String parameterName) throws SQLException {
        throw new java.sql.SQLFeatureNotSupportedException("getRowId");
    }

    /** The value converted as the getter of the type does. */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        Object value;
        // Picks the typed getter for the requested class. Any class not listed, such as Float,
        // Short or a primitive class like int.class, falls to getObject and gets the raw value.
        if (type == String.class) {
            value = getString(parameterIndex);
        } else if (type == Integer.class) {
            value = Integer.valueOf(getInt(parameterIndex));
        } else if (type == Long.class) {
            value = Long.valueOf(getLong(parameterIndex));
        } else if (type == Double.class) {
            value = Double.valueOf(getDouble(parameterIndex));
        } else if (type == Boolean.class) {
            value = Boolean.valueOf(getBoolean(parameterIndex));
        } else if (type == BigDecimal.class) {
            value = getBigDecimal(parameterIndex);
        } else if (type == Date.class) {
            value = getDate(parameterIndex);
        } else if (type == Time.class) {
            value = getTime(parameterIndex);
        } else if (type == Timestamp.class) {
            value = getTimestamp(parameterIndex);
        } else if (type == byte[].class) {
            value = getBytes(parameterIndex);
        } else {
            value = getObject(parameterIndex);
        }
        // wasNull is checked after the getter because the primitive getters return a value even
        // for null. Example: type Integer with a null parameter still runs getInt, lastReadValue
        // is null, and the method returns null instead of a boxed number.
        if (wasNull()) {
            return null;
        }
        // For an unlisted class the raw value must already be an instance. Class.isInstance is
        // false for primitive class objects, so int.class with a non-null value ends here with
        // code 139264.
        if (!type.isInstance(value)) {
            throw SQLState.SQLException("Can't convert parameter " + parameterIndex + " to " + type.getName(), 139264);
        }
        return type.cast(value);
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        return getObject(lookupParameterIndex(parameterName), type);
    }

    public void setRowId(String parameterName, java.sql.RowId x) throws SQLException {
        // The remaining by-name setters map straight to the inherited index forms.
        setRowId(lookupParameterIndex(parameterName), x);
    }

    public void setNString(String parameterName, String value) throws SQLException {
        setNString(lookupParameterIndex(parameterName), value);
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        setNCharacterStream(lookupParameterIndex(parameterName), value, length);
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        setNCharacterStream(lookupParameterIndex(parameterName), value);
    }

    public void setNClob(String parameterName, java.sql.NClob value) throws SQLException {
        setNClob(lookupParameterIndex(parameterName), value);
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        setNClob(lookupParameterIndex(parameterName), reader, length);
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        setNClob(lookupParameterIndex(parameterName), reader);
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        setClob(lookupParameterIndex(parameterName), x);
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        setClob(lookupParameterIndex(parameterName), reader, length);
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
        setClob(lookupParameterIndex(parameterName), reader);
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        setBlob(lookupParameterIndex(parameterName), x);
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        setBlob(lookupParameterIndex(parameterName), inputStream, length);
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        setBlob(lookupParameterIndex(parameterName), inputStream);
    }

    public void setSQLXML(String parameterName, java.sql.SQLXML xmlObject) throws SQLException {
        setSQLXML(lookupParameterIndex(parameterName), xmlObject);
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        setAsciiStream(lookupParameterIndex(parameterName), x, length);
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        setAsciiStream(lookupParameterIndex(parameterName), x);
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        setBinaryStream(lookupParameterIndex(parameterName), x, length);
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        setBinaryStream(lookupParameterIndex(parameterName), x);
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        setCharacterStream(lookupParameterIndex(parameterName), reader, length);
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        setCharacterStream(lookupParameterIndex(parameterName), reader);
    }
}
