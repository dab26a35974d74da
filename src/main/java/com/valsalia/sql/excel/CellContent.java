/*
 * A cell read as a value paired with its java.sql.Types code.
 */
package com.valsalia.sql.excel;

/**
 * What a cell of a sheet holds: its value and the SQL type of that value.
 */
interface CellContent
{
	int getValueType();

	Object getValue();
}
