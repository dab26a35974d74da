/*
 * Builds an UPDATE plan from the parsed statement. It rejects forms it can't run, opens the single
 * target table, flattens every SET group into parallel arrays of column indexes and expressions,
 * and keeps the WHERE expression.
 */
package com.valsalia.sql;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * An UPDATE bound to the table it changes: the columns it sets, the expressions of their new
 * values and the condition of its rows (null for all).
 */
public class UpdatePlan extends StatementPlan {
	public int[] columnIndexes;
	public Expression[] values;
	public Expression where;

	public UpdatePlan(ParsedStatement statement, ParameterSet parameters, TableSource changed) throws SQLException {
		this.sql = statement.sql;
		this.parameters = parameters;
		Update update = (Update) statement.source;
		// Any LIMIT, ORDER BY, FROM item or non-empty join list fails before a table is opened.
		if (update.getLimit() != null || update.getOrderByElements() != null || update.getFromItem() != null || update.getJoins() != null && !update.getJoins().isEmpty() || update.getStartJoins() != null && !update.getStartJoins().isEmpty()) {
			throw com.valsalia.global.SQLState.SQLException("Unsupported UPDATE with LIMIT, ORDER BY, FROM or joins: " + sql, 139264);
		}
		// Opened before the try, so if opening fails there is nothing to release.
		from.tables = new BaseTable[] { changed.open(SqlParser.tableName(update.getTable())) };
		// The alias is unquoted. Without an alias, the table's own name is used.
		from.aliases = new String[] { update.getTable().getAlias() != null ? SelectPlan.unquote(update.getTable().getAlias().getName()) : from.tables[0].getName() };
		try {
			int n = 0;
			// A first pass sizes the arrays: SET (a, b) = (1, 2), c = 3 gives n = 3.
			for (UpdateSet set : update.getUpdateSets()) {
				n += set.getColumns().size();
			}
			columnIndexes = new int[n];
			values = new Expression[n];
			n = 0;
			for (UpdateSet set : update.getUpdateSets()) {
				// Each group is checked before it is copied, so a column is never paired with
				// another column's value.
				if (set.getColumns().size() != set.getValues().size()) {
					throw com.valsalia.global.SQLState.SQLException("Update batch column list need " + set.getColumns().size() + " values: " + sql, 139299);
				}
				for (int i = 0; i < set.getColumns().size(); i++, n++) {
					columnIndexes[n] = InsertPlan.columnIndex(from.tables[0], set.getColumns().get(i));
					values[n] = (Expression) set.getValues().get(i);
				}
			}
			where = update.getWhere();
		} catch (SQLException ex) {
			// An SQLException after the table opened closes it before being rethrown.
			release();
			throw ex;
		}
	}
}
