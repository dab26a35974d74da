/*
 * Turns a cell's one-byte error code into its display text, such as #DIV/0! for 0x07.
 */
package com.valsalia.sql.excel;

/**
 * The error value of a cell, such as #DIV/0!, held as its BIFF error code.
 */
class ErrorValue {
	protected final byte errorCode;

	protected ErrorValue(byte errorCode) {
		this.errorCode = errorCode;
	}

	public String toString() {
		switch (errorCode) {
		case 0x00:
			return "#NULL!";
		case 0x07:
			return "#DIV/0!";
		case 0x0F:
			return "#VALUE!";
		case 0x17:
			return "#REF!";
		case 0x1D:
			return "#NAME?";
		case 0x24:
			return "#NUM!";
		case 0x2A:
			return "#N/A";
		default:
			// The byte is signed, so code 0x80 prints as #ERR-128!.
			return "#ERR" + errorCode + "!";
		}
	}
}
