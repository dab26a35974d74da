/*
 * Codes for the cell kinds that CellValue.create stores and getValueType maps to SQL types.
 */
package com.valsalia.sql.excel;

class ValueTypes {
	protected final static int TYPE_NUMBER = 0;
	protected final static int TYPE_SHARED_STRING = 1;
	protected final static int TYPE_INLINE_STRING = 2;
	protected final static int TYPE_BOOLEAN = 3;
	protected final static int TYPE_FORMULA_STRING = 4;
}
