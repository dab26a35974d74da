/*
 * Records one buffered change by record number, with the values before and after it. Only the
 * record number can change after construction.
 */
package com.valsalia.sql;

/**
 * A change a BufferedPointer holds until commit: the record, its values before (null for an
 * insert) and after (null for a delete).
 */
public class RecordChange {
	public int recordNumber;
	public final Object[] oldValues;
	public final Object[] newValues;

	public RecordChange(int recordNumber, Object[] oldValues, Object[] newValues) {
		this.recordNumber = recordNumber;
		this.oldValues = oldValues;
		this.newValues = newValues;
	}
}
