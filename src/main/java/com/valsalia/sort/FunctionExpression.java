/*
 * Classifies a parsed function call by a case-insensitive lookup of its name in a fixed table, so
 * callers can ask whether it aggregates; the id is set once at construction.
 */
package com.valsalia.sort;

import net.sf.jsqlparser.expression.Function;

/**
 * A function call of a select list. functionId names the function: the aggregates COUNT, SUM,
 * AVG, MIN and MAX have ids 1 to 5, every other function 0.
 */
public class FunctionExpression {
	private static final String[] AGGREGATES = { "COUNT", "SUM", "AVG", "MIN", "MAX" };
	public final int functionId;
	public final Function function;

	public FunctionExpression(Function function) {
		this.function = function;
		this.functionId = idOf(function.getName());
	}

	public static int idOf(String name) {
		for (int i = 0; i < AGGREGATES.length; i++) {
			if (AGGREGATES[i].equalsIgnoreCase(name)) {
				// The id is the position plus one, so "sum" gives 2; a name not in the table, null
				// included, falls through to 0.
				return i + 1;
			}
		}
		return 0;
	}

	public boolean isAggregate() {
		return functionId > 0;
	}
}
