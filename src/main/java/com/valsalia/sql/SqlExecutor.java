package com.valsalia.sql;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.Flusher;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueCodec;
import com.valsalia.sort.ExpressionUtil;
import com.valsalia.sql.common.QueryResult;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the plans of statements. A SELECT is evaluated in memory over the rows of its tables
 * (SelectPlan.execute); INSERT, UPDATE and DELETE change the table through its pointer for the
 * statement's transaction (TableBase.pointerOf). Views, SET, GRANT, DECLARE, MERGE and SELECT
 * INTO OUTFILE come with later work: running one ends in an SQLException naming it.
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

	/**
	 * Inserts the rows of the plan (its VALUES rows, or the rows of its query) and gives how many.
	 * Each value is made the type of its column first, so a value the column can't hold ends in
	 * an SQLException. A sheet generates no values, so keys are given only when keysOut asks for
	 * columns by index (int[], from 1) or name (String[], _rowid_ for the row's number): keysOut[0]
	 * then gets their values of each inserted row.
	 */
	public static int executeInsert(boolean running, InsertPlan plan, Flusher flusher, StatementImpl statement, Object[] keysOut, BufferConfig config) throws SQLException {
		UpdatableTable table = (UpdatableTable) plan.from.tables[0];
		TableBase cursor = (TableBase) table.cursor;
		List<Object[]> rows;
		if (plan.source.query != null) {
			rows = plan.source.query.execute().getRows();
		} else {
			rows = new ArrayList<Object[]>();
			for (Object[] expressions : plan.valueRows) {
				Object[] values = new Object[expressions.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = ExpressionUtil.evaluate(expressions[i], new RowScope(null, null, plan.parameters), config.charsetName);
				}
				rows.add(values);
			}
		}
		RecordPointer pointer = cursor.pointerOf(statement.connection.transaction);
		int[] keyColumns = null;
		if (keysOut != null && keysOut[0] instanceof int[]) {
			keyColumns = ((int[]) keysOut[0]).clone();
			for (int i = 0; i < keyColumns.length; i++) {
				keyColumns[i]--;
			}
		} else if (keysOut != null && keysOut[0] instanceof String[]) {
			String[] names = (String[]) keysOut[0];
			keyColumns = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				keyColumns[i] = "_rowid_".equalsIgnoreCase(names[i]) ? -1 : InsertPlan.columnIndex(table, new net.sf.jsqlparser.schema.Column(names[i]));
			}
		}
		List<Object[]> keys = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			Object[] values = new Object[plan.columnIndexes.length];
			Object[] stored = new Object[table.getColumnCount()];
			for (int i = 0; i < values.length; i++) {
				values[i] = toColumnType(row[i], table, plan.columnIndexes[i], config);
				stored[plan.columnIndexes[i]] = values[i];
			}
			int recordNumber = cursor.insertRecord(pointer, plan.columnIndexes, values, null, config, null);
			if (keyColumns != null) {
				Object[] key = new Object[keyColumns.length];
				for (int i = 0; i < key.length; i++) {
					key[i] = keyColumns[i] < 0 ? Integer.valueOf(recordNumber) : stored[keyColumns[i]];
				}
				keys.add(key);
			}
		}
		if (keyColumns != null) {
			String[] labels = new String[keyColumns.length];
			int[] types = new int[keyColumns.length];
			String[] tables = new String[keyColumns.length];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = keyColumns[i] < 0 ? "_rowid_" : table.getColumnName(keyColumns[i]);
				types[i] = keyColumns[i] < 0 ? Types.INTEGER : table.getColumnType(keyColumns[i]);
				tables[i] = table.getName();
			}
			keysOut[0] = new QueryResult(labels, types, tables, keys);
		}
		return rows.size();
	}

	/**
	 * Inserts the count parameter rows of a batch (from the first of cis[0]) into the plan's table:
	 * a column of columns takes the parameter of parameters at the same place, the others the
	 * constants. The count of each row (1) goes back in cis[1].
	 */
	public static int batchInsert(InsertPlan plan, SqlCache sqlCache, Object[] cis, int count, Object[] constants, int[] columns, int[] parameters, BufferConfig config) throws SQLException {
		UpdatableTable table = (UpdatableTable) plan.from.tables[0];
		TableBase cursor = (TableBase) table.cursor;
		RecordPointer pointer = cursor.pointerOf(sqlCache.connection.transaction);
		int first = ((int[]) cis[0])[0];
		int[] counts = new int[count];
		try {
			for (int r = 0; r < count; r++) {
				Object[] values = new Object[plan.columnIndexes.length];
				for (int i = 0; i < values.length; i++) {
					Object value = constants[i];
					for (int j = 0; columns != null && j < columns.length; j++) {
						if (columns[j] == plan.columnIndexes[i]) {
							value = sqlCache.parameters.rows[first + r][parameters[j] - 1];
						}
					}
					values[i] = toColumnType(value, table, plan.columnIndexes[i], config);
				}
				cursor.insertRecord(pointer, plan.columnIndexes, values, null, config, null);
				counts[r] = 1;
			}
		} finally {
			cis[1] = counts;
		}
		return count;
	}

	/** Sets the columns of the rows that meet the plan's condition; gives how many rows met it. */
	public static int executeUpdate(boolean running, UpdatePlan plan, Flusher flusher, StatementImpl statement, BufferConfig config) throws SQLException {
		UpdatableTable table = (UpdatableTable) plan.from.tables[0];
		TableBase cursor = (TableBase) table.cursor;
		RecordPointer pointer = cursor.pointerOf(statement.connection.transaction);
		int count = 0;
		for (int r = 1; r <= table.getRowCount(); r++) {
			Object[] row = table.readRow(r);
			RowScope scope = new RowScope(table, row, plan.parameters);
			if (row == null || (plan.where != null && !Boolean.TRUE.equals(ExpressionUtil.test(plan.where, scope)))) {
				continue;
			}
			Object[] values = new Object[plan.values.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = toColumnType(ExpressionUtil.eval(plan.values[i], scope), table, plan.columnIndexes[i], config);
			}
			cursor.updateRecord(pointer, r + cursor.tableIndex, new RowBuffer(1), plan.columnIndexes.clone(), values, null, null, false, config, null);
			count++;
		}
		return count;
	}

	/** Deletes the rows that meet the plan's condition, last first; gives how many. */
	public static int executeDelete(boolean running, DeletePlan plan, Flusher flusher, StatementImpl statement, BufferConfig config) throws SQLException {
		UpdatableTable table = (UpdatableTable) plan.from.tables[0];
		TableBase cursor = (TableBase) table.cursor;
		RecordPointer pointer = cursor.pointerOf(statement.connection.transaction);
		int count = 0;
		for (int r = table.getRowCount(); r >= 1; r--) {
			Object[] row = table.readRow(r);
			if (row == null || (plan.where != null && !Boolean.TRUE.equals(ExpressionUtil.test(plan.where, new RowScope(table, row, plan.parameters))))) {
				continue;
			}
			if (cursor.deleteRecord(pointer, r + cursor.tableIndex, true, config, null)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The value as its column holds it: a number for a numeric column, a date or time for a
	 * temporal one, a boolean for a boolean one, anything for the others. A value the column
	 * can't hold ends in the SQLException of its conversion.
	 */
	private static Object toColumnType(Object value, BaseTable table, int column, BufferConfig config) throws SQLException {
		if (value == null) {
			return null;
		}
		switch (table.getColumnType(column)) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return value instanceof Number ? value : ValueCodec.toBigDecimal(value, config.charsetName);
		case Types.DATE:
			return value instanceof java.util.Date ? value : ValueCodec.toDate(value, null, config.charsetName, null, false);
		case Types.TIME:
			return value instanceof java.util.Date ? value : ValueCodec.toTime(value, null, config.charsetName, null, false);
		case Types.TIMESTAMP:
			return value instanceof java.util.Date ? value : ValueCodec.toTimestamp(value, null, config.charsetName, null, false);
		case Types.BOOLEAN:
		case Types.BIT:
			return value instanceof Boolean ? value : Boolean.valueOf(ValueCodec.toBoolean(value));
		default:
			return value;
		}
	}

	/** A row of a table as an expression reads it: its columns by name, and the parameters. */
	private static class RowScope implements ExpressionUtil.Scope {
		private final BaseTable table;
		private final Object[] row;
		private final ParameterSet parameters;

		RowScope(BaseTable table, Object[] row, ParameterSet parameters) {
			this.table = table;
			this.row = row;
			this.parameters = parameters;
		}

		public Object column(net.sf.jsqlparser.schema.Column column) throws SQLException {
			String n = column.getColumnName();
			if (column.getTable() == null && ("TRUE".equalsIgnoreCase(n) || "FALSE".equalsIgnoreCase(n))) {
				return Boolean.valueOf(n);
			}
			if (table == null) {
				throw SQLState.SQLException("A column has no value here: " + column, 213249);
			}
			int i = InsertPlan.columnIndex(table, column);
			return i < row.length ? row[i] : null;
		}

		public Object parameter(int index) throws SQLException {
			if (parameters == null) {
				throw SQLState.SQLException("Parameter " + index + " is not bound", 270336);
			}
			return parameters.get(index);
		}

		public Object aggregate(net.sf.jsqlparser.expression.Function function) throws SQLException {
			throw SQLState.SQLException("Aggregate function outside a group: " + function, 139264);
		}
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
