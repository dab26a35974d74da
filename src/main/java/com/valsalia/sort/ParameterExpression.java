/*
 * Holds a marker's position and, after bind, the parameter set it reads from; bind must come
 * before getValue, since an unbound marker throws instead of giving null.
 */
package com.valsalia.sort;

import com.valsalia.sql.ParameterSet;

import java.sql.SQLException;

/**
 * A parameter marker (?) of a statement: numbered from 1 in the order of the SQL text, its value
 * read from the parameter set it is bound to.
 */
public class ParameterExpression {
	private final int index;
	private ParameterSet parameters;

	public ParameterExpression(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void bind(ParameterSet parameters) {
		this.parameters = parameters;
	}

	public Object getValue(Object context, String encoding) throws SQLException {
		if (parameters == null) {
			throw com.valsalia.global.SQLState.SQLException("Parameter " + index + " is not bound", 270336);
		}
		// The index goes to the set unchanged, so the set is read with the same 1-based numbers as
		// the SQL text.
		return parameters.get(index);
	}
}
