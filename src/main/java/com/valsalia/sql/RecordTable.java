/*
 * Lets a table follow a record that an applied insert renumbered.
 */
package com.valsalia.sql;

/**
 * A table told that an applied insert moved a record from oldNumber to operation.recordNumber.
 */
public interface RecordTable {
	void updatePosition(int oldNumber, RecordOperation operation);
}
