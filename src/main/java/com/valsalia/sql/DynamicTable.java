/*
 * Lets an applied insert report a record's key change to its table.
 */
package com.valsalia.sql;

/**
 * A table told that an applied insert moved a record from oldKey to operation.recordKey.
 */
public interface DynamicTable {
	void updatePosition(byte[] oldKey, DynamicOperation operation);
}
