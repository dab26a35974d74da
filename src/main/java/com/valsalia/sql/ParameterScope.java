/*
 * Base for expression scopes that answer parameter markers and @variables from one ParameterSet;
 * subclasses supply the rest of the Scope lookups.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sort.ExpressionUtil;

import java.sql.SQLException;

/**
 * The scope of an expression in a statement: the statement's parameters and, through them, the
 * connection's variables; the parameter set may be null.
 */
abstract class ParameterScope implements ExpressionUtil.Scope {
	final ParameterSet parameters;

	ParameterScope(ParameterSet parameters) {
		this.parameters = parameters;
	}

	/** TRUE or FALSE written as a bare word, or null for any other column. */
	static Boolean booleanWord(net.sf.jsqlparser.schema.Column column) {
		String n = column.getColumnName();
		// Only an unqualified name counts: "True" gives Boolean.TRUE because valueOf ignores case,
		// while t.TRUE or any other word gives null.
		return column.getTable() == null && ("TRUE".equalsIgnoreCase(n) || "FALSE".equalsIgnoreCase(n)) ? Boolean.valueOf(n) : null;
	}

	public Object parameter(int index) throws SQLException {
		if (parameters == null) {
			// Without a set, every marker fails with 270336.
			throw SQLState.SQLException("Parameter " + index + " is not bound", 270336);
		}
		return parameters.get(index);
	}

	public Object variable(String name) throws SQLException {
		if (parameters == null) {
			// With no set, the Scope interface's default answers.
			return ExpressionUtil.Scope.super.variable(name);
		}
		return parameters.variable(name);
	}
}
