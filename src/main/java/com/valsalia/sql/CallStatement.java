/*
 * Holds what the parser found in a CALL; argumentCount treats a null argument array as zero
 * arguments, so callers need no null check.
 */
package com.valsalia.sql;

/**
 * A parsed CALL of a stored procedure: its name, the parameter markers of its arguments and the
 * marker its return value goes to ("? = CALL p(?, ?)"), or null.
 */
public class CallStatement extends ParsedStatement {
	public String procedureName;
	public com.valsalia.sort.ParameterExpression[] arguments;
	public com.valsalia.sort.ParameterExpression result;

	public int argumentCount() {
		return arguments == null ? 0 : arguments.length;
	}
}
