/*
 * Answers JDBC metadata queries in two ways. Row queries fetch Object[] rows from the connection
 * and pass them through result, which names the columns from a comma-separated label list, types
 * each as INTEGER, SMALLINT, BOOLEAN or VARCHAR, and trims or pads every row to that width before
 * wrapping it in a QueryResult. Capability methods return fixed answers, except the product,
 * driver and version ones, which read the connection. Nothing is cached, so every call reflects
 * the connection as it is then.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.QueryResult;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The DatabaseMetaData of a connection: its rows come from the connection (AbstractConnection's
 * metadata rows, which the Excel connection gives for its workbooks and sheets) as read-only
 * result sets; the rest tells what the driver and its SQL can do.
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData {
	/**
	 * The only state: every row list and version number is asked of it anew on each call.
	 */
	private final AbstractConnection connection;

	/** The rows hold text as Strings, so the connection's charset (encoding) is not needed here. */
	public DatabaseMetaDataImpl(AbstractConnection connection, String encoding) {
		this.connection = connection;
	}

	/** A result set of the rows under labels; a column is an INTEGER when named in ints, a SMALLINT in shorts, else VARCHAR. */
	private ResultSet result(String labels, String ints, String shorts, ObjectArrayList rows) {
		// The order of labels fixes the column order, so the connection's rows must hold their
		// values in that same order.
		String[] names = labels.split(",");
		int[] types = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			// Names are wrapped in commas before searching so one name cannot match inside
			// another: ",TYPE," is not found in ",DATA_TYPE,", so TYPE is typed only where listed
			// itself.
			String n = "," + names[i] + ",";
			// A column literally named BOOLEAN is the only boolean one; every other name missing
			// from ints and shorts is VARCHAR.
			types[i] = ("," + ints + ",").indexOf(n) >= 0 ? Types.INTEGER : ("," + shorts + ",").indexOf(n) >= 0 ? Types.SMALLINT : ("BOOLEAN".equals(names[i]) ? Types.BOOLEAN : Types.VARCHAR);
		}
		// A null rows list gives an empty result that still carries all labels, which is how the
		// unsupported queries further down answer.
		List<Object[]> list = new ArrayList<Object[]>(rows == null ? 0 : rows.size());
		for (int i = 0; rows != null && i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			Object[] cut = new Object[names.length];
			// Each row is copied into an array of exactly the label count: longer rows are cut and
			// shorter ones padded with null. A 3-value row under 4 labels gets a null fourth
			// column, and the 24 values of a COLUMN_ROWS row fill the 24 getColumns labels.
			System.arraycopy(row, 0, cut, 0, Math.min(row.length, cut.length));
			list.add(cut);
		}
		return new QueryResult(names, types, new String[names.length], list);
	}

	public Connection getConnection() throws SQLException {
		// Returns the owning connection itself.
		return connection;
	}

	// Rows of the database.

	public ResultSet getCatalogs() throws SQLException {
		return result("TABLE_CAT", "", "", connection.getCatalogRows());
	}

	public ResultSet getSchemas() throws SQLException {
		// The no-argument form asks for every schema by passing null for catalog and pattern.
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		return result("TABLE_SCHEM,TABLE_CATALOG", "", "", connection.getSchemaRows(catalog, schemaPattern));
	}

	public ResultSet getTableTypes() throws SQLException {
		return result("TABLE_TYPE", "", "", connection.getTableTypes());
	}

	private static final String TABLES = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION";

	/** The sheets (and views) whose names match, of the types asked for (all for null). */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		ObjectArrayList rows = new ObjectArrayList();
		// With no types the connection is asked once, unfiltered; otherwise once for each type,
		// with the same list each time, so the rows of all types end up together in the order the
		// types were requested.
		if (types == null) {
			connection.collectTableMetadata(BaseTable.TABLE_ROWS, rows, catalog, schemaPattern, tableNamePattern, null);
		} else {
			for (int i = 0; i < types.length; i++) {
				connection.collectTableMetadata(BaseTable.TABLE_ROWS, rows, catalog, schemaPattern, tableNamePattern, types[i]);
			}
		}
		// TABLES holds the ten getTables labels in the order BaseTable.collectMetadata fills a
		// TABLE_ROWS row.
		return result(TABLES, "", "", rows);
	}

	/** The columns of the sheets whose names match: each column the title row names. */
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		// DATA_TYPE, COLUMN_SIZE, ORDINAL_POSITION and the other counts become INTEGER and
		// SOURCE_DATA_TYPE becomes SMALLINT; the rest, nulls included, are VARCHAR.
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN",
				"DATA_TYPE,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION", "SOURCE_DATA_TYPE",
				connection.getColumnRows(catalog, schemaPattern, tableNamePattern, columnNamePattern));
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		// KEY_SEQ is the only SMALLINT column; the fourth argument to getPrimaryKeyRows is always
		// null here.
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ,PK_NAME", "", "KEY_SEQ", connection.getPrimaryKeyRows(catalog, schema, table, null));
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		// CARDINALITY and PAGES are INTEGER, while TYPE and ORDINAL_POSITION are SMALLINT.
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,ORDINAL_POSITION,COLUMN_NAME,ASC_OR_DESC,CARDINALITY,PAGES,FILTER_CONDITION", "CARDINALITY,PAGES", "TYPE,ORDINAL_POSITION",
				connection.getIndexInfo(catalog, schema, table, unique, approximate));
	}

	/**
	 * One layout shared by the imported, exported and cross-reference queries, so all three give
	 * result sets with the same columns.
	 */
	private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME,DEFERRABILITY";
	/**
	 * The sequence, rule and deferrability columns are SMALLINT; no key column is INTEGER, hence
	 * the empty ints argument below.
	 */
	private static final String KEY_SHORTS = "KEY_SEQ,UPDATE_RULE,DELETE_RULE,DEFERRABILITY";

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return result(KEYS, "", KEY_SHORTS, connection.getImportedKeys(catalog, schema, table));
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return result(KEYS, "", KEY_SHORTS, connection.getExportedKeys(catalog, schema, table));
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return result(KEYS, "", KEY_SHORTS, connection.getCrossReference(parentCatalog, parentSchema, parentTable));
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		// The connection gives one row or null; null yields an empty result instead of a row of
		// nulls.
		ObjectArrayList rows = new ObjectArrayList(1);
		Object[] row = connection.getRowIdColumns(catalog, schema, table);
		if (row != null) {
			rows.add(row);
		}
		return result("SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN", "DATA_TYPE,COLUMN_SIZE,BUFFER_LENGTH", "SCOPE,DECIMAL_DIGITS,PSEUDO_COLUMN", rows);
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		// Same labels and types as getBestRowIdentifier, but here the connection supplies the
		// whole row list.
		return result("SCOPE,COLUMN_NAME,DATA_TYPE,TYPE_NAME,COLUMN_SIZE,BUFFER_LENGTH,DECIMAL_DIGITS,PSEUDO_COLUMN", "DATA_TYPE,COLUMN_SIZE,BUFFER_LENGTH", "SCOPE,DECIMAL_DIGITS,PSEUDO_COLUMN", connection.getVersionColumns(catalog, schema, table));
	}

	public ResultSet getTypeInfo() throws SQLException {
		// DATA_TYPE, PRECISION and the radix are INTEGER; NULLABLE, SEARCHABLE and the scale
		// limits are SMALLINT.
		return result("TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE,CASE_SENSITIVE,SEARCHABLE,UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX",
				"DATA_TYPE,PRECISION,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX", "NULLABLE,SEARCHABLE,MINIMUM_SCALE,MAXIMUM_SCALE", connection.getTypeInfo());
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,NUM_INPUT_PARAMS,NUM_OUTPUT_PARAMS,NUM_RESULT_SETS,REMARKS,PROCEDURE_TYPE", "", "NUM_INPUT_PARAMS,NUM_OUTPUT_PARAMS,NUM_RESULT_SETS,PROCEDURE_TYPE",
				connection.getProcedureRows(catalog, schemaPattern, procedureNamePattern));
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		// Procedure and function columns share typing: DATA_TYPE, PRECISION and LENGTH are
		// INTEGER, COLUMN_TYPE, SCALE, RADIX and NULLABLE are SMALLINT.
		return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS", "DATA_TYPE,PRECISION,LENGTH", "COLUMN_TYPE,SCALE,RADIX,NULLABLE",
				connection.getProcedureColumnRows(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		return result("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE,SPECIFIC_NAME", "", "FUNCTION_TYPE", connection.getProcedures(schemaPattern, functionNamePattern, catalog));
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		return result("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SPECIFIC_NAME",
				"DATA_TYPE,PRECISION,LENGTH,CHAR_OCTET_LENGTH,ORDINAL_POSITION", "COLUMN_TYPE,SCALE,RADIX,NULLABLE",
				connection.getFunctionColumns(catalog, schemaPattern, functionNamePattern, null, columnNamePattern, catalog));
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		return result("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,CLASS_NAME,DATA_TYPE,REMARKS,BASE_TYPE", "DATA_TYPE", "BASE_TYPE", connection.getUdts(catalog, schemaPattern, typeNamePattern, types));
	}

	// A sheet has no privileges, super types, attributes, client properties or pseudo columns.

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		// Each of these passes null rows, so the result is empty but keeps the standard labels and
		// types for callers that read column names.
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE", "", "", null);
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE", "", "", null);
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		return result("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME", "", "", null);
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,SUPERTABLE_NAME", "", "", null);
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		return result("TYPE_CAT,TYPE_SCHEM,TYPE_NAME,ATTR_NAME,DATA_TYPE,ATTR_TYPE_NAME,ATTR_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,REMARKS,ATTR_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE",
				"DATA_TYPE,ATTR_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,NULLABLE,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,ORDINAL_POSITION", "SOURCE_DATA_TYPE", null);
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		// MAX_LEN is the only INTEGER column; the rest are VARCHAR.
		return result("NAME,MAX_LEN,DEFAULT_VALUE,DESCRIPTION", "MAX_LEN", "", null);
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE,COLUMN_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,COLUMN_USAGE,REMARKS,CHAR_OCTET_LENGTH,IS_NULLABLE", "DATA_TYPE,COLUMN_SIZE,DECIMAL_DIGITS,NUM_PREC_RADIX,CHAR_OCTET_LENGTH", "", null);
	}

	// The driver and the product.

	public String getURL() throws SQLException {
		// The URL is whatever the connection's toString gives.
		return connection.toString();
	}

	public String getUserName() throws SQLException {
		// No user name is reported.
		return null;
	}

	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	public String getDatabaseProductName() throws SQLException {
		// The connection's dialect index selects a row of SQLState.Driver_Infos, whose first entry
		// is the product name.
		return SQLState.Driver_Infos[connection.getDialectIndex()][0];
	}

	public String getDatabaseProductVersion() throws SQLException {
		// Joined as major.minor, so 3 and 1 give "3.1".
		return connection.getProductMajor() + "." + connection.getProductMinor();
	}

	public String getDriverName() throws SQLException {
		return connection.getDriverName();
	}

	public String getDriverVersion() throws SQLException {
		// Built the same way from the driver's numbers.
		return connection.getDriverMajor() + "." + connection.getDriverMinor();
	}

	public int getDriverMajorVersion() {
		return connection.getDriverMajor();
	}

	public int getDriverMinorVersion() {
		return connection.getDriverMinor();
	}

	public int getDatabaseMajorVersion() throws SQLException {
		return connection.getProductMajor();
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return connection.getProductMinor();
	}

	public int getJDBCMajorVersion() throws SQLException {
		// Together with the minor version below, reports JDBC 4.2.
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 2;
	}

	public boolean allProceduresAreCallable() throws SQLException {
		return true;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		// Only nullsAreSortedLow is true, so nulls count as lower than any value and their place
		// follows the sort direction rather than a fixed start or end.
		return true;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	public boolean usesLocalFiles() throws SQLException {
		// Data lives in local files, though not one file for each table.
		return true;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		// Unquoted and quoted identifiers alike are reported as case-insensitive yet stored in the
		// case written.
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return true;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	public String getIdentifierQuoteString() throws SQLException {
		// Identifiers are quoted with double quotes, the same quote ConstraintHelper writes around
		// table and column names.
		return "\"";
	}

	public String getSQLKeywords() throws SQLException {
		// An empty string here and in the function lists below means no extra keywords or function
		// names are announced.
		return "";
	}

	public String getNumericFunctions() throws SQLException {
		return "";
	}

	public String getStringFunctions() throws SQLException {
		return "";
	}

	public String getSystemFunctions() throws SQLException {
		return "";
	}

	public String getTimeDateFunctions() throws SQLException {
		return "";
	}

	public String getSearchStringEscape() throws SQLException {
		// A backslash escapes _ and % in the name patterns of the row queries.
		return "\\";
	}

	public String getExtraNameCharacters() throws SQLException {
		// Dollar sign and space may appear in unquoted names besides letters, digits and
		// underscore.
		return "$ ";
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return true;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return true;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	public boolean supportsConvert() throws SQLException {
		// No CONVERT support is claimed, for any pair of types either.
		return false;
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return true;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		// Correlation names are allowed but need not differ from the table names.
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return true;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return true;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return true;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return true;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return true;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		// Every column is nullable, matching the columnNullable BaseTable.collectMetadata reports
		// for each column.
		return false;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		// Only the minimum ODBC grammar is claimed; no core, extended or ANSI-92 level.
		return true;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		// Outer joins are claimed only in limited form, without full outer joins.
		return false;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return true;
	}

	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	public String getCatalogTerm() throws SQLException {
		// Catalogs are called workbooks and come first in a qualified name, before a dot, e.g.
		// book.sheet.
		return "workbook";
	}

	public boolean isCatalogAtStart() throws SQLException {
		return true;
	}

	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		// Schema names may appear in no kind of statement.
		return false;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		// Catalog names are allowed only in data manipulation and table definitions.
		return true;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		// No positioned updates or deletes, SELECT FOR UPDATE or subqueries of any kind are
		// claimed.
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return false;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return false;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return false;
	}

	public boolean supportsUnion() throws SQLException {
		// Both UNION and UNION ALL are allowed.
		return true;
	}

	public boolean supportsUnionAll() throws SQLException {
		return true;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		// Cursors and statements stay open across commit and rollback, matching the
		// HOLD_CURSORS_OVER_COMMIT default below.
		return true;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return true;
	}

	public int getMaxBinaryLiteralLength() throws SQLException {
		// In the JDBC getMax methods 0 means no limit or an unknown one, which is the answer for
		// most limits here.
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		// A character literal may hold at most 32767 characters.
		return 32767;
	}

	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		// One of only two fixed limits besides the literal length: the column count here and the
		// table name length below.
		return 16384;
	}

	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		// A table name may hold at most 31 characters.
		return 31;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		// The default is TRANSACTION_NONE (0), which AbstractConnection's factories map to the
		// base table, index and blob classes.
		return Connection.TRANSACTION_NONE;
	}

	public boolean supportsTransactions() throws SQLException {
		// Transactions cover data manipulation only; a data definition statement commits the open
		// transaction.
		return true;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return true;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return true;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		// Every result set is read-only, whatever its type.
		return concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		// Changes made after a result set opened are neither seen nor flagged, whether by its own
		// statement or by others.
		return false;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean supportsBatchUpdates() throws SQLException {
		// Batch updates, savepoints and generated keys are announced; named parameters are not.
		return true;
	}

	public boolean supportsSavepoints() throws SQLException {
		return true;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return true;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return true;
	}

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		// Both holdabilities are accepted; HOLD_CURSORS_OVER_COMMIT is the default.
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getResultSetHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public int getSQLStateType() throws SQLException {
		// SQLState values follow the SQL standard kind.
		return DatabaseMetaData.sqlStateSQL;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException {
		// Row ids are not supported, so no ROWID type is offered.
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return false;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	/** Scrolling reads the rows of the query as they were when it ran. */
	public boolean supportsResultSetType(int type) throws SQLException {
		// TYPE_SCROLL_SENSITIVE is the one result set type refused.
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		// All five JDBC isolation levels are accepted, matching the modes AbstractConnection's
		// factories map onto their three class variants.
		return level == Connection.TRANSACTION_NONE || level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_REPEATABLE_READ
				|| level == Connection.TRANSACTION_SERIALIZABLE;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped; it wraps nothing it could hand on.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SQLState.SQLException("Not a wrapper of " + iface.getName(), 139299);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Agrees with unwrap: true exactly when unwrap would return instead of throwing.
		return iface.isInstance(this);
	}
}
