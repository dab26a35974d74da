/*
 * Picks a java.sql.Types code from a value's runtime class, and the first match wins. Short and
 * Byte widen to INTEGER, Float widens to DOUBLE, and any class not listed gives OTHER.
 */
package com.valsalia.sql.common;

import java.sql.Types;

/**
 * Maps values to their java.sql.Types codes.
 */
public class SqlTypeUtil {

	public static int typeOf(Object value) {
		if (value == null) {
			return Types.NULL;
		} else if (value instanceof String) {
			return Types.VARCHAR;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return Types.INTEGER;
		} else if (value instanceof Long) {
			return Types.BIGINT;
		} else if (value instanceof Double || value instanceof Float) {
			return Types.DOUBLE;
		} else if (value instanceof java.math.BigDecimal) {
			return Types.DECIMAL;
		} else if (value instanceof Boolean) {
			return Types.BOOLEAN;
		} else if (value instanceof java.sql.Timestamp) {
			return Types.TIMESTAMP;
		} else if (value instanceof java.sql.Time) {
			return Types.TIME;
		} else if (value instanceof java.util.Date) {
			return Types.DATE;
		} else if (value instanceof byte[]) {
			return Types.VARBINARY;
		}
		return Types.OTHER;
	}
}
