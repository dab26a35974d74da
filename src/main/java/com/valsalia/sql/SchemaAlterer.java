/*
 * Turns rename and ALTER TABLE requests into one map of int keys to lists, then applies it with a
 * single connection.alterTable call. The add helper groups values under their key, so several
 * clauses of one kind land in the same list in clause order. DROP CONSTRAINT never reaches the
 * connection.
 */
package com.valsalia.sql;

import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.TableName;

import java.sql.SQLException;

import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.alter.AlterExpression;

/**
 * RENAME, ALTER TABLE and DROP CONSTRAINT. ALTER TABLE and RENAME hand the connection the
 * changes of a table by their keys: 122 the columns added and 126 those changed (ColumnDefinition),
 * 78 the names of the columns dropped, 124 the renames of columns (String[] {old, new}) and 83 the
 * new name of the table.
 */
public class SchemaAlterer {
	/**
	 * A rename is an ALTER TABLE whose only change is the target's name under key 83.
	 */
	public static int renameObject(AbstractConnection connection, TableName source, TableName target) throws SQLException {
		IntObjectMap changes = new IntObjectMap();
		add(changes, 83, target.getName());
		return connection.alterTable(source, changes);
	}

	/**
	 * ALTER TABLE with the Alter the parser read: ADD, MODIFY, CHANGE or ALTER of columns, DROP and
	 * RENAME COLUMN, and RENAME TO; with ifExists a table that does not exist gives 0.
	 */
	public static int alterTable(AbstractConnection connection, boolean ifExists, TableName table, Object changes) throws SQLException {
		IntObjectMap spec = new IntObjectMap();
		for (AlterExpression e : ((Alter) changes).getAlterExpressions()) {
			switch (e.getOperation()) {
			case ADD:
			case MODIFY:
			case CHANGE:
			case ALTER:
				// A clause of these kinds with no column data type list is refused.
				if (e.getColDataTypeList() == null) {
					throw SQLState.SQLException("Unsupported ALTER TABLE " + table + ": " + e, 270337);
				}
				for (AlterExpression.ColumnDataType c : e.getColDataTypeList()) {
					// Only ADD goes under key 122; MODIFY, CHANGE and ALTER all go under 126.
					// Column names are unquoted before the definition is built.
					add(spec, e.getOperation() == net.sf.jsqlparser.statement.alter.AlterOperation.ADD ? 122 : 126, SqlParser.column(SelectPlan.unquote(c.getColumnName()), c.getColDataType().toString()));
				}
				break;
			case DROP:
				if (e.getColumnName() == null) {
					throw SQLState.SQLException("Unsupported ALTER TABLE " + table + ": " + e, 270337);
				}
				add(spec, 78, SelectPlan.unquote(e.getColumnName()));
				break;
			case RENAME:
				// Stored as {old, new}: RENAME COLUMN a TO b gives {a, b}.
				add(spec, 124, new String[] { SelectPlan.unquote(e.getColumnOldName()), SelectPlan.unquote(e.getColumnName()) });
				break;
			case RENAME_TABLE:
				add(spec, 83, SelectPlan.unquote(e.getNewTableName()));
				break;
			default:
				throw SQLState.SQLException("Unsupported ALTER TABLE " + table + ": " + e, 270337);
			}
		}
		// The existence probe runs only after every clause has been parsed, so an unsupported
		// clause fails even for a missing table. The opened table is released at once, and any
		// SQLException while opening counts as absent.
		if (ifExists) {
			try {
				SqlExecutor.release(connection.openTable(74, table, 6, 0, false), -1);
			} catch (SQLException ex) {
				return 0;
			}
		}
		return connection.alterTable(table, spec);
	}

	private static void add(IntObjectMap spec, int key, Object value) {
		ObjectArrayList list = (ObjectArrayList) spec.get(key);
		if (list == null) {
			list = new ObjectArrayList();
			spec.put(key, list);
		}
		list.add(value);
	}

	/** A sheet keeps no constraints: none is there to drop, which IF EXISTS turns into 0. */
	public static int dropConstraint(AbstractConnection connection, boolean ifExists, String name) throws SQLException {
		if (ifExists) {
			return 0;
		}
		throw SQLState.SQLException("Failed to drop constraint " + name + " because it doesn't exist.", 212992);
	}
}
