/*
 * Adds a style index, set at construction, to the value that SerializableValue holds.
 */
package com.valsalia.sql.excel;

/**
 * A plain cell value of an .xlsx sheet with the index of its cell style.
 */
class StyledCell extends SerializableValue {
	protected int styleId;

	protected StyledCell(Object value, int styleId) {
		super(value);
		this.styleId = styleId;
	}
}
