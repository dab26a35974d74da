/*
 * Builds the driver's SQLExceptions, each carrying a vendor error code. It also holds per-dialect
 * tables of product and driver names and versions, plus facts about the running VM. A dialect's
 * row has the same index in Driver_Infos and in Version_Infos.
 */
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
		// The SQLState is left null, so only the vendor code identifies the error.
		return new SQLException(message, null, code);
	}

	/**
	 * Returns an SQLException with the message, the cause and the vendor code; a null message
	 * takes the cause's.
	 */
	public static SQLException SQLException(String message, Throwable cause, int code) {
		// With no message, the text is cause.toString(), or the word null when cause is null too;
		// the SQLState stays null.
		return new SQLException(message == null ? String.valueOf(cause) : message, null, code, cause);
	}

	public static boolean isSunJVM() {
		String vendor = System.getProperty("java.vendor", "");
		// A missing java.vendor property reads as empty text, so the result is false.
		return vendor.startsWith("Sun") || vendor.startsWith("Oracle");
	}

	/**
	 * One row a dialect (the driver type a driver is made with): row dialect-1 holds the product name, the
	 * URL prefix, the driver class and what the driver reads. AbstractConnection counts the trial
	 * calls by the dialect itself, so the table reaches one row past the highest dialect (16).
	 * Rows of dialects whose products this tree does not hold are empty.
	 */
	public static final String[][] Driver_Infos = new String[17][];
	/** Version {major, minor} of each dialect, by the same rows as Driver_Infos. */
	public static final int[][] Version_Infos = new int[17][];
	static {
		// Every row starts filled, with four empty strings and version 0.0, so a lookup of a
		// dialect without a product gets blanks instead of null.
		for (int i = 0; i < Driver_Infos.length; i++) {
			Driver_Infos[i] = new String[] { "", "", "", "" };
			Version_Infos[i] = new int[] { 0, 0 };
		}
		Driver_Infos[10] = new String[] { "Excel", "jdbc:excel:", "com.valsalia.sql.excel.ExcelDriver", "Excel workbooks (.xls, .xlsx)" };
		// Rows 10 and 11 share one array object, so a change to either row shows in both.
		Driver_Infos[11] = Driver_Infos[10];
		Version_Infos[10] = new int[] { 4, 2 };
		Version_Infos[11] = Version_Infos[10];
	}

	/**
	 * The error of a call beyond what the trial version allows.
	 */
	public static SQLException limitedFunction(String product) {
		return SQLException(product + " is a trial version: it runs a limited number of statements in one JVM and reads at most a limited number of rows of a table.", 40960);
	}

	/**
	 * Returns an SQLException with the message and the vendor code of cause, which follows it as
	 * its next exception.
	 */
	public static SQLException setNextException(String message, SQLException cause) {
		// The new exception copies the cause's SQLState and vendor code, and keeps cause both as
		// its chained cause and as its next exception.
		SQLException e = new SQLException(message, cause.getSQLState(), cause.getErrorCode(), cause);
		e.setNextException(cause);
		return e;
	}
}
