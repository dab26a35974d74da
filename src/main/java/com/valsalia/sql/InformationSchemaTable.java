/*
 * Builds an in-memory view table of metadata on request. open matches the name ignoring case and
 * fills an ObjectArrayList from the connection: collectTableMetadata for TABLES and COLUMNS,
 * getCatalogRows for CATALOGS. The private constructor trims each row to the fixed column list and
 * gives every column a display size. Each open builds a fresh copy of the rows.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.TableName;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The virtual tables of the INFORMATION_SCHEMA schema: CATALOGS (the databases, as
 * DatabaseMetaData.getCatalogs lists them), TABLES (the tables and views of the catalog, as
 * getTables lists them) and COLUMNS (their columns, as getColumns does), read like views.
 */
public class InformationSchemaTable extends ViewTable {
	private static final String[] TABLES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE" };
	private static final int[] TABLES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
	private static final String[] COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE" };
	private static final int[] COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER };

	private static final String[] CATALOGS = { "TABLE_CAT" };
	private static final int[] CATALOGS_TYPES = { Types.VARCHAR };

	private InformationSchemaTable(String name, String[] columns, int[] types, ObjectArrayList rows) {
		super(name, columns, types, sizes(types), cut(rows, columns.length));
	}

	private static int[] sizes(int[] types) {
		int[] sizes = new int[types.length];
		for (int i = 0; i < types.length; i++) {
			// INTEGER columns get size 10; every other column, here VARCHAR, gets 128.
			sizes[i] = types[i] == Types.INTEGER ? 10 : 128;
		}
		return sizes;
	}

	/** The rows cut to the columns of the table. */
	private static List<Object[]> cut(ObjectArrayList rows, int columns) {
		List<Object[]> cut = new ArrayList<Object[]>(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			// copyOf drops extra trailing fields and pads short rows with null; a 9-field row cut
			// to 4 keeps fields 0 to 3.
			cut.add(Arrays.copyOf((Object[]) rows.get(i), columns));
		}
		return cut;
	}

	/** The virtual table of that name, or null when there is none of it. */
	public static InformationSchemaTable open(AbstractConnection connection, TableName table) throws SQLException {
		ObjectArrayList rows = new ObjectArrayList();
		// Only the table name decides; its schema is never read, and its catalog is passed on to
		// collectTableMetadata.
		if ("TABLES".equalsIgnoreCase(table.getName())) {
			connection.collectTableMetadata(TABLE_ROWS, rows, table.getCatalog(), null, null, null);
			return new InformationSchemaTable("TABLES", TABLES, TABLES_TYPES, rows);
		}
		if ("CATALOGS".equalsIgnoreCase(table.getName())) {
			return new InformationSchemaTable("CATALOGS", CATALOGS, CATALOGS_TYPES, connection.getCatalogRows());
		}
		if ("COLUMNS".equalsIgnoreCase(table.getName())) {
			connection.collectTableMetadata(COLUMN_ROWS, rows, table.getCatalog(), null, null, null);
			return new InformationSchemaTable("COLUMNS", COLUMNS, COLUMNS_TYPES, rows);
		}
		// Any other name, such as VIEWS, gives null.
		return null;
	}
}
