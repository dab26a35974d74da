/*
 * Lets a table follow a row that an applied insert moved.
 */
package com.valsalia.sql;

/**
 * A table told that an applied insert moved a row from oldNumber to operation.rowNumber.
 */
public interface RowTable {
	void updatePosition(int oldNumber, RowOperation operation);
}
