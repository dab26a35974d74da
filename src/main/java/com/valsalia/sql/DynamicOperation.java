/*
 * Adds the record key and table to a pending change; apply, undo and releaseResource remain for
 * subclasses.
 */
package com.valsalia.sql;

/**
 * A pending change of a table whose records go by key.
 */
public abstract class DynamicOperation extends PendingOperation {
	public byte[] recordKey;
	public Object table;

	protected DynamicOperation(Object table, int type, byte[] recordKey, Object resource) {
		super(type, resource);
		this.table = table;
		this.recordKey = recordKey;
	}
}
