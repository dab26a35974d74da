/*
 * Pairs a record change with what commit or rollback needs: old and new values, session, timeout,
 * cached file path and the record's lock. apply and undo hand the whole operation to the pointer's
 * table. releaseResource lets the lock go.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.RegionLock;

import java.sql.SQLException;

/**
 * A change of a table's record that a transaction holds until it ends (ExcelTable records one
 * an insert, update or delete). Its table, for the transaction, is its pointer; commit applies it
 * with the table's commitRecord and rollback takes it back with rollbackRecord. It holds the lock
 * of its record until then.
 */
public class Operation extends RecordOperation {
	public final RecordPointer pointer;
	public RegionLock lock;
	public Object[] oldValues;
	public Object[] newValues;
	public Object session;
	public int timeout;
	public String cachedFilePath;

	public Operation(RecordPointer pointer, RegionLock lock, int type, int recordNumber, Object[] oldValues, Object[] newValues, Object session, int timeout, String cachedFilePath) {
		super(pointer, type, recordNumber, lock);
		this.pointer = pointer;
		this.lock = lock;
		this.oldValues = oldValues;
		this.newValues = newValues;
		this.session = session;
		this.timeout = timeout;
		this.cachedFilePath = cachedFilePath;
	}

	public void apply() throws SQLException {
		pointer.table.commitRecord(this);
		// After the table has applied it, resource points at the held lock again.
		resource = lock;
	}

	public void undo(boolean force) throws SQLException {
		pointer.table.rollbackRecord(this, force);
		resource = lock;
	}

	public void releaseResource() throws SQLException {
		// Both fields are cleared before release, so a second call finds null and does nothing,
		// and a failing release leaves no stale lock reference behind.
		RegionLock held = lock;
		lock = null;
		resource = null;
		if (held != null) {
			held.release();
		}
	}
}
