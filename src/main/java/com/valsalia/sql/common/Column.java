/*
 * Exposes a single value, a column's type code.
 */
package com.valsalia.sql.common;

/**
 * A column of a table as a statement reads it: its java.sql.Types code.
 */
public interface Column {
	int getSqlType();
}
