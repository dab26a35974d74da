/*
 * Describes one column for the Excel driver: its name text, a precision, and the SQL type and byte
 * width kept by StyleWriter. One constructor builds a fixed character column, one copies another
 * instance, and one derives everything from a column definition, choosing a byte length per SQL
 * type and passing date and time types to setupDateTime; any other type raises an SQLException.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.SQLState;
import com.valsalia.sql.StyleRecord;
import com.valsalia.sql.StyleWriter;

import java.sql.SQLException;
import java.sql.Types;

class ColumnMeta extends StyleWriter {

	private Object value = null;
	int precision;
	Object formatHint;

	public String getText() {
		return decodeValue(null);
	}

	/** The name of the column: its text. */
	public String getName() {
		return getText();
	}

	/**
	 * A String value is returned as it is; otherwise the value is treated as bytes and decoded
	 * with the given charset, which getText passes as null.
	 */
	public String decodeValue(String charsetName) {
		if (value instanceof String) {
			return (String) value;
		}
		return com.valsalia.global.StringCodec.decode((byte[]) value, charsetName);
	}

	protected ColumnMeta(String value, int precision) {
		setLength(2000);
		setType(Types.CHAR);
		setByteLength(4);
		this.value = value;
		this.precision = precision;
	}

	protected ColumnMeta(ColumnMeta source) {
		copyFrom(source);
		value = source.value;
		precision = source.precision;
		formatHint = source.formatHint;
	}

	protected ColumnMeta(com.valsalia.sql.ColumnDefinition reader,StyleRecord guide) throws SQLException {

		// A NUMERIC or DECIMAL definition with no positive length is given length 8 on the reader
		// itself before copying, so it ends with byte length 9 or 10 below.
		if ((reader.getType() == Types.NUMERIC || reader.getType() == Types.DECIMAL) && reader.getLength() <= 0) {
			reader.setLength(8);
		}
		
		copyFrom(reader);
		
		value = reader.getText();

		switch (getType()) {
		case Types.BIT:
		case Types.BOOLEAN:
			setByteLength(1);
			break;
		case Types.BIGINT:
			setByteLength(8);
			break;
		case Types.LONGVARBINARY:
		case Types.LONGVARCHAR:
		case Types.JAVA_OBJECT:
		case Types.BLOB:
		case Types.CLOB:
			setByteLength(255);
			break;
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.CHAR:
		case Types.VARCHAR:
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			// A scale of 0 or less becomes 0 and adds one byte to the length; a positive scale is
			// capped at the length and adds two, e.g. length 10 with scale 3 gives byte length 12.
			if (getScale() <= 0) {
				setScale(0);
				setByteLength(getLength() + 1);
				break;
			}
			if (getScale() > getLength()) {
				setScale(getLength());
			}
			setByteLength(getLength() + 2);
			break;
		case Types.INTEGER:
			setByteLength(4);
			break;
		case Types.FLOAT:
			setLength(8);
			// falls through to DOUBLE
		case Types.DOUBLE:
			setByteLength(8);
			break;
		case Types.REAL:
			setByteLength(4);
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			setupDateTime(this, getType(), reader.getFormatPattern(), guide);
			break;
		default:
			throw SQLState.SQLException(value + " has an unsupported SQL type:"
					+ com.valsalia.sql.common.SqlTypeNames.getName(getType(), false), 139264);
		}
	}
}
