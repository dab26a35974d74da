/*
 * Normalizes a value before it is stored: expression objects are evaluated first, then a single
 * char or a char array becomes a String, and anything else, null included, is returned as it came.
 */
package com.valsalia.sort;

import java.sql.SQLException;

/**
 * Turns a value a statement computed into the value a table stores: a parameter marker or a
 * literal gives its value, characters become text, and a value the table holds stays as it is.
 */
public class ValueConverter {
	public static Object convert(Object value, Object session, String cachedFilePath) throws SQLException {
		if (value instanceof ParameterExpression || value instanceof FunctionExpression || value instanceof net.sf.jsqlparser.expression.Expression) {
			// Evaluation runs before the char check, so an expression that yields a Character
			// still ends up as text.
			value = ExpressionUtil.evaluate(value, session, null);
		}
		if (value instanceof Character || value instanceof char[]) {
			return value instanceof char[] ? new String((char[]) value) : value.toString();
		}
		return value;
	}
}
