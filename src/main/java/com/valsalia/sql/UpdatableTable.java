/*
 * Adds nothing to ReadOnlyTable; only its type marks a table that a statement may change.
 */
package com.valsalia.sql;

/**
 * A stored table opened through its cursor that a statement can change: everything is read and
 * changed through the cursor, which a transaction can lock.
 */
public class UpdatableTable extends ReadOnlyTable {
	public UpdatableTable(String name, TableCursor cursor) {
		super(name, cursor);
	}
}
