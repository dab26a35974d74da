/*
 * Root of the changes a transaction queues until it ends. Subclasses such as DynamicOperation
 * carry the data, and the transaction drives them through apply, undo and releaseResource, any of
 * which may throw SQLException.
 */
package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A change made inside a transaction and not yet committed. type is the statement code of the
 * change (73 insert, 76 update, 77 delete); resource is what the change holds until the
 * transaction ends, such as the lock of its record.
 */
public abstract class PendingOperation {
	public int type;
	public Object resource;

	protected PendingOperation(int type, Object resource) {
		this.type = type;
		this.resource = resource;
	}

	/** Writes the change to its table at commit. */
	public abstract void apply() throws SQLException;

	/** Takes the change back; force also undoes what already reached the table. */
	public abstract void undo(boolean force) throws SQLException;

	/** Lets go of the resource after commit. */
	public abstract void releaseResource() throws SQLException;
}
