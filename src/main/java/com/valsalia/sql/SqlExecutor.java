/*
 * Carries out the plans and parsed statements that a SqlCache holds, each as a static method that
 * returns an update count or builds a QueryResult. Every change to a table goes through the
 * RecordPointer that its TableBase cursor gives for the connection's transaction, and every value
 * is first converted to its column's type by toColumnType. Row conditions and values are evaluated
 * through RowScope, which reads the current row's columns and the cache's ParameterSet; where
 * there is no row, any column reference fails. MERGE is carried out by rewriting it into an UPDATE
 * and an INSERT, which run through the JDBC connection once per source row. The outfile writers
 * build the whole text in memory and write it in one go.
 */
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
 * statement's transaction (TableBase.pointerOf). CREATE VIEW binds the view's SELECT before the
 * connection keeps it; SET and DECLARE give the connection's variables (its valueContext) their
 * values; GRANT and REVOKE keep no privileges.
 */
public class SqlExecutor {
	/**
	 * The rows of the query, at most maxRows of them (all for 0) and at most the statement's
	 * rowLimit (the trial's cap, 0 for none).
	 */
	public static QueryResult executeQuery(boolean running, SelectPlan plan, Flusher flusher, StatementImpl statement, int maxRows, int fetchSize, boolean forUpdate, boolean scrollSensitive, BufferConfig config) throws SQLException {
		// The plan makes the whole result before any limit is set. maxRows is applied first; then,
		// when a statement is given, its rowLimit is applied and the statement is attached to the
		// result.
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
		// Only each table's rowLimit changes here, and it stays set on the table after the call.
		for (int i = 0; i < tables.length; i++) {
			tables[i].rowLimit = count;
		}
	}

	public static void release(BaseTable table, int mode) throws SQLException {
		// A null table is allowed and does nothing, so a caller can pass a table that may not have
		// been opened.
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
		// Only the plan's first table is written. Its cursor must be a TableBase, or the cast
		// throws ClassCastException.
		UpdatableTable table = (UpdatableTable) plan.from.tables[0];
		TableBase cursor = (TableBase) table.cursor;
		List<Object[]> rows;
		// A query source gives its rows ready made. Otherwise each VALUES expression is evaluated
		// with a RowScope that has no row, so it can read parameters, but a column reference
		// fails.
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
		// One pointer for the connection's transaction serves every row of the statement.
		RecordPointer pointer = cursor.pointerOf(statement.connection.transaction);
		int[] keyColumns = null;
		// A keysOut[0] of any other kind, or null, asks for no keys. Indexes count from 1, so {1,
		// 3} becomes {0, 2}; working on a copy leaves the caller's array as it was.
		if (keysOut != null && keysOut[0] instanceof int[]) {
			keyColumns = ((int[]) keysOut[0]).clone();
			for (int i = 0; i < keyColumns.length; i++) {
				keyColumns[i]--;
			}
		} else if (keysOut != null && keysOut[0] instanceof String[]) {
			String[] names = (String[]) keysOut[0];
			keyColumns = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				// _rowid_ is marked by -1, which later takes the record number that insertRecord
				// returns instead of a column value.
				keyColumns[i] = "_rowid_".equalsIgnoreCase(names[i]) ? -1 : InsertPlan.columnIndex(table, new net.sf.jsqlparser.schema.Column(names[i]));
			}
		}
		List<Object[]> keys = new ArrayList<Object[]>();
		for (Object[] row : rows) {
			// values follows the plan's column order and stored follows the table's. A key column
			// the INSERT does not name therefore reads null: inserting (b) into a table (a, b)
			// with keys {"a", "b"} gives [null, b's value].
			Object[] values = new Object[plan.columnIndexes.length];
			Object[] stored = new Object[table.getColumnCount()];
			for (int i = 0; i < values.length; i++) {
				// A row must hold at least as many values as the plan names columns. A conversion
				// or insert that throws leaves the loop, and rows already inserted are not undone
				// here.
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
		// The keys are handed back in place of the request, as a result with one column per key.
		// _rowid_ is typed INTEGER, the others take their column's type, and each carries this
		// table's name.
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
		// The count covers every source row, because any row that failed has already thrown before
		// this point.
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
		// The rows come from the cache's ParameterSet, so the cache's connection, not a
		// statement's, supplies the transaction.
		RecordPointer pointer = cursor.pointerOf(sqlCache.connection.transaction);
		// cis[0] is an int[] whose first element is the first parameter row; rows first to first +
		// count - 1 are read.
		int first = ((int[]) cis[0])[0];
		int[] counts = new int[count];
		try {
			for (int r = 0; r < count; r++) {
				Object[] values = new Object[plan.columnIndexes.length];
				for (int i = 0; i < values.length; i++) {
					// A column takes its constant unless columns lists its table index; then the
					// parameter at that place, numbered from 1, supplies the value, and a later
					// match wins. With columnIndexes {0, 2}, columns {2} and parameters {1},
					// column 0 takes constants[0] and column 2 takes the row's first parameter.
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
			// This is set in finally, so after a failure cis[1] still shows 1 for each row
			// inserted and 0 for the rest.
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
		// getRowCount is read again on every pass. Rows are numbered from 1, and the cursor's
		// record number is r offset by its tableIndex.
		for (int r = 1; r <= table.getRowCount(); r++) {
			Object[] row = table.readRow(r);
			RowScope scope = new RowScope(table, row, plan.parameters);
			// A removed row reads null and is skipped. The condition must give exactly TRUE, so
			// null or FALSE leaves the row alone.
			if (row == null || (plan.where != null && !Boolean.TRUE.equals(ExpressionUtil.test(plan.where, scope)))) {
				continue;
			}
			Object[] values = new Object[plan.values.length];
			for (int i = 0; i < values.length; i++) {
				// Every new value is evaluated against the row as it was read, so SET a = b, b = a
				// swaps the two columns.
				values[i] = toColumnType(ExpressionUtil.eval(plan.values[i], scope), table, plan.columnIndexes[i], config);
			}
			// The column indexes are passed as a copy, so whatever updateRecord does with the
			// array leaves the plan's own intact. count grows for every row that met the
			// condition.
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
		// Going from the last row down means that a deletion which moves later rows up cannot make
		// the loop skip a row it has not yet visited.
		for (int r = table.getRowCount(); r >= 1; r--) {
			Object[] row = table.readRow(r);
			if (row == null || (plan.where != null && !Boolean.TRUE.equals(ExpressionUtil.test(plan.where, new RowScope(table, row, plan.parameters))))) {
				continue;
			}
			// Only a delete that deleteRecord reports as done is counted.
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
		// Null passes through unchanged for every column type.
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
			// Any Number is kept as it is, so an Integer stays an Integer in a DECIMAL column.
			// Anything else, such as the string "12", goes through toBigDecimal.
			return value instanceof Number ? value : ValueCodec.toBigDecimal(value, config.charsetName);
		case Types.DATE:
			// Any java.util.Date is kept, so a Timestamp given to a DATE column stays a Timestamp.
			return value instanceof java.util.Date ? value : ValueCodec.toDate(value, null, config.charsetName, null, false);
		case Types.TIME:
			return value instanceof java.util.Date ? value : ValueCodec.toTime(value, null, config.charsetName, null, false);
		case Types.TIMESTAMP:
			return value instanceof java.util.Date ? value : ValueCodec.toTimestamp(value, null, config.charsetName, null, false);
		case Types.BOOLEAN:
		case Types.BIT:
			return value instanceof Boolean ? value : Boolean.valueOf(ValueCodec.toBoolean(value));
		default:
			// Other types, text among them, take the value unchanged, whatever its class.
			return value;
		}
	}

	/** A row of a table as an expression reads it: its columns by name, and the parameters. */
	static class RowScope extends ParameterScope {
		private final BaseTable table;
		private final Object[] row;

		RowScope(BaseTable table, Object[] row, ParameterSet parameters) {
			super(parameters);
			this.table = table;
			this.row = row;
		}

		public Object column(net.sf.jsqlparser.schema.Column column) throws SQLException {
			// booleanWord, from ParameterScope, is tried first, so a word it recognises is never
			// looked up as a column.
			Boolean word = booleanWord(column);
			if (word != null) {
				return word;
			}
			// No table means no row, as in VALUES, SET and DECLARE, so any other column reference
			// is an error.
			if (table == null) {
				throw SQLState.SQLException("A column has no value here: " + column, 213249);
			}
			int i = InsertPlan.columnIndex(table, column);
			// A row shorter than the table reads its missing columns as null.
			return i < row.length ? row[i] : null;
		}

		public Object aggregate(net.sf.jsqlparser.expression.Function function) throws SQLException {
			// This always throws, since these scopes evaluate one row at a time with no group to
			// aggregate over.
			throw SQLState.SQLException("Aggregate function outside a group: " + function, 139264);
		}
	}

	/**
	 * SELECT INTO OUTFILE 'name.csv': a line of the column labels, then a line a row, the values
	 * split by commas; a value with a comma, a quote or a line break is quoted, its quotes doubled,
	 * and NULL is left empty. The text is in the connection's charSet, else UTF-8. The result is
	 * read again from its first row.
	 */
	public static void writeCsv(QueryResult result, ConnectionInfo file, StyleRecord style, BufferConfig config) throws SQLException {
		// The text is built whole in memory and written once at the end, and the header labels go
		// through csvValue just as the values do.
		int columns = result.getMetaData().getColumnCount();
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= columns; i++) {
			text.append(i > 1 ? "," : "").append(csvValue(result.getMetaData().getColumnLabel(i)));
		}
		// Every line, the last one included, ends in CR LF.
		text.append("\r\n");
		// The result is rewound first so every row is read, and rewound again afterwards so the
		// caller finds it at its start.
		result.beforeFirst();
		while (result.next()) {
			for (int i = 1; i <= columns; i++) {
				Object value = result.getObject(i);
				text.append(i > 1 ? "," : "").append(value == null ? "" : csvValue(value.toString()));
			}
			text.append("\r\n");
		}
		result.beforeFirst();
		writeText(file, text.toString(), config);
	}

	private static String csvValue(String value) {
		// Text without a comma, quote, CR or LF is written bare; anything else is quoted with its
		// quotes doubled, so a"b,c becomes "a""b,c".
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return '"' + value.replace("\"", "\"\"") + '"';
	}

	private static void writeText(ConnectionInfo file, String text, BufferConfig config) throws SQLException {
		byte[] bytes;
		try {
			// A null charsetName means UTF-8. A name the JVM does not know ends in an SQLException
			// rather than the IO exception.
			bytes = text.getBytes(config.charsetName == null ? "UTF-8" : config.charsetName);
		} catch (java.io.UnsupportedEncodingException ex) {
			throw SQLState.SQLException("Unsupported charSet " + config.charsetName, 393216);
		}
		writeBytes(file, bytes, config);
	}

	private static void writeBytes(ConnectionInfo file, byte[] bytes, BufferConfig config) throws SQLException {
		// The handle is closed in finally, so it is closed even when the write throws.
		com.valsalia.concurrent.Handle out = com.valsalia.concurrent.FileAccess.open(file, 0, 4096, config);
		try {
			out.write(bytes, 0, bytes.length);
		} finally {
			out.close();
		}
	}

	/**
	 * SELECT INTO OUTFILE 'name.xml': a RESULTSET element with a ROW element a row, which holds a
	 * COLUMN element a value, named by its label in the attribute NAME; NULL is a COLUMN without
	 * text and with NULL="true". The text is in UTF-8. The result is read again from its first row.
	 */
	public static void writeXml(QueryResult result, ConnectionInfo file, StyleRecord style, BufferConfig config) throws SQLException {
		int columns = result.getMetaData().getColumnCount();
		java.io.StringWriter text = new java.io.StringWriter();
		try {
			// The whole document is written into a string first, and XMLStreamWriter escapes
			// markup characters in labels and values.
			javax.xml.stream.XMLStreamWriter xml = javax.xml.stream.XMLOutputFactory.newInstance().createXMLStreamWriter(text);
			// The declaration names UTF-8, which matches the bytes written at the end.
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("RESULTSET");
			result.beforeFirst();
			while (result.next()) {
				xml.writeStartElement("ROW");
				for (int i = 1; i <= columns; i++) {
					Object value = result.getObject(i);
					xml.writeStartElement("COLUMN");
					xml.writeAttribute("NAME", result.getMetaData().getColumnLabel(i));
					// A NULL gets the attribute and no text, so it differs from an empty string,
					// which gets neither.
					if (value == null) {
						xml.writeAttribute("NULL", "true");
					} else {
						xml.writeCharacters(value.toString());
					}
					xml.writeEndElement();
				}
				xml.writeEndElement();
			}
			xml.writeEndElement();
			xml.writeEndDocument();
			xml.close();
		} catch (javax.xml.stream.XMLStreamException ex) {
			// Any writer failure is wrapped with the outfile named, and nothing has reached the
			// file at that point.
			throw SQLState.SQLException("Failed to select into outfile " + file + ": " + ex.getMessage(), 245760);
		}
		result.beforeFirst();
		// The bytes are always UTF-8, whatever the connection's charSet, unlike the CSV writer.
		writeBytes(file, text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), config);
	}

	/**
	 * CREATE VIEW: the view's SELECT is bound to the tables and views it names first, so a view
	 * of a table that does not exist ends in that table's SQLException; then the connection keeps
	 * the view (AbstractConnection.createView).
	 */
	public static int executeCreateView(CreateViewStatement view, SqlCache sqlCache, StatementImpl statement, BufferConfig config) throws SQLException {
		AbstractConnection connection = sqlCache.connection;
		// Building the plan opens the view's tables through ViewFactory. The plan is released at
		// once and not kept, and createView is reached only if building it succeeded.
		SelectPlan plan = new SelectPlan(((net.sf.jsqlparser.statement.create.view.CreateView) view.source).getSelect(), sqlCache.parameters, table -> ViewFactory.open(connection, table, 74));
		plan.release();
		return connection.createView(view);
	}

	/**
	 * MERGE INTO target USING source ON condition WHEN MATCHED THEN UPDATE SET ... WHEN NOT MATCHED
	 * THEN INSERT [(columns)] VALUES (...): each row of the source updates the rows of the target
	 * that the condition matches, or, when it matches none, is inserted. Each is an UPDATE or an
	 * INSERT of the target through the statement's connection, with the source row's values as
	 * its parameters. The count is that of the rows updated and inserted.
	 */
	public static int executeMerge(MergeStatement merge, SqlCache sqlCache, Flusher flusher, StatementImpl statement, BufferConfig config) throws SQLException {
		net.sf.jsqlparser.statement.merge.Merge m;
		try {
			// parsed again: the source's columns become parameters in this copy
			m = (net.sf.jsqlparser.statement.merge.Merge) net.sf.jsqlparser.parser.CCJSqlParserUtil.parse(merge.sql, parser -> parser.withSquareBracketQuotation(true));
		} catch (net.sf.jsqlparser.JSQLParserException ex) {
			throw SQLState.SQLException("Can't parse " + merge.sql, 270337);
		}
		net.sf.jsqlparser.statement.merge.MergeUpdate update = m.getMergeUpdate();
		net.sf.jsqlparser.statement.merge.MergeInsert insert = m.getMergeInsert();
		// This refuses a source that is not a plain table, an AND condition on either branch,
		// DELETE WHERE, INSERT WHERE, and an INSERT without a column list when there is no WHEN
		// MATCHED, because that case needs the first insert column.
		if (m.getUsingTable() == null || update != null && (update.getAndPredicate() != null || update.getDeleteWhereCondition() != null)
				|| insert != null && (insert.getAndPredicate() != null || insert.getWhereCondition() != null || update == null && insert.getColumns() == null)) {
			throw SQLState.SQLException("Unsupported MERGE: " + merge.sql, 270337);
		}
		// The source is known by its alias when it has one, else by its table name; the marker
		// leaves columns qualified by any other name alone.
		final String source = SelectPlan.unquote(m.getUsingAlias() != null ? m.getUsingAlias().getName() : m.getUsingTable().getName());
		final String targetAlias = m.getTable().getAlias() != null ? SelectPlan.unquote(m.getTable().getAlias().getName()) : null;
		final String targetName = SelectPlan.unquote(m.getTable().getName());
		final List<String> sourceColumns = new ArrayList<String>();
		// a column of the source becomes a mark numbered by its place in sourceColumns; one of the
		// target loses its table
		net.sf.jsqlparser.expression.ExpressionVisitorAdapter<Void> marker = new net.sf.jsqlparser.expression.ExpressionVisitorAdapter<Void>() {
			// The visitor changes the parsed tree in place, so printing an expression afterwards
			// yields the rewritten text. Every source reference gets its own number, even a column
			// named twice: s.id in ON and in VALUES become MERGE_SOURCE_0_ and MERGE_SOURCE_1_.
			public <S> Void visit(net.sf.jsqlparser.schema.Column column, S context) {
				String table = column.getTable() == null ? null : SelectPlan.unquote(column.getTable().getName());
				if (source.equalsIgnoreCase(table)) {
					sourceColumns.add(SelectPlan.unquote(column.getColumnName()));
					column.setColumnName("MERGE_SOURCE_" + (sourceColumns.size() - 1) + "_");
				}
				// Dropping the qualifier lets the generated UPDATE and INSERT, which name only the
				// target, read target columns bare.
				if (table != null && (source.equalsIgnoreCase(table) || table.equalsIgnoreCase(targetAlias) || table.equalsIgnoreCase(targetName))) {
					column.setTable(null);
				}
				return null;
			}
		};
		// The ON condition is marked once, and its text is reused as the UPDATE's WHERE.
		m.getOnCondition().accept(marker, null);
		String target = m.getTable().getFullyQualifiedName();
		StringBuilder updateSql = new StringBuilder("UPDATE ").append(target).append(" SET ");
		if (update != null) {
			for (int i = 0; i < update.getUpdateSets().size(); i++) {
				net.sf.jsqlparser.statement.update.UpdateSet set = update.getUpdateSets().get(i);
				for (int j = 0; j < set.getColumns().size(); j++) {
					set.getColumn(j).accept(marker, null);
					set.getValue(j).accept(marker, null);
					// i + j > 0 puts a comma before every pair except the first.
					updateSql.append(i + j > 0 ? ", " : "").append(set.getColumn(j)).append(" = ").append(set.getValue(j));
				}
			}
		} else {
			// without WHEN MATCHED, an update that keeps the values tells whether a row matches
			net.sf.jsqlparser.schema.Column first = insert.getColumns().get(0);
			first.accept(marker, null);
			// Without WHEN MATCHED, the UPDATE sets this column to itself, and its count serves
			// only to tell whether the row matched.
			updateSql.append(first).append(" = ").append(first);
		}
		updateSql.append(" WHERE ").append(m.getOnCondition());
		if (update != null && update.getWhereCondition() != null) {
			update.getWhereCondition().accept(marker, null);
			updateSql.append(" AND (").append(update.getWhereCondition()).append(')');
		}
		StringBuilder insertSql = null;
		if (insert != null) {
			insertSql = new StringBuilder("INSERT INTO ").append(target);
			if (insert.getColumns() != null) {
				insertSql.append(" (");
				for (int i = 0; i < insert.getColumns().size(); i++) {
					insert.getColumns().get(i).accept(marker, null);
					insertSql.append(i > 0 ? ", " : "").append(insert.getColumns().get(i));
				}
				insertSql.append(')');
			}
			insertSql.append(" VALUES (");
			for (int i = 0; i < insert.getValues().size(); i++) {
				insert.getValues().get(i).accept(marker, null);
				insertSql.append(i > 0 ? ", " : "").append(insert.getValues().get(i));
			}
			insertSql.append(')');
		}
		java.sql.Connection connection = statement.getConnection();
		List<Object[]> rows = new ArrayList<Object[]>();
		java.util.Map<String, Integer> columns = new java.util.HashMap<String, Integer>();
		// Every source row is read into memory through the statement's own connection before any
		// change is made, so rows the merge writes are never read back as source rows.
		try (java.sql.Statement read = connection.createStatement(); java.sql.ResultSet rs = read.executeQuery("SELECT * FROM " + m.getUsingTable().getFullyQualifiedName())) {
			int count = rs.getMetaData().getColumnCount();
			// Labels are put from last to first so that, when two columns share a label, the first
			// one's index is kept: labels A, B, a map "a" to 0.
			for (int i = count; i >= 1; i--) {
				columns.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), Integer.valueOf(i - 1));
			}
			while (rs.next()) {
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		int[] sourceIndex = new int[sourceColumns.size()];
		// Each mark k maps to the index of its source column within a row; a name the source lacks
		// throws before any row is changed.
		for (int i = 0; i < sourceIndex.length; i++) {
			Integer index = columns.get(sourceColumns.get(i).toLowerCase());
			if (index == null) {
				throw SQLState.SQLException("Invalid column " + source + "." + sourceColumns.get(i) + " in " + merge.sql, 213249);
			}
			sourceIndex[i] = index.intValue();
		}
		List<Integer> updateMarks = new ArrayList<Integer>();
		List<Integer> insertMarks = new ArrayList<Integer>();
		int changed = 0;
		// Both statements are prepared once and reused for every row. A null inserting is allowed,
		// because try-with-resources skips closing null resources.
		try (java.sql.PreparedStatement updating = connection.prepareStatement(withParameters(updateSql.toString(), updateMarks));
				java.sql.PreparedStatement inserting = insertSql == null ? null : connection.prepareStatement(withParameters(insertSql.toString(), insertMarks))) {
			for (Object[] row : rows) {
				int matched = bindAndRun(updating, updateMarks, sourceIndex, row);
				// A matched row counts only when there is a WHEN MATCHED; without it, the UPDATE
				// only decides whether to insert. With three source rows, the first matching two
				// target rows and the others matching none, changed is 2 + 1 + 1 = 4.
				if (update != null) {
					changed += matched;
				}
				if (matched == 0 && inserting != null) {
					changed += bindAndRun(inserting, insertMarks, sourceIndex, row);
				}
			}
		}
		return changed;
	}

	/** The sql with each mark of a source column a parameter (?); marks gets their numbers in order. */
	private static String withParameters(String sql, List<Integer> marks) {
		// Marks are numbered in text order, not in visit order, so each ? is bound through its
		// number: "SET x = MERGE_SOURCE_1_ WHERE id = MERGE_SOURCE_0_" becomes "SET x = ? WHERE id
		// = ?" with marks [1, 0].
		java.util.regex.Matcher mark = java.util.regex.Pattern.compile("MERGE_SOURCE_(\\d+)_").matcher(sql);
		StringBuffer text = new StringBuffer();
		while (mark.find()) {
			marks.add(Integer.valueOf(mark.group(1)));
			// The replacement "?" holds no $ or backslash, so appendReplacement takes it
			// literally.
			mark.appendReplacement(text, "?");
		}
		mark.appendTail(text);
		return text.toString();
	}

	private static int bindAndRun(java.sql.PreparedStatement statement, List<Integer> marks, int[] sourceIndex, Object[] row) throws SQLException {
		for (int i = 0; i < marks.size(); i++) {
			// Every call sets every parameter again, so no value from the previous row is left
			// bound.
			statement.setObject(i + 1, row[sourceIndex[marks.get(i).intValue()]]);
		}
		return statement.executeUpdate();
	}

	/**
	 * SET name = value [, ...]: each variable (@name or name) of the connection (valueContext)
	 * takes its value, which may read parameters and the variables set before it.
	 */
	public static int executeSet(SetStatement set, SqlCache sqlCache, Object valueContext, String encoding) throws SQLException {
		net.sf.jsqlparser.statement.SetStatement tree = (net.sf.jsqlparser.statement.SetStatement) set.source;
		for (int i = 0; i < tree.getCount(); i++) {
			Object name = tree.getName(i);
			// A name that is not a UserVariable is taken by its printed text.
			String variable = name instanceof net.sf.jsqlparser.expression.UserVariable ? ((net.sf.jsqlparser.expression.UserVariable) name).getName() : String.valueOf(name);
			if (tree.getExpressions(i).size() != 1) {
				throw SQLState.SQLException("SET " + variable + " takes one value: " + set.sql, 270337);
			}
			// Each value is stored before the next is evaluated, and a column reference fails
			// because the scope has no row. The connection's variables are looked up for each
			// assignment, so a connection without them fails on the first one.
			variables(valueContext).set(variable, ExpressionUtil.eval(tree.getExpressions(i).get(0), new RowScope(null, null, sqlCache.parameters)));
		}
		return 0;
	}

	private static ExpressionUtil.Variables variables(Object valueContext) throws SQLException {
		if (!(valueContext instanceof ExpressionUtil.Variables)) {
			throw SQLState.SQLException("The connection keeps no variables", 270337);
		}
		return (ExpressionUtil.Variables) valueContext;
	}

	/**
	 * GRANT and REVOKE: a folder of workbooks has no users, so no privilege is kept; the table or
	 * view they name (target, null for none) must exist.
	 */
	public static int executeGrant(Object target, boolean grant, AbstractConnection connection) throws SQLException {
		// A view that the connection defines is not checked. Any other TableName is opened and
		// closed at once, so a missing table ends in openTable's exception; a target of any other
		// kind is not checked.
		if (target instanceof com.valsalia.sql.common.TableName && connection.getViewDefinition((com.valsalia.sql.common.TableName) target) == null) {
			release(connection.openTable(74, (com.valsalia.sql.common.TableName) target, 6, 0, false), -1);
		}
		return 0;
	}

	/**
	 * DECLARE @name type [= value] [, ...]: each variable of the connection (valueContext) takes
	 * its value, or null without one.
	 */
	public static int executeDeclare(DeclareStatement declare, SqlCache sqlCache, Object valueContext, String encoding) throws SQLException {
		net.sf.jsqlparser.statement.DeclareStatement tree = (net.sf.jsqlparser.statement.DeclareStatement) declare.source;
		// A DECLARE without type definitions is refused.
		if (tree.getTypeDefinitions() == null || tree.getTypeDefinitions().isEmpty()) {
			throw SQLState.SQLException("Unsupported DECLARE: " + declare.sql, 270337);
		}
		for (net.sf.jsqlparser.statement.DeclareStatement.TypeDefExpr variable : tree.getTypeDefinitions()) {
			// A variable without a default is set to null. Defaults are evaluated in order, and
			// each is stored before the next is evaluated.
			Object value = variable.defaultExpr == null ? null : ExpressionUtil.eval(variable.defaultExpr, new RowScope(null, null, sqlCache.parameters));
			variables(valueContext).set(variable.userVariable.getName(), value);
		}
		return 0;
	}
}
