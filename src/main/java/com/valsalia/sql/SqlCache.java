/*
 * Keeps, for one SQL string of a connection, its parsed statements, one ParameterSet that all of
 * them share, and one plan slot per statement, which getPlan fills on first use under the object's
 * lock. The statements and plans arrays run in parallel: plans[i] belongs to statements[i] and
 * stays null until it is first used or after expire. Plans open tables through lambdas that call
 * back into the connection, so the cache needs its connection for as long as it lives. expire and
 * getPlan share the lock, so a plan is never released while another thread builds one; run lets a
 * scheduler call expire.
 */
package com.valsalia.sql;

import net.sf.jsqlparser.statement.select.Select;

import java.sql.SQLException;

/**
 * A parsed SQL string of one connection with its parameters and the plans of its statements. A
 * plan is made on first use and binds the tables it reads; expire releases them, and a cache kept
 * for reuse (cacheTimeout) is expired by the connection's scheduler when it runs.
 */
public class SqlCache implements Runnable {
	final AbstractConnection connection;
	private final String sql;
	public ParsedStatement[] statements;
	public StatementPlan[] plans;
	public ParameterSet parameters;
	/** true while plans hold open tables */
	public boolean running;
	/** the procedure calls among the statements, for a callable statement to bind */
	public Object[] expressions;
	/** the bindings of a callable statement's procedure calls, by call */
	public com.valsalia.global.ObjectHashtable procedureCalls;
	private long lastUsed = System.currentTimeMillis();

	/**
	 * Copies the parsed statements into an array and sizes plans to match, all null. When the
	 * config's valueContext is an ExpressionUtil.Scope, the parameters also read variables from
	 * it. expressions is made the same array as statements, not a copy.
	 */
	public SqlCache(AbstractConnection connection, ParsedSql parsed, String sql) {
		this.connection = connection;
		this.sql = sql;
		this.statements = new ParsedStatement[parsed.statements.size()];
		parsed.statements.copyInto(this.statements);
		this.plans = new StatementPlan[this.statements.length];
		this.parameters = new ParameterSet(parsed.parameterCount);
		if (connection.getConfig().valueContext instanceof com.valsalia.sort.ExpressionUtil.Scope) {
			this.parameters.variables = (com.valsalia.sort.ExpressionUtil.Scope) connection.getConfig().valueContext;
		}
		this.expressions = this.statements;
	}

	/**
	 * Parameters are markers (?) numbered from 1. Those of a procedure's arguments in a CALL also
	 * have the names of the procedure's parameters (PARAMETER1 for its first, as
	 * DatabaseMetaData.getProcedureColumns lists them); others have no names.
	 */
	public int indexOfParameter(String name) throws SQLException {
		for (int i = 0; i < statements.length; i++) {
			// Only a CALL can name parameters. For "parameter2", the uppercase check passes,
			// substring(9) after the nine letters of PARAMETER gives "2", and the second
			// argument's marker index comes back. A suffix that is not a number, or is out of
			// range, moves on to the next statement; when the loop ends, the method throws.
			if (statements[i] instanceof CallStatement && name != null && name.toUpperCase().startsWith("PARAMETER")) {
				CallStatement call = (CallStatement) statements[i];
				try {
					int n = Integer.parseInt(name.substring(9));
					if (n >= 1 && n <= call.argumentCount()) {
						return call.arguments[n - 1].getIndex();
					}
				} catch (NumberFormatException ex) {
					// not a procedure parameter's name
				}
			}
		}
		throw com.valsalia.global.SQLState.SQLException("Parameters are numbered, not named: " + name, 270336);
	}

	public String getSql() {
		return sql;
	}

	public String getStatementSql(int index) {
		return statements[index].sql;
	}

	public void touch() {
		lastUsed = System.currentTimeMillis();
	}

	/** The scheduler runs an expiry once. */
	public int getPeriod() {
		return 1;
	}

	/**
	 * The plan of statement index, made when there is none: a statement opens its tables through the
	 * connection.
	 */
	public synchronized StatementPlan getPlan(int index, StatementImpl statement) throws SQLException {
		// A plan is built once per index. A statement type outside these cases gets null and
		// leaves running as it was.
		if (plans[index] == null) {
			ParsedStatement s = statements[index];
			switch (s.type) {
			case 74:
			case 75:
				plans[index] = new SelectPlan((Select) s.source, parameters, name -> ViewFactory.open(connection, name, s.type));
				((SelectPlan) plans[index]).outfile = s.outfile;
				break;
			case 73:
				// The rows of an INSERT's query are opened as case 74 opens them, while the table
				// being changed comes through changed.
				plans[index] = new InsertPlan(s, parameters, changed(s), name -> ViewFactory.open(connection, name, 74));
				break;
			case 76:
				plans[index] = new UpdatePlan(s, parameters, changed(s));
				break;
			case 77:
				plans[index] = new DeletePlan(s, parameters, changed(s));
				break;
			default:
				return null;
			}
			running = true;
		}
		return plans[index];
	}

	/** Opens the table a statement changes: one the connection can change (not read-only). */
	private StatementPlan.TableSource changed(ParsedStatement s) {
		return name -> connection.getUpdatableTable(s.type, name, 6, 0, connection.isReadOnly());
	}

	/** Releases the tables of the plans; the next run makes them again. */
	public synchronized void expire(int timeout) {
		// A release that throws still clears the slot, so getPlan builds a fresh plan next time.
		for (int i = 0; i < plans.length; i++) {
			if (plans[i] != null) {
				try {
					plans[i].release();
				} catch (SQLException ex) {
					// a table that fails to close is dropped with its plan
				}
				plans[i] = null;
			}
		}
		running = false;
	}

	public void run() {
		expire(-1);
	}
}
