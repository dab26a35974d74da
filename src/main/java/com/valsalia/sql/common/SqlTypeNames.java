/*
 * Names a java.sql.Types code through JDBCType. A code JDBCType does not know, such as 12345,
 * gives its digits ("12345") instead of failing.
 */
package com.valsalia.sql.common;

import java.sql.JDBCType;

/**
 * The names of the java.sql.Types codes.
 */
public class SqlTypeNames {

	/** The name of the type code, in lower case unless upperCase. */
	public static String getName(int type, boolean upperCase) {
		String name;
		try {
			name = JDBCType.valueOf(type).getName();
		} catch (IllegalArgumentException e) {
			name = String.valueOf(type);
		}
		return upperCase ? name : name.toLowerCase();
	}
}
