/*
 * Interprets JSQLParser expression trees directly. eval walks the tree recursively and turns each
 * node type into a Java value, with null standing both for SQL NULL and for unknown truth. Row
 * data, parameters, variables and aggregate results come only through the Scope the caller passes.
 * Without a Scope, constants still evaluate but columns fail. compare and arithmetic decide how
 * mixed Java types meet, and every comparison operator, IN, BETWEEN, CASE and ABS reuse them.
 */
package com.valsalia.sort;

import com.valsalia.global.SQLState;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.schema.Column;

/**
 * Evaluates the expressions of a statement: literals, parameter markers, columns of the current
 * row (through a Scope), arithmetic, comparisons with SQL's three-valued logic (null is unknown),
 * LIKE, IN, BETWEEN, IS NULL, CASE, a few scalar functions and, in a grouped scope, aggregates.
 */
public class ExpressionUtil {
	/** Where an expression finds its columns, parameters and aggregate values. */
	public interface Scope {
		Object column(Column column) throws SQLException;

		Object parameter(int index) throws SQLException;

		/**
		 * Called for any function whose upper-cased name FunctionExpression.idOf maps above 0; the
		 * whole Function node is passed and its arguments are not evaluated first.
		 */
		Object aggregate(Function function) throws SQLException;

		/** The value of the variable (SET, DECLARE) of that name, written without its @. */
		default Object variable(String name) throws SQLException {
			throw SQLState.SQLException("Unknown variable @" + name, 213249);
		}
	}

	/**
	 * The variables of a connection (its BufferConfig.valueContext) by name in upper case, kept
	 * from the SET or DECLARE that gives them a value for the statements after it.
	 */
	public static class Variables extends java.util.concurrent.ConcurrentHashMap<String, Object[]> implements Scope {
		/**
		 * Holds no row, no parameters and no groups, so column, parameter and aggregate always
		 * throw; only variable lookups can succeed.
		 */
		public Object column(Column column) throws SQLException {
			throw SQLState.SQLException("No row for " + column, 139264);
		}

		public Object parameter(int index) throws SQLException {
			throw SQLState.SQLException("Parameter " + index + " is not bound", 270336);
		}

		public Object aggregate(Function function) throws SQLException {
			throw SQLState.SQLException("Aggregate function outside a group: " + function, 139264);
		}

		public Object variable(String name) throws SQLException {
			// Values are stored wrapped in a one-element array because ConcurrentHashMap refuses
			// null values. A variable set to NULL is therefore still found, and it returns null.
			Object[] value = get(key(name));
			if (value == null) {
				return Scope.super.variable(name);
			}
			return value[0];
		}

		/** Gives the variable (@name or name) its value. */
		public void set(String name, Object value) {
			put(key(name), new Object[] { value });
		}

		private static String key(String name) {
			// One leading @ is dropped and the rest is upper-cased in the default locale, so
			// @total, total and TOTAL share one entry.
			return (name.startsWith("@") ? name.substring(1) : name).toUpperCase();
		}
	}

	/** A literal or a parameter marker is constant over the rows of a statement; anything else varies. */
	public static boolean isVariable(Object expr) {
		// Literals, parameter markers, null and a signed constant such as -5 count as constant.
		// -col, (5), a boolean literal and every other node count as varying.
		return !(expr == null || expr instanceof ParameterExpression || expr instanceof LongValue || expr instanceof DoubleValue || expr instanceof StringValue || expr instanceof NullValue || expr instanceof DateValue || expr instanceof TimestampValue || expr instanceof TimeValue || (expr instanceof SignedExpression && !isVariable(((SignedExpression) expr).getExpression())));
	}

	public static int getDisplaySize(String value, Object context) {
		// Counts characters only; context is not read.
		return value == null ? 0 : value.length();
	}

	public static Object evaluate(Object expr, Object context, String encoding) throws SQLException {
		if (expr instanceof ParameterExpression) {
			// Parameter markers resolve through their own getValue, using the raw context and
			// encoding rather than a Scope.
			return ((ParameterExpression) expr).getValue(context, encoding);
		}
		if (expr instanceof FunctionExpression) {
			// A FunctionExpression is evaluated through the parser Function it wraps.
			expr = ((FunctionExpression) expr).function;
		}
		// A context that is not a Scope becomes no scope. Constants still evaluate, but columns,
		// parameters, variables and aggregates then throw "No row for".
		return eval((Expression) expr, context instanceof Scope ? (Scope) context : null);
	}

	/** The truth of a condition: TRUE, FALSE, or null for unknown. */
	public static Boolean test(Expression expr, Scope scope) throws SQLException {
		Object v = eval(expr, scope);
		if (v == null || v instanceof Boolean) {
			// null passes through as unknown, and a Boolean is returned unchanged.
			return (Boolean) v;
		}
		if (v instanceof Number) {
			// Numbers count as true when not zero, so WHERE 2 is TRUE and WHERE 0.0 is FALSE; text
			// and dates are rejected.
			return Boolean.valueOf(((Number) v).doubleValue() != 0);
		}
		throw SQLState.SQLException("Not a condition: " + expr, 139264);
	}

	public static Object eval(Expression e, Scope scope) throws SQLException {
		if (e instanceof NullValue) {
			return null;
		} else if (e instanceof LongValue) {
			long v = ((LongValue) e).getValue();
			// Literals that fit in 32 bits become Integer, so 42 is an Integer and 3000000000 is a
			// Long; arithmetic later keeps that width.
			return v == (int) v ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v);
		} else if (e instanceof DoubleValue) {
			// Decimal literals become BigDecimal from their source text, so 0.1 stays exact and
			// arithmetic on them runs in BigDecimal.
			return new BigDecimal(((DoubleValue) e).toString());
		} else if (e instanceof StringValue) {
			return ((StringValue) e).getValue();
		} else if (e instanceof BooleanValue) {
			return Boolean.valueOf(((BooleanValue) e).getValue());
		} else if (e instanceof DateValue) {
			return ((DateValue) e).getValue();
		} else if (e instanceof TimestampValue) {
			return ((TimestampValue) e).getValue();
		} else if (e instanceof TimeValue) {
			return ((TimeValue) e).getValue();
		} else if (e instanceof JdbcParameter) {
			return scope(scope, e).parameter(((JdbcParameter) e).getIndex());
		} else if (e instanceof Column) {
			return scope(scope, e).column((Column) e);
		} else if (e instanceof net.sf.jsqlparser.expression.UserVariable) {
			return scope(scope, e).variable(((net.sf.jsqlparser.expression.UserVariable) e).getName());
		} else if (e instanceof Parenthesis) {
			return eval(((Parenthesis) e).getExpression(), scope);
		} else if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
			return eval((Expression) ((ExpressionList<?>) e).get(0), scope);
		} else if (e instanceof SignedExpression) {
			Object v = eval(((SignedExpression) e).getExpression(), scope);
			// Unary minus is computed as 0 - v through arithmetic, so the operand's type rules
			// still apply; any other sign returns v unchanged.
			return ((SignedExpression) e).getSign() == '-' ? arithmetic('-', Integer.valueOf(0), v) : v;
		} else if (e instanceof AndExpression) {
			Boolean a = test(((AndExpression) e).getLeftExpression(), scope);
			// FALSE decides an AND without evaluating the right side, so a right operand that
			// would throw is never reached.
			if (Boolean.FALSE.equals(a)) {
				return a;
			}
			Boolean b = test(((AndExpression) e).getRightExpression(), scope);
			// Unknown AND FALSE is FALSE, unknown AND TRUE is unknown, and TRUE AND TRUE is TRUE.
			return Boolean.FALSE.equals(b) ? b : a == null || b == null ? null : Boolean.TRUE;
		} else if (e instanceof OrExpression) {
			Boolean a = test(((OrExpression) e).getLeftExpression(), scope);
			if (Boolean.TRUE.equals(a)) {
				return a;
			}
			Boolean b = test(((OrExpression) e).getRightExpression(), scope);
			// This mirrors AND: unknown OR TRUE is TRUE, and unknown OR FALSE is unknown.
			return Boolean.TRUE.equals(b) ? b : a == null || b == null ? null : Boolean.FALSE;
		} else if (e instanceof NotExpression) {
			Boolean a = test(((NotExpression) e).getExpression(), scope);
			return a == null ? null : Boolean.valueOf(!a.booleanValue());
		} else if (e instanceof IsNullExpression) {
			IsNullExpression n = (IsNullExpression) e;
			// IS NULL is never unknown: it tests the evaluated value, and isNot flips the answer.
			return Boolean.valueOf((eval(n.getLeftExpression(), scope) == null) != n.isNot());
		} else if (e instanceof Between) {
			Between b = (Between) e;
			Object v = eval(b.getLeftExpression(), scope), lo = eval(b.getBetweenExpressionStart(), scope), hi = eval(b.getBetweenExpressionEnd(), scope);
			if (v == null || lo == null || hi == null) {
				return null;
			}
			// Both bounds are inclusive and are taken in the order written: 5 BETWEEN 1 AND 5 is
			// TRUE, while 5 BETWEEN 9 AND 1 is FALSE.
			return Boolean.valueOf((compare(v, lo) >= 0 && compare(v, hi) <= 0) != b.isNot());
		} else if (e instanceof InExpression) {
			InExpression in = (InExpression) e;
			Object v = eval(in.getLeftExpression(), scope);
			// Only literal lists are handled. Any other right side throws even when the left value
			// is null, because this check runs before the null test.
			if (!(in.getRightExpression() instanceof ExpressionList)) {
				throw SQLState.SQLException("Unsupported IN list: " + in.getRightExpression(), 139264);
			}
			if (v == null) {
				return null;
			}
			boolean unknown = false;
			// Items are evaluated in order, and a match returns at once. So 1 IN (1, NULL) is
			// TRUE, 2 IN (1, NULL) is unknown, and 2 IN (1, 3) is FALSE. NOT IN gives the opposite
			// answer, except that unknown stays unknown.
			for (Object item : (ExpressionList<?>) in.getRightExpression()) {
				Object w = eval((Expression) item, scope);
				if (w == null) {
					unknown = true;
				} else if (compare(v, w) == 0) {
					return Boolean.valueOf(!in.isNot());
				}
			}
			return unknown ? null : Boolean.valueOf(in.isNot());
		} else if (e instanceof LikeExpression) {
			LikeExpression l = (LikeExpression) e;
			Object v = eval(l.getLeftExpression(), scope), p = eval(l.getRightExpression(), scope);
			if (v == null || p == null) {
				return null;
			}
			// Only the first character of the escape value is used; with no escape, (char) 0 tells
			// likePattern there is none.
			Object esc = l.getEscape() == null ? null : eval(l.getEscape(), scope);
			// The value is matched as text, so the BigDecimal 1.50 is tested as "1.5", and the
			// whole text must match.
			boolean matches = likePattern(p.toString(), esc == null ? (char) 0 : esc.toString().charAt(0), l.isCaseInsensitive()).matcher(text(v)).matches();
			return Boolean.valueOf(matches != l.isNot());
		} else if (e instanceof CaseExpression) {
			CaseExpression c = (CaseExpression) e;
			// The switch value is evaluated once. A null switch value matches no WHEN, because the
			// comparison is then skipped.
			Object switchValue = c.getSwitchExpression() == null ? null : eval(c.getSwitchExpression(), scope);
			for (WhenClause w : c.getWhenClauses()) {
				// In the searched form, an unknown WHEN condition counts as a miss, the same as
				// FALSE.
				boolean hit = c.getSwitchExpression() == null ? Boolean.TRUE.equals(test(w.getWhenExpression(), scope)) : switchValue != null && equalValues(switchValue, eval(w.getWhenExpression(), scope));
				if (hit) {
					return eval(w.getThenExpression(), scope);
				}
			}
			// Without an ELSE, a CASE that matches nothing yields null.
			return c.getElseExpression() == null ? null : eval(c.getElseExpression(), scope);
		} else if (e instanceof Function) {
			return function((Function) e, scope);
		} else if (e instanceof BinaryExpression) {
			BinaryExpression b = (BinaryExpression) e;
			// Both sides are evaluated before the operator is chosen, so an error in either
			// operand surfaces even when the other side is null.
			Object x = eval(b.getLeftExpression(), scope), y = eval(b.getRightExpression(), scope);
			if (e instanceof Concat) {
				// || yields null when either side is null, unlike the CONCAT function, which skips
				// nulls.
				return x == null || y == null ? null : text(x) + text(y);
			}
			if (x == null || y == null) {
				return null;
			}
			if (e instanceof Addition) {
				// + joins two strings. A string with a number goes to arithmetic, where "2" + 3
				// reads the text as a number and gives 5.
				return x instanceof String && y instanceof String ? x.toString() + y : arithmetic('+', x, y);
			} else if (e instanceof Subtraction) {
				return arithmetic('-', x, y);
			} else if (e instanceof Multiplication) {
				return arithmetic('*', x, y);
			} else if (e instanceof Division) {
				return arithmetic('/', x, y);
			} else if (e instanceof Modulo) {
				return arithmetic('%', x, y);
			}
			// Every remaining operator is a comparison, and all of them share this single compare
			// call.
			int c = compare(x, y);
			if (e instanceof EqualsTo) {
				return Boolean.valueOf(c == 0);
			} else if (e instanceof NotEqualsTo) {
				return Boolean.valueOf(c != 0);
			} else if (e instanceof GreaterThan) {
				return Boolean.valueOf(c > 0);
			} else if (e instanceof GreaterThanEquals) {
				return Boolean.valueOf(c >= 0);
			} else if (e instanceof MinorThan) {
				return Boolean.valueOf(c < 0);
			} else if (e instanceof MinorThanEquals) {
				return Boolean.valueOf(c <= 0);
			}
		}
		// Reached by any node type or binary operator not handled above, and by an ExpressionList
		// with other than one item.
		throw SQLState.SQLException("Unsupported expression: " + e, 139264);
	}

	private static Scope scope(Scope scope, Expression e) throws SQLException {
		if (scope == null) {
			// Expressions that need row data, parameters, variables or aggregates cannot run
			// without a Scope.
			throw SQLState.SQLException("No row for " + e, 139264);
		}
		return scope;
	}

	private static Object function(Function f, Scope scope) throws SQLException {
		String name = f.getName().toUpperCase();
		// Aggregates go to the scope as whole nodes, before any argument would be evaluated
		// against a single row.
		if (FunctionExpression.idOf(name) > 0) {
			return scope(scope, f).aggregate(f);
		}
		// A call with no parameter list is treated as having no arguments.
		List<?> params = f.getParameters() == null ? java.util.Collections.emptyList() : f.getParameters();
		Object[] args = new Object[params.size()];
		// All arguments are evaluated up front, so COALESCE still evaluates, and can fail on,
		// arguments after the first non-null one.
		for (int i = 0; i < args.length; i++) {
			args[i] = eval((Expression) params.get(i), scope);
		}
		switch (name) {
		case "COALESCE":
		case "IFNULL":
		case "NVL":
			// Returns the first non-null argument, or null when all are null or there are none.
			for (Object a : args) {
				if (a != null) {
					return a;
				}
			}
			return null;
		case "CONCAT": {
			StringBuilder sb = new StringBuilder();
			for (Object a : args) {
				if (a != null) {
					sb.append(text(a));
				}
			}
			// Null arguments are skipped, so CONCAT(NULL, NULL) is the empty string.
			return sb.toString();
		}
		}
		// Any other function with a null first argument returns null before its name is checked,
		// while a call with no arguments falls through to the error.
		if (args.length == 0 || args[0] == null) {
			if (args.length > 0) {
				return null;
			}
		} else {
			switch (name) {
			case "UPPER":
			case "UCASE":
				return text(args[0]).toUpperCase();
			case "LOWER":
			case "LCASE":
				return text(args[0]).toLowerCase();
			case "TRIM":
				return text(args[0]).trim();
			case "LENGTH":
			case "LEN":
				return Integer.valueOf(text(args[0]).length());
			case "ABS":
				// Negative values are negated through arithmetic, so the result keeps its type:
				// ABS(-3) is the Integer 3.
				return compare(args[0], Integer.valueOf(0)) < 0 ? arithmetic('-', Integer.valueOf(0), args[0]) : args[0];
			case "ROUND": {
				// The second argument must be a number, and the result is always a BigDecimal:
				// ROUND(2.5) is 3, ROUND(-2.5) is -3, and ROUND(1.234, 2) is 1.23.
				int scale = args.length > 1 && args[1] != null ? ((Number) args[1]).intValue() : 0;
				return decimal(args[0]).setScale(scale, java.math.RoundingMode.HALF_UP);
			}
			}
		}
		throw SQLState.SQLException("Unsupported function: " + f, 139264);
	}

	/** A LIKE pattern as a regular expression: % any run, _ any one character. */
	public static Pattern likePattern(String like, char escape, boolean caseInsensitive) {
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < like.length(); i++) {
			char c = like.charAt(i);
			// The escape character quotes the character after it, and an escape at the end of the
			// pattern is matched as itself. With escape '!', the pattern 10!%% matches any text
			// starting with "10%".
			if (c == escape && escape != 0 && i + 1 < like.length()) {
				re.append(Pattern.quote(String.valueOf(like.charAt(++i))));
			} else if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				// Every other character is quoted, so regex symbols such as . or ( in the pattern
				// match only themselves.
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets % and _ match line breaks, and UNICODE_CASE extends case-insensitive
		// matching beyond ASCII.
		return Pattern.compile(re.toString(), Pattern.DOTALL | (caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0));
	}

	public static String text(Object v) {
		if (v instanceof BigDecimal) {
			// Drops trailing zeros and exponent notation: 1.50 becomes "1.5", and 1E+3 becomes
			// "1000".
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		// Other values use String.valueOf, so null becomes "null".
		return String.valueOf(v);
	}

	private static BigDecimal decimal(Object v) throws SQLException {
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		} else if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			// Integer types convert exactly through long; other Number types go through their
			// text, so a Double 0.1 becomes 0.1.
			return BigDecimal.valueOf(((Number) v).longValue());
		} else if (v instanceof Number) {
			return new BigDecimal(v.toString());
		} else if (v instanceof Boolean) {
			// TRUE counts as 1 and FALSE as 0, which lets booleans meet numbers in compare.
			return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			// Anything else is parsed from its trimmed text. A failure raises an SQLException,
			// which compare catches to fall back to text order.
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException ex) {
			throw SQLState.SQLException("Not a number: " + v, 139264);
		}
	}

	private static boolean integral(Object v) {
		return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
	}

	/** Numbers keep the widest of their types: integers stay integers, a Double makes a Double. */
	public static Object arithmetic(char op, Object x, Object y) throws SQLException {
		if (x instanceof java.util.Date || y instanceof java.util.Date) {
			throw SQLState.SQLException("Unsupported date arithmetic: " + x + " " + op + " " + y, 139264);
		}
		// Whole-number +, -, * and % stay in long. / always leaves this path, so 7 / 2 gives 3.5,
		// not 3.
		if (integral(x) && integral(y) && op != '/') {
			long a = ((Number) x).longValue(), b = ((Number) y).longValue();
			long r = op == '+' ? a + b : op == '-' ? a - b : op == '*' ? a * b : a % b;
			// The result is a Long when an operand is a Long or when the result no longer fits an
			// int: the Integers 2000000000 + 2000000000 give the Long 4000000000.
			return x instanceof Long || y instanceof Long || r != (int) r ? (Object) Long.valueOf(r) : (Object) Integer.valueOf((int) r);
		}
		// Any Double or Float operand turns the whole operation into double arithmetic, where
		// dividing by zero yields infinity or NaN instead of the error below.
		if (x instanceof Double || y instanceof Double || x instanceof Float || y instanceof Float) {
			double a = decimal(x).doubleValue(), b = decimal(y).doubleValue();
			return Double.valueOf(op == '+' ? a + b : op == '-' ? a - b : op == '*' ? a * b : op == '/' ? a / b : a % b);
		}
		// Otherwise BigDecimal is used, which covers decimal literals, mixed integer and decimal
		// operands, and numeric text.
		BigDecimal a = decimal(x), b = decimal(y);
		switch (op) {
		case '+':
			return a.add(b);
		case '-':
			return a.subtract(b);
		case '*':
			return a.multiply(b);
		case '%':
			return a.remainder(b);
		default:
			if (b.signum() == 0) {
				throw SQLState.SQLException("Division by zero", 139264);
			}
			// Quotients are rounded to 16 significant digits and lose trailing zeros: 1 / 3 gives
			// 0.3333333333333333, and 6 / 3 gives 2.
			return a.divide(b, java.math.MathContext.DECIMAL64).stripTrailingZeros();
		}
	}

	public static boolean equalValues(Object x, Object y) throws SQLException {
		// Two nulls are equal, but a null on only one side is not.
		return x == null ? y == null : y != null && compare(x, y) == 0;
	}

	/**
	 * Orders two non-null values: numbers (and booleans) by value, dates by time (text compared with
	 * a date is read as a date), anything else by its text.
	 */
	public static int compare(Object x, Object y) throws SQLException {
		if (x instanceof java.util.Date || y instanceof java.util.Date) {
			// If either side is a date, both are reduced to epoch milliseconds, and the non-date
			// side goes through time().
			return Long.compare(time(x), time(y));
		}
		if ((x instanceof Number || x instanceof Boolean) && (y instanceof Number || y instanceof Boolean)) {
			// BigDecimal.compareTo ignores scale, so 1 equals 1.00 and TRUE equals 1.
			return decimal(x).compareTo(decimal(y));
		}
		if (x instanceof Number || y instanceof Number) {
			try {
				// A number against text parses the text, so 10 is greater than "9"; 10 against
				// "abc" falls back to text order.
				return decimal(x).compareTo(decimal(y));
			} catch (SQLException ex) {
				// text that is no number is ordered as text
			}
		}
		// Pure text compares by UTF-16 code units and is case-sensitive: "10" sorts before "9",
		// and "Z" sorts before "a".
		return text(x).compareTo(text(y));
	}

	private static long time(Object v) throws SQLException {
		if (v instanceof java.util.Date) {
			return ((java.util.Date) v).getTime();
		}
		String s = v.toString().trim();
		try {
			// Text of up to 10 characters is read as a JDBC date (yyyy-[m]m-[d]d), and longer text
			// as a JDBC timestamp (yyyy-[m]m-[d]d hh:mm:ss[.f...]); both are read in the default
			// time zone.
			return s.length() <= 10 ? java.sql.Date.valueOf(s).getTime() : java.sql.Timestamp.valueOf(s).getTime();
		} catch (IllegalArgumentException ex) {
			throw SQLState.SQLException("Not a date: " + v, 139264);
		}
	}
}
