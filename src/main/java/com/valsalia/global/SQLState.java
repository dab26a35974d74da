package com.valsalia.global;

import java.sql.SQLException;

/**
 * Builds the driver's SQLExceptions: a message with the driver's own error code.
 */
public class SQLState {

	/** The running VM's feature version: 8 for 1.8, 17 for 17. */
	public static final int currentVMVersion = Runtime.version().feature();

	/**
	 * Returns (does not throw) an SQLException with the message and the vendor code.
	 */
	public static SQLException SQLException(String message, int code) {
		return new SQLException(message, null, code);
	}

	/**
	 * Returns an SQLException with the message, the cause and the vendor code; a null message
	 * takes the cause's.
	 */
	public static SQLException SQLException(String message, Throwable cause, int code) {
		return new SQLException(message == null ? String.valueOf(cause) : message, null, code, cause);
	}

	public static boolean isSunJVM() {
		String vendor = System.getProperty("java.vendor", "");
		return vendor.startsWith("Sun") || vendor.startsWith("Oracle");
	}
}
