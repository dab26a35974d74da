/*
 * Registers an instance with HxttDriver when the class loads; releaseAll clears the table pool and
 * database cache, then requests finalization and garbage collection, and main prints a version
 * line.
 */
package com.valsalia.sql.excel;

import com.valsalia.sql.HxttDriver;

public class ExcelDriver extends HxttDriver {

	static {
		HxttDriver.register(new ExcelDriver());
	}

	public ExcelDriver() {
		super(11);
	}

	public final static void releaseAll() {
		ExcelTable.clearPool();
		ExcelDatabase.clearCache();
		System.runFinalization();
		System.gc();
	}

	private static final String versionString() {
		return "HXTT Excel JDBC3.0 Driver (Version 4.2.082) Compiled: July 30, 2015";
	}

	public static void main(String[] args) {
		System.out.println(versionString());
	}

}
