package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.TableName;

import java.sql.SQLException;
import java.sql.Types;

/**
 * The virtual tables of the INFORMATION_SCHEMA schema: TABLES (the tables of the catalog, as
 * DatabaseMetaData.getTables lists them) and COLUMNS (their columns, as getColumns does).
 */
public class InformationSchemaTable extends BaseTable {
	private static final String[] TABLES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE" };
	private static final int[] TABLES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
	private static final String[] COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE" };
	private static final int[] COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER };

	private final String name;
	private final String[] columns;
	private final int[] types;
	private final ObjectArrayList rows;

	private InformationSchemaTable(String name, String[] columns, int[] types, ObjectArrayList rows) {
		this.name = name;
		this.columns = columns;
		this.types = types;
		this.rows = rows;
	}

	/** The virtual table of that name, or null when there is none of it. */
	public static InformationSchemaTable open(AbstractConnection connection, TableName table) throws SQLException {
		ObjectArrayList rows = new ObjectArrayList();
		if ("TABLES".equalsIgnoreCase(table.getName())) {
			connection.collectTableMetadata(TABLE_ROWS, rows, table.getCatalog(), null, null, null);
			return new InformationSchemaTable("TABLES", TABLES, TABLES_TYPES, rows);
		}
		if ("COLUMNS".equalsIgnoreCase(table.getName())) {
			connection.collectTableMetadata(COLUMN_ROWS, rows, table.getCatalog(), null, null, null);
			return new InformationSchemaTable("COLUMNS", COLUMNS, COLUMNS_TYPES, rows);
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnName(int column) {
		return columns[column];
	}

	public int getColumnType(int column) {
		return types[column];
	}

	public int getColumnSize(int column) {
		return types[column] == Types.INTEGER ? 10 : 128;
	}

	public int getRowCount() {
		return rows.size();
	}

	/** Row rowNumber (from 1), cut to the columns of the table. */
	public Object[] readRow(int rowNumber) {
		Object[] row = new Object[columns.length];
		System.arraycopy((Object[]) rows.get(rowNumber - 1), 0, row, 0, columns.length);
		return row;
	}

	public void close() {
	}
}
