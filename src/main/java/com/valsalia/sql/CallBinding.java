/*
 * Prepares the procedure's definition text as a new prepared statement on the given connection,
 * copying type, concurrency and holdability from the calling statement so both give results that
 * behave alike.
 */
package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A procedure call of a callable statement bound to the procedure's definition: statement is
 * that definition, prepared on the same connection with the caller's result set settings.
 */
public class CallBinding {
	public final PreparedStatementImpl statement;

	public CallBinding(AbstractConnection connection, CallableStatementImpl caller, String definition) throws SQLException {
		this.statement = new PreparedStatementImpl(connection, definition, caller.getResultSetType(), caller.getResultSetConcurrency(), caller.getResultSetHoldability(), null);
	}
}
