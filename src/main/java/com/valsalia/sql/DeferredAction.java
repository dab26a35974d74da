/*
 * A stored call: execute hands the saved argument and bytes, unchanged, to the cursor's
 * afterCommit and lets its SQLException through.
 */
package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Work a cursor left to be done once its transaction has committed: the cursor does it with the
 * argument and the record bytes it gave (TableCursor.afterCommit).
 */
public class DeferredAction {
	private final TableCursor statement;
	private final Object argument;
	/**
	 * Kept as the reference given, not copied, so later changes to that array show here.
	 */
	private final byte[] recordBytes;

	public DeferredAction(TableCursor statement, Object argument, byte[] recordBytes) {
		this.statement = statement;
		this.argument = argument;
		this.recordBytes = recordBytes;
	}

	public void execute() throws SQLException {
		statement.afterCommit(argument, recordBytes);
	}
}
