/*
 * Makes a java.sql.Savepoint that carries only the id and name it was given. getSavepointName and
 * toString both return that name, and neither value is checked.
 */
package com.valsalia.sql.common;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * The java.sql.Savepoint a connection hands out for a savepoint of its transaction.
 */
public class SavepointFactory {
	public static Savepoint create(final int id, final String name) {
		return new Savepoint() {
			public int getSavepointId() throws SQLException {
				return id;
			}

			public String getSavepointName() throws SQLException {
				return name;
			}

			public String toString() {
				return name;
			}
		};
	}
}
