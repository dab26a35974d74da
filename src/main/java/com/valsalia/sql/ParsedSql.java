/*
 * Output of one parse: the parsed statements in source order, and the count of markers across
 * them.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * What the parser makes of one SQL string: its statements in order, and the number of parameter
 * markers they hold (a view with none is listed as a table, one with some as a procedure).
 */
public class ParsedSql {
	public ObjectArrayList statements = new ObjectArrayList();
	public int parameterCount;
}
