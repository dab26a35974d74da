package com.valsalia.global;

import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions: a message with the driver's own error code.
 */
public class SQLState {

	/**
	 * Returns (does not throw) an SQLException with the message and the vendor code.
	 */
	public static SQLException SQLException(String message, int code) {
		return new SQLException(message, null, code);
	}
}
