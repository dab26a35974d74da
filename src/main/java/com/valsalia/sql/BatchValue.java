/*
 * Checks that a row-value UPDATE gives exactly as many values as target columns, then converts
 * each value in order through ValueConverter into a new array.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sort.ValueConverter;

import java.sql.SQLException;

/**
 * The values an UPDATE gives a group of columns at once (SET (a, b) = (...)): expand makes them
 * the values a table stores, one a column.
 */
public class BatchValue {
	private final Object[] values;

	public BatchValue(Object[] values) {
		this.values = values;
	}

	public Object[] expand(int count, Object session, String cachedFilePath) throws SQLException {
		// A mismatch, e.g. 3 columns and 2 values, fails before any value is evaluated.
		if (values.length != count) {
			throw SQLState.SQLException("The value count of update batch column list should be " + count + ", not " + values.length, 139299);
		}
		Object[] result = new Object[count];
		for (int i = 0; i < count; i++) {
			result[i] = ValueConverter.convert(values[i], session, cachedFilePath);
		}
		return result;
	}
}
