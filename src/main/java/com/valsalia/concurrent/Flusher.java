package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * The query timeout of one statement. The connection's scheduler runs it when the timeout has
 * passed; from then on tick, which long work calls as it goes, throws. cancel ends it when the
 * statement finished in time.
 */
public class Flusher implements Runnable {
	private final String sql;
	private volatile boolean cancelled;
	private volatile boolean timedOut;

	public Flusher(String sql) {
		this.sql = sql;
	}

	/** Called by the scheduler when the timeout has passed. */
	public void run() {
		if (!cancelled) {
			timedOut = true;
		}
	}

	public void cancel() {
		cancelled = true;
	}

	/** Throws once the timeout has passed. */
	public void tick() throws SQLException {
		if (timedOut) {
			throw SQLState.SQLException("Query timeout: " + sql, 721152);
		}
	}
}
