/*
 * Adds the affected table and a record number to a pending operation. The number stays mutable so
 * a table can renumber it once an insert is applied.
 */
package com.valsalia.sql;

/**
 * A pending change of a table whose records go by number. An applied insert may move its record;
 * the table then renumbers it (RecordTable.updatePosition).
 */
public abstract class RecordOperation extends PendingOperation {
	public int recordNumber;
	public Object table;

	protected RecordOperation(Object table, int type, int recordNumber, Object resource) {
		super(type, resource);
		this.table = table;
		this.recordNumber = recordNumber;
	}
}
