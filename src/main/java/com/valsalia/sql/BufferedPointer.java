/*
 * Keeps an ordered log of one transaction's record changes, with every method synchronized on the
 * pointer. Reads ask getBufferedValues for a record's latest change, revert drops every change of
 * a record, and updatePosition renumbers a record's changes when a provisional insert gets its
 * real row. clear resets both the log and the insert counter for the next transaction.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * A RecordPointer that keeps the changes of its transaction (cursor types 2, 4 and 8) until
 * commit. A record inserted here has a number below 1 until commit appends it; the transaction
 * then moves it to its row (updatePosition). Reading a record through the pointer gives its
 * values as the transaction changed them.
 */
public class BufferedPointer extends RecordPointer implements RecordTable {
	private final ObjectArrayList changes = new ObjectArrayList();
	/**
	 * Restarted at 1 by clear, so each transaction numbers its inserts from 0 again.
	 */
	private int lastInserted = 1;

	public BufferedPointer(TableBase table, TransactionalConnection transaction, int cursorType) {
		super(table, transaction, cursorType);
	}

	/** The number of the next record the transaction inserts: 0, -1, -2 ... */
	public synchronized int nextRecordNumber() {
		return --lastInserted;
	}

	/** type is the statement code of the change: 73 insert, 76 update, 77 delete. */
	public synchronized void addChange(int type, RecordChange change) {
		changes.add(change);
	}

	/** Drops the changes of the operation's record, which the transaction took back. */
	public synchronized void revert(Operation op) {
		// Every change with that record number is removed, not only the latest; walking from the
		// end keeps the indexes still to be visited valid as entries go.
		for (int i = changes.size() - 1; i >= 0; i--) {
			if (((RecordChange) changes.get(i)).recordNumber == op.recordNumber) {
				changes.removeAt(i);
			}
		}
	}

	/** The values of the record as the transaction left them: stored when it changed nothing, null when it deleted it. */
	public synchronized Object[] getBufferedValues(int recordNumber, Object[] stored) {
		// Searching from the end makes the newest change win: after two updates of record 5 the
		// second one's values are returned.
		for (int i = changes.size() - 1; i >= 0; i--) {
			RecordChange change = (RecordChange) changes.get(i);
			if (change.recordNumber == recordNumber) {
				return change.newValues;
			}
		}
		return stored;
	}

	/** An applied insert moved its record from oldNumber: the changes of the record follow it. */
	public synchronized void updatePosition(int oldNumber, RecordOperation operation) {
		// All changes logged under the old number move, e.g. every change of record -2 takes the
		// applied operation's record number, so later reads find them under the real row.
		for (int i = 0; i < changes.size(); i++) {
			RecordChange change = (RecordChange) changes.get(i);
			if (change.recordNumber == oldNumber) {
				change.recordNumber = operation.recordNumber;
			}
		}
	}

	/** The transaction ended: its changes are in the table or taken back. */
	public synchronized void clear() {
		changes.clear();
		lastInserted = 1;
	}
}
