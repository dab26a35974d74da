/*
 * Turns a parsed DELETE into a plan over one table. It rejects clauses the plan cannot carry,
 * opens the target through changed, names it, and keeps WHERE for execution.
 */
package com.valsalia.sql;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.delete.Delete;

/**
 * A DELETE bound to the table it changes and the condition of its rows (null for all).
 */
public class DeletePlan extends StatementPlan {
	public Expression where;

	public DeletePlan(ParsedStatement statement, ParameterSet parameters, TableSource changed) throws SQLException {
		this.sql = statement.sql;
		this.parameters = parameters;
		Delete delete = (Delete) statement.source;
		// Only a plain single-table DELETE passes; any LIMIT, ORDER BY, join, USING list or extra
		// table fails with 139264 before the table is opened.
		if (delete.getLimit() != null || delete.getOrderByElements() != null || delete.getJoins() != null && !delete.getJoins().isEmpty() || delete.getUsingList() != null && !delete.getUsingList().isEmpty() || delete.getTables() != null && !delete.getTables().isEmpty()) {
			throw com.valsalia.global.SQLState.SQLException("Unsupported DELETE with LIMIT, ORDER BY, USING or joins: " + sql, 139264);
		}
		from.tables = new BaseTable[] { changed.open(SqlParser.tableName(delete.getTable())) };
		// Rows are referred to by the unquoted alias, else by the table's own name.
		from.aliases = new String[] { delete.getTable().getAlias() != null ? SelectPlan.unquote(delete.getTable().getAlias().getName()) : from.tables[0].getName() };
		where = delete.getWhere();
	}
}
