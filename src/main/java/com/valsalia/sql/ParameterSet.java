/*
 * Holds the per-execution values that ParameterScope reads. position selects the batch row, and
 * variables is consulted only for @name lookups.
 */
package com.valsalia.sql;

/**
 * The values bound to the parameter markers of a statement: one row of values per execution of a
 * batch (rows[position] is the row bound now), or no rows when nothing is bound.
 */
public class ParameterSet {
	public Object[][] rows;
	/** the descriptions of the parameters of each row, which a procedure call copies with the values */
	public Object[][] descriptors;
	public int position;
	/** the variables of the connection, which expressions read as @name */
	public com.valsalia.sort.ExpressionUtil.Scope variables;

	public ParameterSet(int count) {
		// A count of 0 leaves rows and descriptors null, so every get fails; count 3 gives one row
		// of three nulls.
		if (count > 0) {
			rows = new Object[][] { new Object[count] };
			descriptors = new Object[][] { new Object[count] };
		}
	}

	/** The value bound to the marker numbered index (from 1) in the current row. */
	public Object get(int index) throws java.sql.SQLException {
		// Markers count from 1: get(2) reads rows[position][1], while 0 or anything past the row's
		// length fails with 270336.
		if (rows == null || index < 1 || index > rows[position].length) {
			throw com.valsalia.global.SQLState.SQLException("Invalid parameter index: " + index, 270336);
		}
		return rows[position][index - 1];
	}

	/** The value of the connection's variable of that name. */
	public Object variable(String name) throws java.sql.SQLException {
		// With no variables scope, no @name can resolve.
		if (variables == null) {
			throw com.valsalia.global.SQLState.SQLException("Unknown variable @" + name, 213249);
		}
		return variables.variable(name);
	}
}
