/*
 * Wraps a fixed, in-memory list of rows as a read-only table. Names, labels, types and sizes are
 * held in parallel arrays and served column by column.
 */
package com.valsalia.sql;

import java.util.List;

/**
 * A view opened as a table (ViewFactory): the rows its SELECT gave when it was opened, under the
 * labels of its select list; also a virtual table of INFORMATION_SCHEMA. It can only be read.
 */
public class ViewTable extends BaseTable {
	private final String name;
	private final String[] labels;
	private final int[] types;
	private final int[] sizes;
	private final List<Object[]> rows;

	public ViewTable(String name, String[] labels, int[] types, int[] sizes, List<Object[]> rows) {
		this.name = name;
		this.labels = labels;
		this.types = types;
		this.sizes = sizes;
		this.rows = rows;
	}

	public String getName() {
		return name;
	}

	public int getColumnCount() {
		return labels.length;
	}

	/**
	 * Column accessors take 0-based indexes straight into the arrays, unlike readRow.
	 */
	public String getColumnName(int column) {
		return labels[column];
	}

	public int getColumnType(int column) {
		return types[column];
	}

	public int getColumnSize(int column) {
		return sizes[column];
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Rows are 1-based here: rowNumber 1 reads rows.get(0), and 0 or a number past the size makes
	 * List.get throw IndexOutOfBoundsException.
	 */
	public Object[] readRow(int rowNumber) {
		return rows.get(rowNumber - 1);
	}

	public void close() {
	}
}
