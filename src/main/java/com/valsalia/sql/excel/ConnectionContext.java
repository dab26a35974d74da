/*
 * Backs driver connections with workbook files. A table name resolves to a workbook through its
 * catalog, its schema or the connection's catalog, and each sheet opens as a pooled ExcelTable
 * wrapped for reading or updating. Opening holds the table under the ExcelTable class lock. Close
 * drops those holds under the same lock and writes the workbooks no other connection holds, so the
 * last connection to close writes a shared one. Statements that add, drop or alter a sheet first
 * write every workbook this connection touched, then open and rewrite the target. Metadata calls
 * open matching sheets briefly; keys, indexes and procedures come back empty.
 */
package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.FileAccess;
import com.valsalia.global.MergeSpec;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.AbstractConnection;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.PartitionSpec;
import com.valsalia.sql.ReadOnlyTable;
import com.valsalia.sql.SqlExecutor;
import com.valsalia.sql.TableBase;
import com.valsalia.sql.TableCursor;
import com.valsalia.sql.TransactionalConnection;
import com.valsalia.sql.UpdatableTable;
import com.valsalia.sql.ViewRegistry;
import com.valsalia.sql.common.ConnectionEventHandler;
import com.valsalia.sql.common.TableName;

import java.io.InputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ClientInfoStatus;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection of the Excel driver. Its database is a folder: each workbook in it (.xls or
 * .xlsx) is a catalog and each sheet of a workbook a table. A connection to one workbook has
 * that workbook's folder as its root and the workbook as its catalog, so its sheets need no
 * workbook name. A table names its workbook by its catalog or its schema ("book.Sheet1").
 */
public class ConnectionContext extends AbstractConnection {
	/**
	 * findWorkbook walks this array from the end, so a bare name is tried as .xlsx before .xls;
	 * getCatalogSuffixes hands out this same array.
	 */
	private static final String[] WORKBOOK_SUFFIXES = { "xls", "xlsx" };
	/** the row of the column titles, from 1; 0 for sheets without a title row */
	public int titleRow = 1;
	/**
	 * the rows a table scans to type its columns (ExcelTable's sheetIndex, handed to
	 * loadFromStream): 0 scans up to row 32767, -1 none (every column is CHAR)
	 */
	public int tableOptions = 0;
	/** whether tables read their cells only when a row is read */
	public boolean cellOptions;
	/**
	 * Set by setClientInfo; getClientInfo() returns a clone, so callers cannot change the
	 * connection's copy through it.
	 */
	private final Properties clientInfo = new Properties();
	/**
	 * Written by setNetworkTimeout and read by getNetworkTimeout, starting at 0; no other method
	 * here uses it.
	 */
	private int networkTimeout;

	/**
	 * Opens the database the settings name: a folder, one workbook, or memory for no location.
	 * A location that does not exist ends in an SQLException.
	 */
	public ConnectionContext(BufferConfig config, Properties properties, ConnectionEventHandler listener) throws SQLException {
		super(config, properties, listener);
		config.valueContext = new com.valsalia.sort.ExpressionUtil.Variables();
		AbstractConnection.openDatabaseInto(config, new Object[1]);
		// A null or empty location skips the existence check and leaves config.catalog untouched.
		if (config.location != null && config.location.length() > 0) {
			ConnectionInfo database = FileAccess.resolve(config.location, config);
			// A missing location fails when connecting, with code 188416, rather than on the first
			// query.
			if (!database.exists()) {
				throw SQLState.SQLException(config.location + " doesn't exist or can't be accessed.", 188416);
			}
			// A location naming a file is a single workbook. Its file name becomes the catalog
			// that resolveTableFile falls back to, so bare sheet names find it.
			if (database.isFile()) {
				config.catalog = database.getName();
			}
		}
	}

	protected String getProductType() {
		// Dialect 12 reports the embedded product type; every other dialect value reports the JDBC
		// one.
		return getConfig().dialect == 12 ? "Embedded Driver" : "JDBC Driver";
	}

	protected String[] getCatalogSuffixes() {
		return WORKBOOK_SUFFIXES;
	}

	/**
	 * The workbook of a table: its catalog, else its schema, else the connection's catalog; a
	 * name without a suffix is looked for as .xlsx, then .xls.
	 */
	protected ConnectionInfo resolveTableFile(TableName table) throws SQLException {
		// Passing create as false means a workbook that cannot be found throws from findWorkbook
		// instead of naming a new file.
		return resolveTableFile(table, false);
	}

	/** With create, a workbook that is not there is a new .xls of the name. */
	private ConnectionInfo resolveTableFile(TableName table, boolean create) throws SQLException {
		// The catalog wins over the schema, which wins over the connection's catalog.
		// TableName(null, "book", "Sheet1", null) looks for workbook "book", and TableName("a",
		// "b", "Sheet1", null) looks for "a".
		String workbook = table.getCatalog() != null ? table.getCatalog() : table.getSchema() != null ? table.getSchema() : getConfig().catalog;
		if (workbook == null) {
			// Reached when neither the table nor the connection names a workbook; the error code
			// is 212992.
			throw SQLState.SQLException("Table " + table.getName() + " names no workbook: connect to a workbook, set the catalog, or write workbook.sheet.", 212992);
		}
		return findWorkbook(workbook, create);
	}

	private ConnectionInfo findWorkbook(String name, boolean create) throws SQLException {
		ConnectionInfo root = getConfig().root;
		ConnectionInfo file = root.resolve(name);
		// The loop runs only while no file has been found, so an existing exact name such as
		// "book.xls" is used as given. For "book" it tries book.xlsx (index 1) and stops if that
		// is found, else it tries book.xls.
		for (int i = WORKBOOK_SUFFIXES.length - 1; i >= 0 && !file.isFile(); i--) {
			ConnectionInfo withSuffix = root.resolve(name, WORKBOOK_SUFFIXES[i]);
			if (withSuffix.isFile()) {
				file = withSuffix;
			}
		}
		// With create, a name found in none of the three forms becomes a new .xls path; the file
		// itself is not made here.
		if (!file.isFile() && create) {
			return root.resolve(name, "xls");
		}
		if (!file.isFile()) {
			// Without create, a workbook found in no form throws code 212992 naming the folder
			// searched.
			throw SQLState.SQLException("Failed to find workbook " + name + " in " + root, 212992);
		}
		return file;
	}

	/**
	 * A sheet as a table: one that can be changed, or, when the table is asked for read-only
	 * (readOnly, the connection's read-only setting), one that can only be read.
	 */
	protected BaseTable openTableImpl(TransactionalConnection transaction, ConnectionInfo file, TableName table, int openMode, int bufferPool, boolean readOnly) throws SQLException {
		ExcelTable sheet;
		// the connection holds the pooled table before another connection's close can look at it
		synchronized (ExcelTable.class) {
			sheet = ExcelTable.openTable(openMode, file, table.getName(), this, getConfig().timeoutMillis, getConfig());
			// Event 300 is what makes doTransaction call hold(1) on the sheet, so the hold is
			// taken inside the same lock as the open.
			doTransaction(300, sheet);
		}
		// Both wrappers carry the sheet name and the same pooled ExcelTable; only the wrapper
		// decides whether writes are allowed.
		if (readOnly) {
			return new ReadOnlyTable(table.getName(), sheet);
		}
		return new UpdatableTable(table.getName(), sheet);
	}

	protected UpdatableTable openCursorTable(TableCursor statement, String tableType, int openMode, int bufferPool, boolean readOnly) throws SQLException {
		return new UpdatableTable(statement.getTable().getTableName(), statement);
	}

	/** A table cursor this connection opens (event 300) is held by it until it closes. */
	public void doTransaction(int event, Object argument) throws SQLException {
		// A cursor already among openStatements is not held a second time. This keeps one hold(1)
		// per entry to match the single hold(-1) that close gives each TableBase entry, and the
		// hold is taken before super.doTransaction runs.
		if (event == 300 && argument instanceof TableBase && !openStatements.contains(argument)) {
			((TableBase) argument).hold(1);
		}
		super.doTransaction(event, argument);
	}

	/**
	 * Closes the connection and lets go of the tables it opened, then writes the workbooks of
	 * those that changed (those it committed, or changed in auto-commit) to their files, unless
	 * another open connection holds a table of the workbook: the last to close writes it. The
	 * tables leave their pool, so their next use reads the files again. A closed connection lets
	 * go of nothing more (its finalizer closes it again).
	 */
	public void close() throws SQLException {
		// Returning early on a closed connection stops a second close, such as the finalizer's,
		// from dropping holds twice.
		if (isClosed()) {
			return;
		}
		// The list is copied before super.close() runs, so the holds dropped and the workbooks
		// written below are those of the tables the connection had open.
		Object[] cursors = openStatements.toArray();
		try {
			super.close();
		} finally {
			// openTableImpl takes this same lock while it opens and holds a table, so isHeld below
			// never sees a table that is opened but not yet held.
			synchronized (ExcelTable.class) {
				for (int i = 0; i < cursors.length; i++) {
					// Only TableBase entries took a hold in doTransaction, so only they give one
					// back.
					if (cursors[i] instanceof TableBase) {
						((TableBase) cursors[i]).hold(-1);
					}
				}
				// With all set to false, a workbook another connection still holds stays open and
				// is written by that connection's close.
				writeWorkbooks(cursors, false);
			}
		}
	}

	/**
	 * Writes the changed workbooks of the tables to their files; the tables leave their pool. A
	 * workbook another connection holds is left open unless all is true.
	 */
	private static void writeWorkbooks(Object[] cursors, boolean all) throws SQLException {
		for (int i = 0; i < cursors.length; i++) {
			// Entries that are not ExcelTable objects are skipped, and an ExcelTable without a
			// fileHandle has nothing to write.
			if (cursors[i] instanceof ExcelTable) {
				ExcelTable table = (ExcelTable) cursors[i];
				ExcelDatabase workbook = table.fileHandle;
				// The workbook is closed, which writes it, before its table leaves the pool, so a
				// later open reads the written file.
				if (workbook != null && (all || !ExcelTable.isHeld(workbook))) {
					workbook.close();
					table.closeTable();
				}
			}
		}
	}

	/**
	 * The workbook of a table, for a statement that adds or removes a sheet: what this connection
	 * changed is written first, so the workbook is read as it stands.
	 */
	private ExcelDatabase openWorkbook(TableName table, boolean create) throws SQLException {
		// all is true, so every workbook this connection touched is written even if another
		// connection holds it; the target may be one of them.
		writeWorkbooks(openStatements.toArray(), true);
		// With create, resolution goes through resolveTableFile, so a missing workbook becomes a
		// new .xls path; otherwise getTableFile must find an existing one.
		return ExcelDatabase.open(6, create ? resolveTableFile(table, true) : getTableFile(table), 6, getConfig());
	}

	/**
	 * getTables and getColumns rows (BaseTable.collectMetadata) of the sheets whose names match,
	 * in the workbook named, else the connection's, else every workbook of the folder.
	 */
	protected void collectTableMetadata(int tableType, ObjectArrayList rows, String catalog, String schemaPattern, String tableNamePattern, String requiredTableType) throws SQLException {
		// The inherited rows are collected first, with an empty catalog replaced by the
		// connection's catalog.
		super.collectTableMetadata(tableType, rows, catalog != null && catalog.length() > 0 ? catalog : getConfig().catalog, schemaPattern, tableNamePattern, requiredTableType);
		ObjectArrayList workbooks = new ObjectArrayList();
		// An empty catalog counts as none. Catalog "book" searches only book, no catalog uses the
		// connection's workbook, and a folder connection with no catalog searches every workbook
		// getCatalogRows lists.
		if (catalog != null && catalog.length() > 0) {
			workbooks.add(catalog);
		} else if (getConfig().catalog != null) {
			workbooks.add(getConfig().catalog);
		} else {
			ObjectArrayList catalogs = getCatalogRows();
			for (int i = 0; i < catalogs.size(); i++) {
				String name = (String) ((Object[]) catalogs.get(i))[0];
				// The catalog row named by a dot in double quotes is not a workbook and is left
				// out.
				if (!"\".\"".equals(name)) {
					workbooks.add(name);
				}
			}
		}
		for (int i = 0; i < workbooks.size(); i++) {
			String workbook = (String) workbooks.get(i);
			String[] sheets = listSheets(findWorkbook(workbook, false));
			for (int j = 0; j < sheets.length; j++) {
				// Sheets whose names do not match tableNamePattern are never opened.
				if (!AbstractConnection.matchesPattern(sheets[j], tableNamePattern)) {
					continue;
				}
				// Each matching sheet is opened by workbook and sheet name and released in the
				// finally block, so a sheet that fails collectMetadata is not left open.
				BaseTable table = openTable(74, new TableName(workbook, null, sheets[j], null), 6, 0, false);
				try {
					BaseTable.collectMetadata(tableType, rows, table, workbook, null, requiredTableType);
				} finally {
					SqlExecutor.release(table, -1);
				}
			}
		}
	}

	private String[] listSheets(ConnectionInfo file) throws SQLException {
		ExcelDatabase database = ExcelDatabase.open(6, file, 6, getConfig());
		try {
			// Sheet names are read with the connection's charset, and the database is released
			// even if reading fails.
			return database.listNames(getConfig().charsetName);
		} finally {
			database.release(6, 0);
		}
	}

	protected ObjectArrayList getColumnRows(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		ObjectArrayList all = new ObjectArrayList();
		// Column rows are collected for every matching table and then filtered here by column
		// name.
		collectTableMetadata(BaseTable.COLUMN_ROWS, all, catalog, schema, table, null);
		ObjectArrayList rows = new ObjectArrayList(all.size());
		for (int i = 0; i < all.size(); i++) {
			// Index 3 is COLUMN_NAME, the fourth column of a DatabaseMetaData.getColumns row.
			if (AbstractConnection.matchesPattern((String) ((Object[]) all.get(i))[3], columnNamePattern)) {
				rows.add(all.get(i));
			}
		}
		return rows;
	}

	/** The types a sheet's cells hold, as DatabaseMetaData.getTypeInfo rows. */
	protected ObjectArrayList getTypeInfo() throws SQLException {
		ObjectArrayList rows = new ObjectArrayList(4);
		rows.add(typeRow("BOOLEAN", java.sql.Types.BOOLEAN, 1, null));
		rows.add(typeRow("DOUBLE", java.sql.Types.DOUBLE, 15, null));
		rows.add(typeRow("TIMESTAMP", java.sql.Types.TIMESTAMP, 23, "'"));
		rows.add(typeRow("VARCHAR", java.sql.Types.VARCHAR, 32767, "'"));
		return rows;
	}

	/**
	 * Builds a row in the column order DatabaseMetaData.getTypeInfo defines: 18 values from
	 * TYPE_NAME to NUM_PREC_RADIX. quote serves as both literal prefix and suffix, and only
	 * VARCHAR is case sensitive. Every type is nullable and searchable, with scale 0 to 0 and
	 * radix 10.
	 */
	private static Object[] typeRow(String name, int type, int precision, String quote) {
		Short nullable = Short.valueOf((short) java.sql.DatabaseMetaData.typeNullable);
		Short searchable = Short.valueOf((short) java.sql.DatabaseMetaData.typeSearchable);
		Short zero = Short.valueOf((short) 0);
		return new Object[] { name, Integer.valueOf(type), Integer.valueOf(precision), quote, quote, null, nullable, Boolean.valueOf(type == java.sql.Types.VARCHAR), searchable,
				Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, name, zero, zero, null, null, Integer.valueOf(10) };
	}

	// A sheet has no stored procedures of its own (views are the procedures), version columns or user types.

	protected ObjectArrayList getProcedureColumns(String catalog, String schema, String proc, String[] udtNames, String pattern) throws SQLException {
		return new ObjectArrayList(0);
	}

	/** The primary key rows of a sheet (AbstractConnection.getTableIndexRows), which has none. */
	protected ObjectArrayList getPrimaryKeyRows(String catalog, String schema, String table, String primaryKeyName) throws SQLException {
		return AbstractConnection.getTableIndexRows(51, false, this, getTableFile(new TableName(catalog, schema, table, null)), catalog, schema, table);
	}

	/** The index rows of a sheet (AbstractConnection.getTableIndexRows), which keeps none. */
	protected ObjectArrayList getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		return AbstractConnection.getTableIndexRows(52, unique, this, getTableFile(new TableName(catalog, schema, table, null)), catalog, schema, table);
	}

	/** The views of a workbook, or of the connection's when none is named. */
	protected ViewRegistry loadViewInfo(String schemaDir) throws SQLException {
		// An empty schemaDir counts as none, so the connection's workbook is used.
		return super.loadViewInfo(schemaDir != null && schemaDir.length() > 0 ? schemaDir : getConfig().catalog);
	}

	protected ObjectArrayList getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getIndexes(String catalog, String schema, String table, int pkFlag, boolean setDefault) throws SQLException {
		return new ObjectArrayList(0);
	}

	/**
	 * A sheet has no foreign keys, so the exported, imported and cross-reference lookups all
	 * return empty lists.
	 */
	protected ObjectArrayList getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getCrossReference(String parentCatalog, String parentSchema, String parentTable) throws SQLException {
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getProcedures(String tableSchema, String table, String catalogFilter) throws SQLException {
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getFunctionColumns(String procedureCatalog, String procedureSchema, String procedureNamePattern, String[] udtNames, String columnNamePattern, String catalogFilter) throws SQLException {
		return new ObjectArrayList(0);
	}

	protected ObjectArrayList getUdts(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		return new ObjectArrayList(0);
	}

	// Nothing calls importTable or loadTable. They end here.

	private static SQLException notYet(String statement) {
		// The error carries code 40960 and the statement text. For a TableName with catalog "book"
		// and name "Sheet1", the message reads "CREATE TABLE book.Sheet1 is not supported yet."
		return SQLState.SQLException(statement + " is not supported yet.", 40960);
	}

	protected int importTable(boolean ifNExists, TableName destTable, ObjectArrayList dataRows, ObjectArrayList[] lobDatas) throws SQLException {
		throw notYet("CREATE TABLE " + destTable);
	}

	protected int loadTable(boolean orReplace, TableName table, InputStream select) throws SQLException {
		throw notYet("LOAD TABLE " + table);
	}

	/**
	 * CREATE INDEX: a sheet keeps no index, so the index is not stored; the table must exist. The
	 * count is 0.
	 */
	protected int createIndex(boolean ifNExists, TableName table) throws SQLException {
		// The sheet is opened and released at once; no index is kept and no workbook is changed.
		SqlExecutor.release(openTable(74, table, 6, 0, false), -1);
		return 0;
	}

	/** DROP TABLE: the sheet leaves its workbook, which is written at once. */
	protected int dropTableObject(boolean ifExists, TableName destTable) throws SQLException {
		// With create false, openWorkbook needs the workbook to exist. The finally block closes,
		// and so writes, the workbook even when dropTable throws.
		ExcelDatabase database = openWorkbook(destTable, false);
		try {
			return database.dropTable(ifExists, destTable, 6, getConfig(), this);
		} finally {
			database.close();
		}
	}

	/**
	 * ALTER TABLE and RENAME of a sheet: its columns and its name change in its workbook, which is
	 * written at once.
	 */
	protected int alterTable(TableName table, com.valsalia.global.IntObjectMap changes) throws SQLException {
		// As with DROP TABLE, the workbook must already exist and is closed in the finally block
		// whatever alterTable does.
		ExcelDatabase database = openWorkbook(table, false);
		try {
			return database.alterTable(table, changes, getConfig(), this);
		} finally {
			database.close();
		}
	}

	/** How the titles of new columns are written: as their names are given (0). */
	public int getNameMode() {
		return 0;
	}

	/** CREATE TABLE without columns: a new empty sheet; the workbook is written at once. */
	protected int createTableObject(boolean ifNotExists, TableName destTable) throws SQLException {
		return createTableFromRows(ifNotExists, destTable, null, new ObjectArrayList(0));
	}

	/**
	 * MERGE TABLE: the rows of the tables of the spec, sheets of the merged table's workbook, are
	 * inserted into the merged table as POPULATE TABLE inserts them; the count is that of the rows
	 * inserted.
	 */
	protected int mergeTable(TableName mergedTable, MergeSpec mergeExpression) throws SQLException {
		int count = 0;
		for (int t = 0; t < mergeExpression.tables.size(); t++) {
			// Source sheets resolve in the merged table's catalog and schema, so they come from
			// its workbook.
			BaseTable source = openTable(74, new TableName(mergedTable.getCatalog(), mergedTable.getSchema(), (String) mergeExpression.tables.get(t), null), 6, 0, false);
			ObjectArrayList rows = new ObjectArrayList();
			try {
				// Rows are numbered from 1 up to getRowCount, and a row for which readRow gives
				// null is skipped.
				for (int r = 1; r <= source.getRowCount(); r++) {
					Object[] row = source.readRow(r);
					if (row != null) {
						// Each row is cut, or padded with nulls, to the source's column count.
						// With 3 columns, a 5-value row keeps its first 3 values and a 2-value row
						// gains a null. Every row of one source then has the same width, so
						// populateTable prepares one INSERT for it.
						rows.add(java.util.Arrays.copyOf(row, source.getColumnCount()));
					}
				}
			} finally {
				// The source is released before its rows are inserted, so it is no longer open
				// when the merged table is written.
				SqlExecutor.release(source, -1);
			}
			// Each source's count adds to the total; two sources of 4 and 6 rows give 10.
			count += populateTable(mergedTable, rows);
		}
		return count;
	}

	/**
	 * CREATE TABLE ... LIKE: a new sheet with the column titles, types and sizes of cloneTable, a
	 * sheet of the same workbook; the workbook is written at once.
	 */
	protected int createTableLike(boolean ifNExists, TableName newTable, String cloneTable, boolean strictly, PartitionSpec[] partitions) throws SQLException {
		ObjectArrayList columns = new ObjectArrayList();
		// The clone table is looked up in the new table's catalog and schema, so it must be a
		// sheet of the same workbook.
		BaseTable source = openTable(74, new TableName(newTable.getCatalog(), newTable.getSchema(), cloneTable, null), 6, 0, false);
		try {
			// Columns are indexed from 0. Their name, type and size are copied, but the rows of
			// cloneTable are not.
			for (int i = 0; i < source.getColumnCount(); i++) {
				com.valsalia.sql.ColumnDefinition column = new com.valsalia.sql.ColumnDefinition(source.getColumnName(i));
				column.setType(source.getColumnType(i));
				column.setLength(source.getColumnSize(i));
				columns.add(column);
			}
		} finally {
			// The clone is released before createTableFromRows runs openWorkbook, which writes
			// this connection's changed workbooks.
			SqlExecutor.release(source, -1);
		}
		return createTableFromRows(ifNExists, newTable, null, columns);
	}

	/**
	 * CREATE TABLE with column definitions (data): a new sheet whose title row holds the column
	 * names; the workbook is written at once. A sheet has no keys: pkNames makes no constraint.
	 */
	protected int createTableFromRows(boolean ifNExists, TableName newTable, String pkNames, ObjectArrayList data) throws SQLException {
		// With create true, a workbook that is not found becomes a new .xls file.
		ExcelDatabase database = openWorkbook(newTable, true);
		try {
			return database.createTable(ifNExists, newTable, data, null, getConfig(), this);
		} finally {
			database.close();
		}
	}

	/**
	 * POPULATE TABLE: each row of data (an Object[]) is inserted into the table, each value in the
	 * column of its place; the count is that of the rows inserted.
	 */
	protected int populateTable(TableName newTable, ObjectArrayList data) throws SQLException {
		// The catalog and the name are each put in double quotes and the schema is left out.
		// Catalog "book" with name "Sheet1" gives "book"."Sheet1", and no catalog gives "Sheet1".
		String target = (newTable.getCatalog() != null ? "\"" + newTable.getCatalog() + "\"." : "") + "\"" + newTable.getName() + "\"";
		int count = 0;
		java.sql.PreparedStatement insert = null;
		int width = -1;
		try {
			for (int r = 0; r < data.size(); r++) {
				Object[] row = (Object[]) data.get(r);
				// one INSERT serves the rows of its width
				if (row.length != width) {
					// A change of width closes the previous statement before preparing the next.
					// Widths 3, 3, 2 prepare VALUES (?, ?, ?) once for the first two rows and
					// VALUES (?, ?) for the third.
					if (insert != null) {
						insert.close();
					}
					StringBuilder sql = new StringBuilder("INSERT INTO ").append(target).append(" VALUES (");
					for (int i = 0; i < row.length; i++) {
						sql.append(i > 0 ? ", ?" : "?");
					}
					insert = prepareStatement(sql.append(')').toString());
					width = row.length;
				}
				for (int i = 0; i < row.length; i++) {
					// JDBC parameters count from 1, so row[0] binds parameter 1.
					insert.setObject(i + 1, row[i]);
				}
				// The count adds what each executeUpdate reports; empty data prepares nothing and
				// returns 0.
				count += insert.executeUpdate();
			}
		} finally {
			// The last statement prepared is closed even when an insert fails.
			if (insert != null) {
				insert.close();
			}
		}
		return count;
	}

	// The java.sql.Connection methods of JDBC 4 and later.

	public Clob createClob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createClob");
	}

	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createBlob");
	}

	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createNClob");
	}

	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException("createSQLXML");
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLFeatureNotSupportedException("createArrayOf");
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLFeatureNotSupportedException("createStruct");
	}

	public boolean isValid(int timeout) throws SQLException {
		// A negative timeout is rejected with code 139299. Any other value is not waited on, and
		// the closed state alone decides the answer.
		if (timeout < 0) {
			throw SQLState.SQLException("isValid: timeout " + timeout + " is below 0.", 139299);
		}
		return !isClosed();
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// On a closed connection the failure map names the one property with REASON_UNKNOWN, in
		// the form SQLClientInfoException takes.
		if (closed) {
			Map failed = new HashMap();
			failed.put(name, ClientInfoStatus.REASON_UNKNOWN);
			throw new SQLClientInfoException("Connection is closed", failed);
		}
		// A null value removes the name rather than storing null, which Properties would not
		// accept.
		if (value == null) {
			clientInfo.remove(name);
		} else {
			clientInfo.setProperty(name, value);
		}
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		// The set is replaced, not merged: clearing first drops every name the new properties
		// lack.
		clientInfo.clear();
		for (String name : properties.stringPropertyNames()) {
			setClientInfo(name, properties.getProperty(name));
		}
	}

	public String getClientInfo(String name) throws SQLException {
		checkClosed();
		return clientInfo.getProperty(name);
	}

	public Properties getClientInfo() throws SQLException {
		checkClosed();
		// A clone is returned so changes the caller makes do not reach the connection.
		return (Properties) clientInfo.clone();
	}

	/** A workbook has no schemas: setSchema is ignored and getSchema gives null. */
	public void setSchema(String schema) throws SQLException {
		checkClosed();
	}

	public String getSchema() throws SQLException {
		checkClosed();
		return null;
	}

	public void abort(Executor executor) throws SQLException {
		// Closes at once, on the calling thread, just as close() does.
		close();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		checkClosed();
		// The value is only stored; nothing here waits or times out by it.
		networkTimeout = milliseconds;
	}

	public int getNetworkTimeout() throws SQLException {
		checkClosed();
		return networkTimeout;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped, and any other interface fails with code
		// 139299. isWrapperFor answers by the same test.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SQLState.SQLException("Not a wrapper of " + iface.getName(), 139299);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
