/*
 * Holds one column of an opened table as plain fields and takes its SQL type and length from its
 * definition. copyFrom copies all seven fields from another TableColumn.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.DataSet;

/**
 * A column of a table opened for a query: its position, its name, its definition (meta), the
 * query it serves and the rows it reads (null for the table's own).
 */
public class TableColumn extends CellData implements Column {
	protected QueryContext query;
	protected int flag;
	protected DataSet data;
	protected int index;
	protected String name;
	protected Column meta;
	protected String path;

	protected TableColumn(QueryContext query, int flag, DataSet data, int index, String name, Column meta, String path) {
		this.query = query;
		this.flag = flag;
		this.data = data;
		this.index = index;
		this.name = name;
		this.meta = meta;
		this.path = path;
	}

	/**
	 * Leaves every field null or 0; meta must be set before getSqlType is called.
	 */
	protected TableColumn() {
	}

	public String getName() {
		return name;
	}

	public int getSqlType() {
		return meta.getSqlType();
	}

	/** The length the definition gives the column, 0 without one. */
	public int getLength() {
		// Only a StyleWriter definition carries a length, so any other Column gives 0.
		return meta instanceof StyleWriter ? ((StyleWriter) meta).getLength() : 0;
	}

	public void copyFrom(CellData source) {
		// The cast requires a TableColumn; any other CellData throws ClassCastException.
		TableColumn c = (TableColumn) source;
		query = c.query;
		flag = c.flag;
		data = c.data;
		index = c.index;
		name = c.name;
		meta = c.meta;
		path = c.path;
	}
}
