/*
 * A single callback a connection invokes per numbered event. Its SQLException reaches whoever
 * raised the event.
 */
package com.valsalia.sql.common;

import java.sql.SQLException;

/**
 * Told of a connection's events: 200 opened, 201 closed, 202 before and 203 after a statement
 * runs, 300 a table cursor opened. The argument is the connection or the cursor.
 */
public interface ConnectionEventHandler {
	void doTransaction(int event, Object argument) throws SQLException;
}
