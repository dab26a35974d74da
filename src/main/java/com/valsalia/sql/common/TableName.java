/*
 * Holds, unchanged after construction, the four parts a statement gives a table; getName serves
 * TableIdentifier.
 */
package com.valsalia.sql.common;

/**
 * A table as a statement names it: catalog, schema, name and, for a table of another kind (a
 * view, a virtual table), that kind.
 */
public class TableName implements TableIdentifier {
	private final String catalog;
	private final String schema;
	private final String name;
	private final String type;

	public TableName(String catalog, String schema, String name, String type) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.type = type;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String toString() {
		// Only the catalog and name show. A null catalog with name "Sheet1" gives "Sheet1",
		// catalog "book" gives "book.Sheet1", and the schema and type never appear.
		return catalog == null ? name : catalog + "." + name;
	}
}
