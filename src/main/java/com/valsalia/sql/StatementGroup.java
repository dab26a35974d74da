/*
 * Pairs one fixed table with a growable list of the cursors open on it.
 */
package com.valsalia.sql;

import java.util.Vector;

/**
 * The cursors open on one table.
 */
public class StatementGroup {
	public final TableData table;
	public final Vector cursors = new Vector();

	public StatementGroup(TableData table) {
		this.table = table;
	}
}
