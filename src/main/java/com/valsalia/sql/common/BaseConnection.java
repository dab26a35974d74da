/*
 * Tracks a connection's closed flag and the cursors opened on it, and relays numbered events to an
 * optional listener after updating its own list. Subclasses set closed and call checkClosed before
 * doing work; the list only empties on event 201.
 */
package com.valsalia.sql.common;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * What every connection holds: its settings, whether it is closed, the listener told of its
 * events, and the table cursors opened on it.
 */
public abstract class BaseConnection implements PhysicalConnection {
	protected BufferConfig config;
	protected volatile boolean closed;
	/** told of the events of doTransaction; may be null */
	protected ConnectionEventHandler listener;
	/** the table cursors opened on this connection (event 300), each once, until it closes */
	protected final Vector openStatements = new Vector();
	/** the statement about to run, as flushOnce last handed it on */
	private String currentSql;

	protected BaseConnection(BufferConfig config, Properties properties, ConnectionEventHandler listener) throws SQLException {
		this.config = config;
		this.listener = listener;
	}

	protected void checkClosed() throws SQLException {
		if (closed) {
			// The message reads config.url, so config must already be set.
			throw SQLState.SQLException("Connection is closed: " + config.url, 139299);
		}
	}

	/**
	 * An event of this connection: 200 opened, 201 closed, 202 and 203 around a statement, 300 a
	 * table cursor opened (argument). The listener, if any, hears of it after the connection.
	 */
	public void doTransaction(int event, Object argument) throws SQLException {
		// A null or already-listed cursor is ignored, so each one appears once.
		if (event == 300 && argument != null && !openStatements.contains(argument)) {
			openStatements.addElement(argument);
		} else if (event == 201) {
			// Closing only forgets the cursors; nothing here closes them.
			openStatements.removeAllElements();
		}
		// The listener runs after the list has changed, and any SQLException it throws reaches the
		// caller with that change kept.
		if (listener != null) {
			listener.doTransaction(event, argument);
		}
	}

	/** Hands the SQL about to run to the listener's view of the connection. */
	protected void flushOnce(String sql) {
		// Only stored; getCurrentSql returns it until the next call.
		currentSql = sql;
	}

	/** The statement about to run, for a listener told of event 202. */
	public String getCurrentSql() {
		return currentSql;
	}
}
