package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.TableName;

import java.sql.SQLException;

/**
 * Opens a view as a table. Views come with the work on the remaining statements (CREATE VIEW);
 * until then opening one ends in an SQLException naming it.
 */
public class ViewFactory {
	public static ViewTable create(AbstractConnection connection, TableName name, String sql) throws SQLException {
		throw SQLState.SQLException("View " + name + " is not supported yet: " + sql, 40960);
	}
}
