/*
 * Implements the shared JDBC Connection behaviour for a file-based SQL driver: creating and
 * tracking statements, controlling transactions through a TransactionalConnection, parsing and
 * caching SQL, and running parsed statements by their type. Subclasses supply the storage-specific
 * parts, such as opening tables, building metadata rows and carrying out DDL. Execution enters
 * through runSingle or runBatch, passes to dispatchExecute for caller-type checks and
 * parameter-row loops, and then to executeByType, which calls SqlExecutor or the abstract hooks.
 * Views are kept per catalog in a ViewRegistry that is loaded from a text file of CREATE VIEW
 * statements and rewritten when views change. Shared state includes the statements list (guarded
 * by its own monitor), the SQL result cache with its lazily created scheduler, a table-file cache
 * and a static per-dialect call counter.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.FileAccess;
import com.valsalia.concurrent.Flusher;
import com.valsalia.concurrent.Handle;
import com.valsalia.concurrent.TempFile;
import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.GlobalConstants;
import com.valsalia.global.HashCache;
import com.valsalia.global.IntBytes;
import com.valsalia.global.IntList;
import com.valsalia.global.MergeSpec;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.Scheduler;
import com.valsalia.global.ValueCodec;
import com.valsalia.sort.ExpressionUtil;
import com.valsalia.sort.FunctionExpression;
import com.valsalia.sort.ParameterExpression;
import com.valsalia.sql.common.BaseConnection;
import com.valsalia.sql.common.ConnectionEventHandler;
import com.valsalia.sql.common.QueryResult;
import com.valsalia.sql.common.SavepointFactory;
import com.valsalia.sql.common.TableName;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public abstract class AbstractConnection extends BaseConnection implements Connection {
	/**
	 * Static, so the counts are shared by every connection in the JVM; indexed by config.dialect
	 * and sized by SQLState.Driver_Infos. The counts grow only when config.trial is set.
	 */
	private static int[] callCounts = new int[SQLState.Driver_Infos.length];
	private static final String informationSchemaName = "INFORMATION_SCHEMA";
	/**
	 * Holds the autoCommit flag, isolation mode, holdability, read-only flag and pending
	 * operations that most methods here read or change; finalize sets it to null.
	 */
	protected TransactionalConnection transaction;
	/**
	 * Filled from the Properties passed to the constructor; later handed to the CSV and XML
	 * writers for SELECT INTO OUTFILE.
	 */
	private StyleRecord connectionProps = new StyleRecord();
	/**
	 * One parser per connection; parseSql locks on it because a parse and the read of its result
	 * are two separate calls.
	 */
	private SqlParser sqlParser;
	/**
	 * Built on first getMetaData call and reset to null by close.
	 */
	private transient DatabaseMetaData metaData = null;
	private SQLWarning warnings = null;
	/**
	 * Separate lock for the warning chain, so adding or clearing warnings does not wait on the
	 * connection monitor held during execution.
	 */
	private Object warningLock = new Object();
	private Map typeMap = null;
	/**
	 * In server mode this holds the Statement objects themselves; otherwise it holds
	 * WeakReferences to them, so readers must unwrap each entry with the same serverMode test.
	 * Scans run from the end, so newest entries come first.
	 */
	private ObjectArrayList statements = new ObjectArrayList(100);
	/**
	 * Created on first need, under the resultCache lock, by scheduleTask or createTimeout.
	 */
	private transient Scheduler taskScheduler = null;
	/**
	 * Maps SQL text to its SqlCache. getCachedSql removes an entry while it is in use, and
	 * scheduleTask puts it back.
	 */
	private HashCache resultCache = new HashCache();
	/**
	 * One-slot holder reused for every insert to pass in the generated-key request and receive a
	 * key ResultSet; sharing it is only sound because runSingle and runBatch are synchronized on
	 * the connection.
	 */
	private Object[] callOutput = new Object[1];
	/**
	 * Maps a schema directory ("" for null) to its ViewRegistry, which loadViewInfo fills.
	 */
	private HashCache viewCache = new HashCache(16, true);
	/**
	 * Suffix of the view-definition file built by loadViewInfo.
	 */
	private static final String viewDirName = "vws";
	/**
	 * Child name used for the view file when the schema path is a directory rather than a file.
	 */
	private static final String hdbViewDirName = "hdbview";
	/**
	 * Maps a table's path string to its resolved ConnectionInfo; getTableFile clears it completely
	 * once it holds more than 300 entries.
	 */
	private HashCache tableFileCache = new HashCache();

	protected BufferConfig getConfig() {
		return this.config;
	}

	/** The changes the transaction holds that are not committed yet. */
	protected int pendingChanges() {
		// openTable reads this: any count above zero forces bufferPool to 1.
		return this.transaction.pendingOperations.size();
	}

	protected abstract String getProductType();

	/**
	 * config is set to null by finalize, so the NullPointerException catch lets toString still
	 * return a value afterwards.
	 */
	public String toString() {
		try {
			return this.config.url;
		} catch (NullPointerException ex) {
			return "";
		}
	}

	/**
	 * Puts each open TableCursor into the StatementGroup of its TableData, adding new groups to
	 * the caller's vector. Null cursors and cursors whose getTable throws are skipped. The
	 * caller's existing groups are reused, so calling twice with the same vector adds each cursor
	 * twice.
	 */
	public void groupStatementsByTable(Vector groups) {
		synchronized (this.openStatements) {
			for (int i = 0; i < this.openStatements.size(); i++) {
				TableCursor statement = (TableCursor) this.openStatements.elementAt(i);
				if (statement == null) {
					continue;
				}
				TableData ct;
				try {
					ct = statement.getTable();
				} catch (SQLException e) {
					continue;
				}
				StatementGroup g = null;
				// Tables are compared by reference. The loop does not stop at the first hit, so if
				// several groups hold the same table the last one wins.
				for (int j = 0; j < groups.size(); j++) {
					StatementGroup temp = (StatementGroup) groups.elementAt(j);
					if (ct == temp.table) {
						g = temp;
					}
				}
				if (g == null) {
					g = new StatementGroup(ct);
					groups.addElement(g);
				}
				g.cursors.addElement(statement);
			}
		}
	}

	/**
	 * When the opened table turns out not to be updatable, it is released with -1 before the
	 * exception, so the failed request does not leave it open.
	 */
	public UpdatableTable getUpdatableTable(final int statementType, final TableName tableName, final int openMode, final int bufferPool, final boolean readonly) throws SQLException {
		BaseTable table = openTable(statementType, tableName, openMode, bufferPool, readonly);
		if (table instanceof UpdatableTable) {
			return (UpdatableTable) table;
		}
		SqlExecutor.release(table, -1);
		throw SQLState.SQLException(new StringBuffer().append("Got an readonly table but wish to get an updatable table ").append(tableName.getName()).toString(), 147456);
	}

	/**
	 * Opens a table for a statement of the given type. INFORMATION_SCHEMA tables come first, then
	 * a fresh open or the reuse of a cursor the transaction already holds, and in manual-commit
	 * mode the new cursor may be locked and registered with the transaction.
	 */
	protected BaseTable openTable(int statementType, TableName table, final int openMode, int bufferPool, final boolean readOnly) throws SQLException {
		if (this.pendingChanges() > 0) {
			// Once the transaction has uncommitted work, every table is opened with buffer pool 1,
			// whatever the caller asked for.
			bufferPool = 1;
		}
		// The schema name is matched ignoring case. When InformationSchemaTable.open returns null,
		// the request falls through to the normal file lookup.
		if (informationSchemaName.equalsIgnoreCase(table.getSchema())) {
			//如果是虚拟的表信息，例如数据库列表信息等，直接返回这个虚拟的对象
			InformationSchemaTable virtualTb = InformationSchemaTable.open(this, table);
			if (virtualTb != null) {
				return virtualTb;
			}
		}

		ConnectionInfo tableFile = this.getTableFile(table);
		BaseTable resultTable;
		// With TRANSACTION_NONE and a negative cacheTimeout, each call opens the table anew and
		// never looks up or registers a transaction cursor.
		if (this.transaction.transactionMode == Connection.TRANSACTION_NONE && this.getConfig().cacheTimeout < 0) {
			resultTable = this.openTableImpl(this.transaction, tableFile, table, openMode, bufferPool, readOnly);
			if (resultTable instanceof UpdatableTable) {
				this.doTransaction(300, ((UpdatableTable) resultTable).cursor);
			}
		} else {
			// Otherwise a cursor the transaction already holds for the same table name and file is
			// reused before anything new is opened.
			TableCursor cs = this.transaction.findStatement(table, tableFile);
			if (cs == null) {
				resultTable = this.openTableImpl(this.transaction, tableFile, table, openMode, bufferPool, readOnly);
				if (resultTable instanceof UpdatableTable) {
					UpdatableTable utb = (UpdatableTable) resultTable;
					this.doTransaction(300, utb.cursor);
					// In manual-commit mode only statement types 73, 75, 76 and 77 reach the lock
					// and register step, and type 74 does too when cacheTimeout is zero or more.
					// Example: type 74 with cacheTimeout -1 returns at once, unlocked and
					// unregistered; any other type also returns at once.
					if (!this.transaction.autoCommit) {
						switch (statementType) {
						case 73:
						case 75:
						case 76:
						case 77:
							break;
						case 74:
							if (this.getConfig().cacheTimeout < 0) {
								return resultTable;
							}
							break;
						default:
							return resultTable;
						}
						// The cursor is locked before it is registered, so a later openTable for
						// the same table finds it through findStatement already locked.
						utb.cursor.lock();
						this.transaction.registerStatement(utb.cursor);
					}
				}
			} else {
				// Reuses the transaction's cursor through the subclass, passing the table's type
				// string instead of the TableName.
				resultTable = this.openCursorTable(cs, table.getType(), openMode, bufferPool, readOnly);
			}
		}
		return resultTable;
	}

	/**
	 * Static metadata helpers below call this with a null transaction, so implementations must
	 * accept that.
	 */
	protected abstract BaseTable openTableImpl(TransactionalConnection transaction, ConnectionInfo file, TableName table, int openMode, int bufferPool, boolean readOnly) throws SQLException;
	protected abstract UpdatableTable openCursorTable(TableCursor statement, String tableType, int openMode, int bufferPool, boolean readOnly) throws SQLException;

	/*
	 * Finds an open statement of the requested type, newest first.
	 */
	public StatementImpl findStatement(int requestedType) {
		// Newest statements are checked first. In non-server mode a cleared WeakReference yields
		// null, which fails the instanceof test and is skipped.
		synchronized (this.statements) {
			for (int i = this.statements.size() - 1; i >= 0; i--) {
				Statement s = null;
				if (this.config.serverMode) {
					s = (Statement) this.statements.get(i);
				} else {
					s = (Statement) ((WeakReference) this.statements.get(i)).get();
				}
				if (s instanceof StatementImpl && ((StatementImpl) s).getStatementType() == requestedType) {
					return (StatementImpl) s;
				}
			}
			return null;
		}
	}

	/*
	 * conn创建是传入的一些参数配置
	 */
	public StyleRecord getConnectionProps() {
		return this.connectionProps;
	}

	/**
	 * The constructor builds the transaction before anything else, because the statement and
	 * commit methods all go through it.
	 */
	protected AbstractConnection(final BufferConfig config, final Properties properties, final ConnectionEventHandler connectionNotificationHandler) throws SQLException {
		super(config, properties, connectionNotificationHandler);
		this.transaction = new TransactionalConnection(this);

		// In server mode with a 4096 block size, idleTimeout is raised to at least 300000 and
		// cacheTimeout to at least 30000. These writes change the config object passed in.
		// Example: a cacheTimeout of 5000 becomes 30000, and 60000 stays.
		if (config.serverMode && config.blockSize == 4096) {
			if (config.idleTimeout < 300000) {
				config.idleTimeout = 300000;
			}
			if (config.cacheTimeout < 30000) {
				config.cacheTimeout = 30000;
			}
		}

		this.sqlParser = new SqlParser(config);
		// Dialect 10 alone gets parser aliasLevel 5.
		if (config.dialect == 10) {
			this.sqlParser.options.aliasLevel = 5;
		}
		// properties may be null, in which case connectionProps stays empty.
		if (properties != null) {
			this.connectionProps.load(properties);
		}
	}

	/**
	 * The shorter prepareCall overloads default to forward-only, read-only and the transaction's
	 * current holdability.
	 */
	public CallableStatement prepareCall(String s) throws SQLException {
		return this.prepareCall(s, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public CallableStatement prepareCall(String s, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.prepareCall(s, resultSetType, resultSetConcurrency, this.transaction.holdability);
	}

	public CallableStatement prepareCall(String s, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// checkClosed runs before construction, so a closed connection never registers a new
		// statement.
		this.checkClosed();
		CallableStatementImpl stmt = new CallableStatementImpl(this, s, resultSetType, resultSetConcurrency, resultSetHoldability);
		this.registerStatement(stmt);
		return stmt;
	}

	public String nativeSQL(String jdbcSQL) throws SQLException {
		return jdbcSQL;
	}

	/**
	 * Acts only when the flag actually changes, and commits pending work under the old setting
	 * first.
	 */
	public void setAutoCommit(final boolean autoCommit) throws SQLException {
		synchronized (this) {
			this.checkClosed();
			if (this.transaction.autoCommit != autoCommit) {
				this.commit();
				this.transaction.autoCommit = autoCommit;
				// Setting isolation here moves the mode off TRANSACTION_NONE. setIsolationState
				// forces autoCommit back to true for NONE, and openTable and runSingle treat NONE
				// as non-transactional.
				if (!autoCommit && this.transaction.transactionMode == Connection.TRANSACTION_NONE) {
					this.setIsolationState(Connection.TRANSACTION_READ_UNCOMMITTED);
				}
			}
		}
	}

	public boolean getAutoCommit() throws SQLException {
		synchronized (this) {
			this.checkClosed();
			return this.transaction.autoCommit;
		}
	}

	/**
	 * The transaction is committed under the connection monitor, and then each live statement gets
	 * onCommit under the statements lock, newest first, so only one lock is held at a time. Each
	 * new failure has the previous one attached as its next exception, so the exception thrown is
	 * the last failure with earlier ones chained. Warnings are cleared even when something failed.
	 */
	public void commit() throws SQLException {
		SQLException e = null;
		synchronized (this) {
			this.checkClosed();
			try {
				this.transaction.commit();//Commit happens before closing statements
			} catch (SQLException e0) {
				e = e0;
			}
		}
		synchronized (this.statements) {
			for (int i = this.statements.size() - 1; i >= 0; i--) {
				// Entries are unwrapped by the current serverMode, matching how registerStatement
				// stored them.
				StatementImpl s = (StatementImpl) (this.config.serverMode ? this.statements.get(i) : ((WeakReference) this.statements.get(i)).get());
				if (s != null) {
					try {
						s.onCommit();
					} catch (SQLException e0) {
						e0.setNextException(e);
						e = e0;
					}
				}
			}
			this.clearWarnings();
		}
		if (e != null) {
			throw e;
		}
	}

	/**
	 * Unlike commit, statements get no callback here. The failure is captured inside the monitor
	 * and thrown only after it is released.
	 */
	public void rollback() throws SQLException {
		SQLException e = null;
		synchronized (this) {
			this.checkClosed();
			try {
				this.transaction.rollback();
			} catch (SQLException ex) {
				e = ex;
			}
		}
		if (e != null) {
			throw e;
		}
	}

	/**
	 * A null name means a full rollback, as ROLLBACK without a savepoint parses to. An empty name
	 * is rejected, and named rollbacks are refused in auto-commit mode.
	 */
	protected void rollbackTo(final String savepointName) throws SQLException {
		if (savepointName == null) {
			this.rollback();
			return;
		}
		if (savepointName.length() == 0) {
			throw SQLState.SQLException("savepoint name is null", 270337);
		}

		SQLException e = null;
		synchronized (this) {
			this.checkClosed();
			if (this.transaction.autoCommit) {
				throw SQLState.SQLException("connection is autocommit", 139299);
			}
			try {
				this.transaction.rollbackToSavepoint(savepointName);
			} catch (SQLException ex) {
				e = ex;
			}
		}
		if (e != null) {
			throw e;
		}
	}

	/**
	 * Rejects null or empty names and auto-commit mode, then passes the name to verifySavepoint,
	 * whose failure is thrown after the monitor is released.
	 */
	protected void releaseSavepointName(String savepointName) throws SQLException {
		if (savepointName == null || savepointName.length() == 0) {
			throw SQLState.SQLException("savepoint name is null", 270337);
		}
		SQLException e = null;
		synchronized (this) {
			this.checkClosed();
			if (this.transaction.autoCommit) {
				throw SQLState.SQLException("connection is autocommit", 139299);
			}
			try {
				this.transaction.verifySavepoint(savepointName);
			} catch (SQLException ex) {
				e = ex;
			}
		}
		if (e != null) {
			throw e;
		}
	}

	/**
	 * Unnamed savepoint: setSavepoint gets null. It is refused in auto-commit mode.
	 */
	protected TransactionSavepoint beginSavepoint() throws SQLException {
		synchronized (this) {
			this.checkClosed();
			if (this.transaction.autoCommit) {
				throw SQLState.SQLException("connection is autocommit", 139299);
			}
			return this.transaction.setSavepoint(null);
		}
	}

	/**
	 * Same as beginSavepoint except that a null or empty name is rejected before any lock is
	 * taken.
	 */
	protected TransactionSavepoint beginNamedSavepoint(String name) throws SQLException {
		if (name == null || name.length() == 0) {
			throw SQLState.SQLException("savepoint name is null", 270337);
		}
		synchronized (this) {
			this.checkClosed();
			if (this.transaction.autoCommit) {
				throw SQLState.SQLException("connection is autocommit", 139299);
			}
			return this.transaction.setSavepoint(name);
		}
	}

	/**
	 * Checks the closed flag twice, outside and inside the monitor, so only one caller does the
	 * work. The steps are: mark closed, expire all cached SQL, roll back, release transaction
	 * resources in finally, close every statement, then clear warnings, drop metadata, notify the
	 * listener and rethrow the chained failure.
	 */
	public void close() throws SQLException {
		if (this.closed) {
			return;
		}
		synchronized (this) {
			if (this.closed) {
				return;
			}
			this.closed = true;
			this.flushCache();
			SQLException e = null;
			try {
				this.transaction.rollback();//rollback happens before closing statements
			} catch (SQLException e0) {
				e = e0; // will be thrown later
			} finally {
				this.transaction.releaseResources();
			}
			try {
				synchronized (this.statements) {
					// The index is re-read from the list size on each pass, so the loop stays
					// correct even if closing a statement shrinks the list.
					for (int i = this.statements.size() - 1; i >= 0; i = this.statements.size() - 1) {
						Statement s = (Statement) (this.config.serverMode ? this.statements.get(i) : ((WeakReference) this.statements.get(i)).get());
						// The entry is removed before close is called, so a statement whose close
						// throws is still taken off the list.
						this.statements.removeAt(i);
						if (s != null) {
							try {
								s.close();
							} catch (SQLException e0) {
								e0.setNextException(e);
								e = e0; // will be thrown later
							}
						}
					}
				}
			} finally {
				this.clearWarnings();
				this.metaData = null;

				if (this.listener != null) {
					// The listener is told of the close with event 201 before any collected
					// failure is thrown.
					this.doTransaction(201, this);
				}
				if (e != null) {
					throw e;
				}
			}
		}
	}

	/**
	 * After close, the fields are set to null. toString catches the resulting NullPointerException
	 * on config.
	 */
	protected void finalize() {
		try {
			this.close();
		} catch (SQLException e) {
			// Can do nothing
		}
		this.statements = null;
		this.config = null;
		this.transaction = null;
	}

	public boolean isClosed() throws SQLException {
		return this.closed;
	}

	/**
	 * Built lazily with the connection's charset and then reused until close.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		this.checkClosed();
		if (this.metaData == null) {
			this.metaData = new DatabaseMetaDataImpl(this,
					this.config.charsetName);
		}
		return this.metaData;
	}

	/**
	 * Stored on the transaction; executeByType checks it through isReadOnly before SELECT INTO
	 * OUTFILE.
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		synchronized (this) {
			this.checkClosed();
			this.transaction.readOnly = readOnly;
		}
	}

	public boolean isReadOnly() throws SQLException {
		synchronized (this) {
			this.checkClosed();
			return this.transaction.readOnly;
		}
	}

	/**
	 * Quotes are stripped, and ".", "" or a lone quote become null, meaning no catalog;
	 * buildTablePath then adds no catalog prefix.
	 */
	public void setCatalog(String catalog) throws SQLException {
		this.checkClosed();
		this.getConfig().catalog = unquoteName(catalog);
	}

	public String getCatalog() throws SQLException {
		this.checkClosed();
		return this.getConfig().catalog;
	}

	/**
	 * The commit happens before the level is validated, so even an invalid level ends the current
	 * transaction before the exception.
	 */
	public void setTransactionIsolation(final int level) throws SQLException {
		synchronized (this) {
			this.checkClosed();
			this.commit();
			if (level != Connection.TRANSACTION_READ_UNCOMMITTED && level != Connection.TRANSACTION_READ_COMMITTED && level != Connection.TRANSACTION_REPEATABLE_READ && level != Connection.TRANSACTION_SERIALIZABLE && level != Connection.TRANSACTION_NONE) {
				throw SQLState.SQLException("Connection.setTransactionIsolation(int level) only accept Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE, or Connection.TRANSACTION_NONE", 139299);
			}
			this.setIsolationState(level);
		}
	}

	/**
	 * Commits and switches only when the level actually changes. TRANSACTION_NONE always forces
	 * autoCommit on. No closed check is done here, so callers must do it.
	 */
	protected void setIsolationState(final int level) throws SQLException {
		if (this.transaction.transactionMode != level) {
			this.transaction.commit();
			this.transaction.transactionMode = level;
		}
		if (level == Connection.TRANSACTION_NONE) {
			this.transaction.autoCommit = true;
		}
	}

	public int getTransactionIsolation() throws SQLException {
		synchronized (this) {
			this.checkClosed();
			return this.transaction.transactionMode;
		}
	}

	/**
	 * The first warning becomes the head. Later ones go through SQLWarning.setNextWarning, which
	 * appends to the end of the chain.
	 */
	public void addWarning(SQLWarning ex) {
		synchronized (this.warningLock) {
			if (this.warnings == null) {
				this.warnings = ex;
			} else {
				this.warnings.setNextWarning(ex);
			}
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		this.checkClosed();
		synchronized (this.warningLock) {
			return this.warnings;
		}
	}

	/**
	 * No closed check, so close can call it after marking the connection closed.
	 */
	public void clearWarnings() throws SQLException {
		synchronized (this.warningLock) {
			this.warnings = null;
		}
	}

	protected int getDriverMajor() {
		// These four getters read column 0 or 1 of the Version_Infos row chosen by
		// getDialectIndex.
		return SQLState.Version_Infos[this.getDialectIndex()][0];
	}

	protected int getDriverMinor() {
		return SQLState.Version_Infos[this.getDialectIndex()][1];
	}

	protected int getProductMajor() {
		return SQLState.Version_Infos[this.getDialectIndex()][0];
	}

	protected int getProductMinor() {
		return SQLState.Version_Infos[this.getDialectIndex()][1];
	}

	/**
	 * Turns a positive 1-based dialect into a 0-based row index and leaves zero or negative values
	 * as they are. Example: dialect 3 gives 2, and 0 gives 0.
	 */
	protected int getDialectIndex() {
		int dialectIndex = this.config.dialect;
		if (dialectIndex > 0) {
			dialectIndex--;
		}
		return dialectIndex;
	}

	/**
	 * Builds a fixed-format name from entries 0 and 3 of the dialect's Driver_Infos row.
	 */
	protected String getDriverName() {
		int dialectIndex = this.getDialectIndex();
		return new StringBuffer().append("HXTT ").append(SQLState.Driver_Infos[dialectIndex][0]).append(" JDBC Driver -- A Type 4 JDBC").append("3.0").append(" driver for ").append(SQLState.Driver_Infos[dialectIndex][3]).toString();
	}

	/**
	 * Metadata hooks: each subclass returns rows as Object[] entries in an ObjectArrayList.
	 */
	protected abstract ObjectArrayList getProcedureColumns(String catalog, String schema, String proc, String[] udtNames, String pattern) throws SQLException;
	protected abstract ObjectArrayList getColumnRows(String catalog, String schema, String table, String columnNamePattern) throws SQLException;
	protected abstract ObjectArrayList getPrimaryKeyRows(String catalog, String schema, String table, String primaryKeyName) throws SQLException;
	/**
	 * Each row is {"\".\"", name}. With no catalog (null, empty or "\".\"") m is 1 and every
	 * catalog row is kept; otherwise names are matched ignoring case. Example: catalog "sales"
	 * with rows "a" and "Sales" gives one row {"\".\"", "Sales"}. If nothing matches, one row with
	 * the catalog as given is added.
	 */
	protected ObjectArrayList getSchemaRows(String catalog, String schemaPattern) throws SQLException {
		ObjectArrayList catalogRows = this.getCatalogRows();

		ObjectArrayList schemaRows = new ObjectArrayList(catalogRows.size());
		String quotedDot = "\".\"";
		int m = catalog != null && catalog.length() != 0 && !catalog.equalsIgnoreCase("\".\"") ? 0 : 1;
		for (int i = 0; i < catalogRows.size(); i++) {
			String schemaName = (String) ((Object[]) catalogRows.get(i))[0];
			if (m != 0 || catalog.equalsIgnoreCase(schemaName)) {
				schemaRows.add(new Object[] { quotedDot, schemaName });
			}
		}
		if (schemaRows.size() == 0) {
			schemaRows.add(new Object[] { quotedDot, catalog });
		}

		return schemaRows;
	}

	/**
	 * Walks the root for names, sorts them by column 0, then puts a "\".\"" row first when there
	 * are no suffix filters, the dialect is 2, or nothing was found.
	 */
	protected ObjectArrayList getCatalogRows() throws SQLException {
		ObjectArrayList rows = new ObjectArrayList(20);
		String[] suffixes = this.getCatalogSuffixes();
		this.collectTableNames(rows, this.getConfig().root, null, suffixes);
		ObjectArrayList sorted = AbstractConnection.sortRows(rows, new int[] { 0 }, this.getEncoding());
		if (suffixes == null || this.getConfig().dialect == 2 || sorted.size() == 0) {
			sorted.insert(0, new Object[] { "\".\"" });
		}
		return sorted;
	}

	/**
	 * Null means collectTableNames lists directories only; subclasses may return file suffixes to
	 * list matching files.
	 */
	protected String[] getCatalogSuffixes() {
		return null;
	}

	protected final static String[] listChildNames(final ConnectionInfo dir) throws SQLException {
		if (dir != null && dir.isContainer()) {
			return AbstractConnection.listNames(dir);
		} else {
			return null;
		}
	}

	/**
	 * A failing list is reported as null rather than thrown.
	 */
	protected static final String[] listNames(final ConnectionInfo dir) {
		try {
			return dir.list();
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Walks catDir recursively and builds '/'-joined relative names: a root holding a/b yields "a"
	 * and then "a/b". Directories are added only without filters or for dialect 2, but they are
	 * always descended into. Files are added only when their suffix is in the filters.
	 */
	private void collectTableNames(ObjectArrayList rows, final ConnectionInfo catDir, String catRelativePath, final String[] filters) throws SQLException {
		if (catDir == null) {
			return;
		}
		String[] chds = AbstractConnection.listNames(catDir);
		if (chds == null) {
			return;
		}
		for (int i = 0; i < chds.length; i++) {
			ConnectionInfo chd = catDir.resolve(chds[i]);
			if (chd.isContainer()) {
				String tn = chd.getName();
				if (catRelativePath != null) {
					tn = new StringBuffer().append(catRelativePath).append('/').append(tn).toString();
				}
				if (filters == null || this.getConfig().dialect == 2) {
					rows.add(new Object[] { tn });
				}
				this.collectTableNames(rows, chd, tn, filters);
			} else if (filters != null && chd.isFile() && chd.getSuffix() != null && ByteUtils.indexOf(filters, chd.getSuffix()) >= 0) {
				String tn = chd.getName();
				if (catRelativePath != null) {
					tn = new StringBuffer().append(catRelativePath).append('/').append(tn).toString();
				}
				rows.add(new Object[] { tn });
			}
		}
	}

	protected ObjectArrayList getTableTypes() throws SQLException {
		ObjectArrayList rows = new ObjectArrayList(2);
		rows.add(new Object[] { "TABLE" });
		rows.add(new Object[] { "VIEW" });
		return rows;
	}

	protected abstract ObjectArrayList getTypeInfo() throws SQLException;
	protected abstract ObjectArrayList getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException;
	protected abstract ObjectArrayList getVersionColumns(String catalog, String schema, String table) throws SQLException;
	protected abstract ObjectArrayList getIndexes(String catalog, String schema, String table, int pkFlag, boolean setDefault) throws SQLException;

	/**
	 * Returns null unless exactly one "_rowid_" column is found. Elements 4 to 8 of that column
	 * row are copied between two fixed short values.
	 */
	protected Object[] getRowIdColumns(final String catalog, final String schema, final String table) throws SQLException {
		ObjectArrayList vector = this.getColumnRows(catalog, schema, table, "_rowid_");
		if (vector.size() == 1) {
			Object[] info = (Object[]) vector.get(0);
			return new Object[] { new Short((short) 0), "_rowid_", info[4], info[5], info[6], info[7], info[8], new Short((short) 2) };
		} else {
			return null;
		}
	}

	protected abstract ObjectArrayList getExportedKeys(String catalog, String schema, String table) throws SQLException;
	protected abstract ObjectArrayList getImportedKeys(String catalog, String schema, String table) throws SQLException;
	protected abstract ObjectArrayList getCrossReference(String parentCatalog, String parentSchema, String parentTable) throws SQLException;
	protected abstract ObjectArrayList getProcedures(String tableSchema, String table, String catalogFilter) throws SQLException;
	protected abstract ObjectArrayList getFunctionColumns(String procedureCatalog, String procedureSchema, String procedureNamePattern, String[] udtNames, String columnNamePattern, String catalogFilter) throws SQLException;
	protected abstract ObjectArrayList getUdts(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException;
	/**
	 * Sorts rows by the given columns without changing the rows themselves. Each key copies the
	 * chosen columns, with strings unquoted and lowercased, and adds the original position.
	 * Example: rows ["B"], ["a"] with indexes {0} give keys ["b",0] and ["a",1]; sorting them
	 * gives positions 1 and 0, so ["a"] then ["B"] is returned. A list of zero or one rows is
	 * returned as the same object.
	 */
	protected static final ObjectArrayList sortRows(ObjectArrayList rows, int[] indexes, String encoding) throws SQLException {
		if (rows.size() <= 1) {
			return rows;
		}
		ObjectArrayList tmp = new ObjectArrayList(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			Object[] nr = new Object[indexes.length + 1];
			for (int j = 0; j < indexes.length; j++) {
				nr[j] = row[indexes[j]];
				if (nr[j] instanceof String) {
					nr[j] = unquoteName((String) nr[j]).toLowerCase();
				}
			}
			// the last column remembers the original position
			nr[indexes.length] = new Integer(i);
			tmp.add(nr);
		}
		int[] cis = new int[indexes.length];
		for (int i = 0; i < cis.length; i++) {
			cis[i] = i;
		}
		tmp.sort(cis, encoding);
		ObjectArrayList sorted = new ObjectArrayList(rows.size());
		for (int i = 0; i < tmp.size(); i++) {
			sorted.add(rows.get(((Number) ((Object[]) tmp.get(i))[indexes.length]).intValue()));
		}
		return sorted;
	}

	/**
	 * The shorter createStatement overloads default to forward-only, read-only and the
	 * transaction's holdability.
	 */
	public Statement createStatement() throws SQLException {
		return this.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.createStatement(resultSetType, resultSetConcurrency, this.transaction.holdability);
	}

	public Statement createStatement(int type, int concurrency, int resultSetHoldability) throws SQLException {
		this.checkClosed();
		StatementImpl statement = new StatementImpl(this, type, concurrency, resultSetHoldability);
		this.registerStatement(statement);
		return statement;
	}

	public PreparedStatement prepareStatement(String s) throws SQLException {
		return this.prepareStatement(s, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	public PreparedStatement prepareStatement(String s, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.prepareStatement(s, resultSetType, resultSetConcurrency, this.transaction.holdability);
	}

	/**
	 * Boolean.TRUE is passed as preparedParam here. The generated-keys overloads pass TRUE or
	 * null, a column-index array or a column-name array instead.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return this.newPreparedStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability, Boolean.TRUE);
	}

	public PreparedStatement newPreparedStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability, Object preparedParam) throws SQLException {
		this.checkClosed();
		PreparedStatementImpl pStmt = new PreparedStatementImpl(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability, preparedParam);
		this.registerStatement(pStmt);
		return pStmt;
	}

	/**
	 * Created empty on first read; setTypeMap(null) makes the next read create a fresh empty map.
	 */
	public Map getTypeMap() throws SQLException {
		if (this.typeMap == null) {
			this.typeMap = new HashMap(0);
		}
		return this.typeMap;
	}

	public void setTypeMap(Map map) throws SQLException {
		this.typeMap = map;
	}

	public String getEncoding() {
		return this.config.charsetName;
	}

	protected int getBlockSize() {
		return this.getConfig().blockSize;
	}

	protected void setReadOnlyMode(boolean readonly) {
		this.config.readOnlyMode = readonly;
	}

	/**
	 * Whether an entry is wrapped depends on serverMode at registration, and every reader unwraps
	 * by serverMode at read time. The mode must therefore not change while statements are
	 * registered.
	 */
	private void registerStatement(Statement statement) {
		if (this.config.serverMode) {
			synchronized (this.statements) {
				this.statements.add(statement);
			}
		} else {
			WeakReference weakReference = new WeakReference(statement);
			synchronized (this.statements) {
				this.statements.add(weakReference);
			}
		}
	}

	protected void unregisterStatement(Statement statement) {
		synchronized (this.statements) {
			this.statements.remove(statement);
		}
	}

	/**
	 * Keeps a finished SqlCache for reuse only when caching is allowed, cacheTimeout is positive,
	 * the SQL holds exactly one statement of type 73 to 77, and its plan has tables; otherwise the
	 * cache is expired with the timeout.
	 */
	protected void executeCached(SqlCache sqlCache, boolean allowCache) {
		int cacheTimeout = this.getConfig().cacheTimeout;
		if (allowCache && cacheTimeout > 0 && sqlCache.statements != null && sqlCache.statements.length == 1) {
			switch (sqlCache.statements[0].type) {
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
				if (sqlCache.plans[0] != null && sqlCache.plans[0].from.tables != null) {
					this.scheduleTask(sqlCache, cacheTimeout);
					return;
				}
				break;
			}
		}
		sqlCache.expire(cacheTimeout);
	}

	/**
	 * Above 300 entries the cache is swept: entries with no statements are dropped, and entries
	 * not running are dropped and expired. If more than 150 are still left, everything is flushed.
	 * The task is then stored under its SQL and scheduled with its period and the delay.
	 */
	private void scheduleTask(SqlCache task, int delayMillis) {
		if (this.resultCache.size() > 300) {
			synchronized (this.resultCache) { //Checking to avoid too much dirty items
				Object[] caches = this.resultCache.values();
				for (int i = 0; i < caches.length; i++) {
					SqlCache cache = (SqlCache) caches[i];
					if (cache.statements == null) {
						this.resultCache.remove(cache.getSql());
					} else {
						if (!cache.running) {
							this.resultCache.remove(cache.getSql());
							cache.expire(this.getConfig().cacheTimeout);
						}
					}
				}
			}
			if (this.resultCache.size() > 150) {
				this.flushCache();
			}
		}
		this.resultCache.put(task.getSql(), task);
		synchronized (this.resultCache) {
			if (this.taskScheduler == null) {
				this.taskScheduler = new Scheduler();
			}
		}
		this.taskScheduler.schedule(task, task.getPeriod(), delayMillis, true);

	}

	/**
	 * Always returns a Flusher, but schedules it only for a positive timeout, converted from
	 * seconds to milliseconds: 30 becomes 30000. dispatchExecute cancels it once execution
	 * finishes.
	 */
	protected Flusher createTimeout(final int queryTimeout, String sql) throws SQLException {
		Flusher flusher = new Flusher(sql);
		if (queryTimeout > 0) {
			synchronized (this.resultCache) {
				if (this.taskScheduler == null) {
					this.taskScheduler = new Scheduler();
				}
			}
			this.taskScheduler.schedule(flusher, 1, queryTimeout * 1000, true);
		}
		return flusher;
	}

	/**
	 * The cache is copied and cleared under its lock, and each entry is expired with -1 outside
	 * the lock.
	 */
	private void flushCache() {
		Object[] allCaches;
		synchronized (this.resultCache) {
			allCaches = this.resultCache.values();
			this.resultCache.clear();
		}
		for (int i = 0; i < allCaches.length; i++) {
			((SqlCache) allCaches[i]).expire(-1);
		}
	}

	/**
	 * With escaped set, escaped SQL is decoded first so it matches the cache key used when it
	 * was stored.
	 */
	protected SqlCache getCachedSql(String sql, boolean escaped) throws SQLException {
		if (escaped && sql.indexOf("\\") >= 0) {
			sql = ValueCodec.decode(IntBytes.unescape(sql.toCharArray()));
		}
		// The entry is removed, not just read, so while it runs no other caller gets the same
		// SqlCache. An entry with no statements is discarded and the SQL is parsed again.
		SqlCache cache = (SqlCache) this.resultCache.remove(sql);
		if (cache != null) {
			cache.touch();
			if (cache.statements != null) {
				return cache;
			}
		}
		return new SqlCache(this, this.parseSql(sql), sql);
	}

	/**
	 * Runs every statement of the SQL under the connection monitor with one Flusher. A Number is
	 * added to the results and summed; a ResultSet is added; an {count, keys} pair adds the count
	 * and, when present, the keys. Other results are not added. Exceptions that are not
	 * SQLException are wrapped.
	 */
	protected synchronized void runBatch(final ObjectArrayList results, StatementImpl statement, final int type, final SqlCache sqlCache, Object[] cis, Object keys) throws SQLException {
		try {
			if (this.listener != null) {
				// With a listener, the SQL is passed to flushOnce and event 202 is sent before
				// execution; event 203 follows after it.
				this.flushOnce(sqlCache.getSql());
				this.listener.doTransaction(202, this);
			}
			int sum = 0;
			Flusher flusher = this.createTimeout(statement.getQueryTimeout(), sqlCache.getSql());
			Object result;
			for (int i = 0; i < sqlCache.statements.length; i++) {
				result = this.dispatchExecute(statement, type, sqlCache, cis, sqlCache.statements[i], sqlCache.getPlan(i, statement), keys, flusher);
				if (result instanceof Number) {
					sum += ((Number) result).intValue();
					results.add(result);
				} else if (result instanceof ResultSet) {
					results.add(result);
				} else if (result instanceof Object[]) {
					Object[] pair = (Object[]) result;
					results.add(pair[0]);
					if (pair[1] != null) {
						results.add(pair[1]);
					}
				}
			}
			if (this.listener != null) {
				this.listener.doTransaction(203, this);
			}
			// Auto-commit applies only outside TRANSACTION_NONE and only when the counts add up to
			// more than zero. Example: counts 0 and a ResultSet give sum 0, so nothing is
			// committed.
			if (this.transaction.transactionMode != Connection.TRANSACTION_NONE && this.transaction.autoCommit && sum > 0) {
				this.commit();
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SQLState.SQLException(null, e, 393216);
		}
	}

	/**
	 * Single-statement version of runBatch; the listener gets the first statement's SQL, while the
	 * timeout uses the whole SQL.
	 */
	protected synchronized Object runSingle(StatementImpl statement, final int type, final SqlCache sqlCache, Object[] cis, Object keys) throws SQLException {
		try {
			if (this.listener != null) {
				this.flushOnce(sqlCache.getStatementSql(0));
				this.listener.doTransaction(202, this);
			}
			Flusher flusher = this.createTimeout(statement.getQueryTimeout(), sqlCache.getSql());
			Object result = this.dispatchExecute(statement, type, sqlCache, cis, sqlCache.statements[0], sqlCache.getPlan(0, statement), keys, flusher);
			if (this.listener != null) {
				this.listener.doTransaction(203, this);
			}
			if (this.transaction.transactionMode != Connection.TRANSACTION_NONE && this.transaction.autoCommit) {
				// A commit is triggered by a positive count, either plain or as the first element
				// of an insert's {count, keys} pair.
				if ((result instanceof Number && ((Number) result).intValue() > 0) || (result instanceof Object[] && (((Object[]) result)[0]) instanceof Number && ((Number) ((Object[]) result)[0]).intValue() > 0)) {
					this.commit();
				}
			}
			return result;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw SQLState.SQLException(null, e, 393216);
		}
	}

	/**
	 * Used only when config.trial is set. A single-table select is preloaded with up to 100 rows
	 * for dialects 12, 14 and 16, or 1000 otherwise. Multi-table selects are left alone. A
	 * compound select recurses into its first part and into each later part whose preceding
	 * operator is 60.
	 */
	private void applyRowLimit(final SelectPlan selectStatement) throws SQLException {
		if (selectStatement.from.tables != null) {
			boolean smallTable = selectStatement.from.tables.length == 1;
			if (!smallTable) {
				return;
			}
			int limitCount;
			switch (this.config.dialect) {
			case 12:
			case 14:
			case 16:
				limitCount = 100;
				break;
			default:
				limitCount = 1000;
				break;
			}
			// An ungrouped select with no limit skips the preload if any projected expression is a
			// FunctionExpression whose functionId is not 41.
			if (selectStatement.projection.expressions != null && selectStatement.groupBy == null && selectStatement.limit <= 0) {
				for (int i = 0; i < selectStatement.projection.expressions.length; i++) {
					if (selectStatement.projection.expressions[i] instanceof FunctionExpression && ((FunctionExpression) selectStatement.projection.expressions[i]).functionId != 41) {
						smallTable = false;
						break;
					}
				}
			}
			if (smallTable) {
				SqlExecutor.preload(selectStatement.projection, selectStatement.from.tables, 0, limitCount);
			}
		} else if (selectStatement.parts != null) {
			this.applyRowLimit(selectStatement.parts[0]);
			for (int i = 1; i < selectStatement.parts.length; i++) {
				if (selectStatement.operators[i - 1] == 60) {
					this.applyRowLimit(selectStatement.parts[i]);
				}
			}
		}

	}

	/**
	 * Checks that the caller's execute kind fits the parsed statement, then runs it once or once
	 * per parameter row. Caller type 74 accepts parsed types 74, 75, 195 and 188; caller type 76
	 * rejects 74 and 75.
	 */
	private Object dispatchExecute(StatementImpl statement, int type, SqlCache sqlCache, Object[] cis, ParsedStatement pSql, StatementPlan tSql, Object keys, Flusher flusher) throws SQLException {
		switch (type) {
		case 74:
			if (pSql.type != 74 && pSql.type != 75 && pSql.type != 195 && pSql.type != 188) {
				throw SQLState.SQLException("Error: Please use executeUpdate, not executeQuery", 155648);
			}
			break;
		case 76:
			if (pSql.type == 74 || pSql.type == 75) {
				throw SQLState.SQLException("Error: Please use executeQuery, not executeUpdate", 155648);
			}
			break;
		}
		// With config.trial set, every select plan gets the row limit before it runs.
		if (this.getConfig().trial) {
			switch (pSql.type) {
			case 74:
			case 75:
				applyRowLimit((SelectPlan) tSql);
				break;
			}
		}
		// Without cis there are no parameter rows: the statement runs once and the Flusher is
		// cancelled.
		if (cis == null) {
			Object result = this.executeByType(statement, type, sqlCache, pSql, tSql, keys, flusher);
			flusher.cancel();
			return result;
		}

		int[] prepStmtInfo = (int[]) cis[0];
		// cis[0] holds the first and last parameter-row numbers. Example: {3, 9} gives tc = 7.
		int tc = prepStmtInfo[1] - prepStmtInfo[0] + 1;
		// More than five rows, outside trial mode, lets a single-row VALUES insert with no source
		// query try the bulk path.
		if (tc > 5 && !this.getConfig().trial) {//Batch
			switch (pSql.type) {
			case 73: {
				InsertPlan insert = (InsertPlan) tSql;
				if (insert.valueRows != null && insert.valueRows.length == 1 && insert.source.query == null) {
					Object[] texpr = insert.valueRows[0];
					Object[] cvalues = new Object[texpr.length];
					boolean bulk = true;
					IntList columnList = new IntList();
					IntList parameterList = new IntList();
					// Columns fed by a parameter are recorded as pairs: the target column goes in
					// columnList and the parameter index goes in parameterList. Constant expressions are
					// evaluated once into cvalues. One variable expression is enough to disqualify
					// the bulk path.
					for (int j = 0; j < texpr.length; j++) {
						if (texpr[j] instanceof ParameterExpression) {
							columnList.add(insert.columnIndexes[j]);
							parameterList.add(((ParameterExpression) texpr[j]).getIndex());
						} else if (ExpressionUtil.isVariable(texpr[j])) {
							bulk = false;
							break;
						} else {
							cvalues[j] = ExpressionUtil.evaluate(texpr[j], this.getConfig().valueContext, this.config.charsetName);
						}
					}
					// Bulk runs only when there are no parameter rows or when the number of
					// parameter columns equals the width of the first parameter row. Example:
					// VALUES (?, 5, ?) with 2-wide rows gives two column and parameter pairs, and
					// cvalues[1] is 5.
					if (bulk && (sqlCache.parameters.rows == null || parameterList.size() == sqlCache.parameters.rows[0].length)) {
						int[] columns = null;
						int[] parameters = null;
						// columns and parameters stay null when every value is a constant.
						if (columnList.size() > 0) {
							columns = columnList.toArray();
							parameters = parameterList.toArray();
						}
						// The bulk path returns batchInsert's count and leaves cis[1] unset.
						return new Integer(SqlExecutor.batchInsert(insert, sqlCache, cis, tc, cvalues, columns, parameters, this.getConfig()));
					}
				}
				break;
			}
			}
		}
		// counts collects one update count per executed row. A row whose result is not a Number
		// leaves 0 in its slot.
		int[] counts = new int[tc];
		int i = 0;
		try {
			for (; i < tc; i++) {
				Object result = this.executeByType(statement, type, sqlCache, pSql, tSql, keys, flusher);
				if (result instanceof Number) {
					counts[i] = ((Number) result).intValue();
				}
				// Advancing position makes the next executeByType bind the next parameter row.
				sqlCache.parameters.position++;
			}
			flusher.cancel();
			// Returns the number of rows executed, not the sum of their counts.
			return new Integer(i);
		} finally {
			// If a row throws partway through, counts is cut down to the rows that ran. For example,
			// tc = 7 failing at i = 4 leaves 4 counts. cis[1] is assigned on both the normal path
			// and the exception path.
			if (i < tc) {
				counts = ByteUtils.copyRange(counts, 0, i, i);
			}
			cis[1] = counts;
		}
	}

	/**
	 * Runs one parsed statement by its type and returns an Integer count, a QueryResult, an
	 * {count, keys} pair, NO_RESULT or null. Structural branches first flush the result cache and
	 * commit, so no cached SqlCache or pending transaction work crosses the structural change.
	 */
	private Object executeByType(StatementImpl statement, int type, SqlCache sqlCache, ParsedStatement pSql, StatementPlan tSql, Object keys, Flusher flusher) throws SQLException {
		switch (pSql.type) {
		case 2:
			// For the DDL branches, a non-null ifNotExists or ifExists field means the clause was
			// written.
			return new Integer(this.createCatalog(((CreateCatalogStatement) pSql).ifNotExists != null, ((CreateCatalogStatement) pSql).name));
		case 3:
			this.flushCache();
			this.commit();
			return new Integer(this.createTableLike(((CreateTableLikeStatement) pSql).ifNotExists != null, ((CreateTableLikeStatement) pSql).table, ((CreateTableLikeStatement) pSql).source, ((CreateTableLikeStatement) pSql).strict != null, ((CreateTableLikeStatement) pSql).partitions));
		case 4:
			this.flushCache();
			this.commit();
			return new Integer(this.createTableFromRows(((CreateTableStatement) pSql).ifNotExists != null, ((CreateTableStatement) pSql).table, ((CreateTableStatement) pSql).primaryKeys, ((CreateTableStatement) pSql).rows));
		// The source parameter is bound to the current parameters and evaluated. Only an
		// InputStream value is used; anything else leaves stream null, and createDatabase then
		// rejects it.
		case 5: {
			CreateDatabaseStatement cdt = (CreateDatabaseStatement) pSql;
			InputStream stream = null;
			if (cdt.source != null) {
				ParameterExpression expr = cdt.source;
				expr.bind(sqlCache.parameters);
				Object content = expr.getValue(this.getConfig().valueContext, this.getEncoding());
				if (content instanceof InputStream) {
					stream = (InputStream) content;
				}
			}
			return new Integer(this.createDatabase(cdt.ifNotExists != null, cdt.name, stream));
		}
		case 6:
			this.flushCache();
			this.commit();
			return new Integer(this.dropDatabase(((DropDatabaseStatement) pSql).ifExists != null, ((DropDatabaseStatement) pSql).name));
		case 7:
			this.flushCache();
			this.commit();
			return new Integer(this.dropSchema(((DropSchemaStatement) pSql).ifExists != null, ((DropSchemaStatement) pSql).name));
		case 8:
			this.flushCache();
			this.commit();
			return new Integer(this.createSchema(((CreateSchemaStatement) pSql).ifNotExists != null, ((CreateSchemaStatement) pSql).name));
		case 9:
			// Renames, ALTER TABLE and DROP CONSTRAINT go straight to SchemaAlterer, without
			// flushing or committing.
			return new Integer(SchemaAlterer.renameObject(this, ((RenameStatement) pSql).source, ((RenameStatement) pSql).target));
		case 10:
			return new Integer(SchemaAlterer.alterTable(this, ((AlterTableStatement) pSql).ifExists != null, ((AlterTableStatement) pSql).table, ((AlterTableStatement) pSql).changes));
		case 11:
			return new Integer(SchemaAlterer.dropConstraint(this, ((DropConstraintStatement) pSql).ifExists != null, ((DropConstraintStatement) pSql).name));
		case 12:
			return new Integer(SqlExecutor.executeCreateView((CreateViewStatement) pSql, sqlCache, statement, this.getConfig()));
		case 13:
			this.flushCache();
			this.commit();
			return new Integer(this.dropView((DropViewStatement) pSql));
		case 73: {
			// With config.trial set, each insert adds 1 to the shared count, and the call that
			// pushes it past 503 throws.
			if (this.getConfig().trial) {
				callCounts[this.config.dialect]++;
				if (callCounts[this.config.dialect] > 503) {
					throw SQLState.limitedFunction(new StringBuffer().append("HXTT ").append(SQLState.Driver_Infos[this.getDialectIndex()][0]).append(" ").append(this.getProductType()).toString());
				}
			}
			// The slot is preset with keys and handed to executeInsert only when keys is non-null.
			// If a ResultSet is left in it, the count and that ResultSet are returned as a pair
			// for runSingle and runBatch to unpack; with keys null the slot holds null and the
			// plain count is returned.
			this.callOutput[0] = keys;
			Object result = new Integer(SqlExecutor.executeInsert(sqlCache.running, (InsertPlan) tSql, flusher, statement, keys == null ? null : this.callOutput, this.getConfig()));
			if (this.callOutput[0] instanceof ResultSet) {
				return new Object[] { result, this.callOutput[0] };
			} else {
				return result;
			}
		}
		case 74:
		case 75: {
			// With config.trial set, a query adds 1 in server mode and 10 otherwise, and throws
			// past 502. Example: starting from 0 outside server mode, the 51st query reaches 510
			// and throws. The statement's rowLimit is set to 100 or 1000 by dialect.
			if (this.getConfig().trial) {
				if (this.config.serverMode) {
					callCounts[this.config.dialect]++;
				} else {
					callCounts[this.config.dialect] += 10;
				}
				if (callCounts[this.config.dialect] > 502) {
					throw SQLState.limitedFunction(new StringBuffer().append("HXTT ").append(SQLState.Driver_Infos[this.getDialectIndex()][0]).append(" ").append(this.getProductType()).toString());
				}

				switch (this.config.dialect) {
				case 12:
				case 14:
				case 16:
					statement.rowLimit = 100L;
					break;
				default:
					statement.rowLimit = 1000L;
					break;
				}
			}
			SelectPlan select = (SelectPlan) tSql;
			ConnectionInfo outputFile = null;
			boolean isCSV = true;
			// SELECT INTO OUTFILE is refused on a read-only connection. The target is resolved
			// against the root, or against the root's parent when the root is a file.
			if (select.outfile != null) {
				if (this.isReadOnly()) {
					throw SQLState.SQLException("Error: SELECT INTO OUTFILE sql can't be used for readonly connection", 147456);
				}
				ConnectionInfo workDir = this.getConfig().root;
				if (workDir.isFile()) {
					workDir = workDir.getParent();
				}
				// A name longer than four characters that ends in ".xml", in any letter case, is
				// written as XML and resolved without a default extension. Any other name is CSV,
				// with the csvfileExtension property as the extension, or "csv" when it is missing
				// or ".". Example: "out.XML" is XML; "out" is resolved with "csv".
				if (select.outfile.length() > 4 && select.outfile.charAt(select.outfile.length() - 4) == '.' && (select.outfile.charAt(select.outfile.length() - 3) == 'x' || select.outfile.charAt(select.outfile.length() - 3) == 'X') && (select.outfile.charAt(select.outfile.length() - 2) == 'm' || select.outfile.charAt(select.outfile.length() - 2) == 'M') && (select.outfile.charAt(select.outfile.length() - 1) == 'l' || select.outfile.charAt(select.outfile.length() - 1) == 'L')) {
					outputFile = workDir.resolve(select.outfile, null);
					isCSV = false;
				} else {
					String defaultExt = this.config.properties.getProperty("csvfileExtension");
					if (defaultExt == null || defaultExt.equalsIgnoreCase(".")) {
						defaultExt = "csv";
					}
					outputFile = workDir.resolve(select.outfile, defaultExt);
				}
				// Names whose resolved file lies outside the work directory are rejected.
				if (!workDir.contains(outputFile)) {
					throw SQLState.SQLException(new StringBuffer().append("Failed to select into outfile ").append(select.outfile).append(" since it is an invalid file name.").toString(), 245760);
				}
				// An existing entry of that name that is not a file is rejected, so a directory is
				// never written over.
				if (outputFile.exists() && !outputFile.isFile()) {
					throw SQLState.SQLException(new StringBuffer().append("Failed to select into outfile ").append(outputFile).append(" because there is a directory with the same name.").toString(), 245760);
				}
			}
			// The query runs with the statement's max rows and fetch size. When an outfile is set,
			// the rows are written out and the QueryResult is still returned.
			QueryResult queryResult = SqlExecutor.executeQuery(sqlCache.running, select, flusher, statement, statement.getMaxRows(), statement.getFetchSize(), false, false, this.getConfig());
			if (outputFile != null) {
				if (isCSV) {
					SqlExecutor.writeCsv(queryResult, outputFile, this.getConnectionProps(), this.getConfig());
				} else {
					SqlExecutor.writeXml(queryResult, outputFile, this.getConnectionProps(), this.getConfig());
				}
			}
			return queryResult;
		}
		case 76:
			// With config.trial set, updates add 1 and throw past 504; deletes below are not
			// counted.
			if (this.getConfig().trial) {
				callCounts[this.config.dialect]++;
				if (callCounts[this.config.dialect] > 504) {
					throw SQLState.limitedFunction(new StringBuffer().append("HXTT ").append(SQLState.Driver_Infos[this.getDialectIndex()][0]).append(" ").append(this.getProductType()).toString());
				}
			}
			return new Integer(SqlExecutor.executeUpdate(sqlCache.running, (UpdatePlan) tSql, flusher, statement, this.getConfig()));
		case 77:
			return new Integer(SqlExecutor.executeDelete(sqlCache.running, (DeletePlan) tSql, flusher, statement, this.getConfig()));
		case 78:
			this.flushCache();
			this.commit();
			return new Integer(this.createIndex(((CreateIndexStatement) pSql).ifNotExists != null, ((CreateIndexStatement) pSql).table));
		case 79:
			return new Integer(SqlExecutor.executeMerge((MergeStatement) pSql, sqlCache, flusher, statement, this.getConfig()));
		case 80:
			this.flushCache();
			this.commit();
			return new Integer(this.dropTableObject(((DropTableStatement) pSql).ifExists != null, ((DropTableStatement) pSql).table));
		case 81:
			this.flushCache();
			this.commit();
			return new Integer(this.createTableObject(((CreateTableObjectStatement) pSql).ifNotExists != null, ((CreateTableObjectStatement) pSql).table));
		case 88:
			return new Integer(SqlExecutor.executeSet((SetStatement) pSql, sqlCache, this.getConfig().valueContext, this.config.charsetName));
		case 121:
			this.flushCache();
			this.commit();
			return new Integer(this.mergeTable(((MergeTableStatement) pSql).table, ((MergeTableStatement) pSql).spec));
		case 146:
			this.flushCache();
			this.commit();
			return new Integer(this.populateTable(((PopulateTableStatement) pSql).table, ((PopulateTableStatement) pSql).rows));
		// SET TRANSACTION only applies options. START TRANSACTION first turns auto-commit off,
		// which commits pending work. An isolationLevel of -80298029 is skipped; any other value
		// goes to setTransactionIsolation, which validates it and commits. A null readOnly leaves
		// the flag alone.
		case 171:
		case 172: {
			TransactionOptions props;
			if (pSql instanceof SetTransactionStatement) {
				props = ((SetTransactionStatement) pSql).options;
			} else {
				this.setAutoCommit(false);
				props = ((StartTransactionStatement) pSql).options;
			}
			if (props != null) {
				if (props.isolationLevel != -80298029) {
					this.setTransactionIsolation(props.isolationLevel);
				}
				if (props.readOnly != null) {
					this.setReadOnly(props.readOnly.booleanValue());
				}
			}
			return GlobalConstants.NO_RESULT;
		}
		case 181:
			this.commit();
			return GlobalConstants.NO_RESULT;
		case 182:
			// A null savepoint name makes rollbackTo do a full rollback.
			this.rollbackTo(((RollbackStatement) pSql).savepointName);
			return GlobalConstants.NO_RESULT;
		case 184:
			// Type 184 covers both SAVEPOINT and RELEASE SAVEPOINT, told apart by the statement
			// class.
			if (pSql instanceof SavepointStatement) {
				this.beginNamedSavepoint(((SavepointStatement) pSql).name);
			} else {
				this.releaseSavepointName(((ReleaseSavepointStatement) pSql).name);
			}
			return GlobalConstants.NO_RESULT;
		case 186:
			return new Integer(SqlExecutor.executeGrant(((GrantStatement) pSql).target, true, this));
		case 187:
			return new Integer(SqlExecutor.executeGrant(((RevokeStatement) pSql).target, false, this));
		case 188:
			// Procedure calls work only through CallableStatementImpl, which fetches the out
			// parameters itself.
			if (statement instanceof CallableStatementImpl) {
				return ((CallableStatementImpl) statement).fetchOutParameter((CallStatement) pSql, type);
			} else {
				throw SQLState.SQLException("Stored procedure can be only used in CallableStatement", 270337);
			}
		case 193:
			return new Integer(SqlExecutor.executeDeclare((DeclareStatement) pSql, sqlCache, this.getConfig().valueContext, this.config.charsetName));
		// A comment yields null unless the caller used kind 74 or 75. In that case it yields a
		// one-row, one-column VARCHAR result named COMMENT holding the statement's comment.
		case 195: {
			if (type != 74 && type != 75) {
				return null;
			}
			QueryResult result = new QueryResult(new String[] { "COMMENT" }, new int[] { Types.VARCHAR }, new String[] { null }, java.util.Collections.singletonList(new Object[] { pSql.comment }));
			result.setStatement(statement);
			return result;
		}
		default:
			throw SQLState.SQLException(new StringBuffer().append("Inner error: an unsupported sql type: ").append(type).append(" for ").append(sqlCache.getSql()).toString(), 40960);
		}
	}
	protected abstract int importTable(boolean ifNExists, TableName destTable, ObjectArrayList dataRows, ObjectArrayList[] lobDatas) throws SQLException;
	protected abstract int loadTable(boolean orReplace, TableName table, InputStream select) throws SQLException;
	protected abstract int createIndex(boolean ifNExists, TableName table) throws SQLException;
	/**
	 * Synchronized because registries are created and reloaded in place. A new registry's file is
	 * a sibling of the schema path with the "vws" suffix when that path is a file, or a "hdbview"
	 * entry with that suffix inside it when it is a directory.
	 */
	protected synchronized ViewRegistry loadViewInfo(String schemaDir) throws SQLException {
		String key = schemaDir == null ? "" : schemaDir;
		ViewRegistry views = (ViewRegistry) this.viewCache.get(key);
		if (views == null) {
			views = new ViewRegistry();
			this.viewCache.put(key, views);
			ConnectionInfo sIO = this.getTablePath(schemaDir, null);
			if (sIO.isFile()) {
				views.file = sIO.resolveSibling(sIO.getBaseName(), viewDirName);
			} else {
				views.file = sIO.resolve(hdbViewDirName, viewDirName);
			}
		}
		// A missing file clears the persistent views but keeps temporary ones. A file newer than
		// lastModified is parsed again: each CREATE VIEW found gets its full path mapped to its
		// position in definitions, and other statements are ignored.
		if (!views.file.exists()) {
			views.definitions.clear();
			views.nameIndex.clear();
		} else if (views.file.isFile() && views.lastModified < views.file.getLastModified()) {
			views.lastModified = views.file.getLastModified();
			views.definitions.clear();
			views.nameIndex.clear();
			String createViewSql = this.readViewSql(views.file);
			if (createViewSql.length() > 0) {
				ParsedSql viewStmts = this.parseSql(createViewSql);
				for (int i = 0; i < viewStmts.statements.size(); i++) {
					ParsedStatement viewStmt = (ParsedStatement) viewStmts.statements.get(i);
					if (viewStmt instanceof CreateViewStatement) {
						CreateViewStatement view = (CreateViewStatement) viewStmt;
						String viewName = AbstractConnection.buildTablePath(this, view.name);
						views.nameIndex.put(viewName, views.definitions.size());
						views.definitions.add(view.sql);
					}
				}
			}
		}
		return views;
	}
	/**
	 * Merges persistent view definitions with temporary ones and turns matching views into rows
	 * according to viewType. For 61, one row per view includes its parameter count and SQL. For 63
	 * and 62, a ProcedureDefinition is built from the text after the view name, starting at the
	 * first "SELECT" in any letter case. SQL that fails to parse is skipped.
	 */
	protected void collectProcedureMetadata(int viewType, ObjectArrayList viewContainer, String catalog, String schema, String namePattern, String columnPattern, String encoding) throws SQLException {
		ViewRegistry viewInfo = this.loadViewInfo(catalog);
		if (viewInfo != null) {
			ObjectArrayList allQueries = new ObjectArrayList(viewInfo.definitions.size() + viewInfo.temporaryViews.size());
			allQueries.addAll(viewInfo.definitions);
			allQueries.addArray(viewInfo.temporaryViews.values(), 0);
			for (int i = 0; i < allQueries.size(); i++) {
				String viewSql = (String) allQueries.get(i);
				try {
					ParsedSql parsed = this.parseSql(viewSql);
					// For 71, only SQL whose parameterCount is 0 is listed as a table.
					if (viewType == BaseTable.TABLE_ROWS && parsed.parameterCount == 0) {
						for (int j = 0; j < parsed.statements.size(); j++) {
							ParsedStatement viewStmt = (ParsedStatement) parsed.statements.get(j);
							if (viewStmt instanceof CreateViewStatement) {
								String viewName = ((CreateViewStatement) viewStmt).name.getName();
								if (AbstractConnection.matchesPattern(viewName, namePattern)) {
									Object[] row = new Object[10];
									row[0] = catalog;
									row[1] = schema;
									row[2] = viewName;
									row[3] = "VIEW";
									row[4] = viewName;
									row[5] = null;
									row[6] = null;
									row[7] = null;
									row[8] = null;
									row[9] = null;
									viewContainer.add(row);
								}
							}
						}
					} else if (viewType == 61) {
						for (int j = 0; j < parsed.statements.size(); j++) {
							ParsedStatement viewStmt = (ParsedStatement) parsed.statements.get(j);
							if (viewStmt instanceof CreateViewStatement) {
								CreateViewStatement view = (CreateViewStatement) viewStmt;
								String viewName = view.name.getName();
								if (AbstractConnection.matchesPattern(viewName, namePattern)) {
									Object[] row = new Object[8];
									row[0] = catalog;
									row[1] = schema;
									row[2] = viewName;
									row[3] = new Short((short) parsed.parameterCount);
									row[4] = new Short((short) 0);
									row[5] = new Short((short) 1);
									row[6] = view.sql;
									row[7] = new Short((short) 2);
									viewContainer.add(row);
								}
							}
						}
					} else if (viewType == 63 || viewType == 62) {
						for (int j = 0; j < parsed.statements.size(); j++) {
							ParsedStatement viewStmt = (ParsedStatement) parsed.statements.get(j);
							if (viewStmt instanceof CreateViewStatement) {
								CreateViewStatement view = (CreateViewStatement) viewStmt;
								if (AbstractConnection.matchesPattern(view.name.getName(), namePattern)) {
									String viewName = view.name.getName();
									String sql = viewSql.substring(view.sql.indexOf(viewName) + viewName.length());
									sql = sql.substring(sql.toUpperCase().indexOf("SELECT"));
									ProcedureDefinition procedure = new ProcedureDefinition(sql, parsed.parameterCount, true);
									// For 63 the first match is added and the method returns,
									// which is what getProcedure depends on; for 62 every match
									// adds its columns.
									if (viewType == 63) {
										viewContainer.add(procedure);
										return;
									} else {
										procedure.collectColumns(this, viewContainer, catalog, null, viewName, columnPattern);
									}
								}
							}
						}
					}
				} catch (SQLException ex) {
					continue;
				}
			}
		}
	}
	/**
	 * Lists only views without parameters. Each matching view is wrapped in a ViewTable for
	 * BaseTable.collectMetadata and released in finally, even when collecting fails. Views that
	 * fail to parse are skipped.
	 */
	protected void collectTableMetadata(int tableType, ObjectArrayList rows, String catalog, String schemaPattern, String tableNamePattern, String requiredTableType) throws SQLException {
		ViewRegistry viewInfo = this.loadViewInfo(catalog);
		if (viewInfo != null) {
			ObjectArrayList allQueries = new ObjectArrayList(viewInfo.definitions.size() + viewInfo.temporaryViews.size());
			allQueries.addAll(viewInfo.definitions);
			allQueries.addArray(viewInfo.temporaryViews.values(), 0);
			for (int i = 0; i < allQueries.size(); i++) {
				String viewSql = (String) allQueries.get(i);
				try {
					ParsedSql parsed = this.parseSql(viewSql);
					if (parsed.parameterCount == 0) {
						for (int m = 0; m < parsed.statements.size(); m++) {
							ParsedStatement viewStmt = (ParsedStatement) parsed.statements.get(m);
							if (viewStmt instanceof CreateViewStatement) {
								CreateViewStatement view = (CreateViewStatement) viewStmt;
								if (AbstractConnection.matchesPattern(view.name.getName(), tableNamePattern)) {
									ViewTable viewTable = ViewFactory.create(this, view.name, view.sql);
									try {
										BaseTable.collectMetadata(tableType, rows, viewTable, catalog, schemaPattern, requiredTableType);
									} finally {
										SqlExecutor.release(viewTable, -1);
									}
								}
							}
						}
					}
				} catch (SQLException ex) {
					continue;
				}
			}
		}
	}

	/**
	 * A new persistent view is appended to definitions and written as one more line, its SQL
	 * followed by CR LF, at the end of the file. A new temporary view is stored unless a temporary
	 * view of that name exists and orReplace is not set. Replacing a persistent view rewrites the
	 * whole file from the non-null definitions and trims it to the new length.
	 */
	protected int createView(CreateViewStatement view) throws SQLException {
		ViewRegistry viewInfo = this.loadViewInfo(this.getCatalog());
		String viewName = AbstractConnection.buildTablePath(this, view.name);
		int viewNo = viewInfo.nameIndex.get(viewName);
		if (viewNo < 0) {
			if (view.temporary) {
				String prevSql = (String) viewInfo.temporaryViews.get(viewName);
				if (prevSql == null || view.orReplace) {
					viewInfo.temporaryViews.put(viewName, view.sql);
				} else {
					throw SQLState.SQLException(new StringBuffer().append("Failed to create view ").append(viewName).append(" because there is a defined view.").toString(), 245760);
				}
			} else {
				viewInfo.nameIndex.put(viewName, viewInfo.definitions.size());
				viewInfo.definitions.add(view.sql);
				ByteArrayBuffer bb = new ByteArrayBuffer(100);
				bb.write(StringCodec.encode(view.sql, this.config.charsetName));
				// The CR LF ending keeps one definition per line for readViewSql, which reads the
				// file line by line.
				bb.writeByte((byte) 13);
				bb.writeByte((byte) 10);
				Handle fh = FileAccess.open(viewInfo.file, 3, this.getBlockSize(), this.getConfig());
				fh.writeRange(fh.length(), bb.toByteArray(), 0, bb.size());
				fh.close();
			}
		} else {
			if (view.orReplace) {
				// OR REPLACE TEMPORARY on a persistent name stores a temporary copy and leaves the
				// persistent definition and file as they are.
				if (view.temporary) {
					viewInfo.temporaryViews.put(viewName, view.sql);
				} else {
					viewInfo.definitions.set(viewNo, view.sql);
					ByteArrayBuffer bb = new ByteArrayBuffer(100);
					for (int i = 0; i < viewInfo.definitions.size(); i++) {
						String tempSql = (String) viewInfo.definitions.get(i);
						if (tempSql != null) {
							bb.write(StringCodec.encode(tempSql, this.config.charsetName));
							bb.writeByte((byte) 13);
							bb.writeByte((byte) 10);
						}
					}
					Handle fh = FileAccess.open(viewInfo.file, 3, this.getBlockSize(), this.getConfig());
					fh.setLength(bb.size());
					fh.writeRange(0L, bb.toByteArray(), 0, bb.size());
					fh.close();
				}
			} else {
				throw SQLState.SQLException(new StringBuffer().append("Failed to create view ").append(viewName).append(" because there is a defined view.").toString(), 245760);
			}
		}
		return 1;
	}
	/**
	 * Persistent views are dropped from the index and the file is rewritten, or deleted when no
	 * definitions remain. Temporary views are removed from their map. A view found in neither
	 * gives 0 with IF EXISTS and an error otherwise.
	 */
	protected int dropView(DropViewStatement info) throws SQLException {
		ViewRegistry viewInfo = this.loadViewInfo(this.getCatalog());
		String viewName = AbstractConnection.buildTablePath(this, info.name);
		int viewNo = viewInfo.nameIndex.remove(viewName);
		if (viewNo < 0) {
			if (viewInfo.temporaryViews.remove(viewName) == null) {
				if (info.ifExists != null) {
					return 0;
				} else {
					throw SQLState.SQLException(new StringBuffer().append("Failed to drop view ").append(viewName).append(" because it doesn't exist.").toString(), 212992);
				}
			}
		} else {
			// The slot is set to null instead of removed, so the positions nameIndex holds for the
			// other views stay valid.
			viewInfo.definitions.set(viewNo, null);
			ByteArrayBuffer bb = new ByteArrayBuffer(100);
			for (int i = 0; i < viewInfo.definitions.size(); i++) {
				String definition = (String) viewInfo.definitions.get(i);
				if (definition != null) {
					bb.write(StringCodec.encode(definition, this.config.charsetName));
					bb.writeByte((byte) 13);
					bb.writeByte((byte) 10);
				}
			}
			if (bb.size() == 0) {
				viewInfo.file.delete();
			} else {
				Handle fh = FileAccess.open(viewInfo.file, 3, this.getBlockSize(), this.getConfig());
				fh.setLength(bb.size());
				fh.writeRange(0L, bb.toByteArray(), 0, bb.size());
				fh.close();
			}
		}
		return 1;
	}
	/**
	 * Looks in persistent definitions first and then in temporary views; returns null when the
	 * view is in neither.
	 */
	protected String getViewDefinition(TableName viewName) throws SQLException {
		ViewRegistry viewInfo = this.loadViewInfo(this.getCatalog());
		String vName = AbstractConnection.buildTablePath(this, viewName);
		int viewNo = viewInfo.nameIndex.get(vName);
		if (viewNo < 0) {
			return (String) viewInfo.temporaryViews.get(vName);
		} else {
			return (String) viewInfo.definitions.get(viewNo);
		}
	}
	/**
	 * Uses viewType 63, which stops after the first matching view, so at most one definition comes
	 * back.
	 */
	protected ProcedureDefinition getProcedure(String catalog, String schema, String procedureName) throws SQLException {
		ObjectArrayList metas = new ObjectArrayList();
		this.collectProcedureMetadata(63, metas, catalog, null, procedureName, null, this.getEncoding());
		if (metas.size() > 0) {
			return (ProcedureDefinition) metas.get(0);
		} else {
			throw SQLState.SQLException(new StringBuffer().append("Stored procedure ").append(procedureName).append(" doesn't exist.").toString(), 212992);
		}
	}

	protected ObjectArrayList getProcedureRows(String catalog, String schema, String pattern) throws SQLException {
		unquoteName(schema);
		pattern = unquoteName(pattern);
		// A missing or empty pattern becomes "%", which matchesPattern treats as matching every
		// name.
		if (pattern == null || pattern.length() == 0) {
			pattern = "%";
		}
		int[] indexes = new int[] { 1, 2 };
		ObjectArrayList rows = new ObjectArrayList();
		this.collectProcedureMetadata(61, rows, catalog, null, pattern, null, this.getEncoding());
		// Rows are sorted by their schema and name columns, indexes 1 and 2.
		return AbstractConnection.sortRows(rows, indexes, this.getEncoding());
	}

	protected ObjectArrayList getProcedureColumnRows(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {

		catalog = unquoteName(catalog);
		unquoteName(schemaPattern);
		procedureNamePattern = unquoteName(procedureNamePattern);
		columnNamePattern = unquoteName(columnNamePattern);
		int[] indexes = new int[] { 1, 2 };
		ObjectArrayList rows = new ObjectArrayList();
		this.collectProcedureMetadata(62, rows, catalog, null, procedureNamePattern, columnNamePattern, this.getEncoding());
		return AbstractConnection.sortRows(rows, indexes, this.getEncoding());
	}
	protected abstract int dropTableObject(boolean ifExists, TableName destTable) throws SQLException;
	/** ALTER TABLE and RENAME: the changes of the table by their keys (SchemaAlterer). */
	protected abstract int alterTable(TableName table, com.valsalia.global.IntObjectMap changes) throws SQLException;
	protected abstract int createTableObject(boolean ifNotExists, TableName destTable) throws SQLException;
	protected abstract int mergeTable(final TableName mergedTable, MergeSpec mergeExpression) throws SQLException;
	protected abstract int createTableLike(boolean ifNExists, TableName newTable, String cloneTable, boolean strictly, PartitionSpec[] partitions) throws SQLException;
	protected abstract int createTableFromRows(boolean ifNExists, TableName newTable, String pkNames, ObjectArrayList data) throws SQLException;
	protected abstract int populateTable(TableName newTable, ObjectArrayList data) throws SQLException;
	/**
	 * Strips matching outer single or double quotes repeatedly while the name is longer than two
	 * characters, then turns ".", "" or a lone double quote into null. Example: "'a'" gives "a";
	 * "'\"'" becomes "\"" and then null; "''" is too short to strip and is returned as it is.
	 */
	protected final static String unquoteName(String name) {
		while (name != null && name.length() > 2 && ((name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'') || (name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"'))) {
			name = name.substring(1, name.length() - 1);
		}
		if (".".equals(name) || "".equals(name) || "\"".equals(name)) {
			name = null;
		}
		return name;
	}

	/**
	 * Requires a compressed-file suffix and a resolved path inside the root. Only an existing
	 * container is deleted; an existing non-container throws, and a missing target gives 0 with IF
	 * EXISTS or an error otherwise.
	 */
	protected int dropDatabase(final boolean ifExistsStatement, final String fileName) throws SQLException {
		if (!ConnectionInfo.hasCompressedSuffix(fileName)) {
			throw SQLState.SQLException(new StringBuffer().append("Refuse to drop database ").append(fileName).append(" since it has not compressed file suffix.").toString(), 249856);
		}
		final String databaseName = unquoteName(fileName);
		if (databaseName == null || databaseName.length() <= 0) {
			throw SQLState.SQLException(new StringBuffer().append("Failed to drop database ").append(databaseName).append(" since it is an invalid database name.").toString(), 249856);
		}

		ConnectionInfo databaseFn = this.getConfig().root.resolve(databaseName);
		if (this.getConfig().root.contains(databaseFn)) {
			if (databaseFn.exists()) {
				if (databaseFn.isContainer()) {
					databaseFn.delete();
				} else {
					throw SQLState.SQLException(new StringBuffer().append("Failed to drop database ").append(databaseFn).append(" because it is a directory, not a file.").toString(), 249856);
				}
			} else if (ifExistsStatement) {
				return 0;
			} else {
				throw SQLState.SQLException(new StringBuffer().append("Failed to drop database ").append(databaseFn).append(" because it doesn't exist.").toString(), 249856);
			}
			return 1;
		} else {
			throw SQLState.SQLException(new StringBuffer().append("Failed to drop database ").append(databaseName).append(" since it is an invalid database name.").toString(), 249856);
		}
	}

	/**
	 * Schemas are not supported by default; both hooks report 0 changes.
	 */
	protected int createSchema(boolean ifNExists, String schemaName) throws SQLException {
		return 0;
	}

	protected int dropSchema(boolean ifExists, String schemaName) throws SQLException {
		return 0;
	}

	/**
	 * Requires a compressed-file suffix, a path inside the root and a non-null stream. Parent
	 * directories are created as needed, and the stream is copied into a new file that is closed
	 * in finally. Any exception in that step, including the directory failure thrown inside the
	 * try, is replaced by a general create failure.
	 */
	protected int createDatabase(boolean ifNotExistsStatement, final String fileName, final InputStream data) throws SQLException {
		if (!ConnectionInfo.hasCompressedSuffix(fileName)) {
			throw SQLState.SQLException(new StringBuffer().append("Refuse to create database ").append(fileName).append(" since it has not compressed file suffix.").toString(), 249856);
		}
		final String databaseName = unquoteName(fileName);
		if (databaseName == null || databaseName.length() <= 0) {
			throw SQLState.SQLException(new StringBuffer().append("Failed to create database ").append(databaseName).append(" since it is an invalid database name.").toString(), 249856);
		}

		ConnectionInfo databaseFn = this.getConfig().root.resolve(databaseName);
		if (this.getConfig().root.contains(databaseFn)) {
			if (databaseFn.exists()) {
				if (ifNotExistsStatement) {//用户要求创建前不存在的情况
					return 0;
				} else {
					throw SQLState.SQLException(new StringBuffer().append("Failed to create database ").append(databaseName).append(" since it exists.").toString(), 249856);
				}
			} else if (data == null) {
				throw SQLState.SQLException(new StringBuffer().append("Can not create database ").append(databaseName).append(" for null inputstream.").toString(), 393216);
			} else {
				try {
					ConnectionInfo directory = databaseFn.getParent();
					if (directory.exists() || directory.mkdirs()) {
						Handle fh = FileAccess.open(databaseFn, 1, this.getBlockSize(), this.getConfig());
						try {
							fh.copyFrom(0L, data);
						} finally {
							fh.close();
						}
					} else {
						throw SQLState.SQLException(new StringBuffer().append("Failed to create directory ").append(directory).toString(), 393216);
					}
				} catch (Exception ex) {
					throw SQLState.SQLException(new StringBuffer().append("Failed to create database ").append(databaseName).append(".").toString(), 249856);
				}
			}
		} else {
			throw SQLState.SQLException(new StringBuffer().append("Failed to create database ").append(databaseName).append(" since it is an invalid database name.").toString(), 249856);
		}
		return 1;
	}

	/**
	 * Creates a catalog as a directory tree under the root with mkdirs. There is no suffix check
	 * here, unlike createDatabase.
	 */
	protected int createCatalog(boolean ifNotExistsStatement, final String fileName) throws SQLException {
		final String databaseName = unquoteName(fileName);
		if (databaseName == null || databaseName.length() <= 0) {
			throw SQLState.SQLException(new StringBuffer().append("Failed to create catalog ").append(databaseName).append(" since it is an invalid catalog name.").toString(), 249856);
		}

		ConnectionInfo databaseFn = this.getConfig().root.resolve(databaseName);
		if (this.getConfig().root.contains(databaseFn)) {
			if (databaseFn.exists()) {
				if (ifNotExistsStatement) {//用户要求创建前不存在的情况
					return 0;
				} else {
					throw SQLState.SQLException(new StringBuffer().append("Failed to create catalog ").append(databaseName).append(" since it exists.").toString(), 249856);
				}
			} else {
				if (databaseFn.mkdirs()) {
					return 1;
				} else {
					throw SQLState.SQLException(new StringBuffer().append("Failed to create catalog ").append(databaseName).append(".").toString(), 249856);
				}
			}
		} else {
			throw SQLState.SQLException(new StringBuffer().append("Failed to create catalog ").append(databaseName).append(" since it is an invalid catalog name.").toString(), 249856);
		}
	}

	/**
	 * Reads the file line by line; readLine returns the bytes consumed and 0 at the end. Each line
	 * is decoded with the connection charset, empty lines are dropped, and the rest are joined
	 * with CR LF. An empty or missing file gives "", which loadViewInfo does not parse.
	 */
	protected String readViewSql(final ConnectionInfo viewFile) throws SQLException {
		int len = (int) viewFile.length();
		if (len > 0) {
			Handle fh = FileAccess.open(viewFile, 6, this.getBlockSize(), this.getConfig());
			StringBuffer sb = new StringBuffer(len);
			int offset = 0;
			ByteArrayBuffer bb = new ByteArrayBuffer(100);
			byte[] buf = new byte[512];
			int b;
			while ((b = fh.readLine(offset, bb, buf)) > 0) {
				offset += b;
				String line = bb.decode(this.getConfig().charsetName);
				bb.reset();
				if (line != null && line.length() != 0) {
					sb.append(line);
					sb.append('\r');
					sb.append('\n');
				}
			}
			fh.close();
			return sb.toString();
		} else {
			return "";
		}
	}
	/**
	 * Builds root/catalog/schema, skipping null or empty parts.
	 */
	protected ConnectionInfo getTablePath(final String catalog, final String schema) throws SQLException {
		ConnectionInfo tFolder = this.getConfig().root;
		if (catalog != null && catalog.length() > 0) {
			tFolder = tFolder.resolve(catalog);
		}
		if (schema != null && schema.length() > 0) {
			tFolder = tFolder.resolve(schema);
		}
		return tFolder;
	}

	protected final static ConnectionInfo resolveTablePath(final AbstractConnection conn, final ConnectionInfo baseDir, final TableName table, final String suffix, final boolean autoCreate) throws SQLException {
		ConnectionInfo file;
		final String subDir = AbstractConnection.buildTablePath(conn, table);
		if (autoCreate) {
			// 46 is '.'. With autoCreate, a name that has a dot after its first character keeps
			// its own extension; otherwise the suffix is applied. Example: "t.dat" with autoCreate
			// is resolved as it stands.
			if (table.getName().indexOf(46) > 0) {
				file = baseDir.resolve(subDir);
			} else {
				file = baseDir.resolve(subDir, suffix);
			}
		} else {
			file = baseDir.resolve(subDir, suffix);
		}
		return file;
	}

	/**
	 * Joins catalog, schema and name with '/'. Example: a table "t" with no catalog or schema on a
	 * connection whose catalog is "db" gives "db/t", provided rootIndex finds no root in "t".
	 */
	private final static String buildTablePath(AbstractConnection conn, TableName table) throws SQLException {
		StringBuffer sb = new StringBuffer(64);
		if (table.getCatalog() != null) {
			sb.append(table.getCatalog());
			sb.append('/');
		}
		if (table.getSchema() != null) {
			sb.append(table.getSchema());
			sb.append('/');
		}
		sb.append(table.getName());
		String subDir = sb.toString();
		if (conn.getCatalog() != null) {
			int ca = ConnectionInfo.rootIndex(subDir);
			if (ca == -1) {
				sb.insert(0, '/');
				sb.insert(0, conn.getCatalog());
				subDir = sb.toString();
			}
		}
		return subDir;
	}

	/**
	 * The cached file is reused only while it still exists; otherwise it is resolved again by the
	 * subclass. The cache is cleared completely once it holds more than 300 entries, before the
	 * new entry is added.
	 */
	protected ConnectionInfo getTableFile(TableName table) throws SQLException {
		ConnectionInfo tbf;
		String subDir = AbstractConnection.buildTablePath(this, table);
		synchronized (this.tableFileCache) {
			tbf = (ConnectionInfo) this.tableFileCache.get(subDir);
			if (tbf == null || !tbf.exists()) {
				tbf = this.resolveTableFile(table);
				if (this.tableFileCache.size() > 300) {
					this.tableFileCache.clear();
				}
				this.tableFileCache.put(subDir, tbf);
			}
		}
		return tbf;
	}
	protected abstract ConnectionInfo resolveTableFile(TableName table) throws SQLException;
	public void setHoldability(int holdability) throws SQLException {
		// Only the two standard holdability values are accepted.
		if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT || holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT) {
			this.transaction.holdability = holdability;
		} else {
			throw SQLState.SQLException("Connection.setHoldability(int holdability) only accept ResultSet.HOLD_CURSORS_OVER_COMMIT", 139299);
		}
	}

	public int getHoldability() throws SQLException {
		return this.transaction.holdability;
	}

	/**
	 * Wraps the transaction's savepoint id and name in a JDBC Savepoint; beginSavepoint refuses
	 * this in auto-commit mode.
	 */
	public Savepoint setSavepoint() throws SQLException {
		synchronized (this) {
			TransactionSavepoint savepoint = this.beginSavepoint();
			return SavepointFactory.create(savepoint.getId(), savepoint.getName());
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		synchronized (this) {
			TransactionSavepoint savepoint = this.beginNamedSavepoint(name);
			return SavepointFactory.create(savepoint.getId(), savepoint.getName());
		}
	}

	/**
	 * Same checks as rollbackTo, but a null Savepoint is rejected instead of meaning a full
	 * rollback.
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
		if (savepoint == null) {
			throw SQLState.SQLException("savepoint is null", 139299);
		}
		SQLException e = null;
		synchronized (this) {
			this.checkClosed();
			if (this.transaction.autoCommit) {
				throw SQLState.SQLException("connection is autocommit", 139299);
			}
			try {
				this.transaction.rollbackToSavepoint(savepoint.getSavepointName());
			} catch (SQLException ex) {
				e = ex;
			}
		}
		if (e != null) {
			throw e;
		}
	}

	/**
	 * Hands the savepoint's name to verifySavepoint after the null and auto-commit checks.
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		if (savepoint == null) {
			throw SQLState.SQLException("savepoint is null", 139299);
		}
		SQLException e = null;
		synchronized (this) {
			this.checkClosed();
			if (this.transaction.autoCommit) {
				throw SQLState.SQLException("connection is autocommit", 139299);
			}
			try {
				this.transaction.verifySavepoint(savepoint.getSavepointName());
			} catch (SQLException ex) {
				e = ex;
			}
		}
		if (e != null) {
			throw e;
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoKeys) throws SQLException {
		// RETURN_GENERATED_KEYS becomes Boolean.TRUE and any other flag becomes null, the value
		// newPreparedStatement passes on.
		return this.newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, this.transaction.holdability, autoKeys == PreparedStatement.RETURN_GENERATED_KEYS ? Boolean.TRUE : null);
	}

	public PreparedStatement prepareStatement(String sql, int[] cis) throws SQLException {
		return this.newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, this.transaction.holdability, cis);
	}

	public PreparedStatement prepareStatement(String sql, String[] cnames) throws SQLException {
		return this.newPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, this.transaction.holdability, cnames);
	}

	/**
	 * Returns the type unchanged when it is one of the three ResultSet types and throws otherwise.
	 */
	private static int checkResultSetType(int resultSetType) throws SQLException {
		switch (resultSetType) {
		case ResultSet.TYPE_FORWARD_ONLY:
		case ResultSet.TYPE_SCROLL_INSENSITIVE:
		case ResultSet.TYPE_SCROLL_SENSITIVE:
			return resultSetType;
		default:
			throw SQLState.SQLException(new StringBuffer().append("Invalid resultSet type: ").append(resultSetType).toString(), 139299);
		}
	}

	private static int checkResultSetConcurrency(int resultSetConcurrency) throws SQLException {
		switch (resultSetConcurrency) {
		case ResultSet.CONCUR_READ_ONLY:
		case ResultSet.CONCUR_UPDATABLE:
			return resultSetConcurrency;
		default:
			throw SQLState.SQLException(new StringBuffer().append("Invalid resultSet concurrency: ").append(resultSetConcurrency).toString(), 139299);
		}
	}

	public static void openDatabase(BufferConfig config) throws SQLException {
		AbstractConnection.openDatabaseInto(config, null);
	}

	/**
	 * Sets config.root. An empty or null location gives a temporary container. A file location
	 * needs extensionPs: a String[] must contain the file's suffix and the root stays the file;
	 * any other non-null value is treated as an Object[] that receives the suffix in slot 0, and
	 * the parent directory becomes the root.
	 */
	public static void openDatabaseInto(BufferConfig config, Object extensionPs) throws SQLException {
		final String db = config.location;
		if (db != null && db.length() > 0) {
			ConnectionInfo x = FileAccess.resolve(db, config);
			if (!x.isContainer()) {
				if (x.isFile()) {
					if (extensionPs == null) {
						throw SQLState.SQLException(new StringBuffer().append(db).append(" isn't a database directory path!").toString(), 188416);
					} else if (extensionPs instanceof String[]) {
						if (x.getSuffix() == null || ByteUtils.indexOf((String[]) extensionPs, x.getSuffix()) < 0) {
							throw SQLState.SQLException(new StringBuffer().append(db).append(" isn't a database file with correct suffix!").toString(), 188416);
						}
					} else {
						((Object[]) extensionPs)[0] = x.getSuffix();
						x = x.getParent();
					}
				} else if (x.isLocal() && !x.isContainer()) {
					throw SQLState.SQLException(new StringBuffer().append(db).append(" doesn't exist or can't be accessed. If you're using mapped drives to access database files, you may need to check the security permissions.").toString(), 188416);
				}
			}
			config.root = x;
		} else {
			config.root = TempFile.open(true, null, null, config);
		}
	}

	/**
	 * A null or empty pattern, or "%", matches every name. Otherwise both the name and the pattern
	 * are lowercased, so "Or%" matches "ORDERS", and the pattern must match the whole name.
	 */
	protected static boolean matchesPattern(String name, String likeClause) {
		if (likeClause == null || likeClause.length() == 0 || (likeClause.length() == 1 && likeClause.charAt(0) == '%')) {
			return true;
		} else {
			name = name.toLowerCase();
			likeClause = likeClause.toLowerCase();
			return ExpressionUtil.likePattern(likeClause, (char) 0, false).matcher(name).matches();
		}
	}

	/**
	 * Opens the table without a transaction in mode 6, collects its metadata rows and releases the
	 * table in finally, so it is freed even when collecting fails.
	 */
	protected final static void collectIndexRows(int tableType, final ObjectArrayList rows, final AbstractConnection conn, final ConnectionInfo file, final String catalogName, final String schemaPattern, final String tableName, final String requiredTableType) throws SQLException {
		BaseTable table = conn.openTableImpl(null, file, new TableName(catalogName, schemaPattern, tableName, null), 6, 0, false);
		try {
			BaseTable.collectMetadata(tableType, rows, table, catalogName, schemaPattern, requiredTableType);
		} finally {
			SqlExecutor.release(table, -1);
		}
	}

	/**
	 * A path that is not a file gives an empty list. Only table types 51 and 52 are served; other
	 * types throw, and the table is still released.
	 */
	protected final static ObjectArrayList getTableIndexRows(int tableType, boolean unique, final AbstractConnection conn, final ConnectionInfo file, final String catalogName, final String schemaPattern, final String tableName) throws SQLException {
		if (!file.isFile()) {
			return new ObjectArrayList();
		}
		BaseTable table = conn.openTableImpl(null, file, new TableName(catalogName, schemaPattern, tableName, null), 6, 0, true);
		try {
			switch (tableType) {
			case 51:
			case 52:
				return table.getKeyRows(tableType, unique, conn.getEncoding());
			default:
				throw SQLState.SQLException(new StringBuffer().append("Internal Error in getTableIndexInfo: ").append(tableType).toString(), 270337);
			}
		} finally {
			SqlExecutor.release(table, -1);
		}
	}

	/**
	 * The parse and the read of its result happen under the parser lock, so concurrent calls do
	 * not see each other's results. Other exceptions and Errors are turned into an SQLException
	 * naming the SQL, and only the Error is kept as the cause.
	 */
	protected ParsedSql parseSql(String sql) throws SQLException {
		try {
			synchronized (this.sqlParser) {
				this.sqlParser.parse(sql);
				return (ParsedSql) this.sqlParser.getResult().value;
			}
		} catch (SQLException ex) {
			throw ex;
		} catch (Exception ex) {
			throw SQLState.SQLException(new StringBuffer().append("Can't parse ").append(sql).append("!").toString(), 270337);
		} catch (Error e) {
			throw SQLState.SQLException(new StringBuffer().append("Can't parse ").append(sql).append("!").toString(), e, 270337);
		}
	}
}
