/*
 * Materializes a view by running its stored SELECT once and copying the result's labels, types,
 * display sizes and rows into a ViewTable. Nested views go back through open and create, so the
 * per-thread set of views being built catches loops. The key leaves the set in finally, so a
 * failed view does not block later opens. In a trial configuration each table is preloaded only up
 * to a row cap before the query runs.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.TableName;

import java.sql.SQLException;

/**
 * Opens a view as a table: its stored CREATE VIEW is parsed again and its SELECT run over the
 * tables (and views) it names, each read as a query reads it in the trial (at most 100 rows
 * through the embedded driver, else 1000). A view with parameter markers is a procedure, which
 * only a CALL runs.
 */
public class ViewFactory {
	/** The views this thread is opening: a view that names itself, or a loop of views, ends in an SQLException. */
	private static final ThreadLocal<java.util.Set<String>> OPENING = ThreadLocal.withInitial(java.util.HashSet::new);

	public static ViewTable create(AbstractConnection connection, TableName name, String sql) throws SQLException {
		// Catalog and name are lowercased, so names that differ only in case count as the same
		// view; a null catalog appears as "null".
		String key = (name.getCatalog() + "." + name.getName()).toLowerCase();
		if (!OPENING.get().add(key)) {
			throw SQLState.SQLException("View " + name.getName() + " refers to itself.", 270337);
		}
		try {
			return createView(connection, name, sql);
		} finally {
			OPENING.get().remove(key);
		}
	}

	private static ViewTable createView(AbstractConnection connection, TableName name, String sql) throws SQLException {
		ParsedSql parsed = connection.parseSql(sql);
		if (parsed.parameterCount > 0) {
			throw SQLState.SQLException("View " + name.getName() + " has parameters: it is a procedure, which a CALL runs.", 270337);
		}
		// Only the first parsed statement is used.
		CreateViewStatement view = (CreateViewStatement) parsed.statements.get(0);
		ParameterSet parameters = new ParameterSet(0);
		// The connection's value context is passed as the variables only when it is a Scope, so
		// the view's query can read them.
		if (connection.getConfig().valueContext instanceof com.valsalia.sort.ExpressionUtil.Scope) {
			parameters.variables = (com.valsalia.sort.ExpressionUtil.Scope) connection.getConfig().valueContext;
		}
		// Each table the SELECT names opens through open with type 74, which is how a view inside
		// a view recurses.
		SelectPlan plan = new SelectPlan(((net.sf.jsqlparser.statement.create.view.CreateView) view.source).getSelect(), parameters, table -> open(connection, table, 74));
		try {
			if (connection.getConfig().trial) {
				limitRows(plan, connection.getConfig().dialect == 12 || connection.getConfig().dialect == 14 || connection.getConfig().dialect == 16 ? 100 : 1000);
			}
			com.valsalia.sql.common.QueryResult result = plan.execute();
			java.sql.ResultSetMetaData meta = result.getMetaData();
			String[] labels = new String[meta.getColumnCount()];
			int[] types = new int[labels.length];
			int[] sizes = new int[labels.length];
			for (int i = 0; i < labels.length; i++) {
				// Result set metadata counts columns from 1, while the arrays count from 0.
				labels[i] = meta.getColumnLabel(i + 1);
				types[i] = meta.getColumnType(i + 1);
				sizes[i] = meta.getColumnDisplaySize(i + 1);
			}
			return new ViewTable(name.getName(), labels, types, sizes, result.getRows());
		} finally {
			// Closes the plan's tables whether the query succeeded or failed.
			plan.release();
		}
	}

	/** A table a query (of type 74 or 75) reads: the view of that name, else the table. */
	static BaseTable open(AbstractConnection connection, TableName name, int type) throws SQLException {
		String view = connection.getViewDefinition(name);
		// A stored definition always wins, so a view hides any table of the same name.
		return view != null ? create(connection, name, view) : connection.openTable(type, name, 6, 0, false);
	}

	private static void limitRows(SelectPlan plan, int count) {
		// A compound select has no tables of its own; its parts are capped one by one,
		// recursively.
		if (plan.from.tables != null) {
			SqlExecutor.preload(plan.projection, plan.from.tables, 0, count);
		}
		for (int i = 0; plan.parts != null && i < plan.parts.length; i++) {
			limitRows(plan.parts[i], count);
		}
	}
}
