package com.valsalia.sql.excel;

/**
 * Pairs an int position with a value. Implementations decide what the index counts.
 */
interface CellValue2
{
	int getValueType();

	Object getValue();
}
