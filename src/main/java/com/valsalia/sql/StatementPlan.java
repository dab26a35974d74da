/*
 * Holds what every bound statement shares: its text, its parameters and its FROM tables with their
 * names. Subclasses fill these, and release closes whatever tables were opened.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.TableName;

import java.sql.SQLException;

/**
 * A statement bound to the tables it reads or changes, ready to run. from.tables is null for a
 * compound select, whose parts hold their own tables.
 */
public class StatementPlan {
	/** Opens a table a statement names. */
	public interface TableSource {
		BaseTable open(TableName name) throws SQLException;
	}

	/** The tables of a FROM clause with the names a statement gives them (alias, or table name). */
	public static class From {
		public BaseTable[] tables;
		/**
		 * aliases[i] is the name the statement gives tables[i], so the two arrays run in step.
		 */
		public String[] aliases;
	}

	public From from = new From();
	/** The text of the statement. */
	public String sql;
	public ParameterSet parameters;

	/** Closes the tables the plan opened. */
	public void release() throws SQLException {
		// A compound select has no tables of its own, and empty slots are skipped, so release can
		// run on a plan whose tables were never set.
		if (from.tables != null) {
			for (int i = 0; i < from.tables.length; i++) {
				if (from.tables[i] != null) {
					from.tables[i].close();
				}
			}
		}
	}
}
