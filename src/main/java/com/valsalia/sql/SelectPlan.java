/*
 * Builds an in-memory plan from a JSqlParser Select and evaluates it by brute force. The
 * constructor opens every FROM table through the TableSource, expands * and t.*, and records
 * WHERE, GROUP BY, HAVING, DISTINCT, ORDER BY and the row limits. A compound select builds one
 * plan per part instead, and all parts share the same ParameterSet. execute calls run, which
 * yields projected rows with the ORDER BY key values appended; it then sorts on those keys,
 * applies offset and limit, and trims the keys off. Column references are resolved to table and
 * column indexes once and cached by object identity.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;
import com.valsalia.sort.ExpressionUtil;
import com.valsalia.sort.FunctionExpression;
import com.valsalia.sql.common.QueryResult;
import com.valsalia.sql.common.SqlTypeUtil;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperation;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.UnionOp;

/**
 * A SELECT bound to its tables: a plain select (from.tables set) or a compound one (parts joined
 * by operators: UNION_ALL or UNION). Running it reads the rows of its tables in memory, joins,
 * filters, groups, projects, removes duplicates, sorts and cuts them.
 */
public class SelectPlan extends StatementPlan {
	/**
	 * These are the values stored in operators. Only UNION set operations are accepted, so no
	 * other code ever appears.
	 */
	public static final int UNION_ALL = 60;
	public static final int UNION = 61;

	/** The select list: expressions (FunctionExpression for a function call) and their labels. */
	public static class Projection {
		public Object[] expressions;
		public String[] labels;
	}

	/**
	 * For a compound select this becomes the first part's projection, so the first part's labels
	 * name the result columns.
	 */
	public Projection projection = new Projection();
	public Expression[] groupBy;
	public Expression where;
	public Expression having;
	public boolean distinct;
	public List<OrderByElement> orderBy;
	/**
	 * -1 means no limit, while 0 is a real limit that returns no rows.
	 */
	public int limit = -1;
	public int offset;
	/**
	 * Set only for a compound select. operators is then one entry shorter, and operators[i] joins
	 * parts[i] and parts[i + 1].
	 */
	public SelectPlan[] parts;
	public int[] operators;
	public String outfile;
	/**
	 * The JOIN clauses in FROM order: joins[t - 1] belongs to from.tables[t].
	 */
	private Join[] joins;
	/**
	 * Keyed by identity, so a lookup hits only for the very Column object that was stored, whether
	 * it came from the parse tree or from a * expansion.
	 */
	private final Map<Column, int[]> resolved = new IdentityHashMap<Column, int[]>();

	public SelectPlan(Select select, ParameterSet parameters, TableSource source) throws SQLException {
		this.parameters = parameters;
		this.sql = select.toString();
		// Outer parentheses are peeled off here, but sql keeps the text as it was written.
		while (select instanceof ParenthesedSelect) {
			select = ((ParenthesedSelect) select).getSelect();
		}
		if (select.getWithItemsList() != null) {
			throw SQLState.SQLException("Unsupported WITH clause: " + select, 139264);
		}
		// Each part is planned on its own but shares this plan's parameters.
		if (select instanceof SetOperationList) {
			SetOperationList list = (SetOperationList) select;
			parts = new SelectPlan[list.getSelects().size()];
			operators = new int[parts.length - 1];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = new SelectPlan(list.getSelects().get(i), parameters, source);
			}
			for (int i = 0; i < operators.length; i++) {
				SetOperation op = list.getOperations().get(i);
				if (!(op instanceof UnionOp)) {
					throw SQLState.SQLException("Unsupported set operation: " + op, 139264);
				}
				// UNION ALL keeps duplicates; a plain UNION removes them.
				operators[i] = ((UnionOp) op).isAll() ? UNION_ALL : UNION;
			}
			// A compound plan reads no tables of its own. Its parts hold them, and release passes
			// on to the parts.
			from.tables = null;
			projection = parts[0].projection;
			orderBy = list.getOrderByElements();
			setLimit(list.getLimit(), list.getOffset());
			return;
		}
		PlainSelect ps = (PlainSelect) select;
		List<FromItem> items = new ArrayList<FromItem>();
		if (ps.getFromItem() != null) {
			items.add(ps.getFromItem());
		}
		if (ps.getJoins() != null) {
			joins = ps.getJoins().toArray(new Join[0]);
			for (Join j : joins) {
				// Only joins with an ON condition or with no condition get through; RIGHT, FULL,
				// NATURAL and USING joins are refused. LEFT joins are handled in run.
				if (j.isRight() || j.isFull() || j.isNatural() || (j.getUsingColumns() != null && !j.getUsingColumns().isEmpty())) {
					throw SQLState.SQLException("Unsupported join: " + j, 139264);
				}
				items.add(j.getRightItem());
			}
		}
		from.tables = new BaseTable[items.size()];
		from.aliases = new String[items.size()];
		try {
			for (int i = 0; i < items.size(); i++) {
				if (!(items.get(i) instanceof Table)) {
					throw SQLState.SQLException("Unsupported FROM item: " + items.get(i), 139264);
				}
				Table t = (Table) items.get(i);
				// If a table fails to open, release is called for the tables opened so far before
				// the exception is rethrown.
				from.tables[i] = source.open(SqlParser.tableName(t));
				// Qualified column references are matched case-insensitively against this name:
				// the alias, or the bare table name when there is none.
				from.aliases[i] = t.getAlias() != null ? unquote(t.getAlias().getName()) : unquote(t.getName());
			}
		} catch (SQLException ex) {
			release();
			throw ex;
		}
		List<Object> exprs = new ArrayList<Object>();
		List<String> labels = new ArrayList<String>();
		for (SelectItem<?> item : ps.getSelectItems()) {
			Expression e = item.getExpression();
			// * expands to every column of every table; t.* expands only the tables whose alias
			// matches t. Each generated Column is stored pre-resolved, so resolve never has to
			// search for it. Example: FROM a, b with SELECT b.* adds only b's columns.
			if (e instanceof AllTableColumns || e instanceof AllColumns) {
				String only = e instanceof AllTableColumns ? unquote(((AllTableColumns) e).getTable().getName()) : null;
				for (int t = 0; t < from.tables.length; t++) {
					if (only != null && !only.equalsIgnoreCase(from.aliases[t])) {
						continue;
					}
					for (int c = 0; c < from.tables[t].getColumnCount(); c++) {
						Column col = new Column(new Table(from.aliases[t]), from.tables[t].getColumnName(c));
						resolved.put(col, new int[] { t, c });
						exprs.add(col);
						labels.add(from.tables[t].getColumnName(c));
					}
				}
				continue;
			}
			// Function calls are wrapped so that aggregates can be detected. The label is the
			// alias if there is one, else the bare column name, else the expression text such as
			// COUNT(*).
			exprs.add(e instanceof Function ? (Object) new FunctionExpression((Function) e) : e);
			labels.add(item.getAlias() != null ? unquote(item.getAlias().getName()) : e instanceof Column ? unquote(((Column) e).getColumnName()) : e.toString());
		}
		projection.expressions = exprs.toArray();
		projection.labels = labels.toArray(new String[0]);
		where = ps.getWhere();
		having = ps.getHaving();
		distinct = ps.getDistinct() != null;
		if (ps.getGroupBy() != null) {
			groupBy = ((List<?>) ps.getGroupBy().getGroupByExpressionList()).toArray(new Expression[0]);
		}
		orderBy = ps.getOrderByElements();
		if (ps.getIntoTables() != null && !ps.getIntoTables().isEmpty()) {
			throw SQLState.SQLException("Unsupported SELECT INTO: " + select, 139264);
		}
		setLimit(ps.getLimit(), ps.getOffset());
		// TOP replaces any LIMIT count but keeps an OFFSET. It is evaluated without a row scope.
		if (ps.getTop() != null) {
			// TOP n, as LIMIT n
			if (ps.getTop().isPercentage() || ps.getTop().isWithTies()) {
				throw SQLState.SQLException("Unsupported " + ps.getTop() + ": " + select, 139264);
			}
			limit = ((Number) ExpressionUtil.eval(ps.getTop().getExpression(), null)).intValue();
		}
		// FETCH is checked last, so it overrides both a LIMIT count and TOP.
		if (ps.getFetch() != null) {
			// FETCH FIRST [n] ROWS ONLY, as LIMIT n (1 without n)
			limit = ps.getFetch().getExpression() != null ? ((Number) ExpressionUtil.eval(ps.getFetch().getExpression(), null)).intValue() : 1;
		}
	}

	/**
	 * Evaluated without a row scope. An OFFSET clause is read after the LIMIT's own offset, so it
	 * wins when both are given.
	 */
	private void setLimit(net.sf.jsqlparser.statement.select.Limit l, net.sf.jsqlparser.statement.select.Offset o) throws SQLException {
		if (l != null && l.getRowCount() != null) {
			limit = ((Number) ExpressionUtil.eval(l.getRowCount(), null)).intValue();
		}
		if (l != null && l.getOffset() != null) {
			offset = ((Number) ExpressionUtil.eval(l.getOffset(), null)).intValue();
		}
		if (o != null) {
			offset = ((Number) ExpressionUtil.eval(o.getOffset(), null)).intValue();
		}
	}

	/**
	 * Strips one matching pair of double quotes, backquotes or brackets, so "Name" gives Name and
	 * [x] gives x. A single character or a mismatched pair is left as it is.
	 */
	static String unquote(String name) {
		if (name != null && name.length() > 1) {
			char c = name.charAt(0);
			if ((c == '"' || c == '`' || c == '[') && (name.charAt(name.length() - 1) == (c == '[' ? ']' : c))) {
				return name.substring(1, name.length() - 1);
			}
		}
		return name;
	}

	/**
	 * The parts release their tables after this plan releases its own.
	 */
	public void release() throws SQLException {
		super.release();
		if (parts != null) {
			for (SelectPlan p : parts) {
				p.release();
			}
		}
	}

	/** The rows of the query with their column labels and types. */
	public QueryResult execute() throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		int[] types = new int[projection.labels.length];
		String[] tables = new String[types.length];
		// run leaves each row holding the output values followed by one value per ORDER BY key;
		// keys is that key count.
		int keys = run(rows, types, tables);
		sort(rows, keys);
		if (offset > 0 || limit >= 0) {
			// Offset and limit are clamped to the row count. Example: 10 rows with offset 8 and
			// limit 5 keep rows 8 and 9.
			int from = Math.min(offset, rows.size()), to = limit >= 0 ? Math.min(rows.size(), from + limit) : rows.size();
			rows = new ArrayList<Object[]>(rows.subList(from, to));
		}
		// The sort keys are trimmed only after sorting and cutting, so each result row has exactly
		// one value per label.
		if (keys > 0) {
			for (int i = 0; i < rows.size(); i++) {
				rows.set(i, Arrays.copyOf(rows.get(i), types.length));
			}
		}
		// For a compound select these are the first part's labels, with types and source tables
		// from the first part's run.
		return new QueryResult(projection.labels, types, tables, rows);
	}

	/** Fills rows with the projected rows (with their sort keys after them); returns how many keys. */
	private int run(List<Object[]> rows, int[] types, String[] tables) throws SQLException {
		// Each part runs with its own sort keys, which are trimmed away afterwards. Only the first
		// part fills in the column types and source tables.
		if (parts != null) {
			int n = projection.labels.length;
			parts[0].run(rows, types, tables);
			for (int i = 1; i < parts.length; i++) {
				// Each later part's width is compared with the first part's only when that part's
				// turn comes.
				if (parts[i].projection.labels.length != n) {
					throw SQLState.SQLException("The parts of a UNION select different numbers of columns", 139264);
				}
				List<Object[]> more = new ArrayList<Object[]>();
				parts[i].run(more, new int[n], new String[n]);
				for (Object[] r : more) {
					rows.add(Arrays.copyOf(r, n));
				}
				// A plain UNION dedupes everything gathered so far, not just the new part. So in a
				// UNION ALL b UNION c, duplicates between a and b are removed too.
				if (operators[i - 1] == UNION) {
					dedupe(rows, n);
				}
			}
			// Trims the first part's rows, which still carry that part's own sort keys.
			for (int i = 0; i < rows.size(); i++) {
				rows.set(i, Arrays.copyOf(rows.get(i), n));
			}
			// ORDER BY on a compound select may only name output columns, by position or by label.
			// Each key copies the value of that column.
			int keys = orderBy == null ? 0 : orderBy.size();
			if (keys > 0) {
				for (int i = 0; i < rows.size(); i++) {
					Object[] r = Arrays.copyOf(rows.get(i), n + keys);
					for (int k = 0; k < keys; k++) {
						int col = outputColumn(orderBy.get(k).getExpression());
						if (col < 0) {
							throw SQLState.SQLException("ORDER BY of a UNION must name a selected column: " + orderBy.get(k), 139264);
						}
						r[n + k] = r[col];
					}
					rows.set(i, r);
				}
			}
			return keys;
		}
		// the source rows: one Object[] a table, joined left to right
		List<Object[][]> source = new ArrayList<Object[][]>();
		// Starts from one entry in which every table slot is null. Each pass over a table replaces
		// the list with all surviving extensions, so later slots stay null until their table is
		// reached.
		source.add(new Object[from.tables.length][]);
		for (int t = 0; t < from.tables.length; t++) {
			List<Object[][]> next = new ArrayList<Object[][]>();
			BaseTable table = from.tables[t];
			// Rows are read numbered from 1 up to the readable count, and null rows are skipped.
			int count = table.getReadableRowCount();
			List<Object[]> read = new ArrayList<Object[]>();
			for (int r = 0; r < count; r++) {
				Object[] row = table.readRow(r + 1);
				if (row != null) {
					read.add(row);
				}
			}
			Object[][] tableRows = read.toArray(new Object[0][]);
			Join join = t == 0 ? null : joins[t - 1];
			for (Object[][] left : source) {
				boolean matched = false;
				for (Object[] row : tableRows) {
					Object[][] combined = left.clone();
					combined[t] = row;
					// Every ON condition must be TRUE; a NULL or FALSE result drops the pairing.
					if (join != null && join.getOnExpressions() != null && !join.getOnExpressions().isEmpty()) {
						boolean ok = true;
						for (Expression on : join.getOnExpressions()) {
							ok &= Boolean.TRUE.equals(ExpressionUtil.test(on, new RowScope(combined)));
						}
						if (!ok) {
							continue;
						}
					}
					matched = true;
					next.add(combined);
				}
				// A LEFT join keeps an unmatched left row once, padding this table's slot with a
				// row of nulls as wide as its column count.
				if (!matched && join != null && join.isLeft()) {
					Object[][] combined = left.clone();
					combined[t] = new Object[table.getColumnCount()];
					next.add(combined);
				}
			}
			source = next;
		}
		if (where != null) {
			List<Object[][]> kept = new ArrayList<Object[][]>();
			for (Object[][] r : source) {
				// Only TRUE keeps a row; NULL counts as false.
				if (Boolean.TRUE.equals(ExpressionUtil.test(where, new RowScope(r)))) {
					kept.add(r);
				}
			}
			source = kept;
		}
		List<ExpressionUtil.Scope> scopes = new ArrayList<ExpressionUtil.Scope>();
		// Grouping happens when there is a GROUP BY, an aggregate at the top of the select list,
		// or a HAVING clause.
		if (groupBy != null || hasAggregate()) {
			Map<List<Object>, List<Object[][]>> groups = new LinkedHashMap<List<Object>, List<Object[][]>>();
			for (Object[][] r : source) {
				List<Object> key = new ArrayList<Object>();
				if (groupBy != null) {
					for (Expression g : groupBy) {
						// Keys are normalized so that 3 and 3.0 fall into one group. The
						// LinkedHashMap keeps the groups in first-seen order.
						key.add(normalize(ExpressionUtil.eval(g, new RowScope(r))));
					}
				}
				List<Object[][]> members = groups.get(key);
				if (members == null) {
					groups.put(key, members = new ArrayList<Object[][]>());
				}
				members.add(r);
			}
			// Without GROUP BY, an empty input still forms one group. So SELECT COUNT(*) on an
			// empty table returns one row holding 0.
			if (groups.isEmpty() && groupBy == null) {
				groups.put(new ArrayList<Object>(), new ArrayList<Object[][]>());
			}
			for (List<Object[][]> members : groups.values()) {
				GroupScope g = new GroupScope(members);
				// HAVING is tested against the whole group. Only groups for which it yields TRUE
				// produce a row.
				if (having == null || Boolean.TRUE.equals(ExpressionUtil.test(having, g))) {
					scopes.add(g);
				}
			}
		} else {
			for (Object[][] r : source) {
				scopes.add(new RowScope(r));
			}
		}
		int n = projection.expressions.length;
		int keys = orderBy == null ? 0 : orderBy.size();
		for (int i = 0; i < n; i++) {
			// A plain column reference takes its table's declared type and name. Every other
			// expression starts as NULL and gets its type from the values later.
			types[i] = Types.NULL;
			Object e = projection.expressions[i];
			if (e instanceof Column) {
				int[] at = resolve((Column) e);
				types[i] = from.tables[at[0]].getColumnType(at[1]);
				tables[i] = from.tables[at[0]].getName();
			}
		}
		for (ExpressionUtil.Scope scope : scopes) {
			Object[] out = new Object[n + keys];
			for (int i = 0; i < n; i++) {
				out[i] = ExpressionUtil.evaluate(projection.expressions[i], scope, null);
			}
			for (int k = 0; k < keys; k++) {
				Expression e = orderBy.get(k).getExpression();
				int col = outputColumn(e);
				// A key that names an output column reuses that column's value. Any other
				// expression is evaluated against the row or the group.
				out[n + k] = col >= 0 ? out[col] : ExpressionUtil.eval(e, scope);
			}
			rows.add(out);
		}
		for (int i = 0; i < n; i++) {
			if (types[i] == Types.NULL) {
				// Types are inferred only after all rows exist, from the first non-null value in
				// the column.
				types[i] = typeOf(rows, i);
			}
		}
		// DISTINCT compares only the output columns. Among rows that differ only in their sort
		// keys, the first one seen is kept.
		if (distinct) {
			dedupe(rows, n);
		}
		return keys;
	}

	/**
	 * Examines only the top-level select-list items. A HAVING clause on its own also forces
	 * grouping.
	 */
	private boolean hasAggregate() {
		for (Object e : projection.expressions) {
			if (e instanceof FunctionExpression && ((FunctionExpression) e).isAggregate()) {
				return true;
			}
		}
		return having != null;
	}

	/** The select-list column an ORDER BY term names (by number from 1 or by label), or -1. */
	private int outputColumn(Expression e) throws SQLException {
		// ORDER BY 2 picks the second column, index 1. A position of 0, or one past the list,
		// throws.
		if (e instanceof LongValue) {
			int col = (int) ((LongValue) e).getValue() - 1;
			if (col < 0 || col >= projection.labels.length) {
				throw SQLState.SQLException("ORDER BY position out of range: " + e, 139264);
			}
			return col;
		}
		// An unqualified name matches a label case-insensitively. A qualified name never matches a
		// label and is evaluated instead.
		if (e instanceof Column && ((Column) e).getTable() == null) {
			String name = unquote(((Column) e).getColumnName());
			for (int i = 0; i < projection.labels.length; i++) {
				if (projection.labels[i].equalsIgnoreCase(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	private void sort(List<Object[]> rows, int keys) throws SQLException {
		if (keys == 0) {
			return;
		}
		// All rows have the same width, so the first row gives where the keys begin.
		final int n = rows.isEmpty() ? 0 : rows.get(0).length - keys;
		// A comparison failure cannot escape the comparator. It is saved, the pair is treated as
		// equal, and the failure is rethrown after sorting.
		final SQLException[] failure = new SQLException[1];
		rows.sort((a, b) -> {
			for (int k = 0; k < keys; k++) {
				Object x = a[n + k], y = b[n + k];
				int c;
				if (x == null || y == null) {
					// A null sorts before any value in ascending order and after it in descending
					// order.
					c = x == null ? (y == null ? 0 : -1) : 1;
				} else {
					try {
						c = ExpressionUtil.compare(x, y);
					} catch (SQLException ex) {
						failure[0] = ex;
						c = 0;
					}
				}
				if (c != 0) {
					// A descending key negates the result. List.sort is stable, so rows that tie
					// on every key keep their order.
					return orderBy.get(k).isAsc() ? c : -c;
				}
			}
			return 0;
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * Keeps the first row of each distinct tuple of the first n values, in order. Values are
	 * normalized first, so 1 and 1.00 count as duplicates.
	 */
	private static void dedupe(List<Object[]> rows, int n) {
		LinkedHashSet<List<Object>> seen = new LinkedHashSet<List<Object>>();
		List<Object[]> kept = new ArrayList<Object[]>();
		for (Object[] r : rows) {
			List<Object> key = new ArrayList<Object>();
			for (int i = 0; i < n; i++) {
				key.add(normalize(r[i]));
			}
			if (seen.add(key)) {
				kept.add(r);
			}
		}
		rows.clear();
		rows.addAll(kept);
	}

	/** Equal numbers of different classes (3, 3.0) make one key. */
	private static Object normalize(Object v) {
		if (v instanceof Number) {
			// Goes through the decimal text, so 3, 3.0 and 3.00 all become 3. A Double such as
			// NaN, whose text is not a decimal, throws NumberFormatException.
			return new java.math.BigDecimal(v.toString()).stripTrailingZeros();
		}
		return v;
	}

	/** The type of the first value of the column that is not null (VARCHAR for none). */
	private static int typeOf(List<Object[]> rows, int col) {
		for (Object[] r : rows) {
			if (r[col] != null) {
				return SqlTypeUtil.typeOf(r[col]);
			}
		}
		return Types.VARCHAR;
	}

	/** The table and column a column reference names. */
	private int[] resolve(Column c) throws SQLException {
		// A cached result is reused. Otherwise the lookup scans every table whose alias matches
		// the qualifier, or all tables when there is none, and a second match throws. Example: id
		// present in both a and b is ambiguous unless written a.id.
		int[] at = resolved.get(c);
		if (at != null) {
			return at;
		}
		String name = unquote(c.getColumnName());
		String table = c.getTable() == null || c.getTable().getName() == null ? null : unquote(c.getTable().getName());
		for (int t = 0; t < from.tables.length; t++) {
			if (table != null && !table.equalsIgnoreCase(from.aliases[t])) {
				continue;
			}
			for (int i = 0; i < from.tables[t].getColumnCount(); i++) {
				if (name.equalsIgnoreCase(from.tables[t].getColumnName(i))) {
					if (at != null) {
						throw SQLState.SQLException("Ambiguous column: " + c, 213249);
					}
					at = new int[] { t, i };
				}
			}
		}
		if (at == null) {
			throw SQLState.SQLException("Invalid column: " + c, 213249);
		}
		// Cached under this Column object only.
		resolved.put(c, at);
		return at;
	}

	/** One joined source row. */
	private class RowScope extends ParameterScope {
		final Object[][] row;

		RowScope(Object[][] row) {
			super(SelectPlan.this.parameters);
			this.row = row;
		}

		public Object column(Column column) throws SQLException {
			// booleanWord is consulted first, so a name it recognizes is read as a Boolean before
			// any column search.
			Boolean word = booleanWord(column);
			if (word != null) {
				return word;
			}
			int[] at = resolve(column);
			Object[] r = row[at[0]];
			// A null slot, or a row shorter than the index, reads as null. This is how LEFT join
			// padding and empty groups yield null columns.
			return r == null || at[1] >= r.length ? null : r[at[1]];
		}

		public Object aggregate(Function function) throws SQLException {
			// In a scope that is not a group, any aggregate call fails.
			throw SQLState.SQLException("Aggregate function outside a group: " + function, 139264);
		}
	}

	/** The rows of one group: plain columns read its first row, aggregates all of them. */
	private class GroupScope extends RowScope {
		final List<Object[][]> members;
		final Map<Function, Object> values = new HashMap<Function, Object>();

		GroupScope(List<Object[][]> members) {
			// An empty group gets a row with every table slot null, so plain columns read null for
			// it.
			super(members.isEmpty() ? new Object[from.tables.length][] : members.get(0));
			this.members = members;
		}

		public Object aggregate(Function f) throws SQLException {
			// Each aggregate is computed once per group and remembered for later calls in the same
			// scope.
			if (values.containsKey(f)) {
				return values.get(f);
			}
			int id = FunctionExpression.idOf(f.getName());
			// With no argument, with *, or with an all-columns call, every member counts as a
			// non-null TRUE.
			Expression arg = f.getParameters() == null || f.getParameters().isEmpty() || f.isAllColumns() ? null : (Expression) f.getParameters().get(0);
			if (arg instanceof AllColumns) {
				arg = null;
			}
			List<Object> seen = new ArrayList<Object>();
			Object result = null;
			int count = 0;
			for (Object[][] r : members) {
				Object v = arg == null ? Boolean.TRUE : ExpressionUtil.eval(arg, new RowScope(r));
				// A null value is skipped, so it adds neither to the count nor to the result.
				if (v == null) {
					continue;
				}
				// DISTINCT compares normalized values, so 2 and 2.0 are counted once.
				if (f.isDistinct()) {
					if (seen.contains(normalize(v))) {
						continue;
					}
					seen.add(normalize(v));
				}
				count++;
				// Ids 2 and 3 accumulate a sum with arithmetic '+'. Id 4 keeps the smallest value
				// and id 5 the largest. For any other id only the count grows.
				switch (id) {
				case 2:
				case 3:
					result = result == null ? v : ExpressionUtil.arithmetic('+', result, v);
					break;
				case 4:
					result = result == null || ExpressionUtil.compare(v, result) < 0 ? v : result;
					break;
				case 5:
					result = result == null || ExpressionUtil.compare(v, result) > 0 ? v : result;
					break;
				}
			}
			// Id 1 returns the count. Id 3 first passes the sum through arithmetic with 0.0, then
			// divides its double value by the count: values 1, 2 and 4 give 7 / 3 = 2.333…. An
			// empty group leaves the result null.
			if (id == 1) {
				result = Integer.valueOf(count);
			} else if (id == 3 && result != null) {
				result = Double.valueOf(((Number) ExpressionUtil.arithmetic('+', Double.valueOf(0), result)).doubleValue() / count);
			}
			// The result is stored under its Function so that a repeated call, such as one from
			// HAVING and another from the select list, reuses it.
			values.put(f, result);
			return result;
		}
	}
}
