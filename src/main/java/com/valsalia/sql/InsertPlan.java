/*
 * Compiles a parsed INSERT into a plan. The target is opened through changed and the column list
 * is resolved to indexes. The rows are either kept as expression arrays from VALUES or planned as
 * a SelectPlan over read. Both shapes are checked against the column count at build time. Any
 * SQLException while building releases what was opened, then is rethrown.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sort.FunctionExpression;
import com.valsalia.sort.ParameterExpression;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Values;

/**
 * An INSERT bound to the table it fills: the columns it names (all of them when it names none)
 * and either its VALUES rows (a parameter marker as a ParameterExpression bound to the
 * parameters, a function as a FunctionExpression) or the query its rows come from.
 */
public class InsertPlan extends StatementPlan {
	/** The VALUES rows (null when the rows come from a query) and the columns they fill. */
	public Object[][] valueRows;
	/**
	 * Positions in the table's column order, one per value of each row; valueRows[r][i] goes to
	 * column columnIndexes[i].
	 */
	public int[] columnIndexes;
	/** The query the rows come from (its query is null for VALUES). */
	public static class Source {
		public SelectPlan query;
	}

	/**
	 * Never null, so callers test source.query rather than source.
	 */
	public Source source = new Source();

	public InsertPlan(ParsedStatement statement, ParameterSet parameters, TableSource changed, TableSource read) throws SQLException {
		this.sql = statement.sql;
		this.parameters = parameters;
		Insert insert = (Insert) statement.source;
		from.tables = new BaseTable[] { changed.open(SqlParser.tableName(insert.getTable())) };
		// INSERT takes no alias here; the table's own name stands for it.
		from.aliases = new String[] { from.tables[0].getName() };
		try {
			BaseTable table = from.tables[0];
			// No column list means every column in table order; a 3-column table gives {0, 1, 2}.
			if (insert.getColumns() == null || insert.getColumns().isEmpty()) {
				columnIndexes = new int[table.getColumnCount()];
				for (int i = 0; i < columnIndexes.length; i++) {
					columnIndexes[i] = i;
				}
			} else {
				columnIndexes = new int[insert.getColumns().size()];
				for (int i = 0; i < columnIndexes.length; i++) {
					// Columns may be named in any order; (c, a) on a table (a, b, c) gives {2, 0},
					// and b gets no value from the statement.
					columnIndexes[i] = columnIndex(table, insert.getColumns().get(i));
				}
			}
			if (insert.getSelect() instanceof Values) {
				List<Object[]> rows = new ArrayList<Object[]>();
				for (ExpressionList<?> list : rowLists((Values) insert.getSelect())) {
					rows.add(row(list));
				}
				valueRows = rows.toArray(new Object[0][]);
				for (Object[] r : valueRows) {
					// Every row must match; VALUES (1, 2) for three columns fails the whole
					// statement with 139299.
					if (r.length != columnIndexes.length) {
						throw SQLState.SQLException("INSERT gives " + r.length + " values for " + columnIndexes.length + " columns: " + sql, 139299);
					}
				}
			} else {
				// Any non-VALUES body is planned as a query reading through read, not changed.
				source.query = new SelectPlan(insert.getSelect(), parameters, read);
				if (source.query.projection.labels.length != columnIndexes.length) {
					throw SQLState.SQLException("INSERT selects " + source.query.projection.labels.length + " values for " + columnIndexes.length + " columns: " + sql, 139299);
				}
			}
		} catch (SQLException ex) {
			// The caller never receives this half-built plan, so the opened table and any query
			// plan must be freed here.
			release();
			throw ex;
		}
	}

	public void release() throws SQLException {
		super.release();
		// Null for VALUES, or when building failed before the query was planned.
		if (source.query != null) {
			source.query.release();
		}
	}

	private Object[] row(ExpressionList<?> list) {
		Object[] row = new Object[list.size()];
		for (int i = 0; i < row.length; i++) {
			Expression e = (Expression) list.get(i);
			if (e instanceof JdbcParameter) {
				// The marker keeps its parser index and is bound to this plan's ParameterSet,
				// where its value is looked up.
				ParameterExpression p = new ParameterExpression(((JdbcParameter) e).getIndex());
				p.bind(parameters);
				row[i] = p;
			} else {
				// Other expressions stay as parser trees.
				row[i] = e instanceof Function ? (Object) new FunctionExpression((Function) e) : e;
			}
		}
		return row;
	}

	/** The rows of VALUES: each in its own parentheses, or one row written without them. */
	static List<ExpressionList<?>> rowLists(Values values) {
		ExpressionList<?> list = values.getExpressions();
		boolean severalRows = true;
		for (Object e : list) {
			// Stays true only if every element is itself a list: VALUES (1, 2), (3, 4) gives two
			// rows, VALUES (1, 2) gives one row of two values, and an empty list gives no rows.
			severalRows &= e instanceof ExpressionList;
		}
		List<ExpressionList<?>> rows = new ArrayList<ExpressionList<?>>();
		if (severalRows) {
			for (Object e : list) {
				rows.add((ExpressionList<?>) e);
			}
		} else {
			rows.add(list);
		}
		return rows;
	}

	/** The index of the column of table that c names. */
	static int columnIndex(BaseTable table, Column c) throws SQLException {
		// Unquoted and compared ignoring case; the first matching column wins.
		String name = SelectPlan.unquote(c.getColumnName());
		for (int i = 0; i < table.getColumnCount(); i++) {
			if (name.equalsIgnoreCase(table.getColumnName(i))) {
				return i;
			}
		}
		// Unknown names fail with 213249, naming the column and the table.
		throw SQLState.SQLException("Invalid column: " + c + " of table " + table.getName(), 213249);
	}
}
