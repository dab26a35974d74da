/*
 * Holds integer record code constants; minusOneCode is written in hex but equals -1 as a Java int.
 */
package com.valsalia.sql.excel;

/** Record code constants. */
final class RecordCodes {
	
	// Constants.
	protected static final int firstCode = 0x00;
	
	protected static final int secondCode = 0x4b;
	
	protected static final int thirdCode = 0xc9;
	
	protected static final int fourthCode = 0xca;
	
	protected static final int minusOneCode = 0xFFFFFFFF;
	
} // RecordCodes
