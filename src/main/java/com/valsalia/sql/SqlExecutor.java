package com.valsalia.sql;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.Flusher;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QueryResult;

import java.sql.SQLException;

/**
 * Runs the plans of statements. A SELECT is evaluated in memory over the rows of its tables
 * (SelectPlan.execute). The statements that change data, views, SET, GRANT, DECLARE, MERGE and
 * SELECT INTO OUTFILE come with later work: running one ends in an SQLException naming it.
 */
public class SqlExecutor {
	private static SQLException notYet(String what, String sql) {
		return SQLState.SQLException(what + " is not supported yet: " + sql, 270337);
	}

	/**
	 * The rows of the query, at most maxRows of them (all for 0) and at most the statement's
	 * rowLimit (the trial's cap, 0 for none).
	 */
	public static QueryResult executeQuery(boolean running, SelectPlan plan, Flusher flusher, StatementImpl statement, int maxRows, int fetchSize, boolean forUpdate, boolean scrollSensitive, BufferConfig config) throws SQLException {
		QueryResult result = plan.execute();
		result.setMaxRows(maxRows);
		if (statement != null) {
			result.setMaxRows(statement.rowLimit);
			result.setStatement(statement);
		}
		result.setFetchSize(fetchSize);
		return result;
	}

	/** In the trial, a single-table query reads at most count rows of each table. */
	public static void preload(SelectPlan.Projection projection, BaseTable[] tables, int from, int count) {
		for (int i = 0; i < tables.length; i++) {
			tables[i].rowLimit = count;
		}
	}

	public static void release(BaseTable table, int mode) throws SQLException {
		if (table != null) {
			table.close();
		}
	}

	public static int executeInsert(boolean running, InsertPlan plan, Flusher flusher, StatementImpl statement, Object[] keysOut, BufferConfig config) throws SQLException {
		throw notYet("INSERT", plan.sql);
	}

	public static int batchInsert(InsertPlan plan, SqlCache sqlCache, Object[] cis, int count, Object[] constants, int[] columns, int[] parameters, BufferConfig config) throws SQLException {
		throw notYet("INSERT", plan.sql);
	}

	public static int executeUpdate(boolean running, UpdatePlan plan, Flusher flusher, StatementImpl statement, BufferConfig config) throws SQLException {
		throw notYet("UPDATE", plan.sql);
	}

	public static int executeDelete(boolean running, DeletePlan plan, Flusher flusher, StatementImpl statement, BufferConfig config) throws SQLException {
		throw notYet("DELETE", plan.sql);
	}

	public static void writeCsv(QueryResult result, ConnectionInfo file, StyleRecord style, BufferConfig config) throws SQLException {
		throw notYet("SELECT INTO OUTFILE", String.valueOf(file));
	}

	public static void writeXml(QueryResult result, ConnectionInfo file, StyleRecord style, BufferConfig config) throws SQLException {
		throw notYet("SELECT INTO OUTFILE", String.valueOf(file));
	}

	public static int executeCreateView(CreateViewStatement view, SqlCache sqlCache, StatementImpl statement, BufferConfig config) throws SQLException {
		throw notYet("CREATE VIEW", view.sql);
	}

	public static int executeMerge(MergeStatement merge, SqlCache sqlCache, Flusher flusher, StatementImpl statement, BufferConfig config) throws SQLException {
		throw notYet("MERGE", merge.sql);
	}

	public static int executeSet(SetStatement set, SqlCache sqlCache, Object valueContext, String encoding) throws SQLException {
		throw notYet("SET", set.sql);
	}

	public static int executeGrant(Object target, boolean grant, AbstractConnection connection) throws SQLException {
		throw notYet(grant ? "GRANT" : "REVOKE", String.valueOf(target));
	}

	public static int executeDeclare(DeclareStatement declare, SqlCache sqlCache, Object valueContext, String encoding) throws SQLException {
		throw notYet("DECLARE", declare.sql);
	}
}
