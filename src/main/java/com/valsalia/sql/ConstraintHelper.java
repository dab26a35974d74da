/*
 * Builds index statements for a table's column groups and merges extra groups onto an array; the
 * output of toConstraints can go straight to buildStatement.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.TableIdentifier;

/**
 * The statement that makes the constraints of a new table: one CREATE INDEX a constraint, each
 * constraint the list of its column names; null when there are none.
 */
public class ConstraintHelper {
	public static String buildStatement(TableIdentifier table, ObjectArrayList[] constraints) {
		StringBuilder statement = new StringBuilder();
		// Null or empty groups are skipped, but the suffix still uses the group's position, so
		// groups 1 and 3 give indexes _1 and _3.
		for (int i = 0; constraints != null && i < constraints.length; i++) {
			if (constraints[i] == null || constraints[i].size() == 0) {
				continue;
			}
			// Statements are joined by semicolons; table T with group [A, B] gives CREATE INDEX
			// "T_1" ON "T" ("A", "B").
			statement.append(statement.length() > 0 ? ";" : "").append("CREATE INDEX \"").append(table.getName()).append('_').append(i + 1).append("\" ON \"").append(table.getName()).append("\" (");
			for (int j = 0; j < constraints[i].size(); j++) {
				statement.append(j > 0 ? ", \"" : "\"").append(constraints[i].get(j)).append('"');
			}
			statement.append(')');
		}
		return statement.length() > 0 ? statement.toString() : null;
	}

	/** The constraints with those of added after them, each an ObjectArrayList of column names. */
	public static ObjectArrayList[] toConstraints(ObjectArrayList[] constraints, ObjectArrayList added) {
		int count = constraints == null ? 0 : constraints.length;
		// added must not be null; a null constraints array counts as empty, so the result then
		// holds only the added groups, in their order.
		ObjectArrayList[] result = new ObjectArrayList[count + added.size()];
		for (int i = 0; i < count; i++) {
			result[i] = constraints[i];
		}
		for (int i = 0; i < added.size(); i++) {
			result[count + i] = (ObjectArrayList) added.get(i);
		}
		return result;
	}
}
