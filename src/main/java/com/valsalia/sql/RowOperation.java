/*
 * Adds the affected table and a mutable row position to a pending operation, so the position can
 * be updated later.
 */
package com.valsalia.sql;

/**
 * A pending change of a table whose rows go by position.
 */
public abstract class RowOperation extends PendingOperation {
	public int rowNumber;
	public Object table;

	protected RowOperation(Object table, int type, int rowNumber, Object resource) {
		super(type, resource);
		this.table = table;
		this.rowNumber = rowNumber;
	}
}
