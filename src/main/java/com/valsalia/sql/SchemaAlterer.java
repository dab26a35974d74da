package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.TableName;

import java.sql.SQLException;

/**
 * RENAME, ALTER TABLE and DROP CONSTRAINT. They come with the work on the remaining
 * statements; until then each ends in an SQLException naming it.
 */
public class SchemaAlterer {
	private static SQLException notYet(String statement) {
		return SQLState.SQLException(statement + " is not supported yet.", 40960);
	}

	public static int renameObject(AbstractConnection connection, TableName source, TableName target) throws SQLException {
		throw notYet("RENAME " + source + " TO " + target);
	}

	public static int alterTable(AbstractConnection connection, boolean ifExists, TableName table, Object changes) throws SQLException {
		throw notYet("ALTER TABLE " + table);
	}

	public static int dropConstraint(AbstractConnection connection, boolean ifExists, String name) throws SQLException {
		throw notYet("DROP CONSTRAINT " + name);
	}
}
