/*
 * A table reference reduced to the name a statement gives the table.
 */
package com.valsalia.sql.common;

/**
 * A table as the statements that create, drop or alter it name it (TableName is one).
 */
public interface TableIdentifier {
	String getName();
}
