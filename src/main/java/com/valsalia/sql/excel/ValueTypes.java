package com.valsalia.sql.excel;

/**
 * Codes stored in CellValue.type. CellValue also handles code 5, which has no constant here.
 */
class ValueTypes {
	protected final static int TYPE_INT = 0;
	protected final static int TYPE_DOUBLE = 1;
	protected final static int TYPE_STRING = 2;
	protected final static int TYPE_BOOLEAN = 3;
	protected final static int TYPE_ERROR = 4;
}
