/*
 * Loads and holds one workbook file, either xlsx or the binary format, behind an
 * AbstractSheetSource engine shared by the sheets opened on it. Instances come from a static
 * object pool keyed by the source and the open mode. The constructor loads the file through
 * initialize, with a state field guarding against loading twice. Table DDL (create, drop, alter)
 * works on the engine's sheets and runs any constraint statements through the connection context.
 * close saves the workbook through the engine and closes the pooled tables tied to it.
 */
package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.Handle;
import com.valsalia.concurrent.FileAccess;
import com.valsalia.concurrent.ObjectPool;
import com.valsalia.concurrent.ResourceBase;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.ColumnDefinition;
import com.valsalia.sql.ConstraintHelper;
import com.valsalia.sql.common.TableIdentifier;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

class ExcelDatabase extends ResourceBase {
    private int sheetIndex;

    /**
     * One pool for all workbooks in the process. clearCache empties it.
     */
    private static transient ObjectPool openCache = new ObjectPool(new ExcelSheetFactory());
    protected ConnectionInfo source = null;
    private AbstractSheetSource engine;
    // 1: not loaded, 2: loading, 3: loaded, 4: closing
    private int state = 1;

    protected String getKindName() {
        return "database";
    }

    protected ExcelDatabase(String displayName, ConnectionInfo source, int mode, int sheetIndex,
            BufferConfig bufferConfig) throws SQLException {
        super(displayName, source.getFullPath(), mode, bufferConfig.timeoutMillis, bufferConfig.bufferSize);
        this.sheetIndex = sheetIndex;
        this.source = source;
        // Runs during construction, so a pooled instance is loaded before acquire returns it.
        initialize(mode, bufferConfig);
    }

    protected ObjectPool getPool() {
        return openCache;
    }

    protected final static void clearCache() {
        openCache.clear();
    }

    protected final static ExcelDatabase open(int mode, ConnectionInfo source, int sheetIndex, BufferConfig bufferConfig)
            throws SQLException {
        // The mode is appended as one char. The same file opened in two modes gets two pool
        // entries and two loaded copies.
        String key = source.getCacheKey() + (char) mode;
        // A null result is treated as the pool timing out.
        ExcelDatabase result = (ExcelDatabase) openCache.acquire(key, mode, source, sheetIndex, bufferConfig);
        if (result == null) {
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + bufferConfig.timeoutMillis
                    + " msecs to open a database of " + source.getFullPath() + ".", 721152);
        }
        return result;
    }

    /**
     * Writes the workbook when it changed and closes it. The pooled tables of its sheets close
     * too, so that their next open loads it again.
     */
    public void close() throws SQLException {
        release();
        ExcelTable.closeTables(this);
    }

    private synchronized void release() throws SQLException {
        try {
            // State 4 marks closing. The finally block always ends in state 1, so a later
            // initialize loads the file again.
            state = 4;
            if (this.engine != null) {
                try {
                    // The source is attached again before close so that the engine writes to this
                    // workbook's path.
                    engine.attach(source);
                    engine.close();
                } catch (SQLException sqle) {
                    // Close failures go only to the DriverManager log and are not thrown. The
                    // engine and source are dropped either way.
                    DriverManager.println(sqle.getMessage());
                } finally {
                    this.source = null;
                    this.engine = null;
                }
            }
        } finally {
            state = 1;
        }
    }

    /**
     * Loads only from state 1. In state 2 it polls every 20 ms until state 3 or until the timeout
     * passes. With timeoutMillis 100, the check fails after the sixth sleep (120 > 100) and
     * throws.
     */
    protected synchronized void initialize(int mode, BufferConfig config) throws SQLException {
        checkOpen();
        int slept = 0;
        while (state != 3) {
            if (state == 1) {
                state = 2;
                loadFile(mode, config);
                state = 3;
                break;
            }
            try {
                Thread.sleep(20);
                slept += 20;
            } catch (InterruptedException ex) {
                //do nothing
            }
            if (slept > config.timeoutMillis) {
                throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + config.timeoutMillis
                        + " msecs to initialize a database of " + getDisplayName() + ".", 721152);
            }
        }
    }

    public synchronized boolean hasSheet(int index) throws SQLException {
        checkOpen();
        return engine.hasSheet(index);
    }

    private void loadFile(int mode, BufferConfig config) throws SQLException {
        Handle in = null;
        try {
            // A missing file is not an error: an empty binary workbook is created in memory
            // instead.
            if (!this.source.exists()) {
                // a workbook that is not there yet: a new one, written whole when it closes
                engine = new XlsFile(this.source, 1536, config);
                return;
            }
            in = FileAccess.open(this.source, mode, 4096, config);
            if (XlsxElements.isXlsx(in)) {
                // The handle of the format probe is closed: XlsxWorkbook reads the package itself.
                engine = new XlsxWorkbook(this.source, config);
                in.close();
            } else {
                engine = new XlsFile(this.source, in, config);
            }
        } catch (SQLException sqle) {
            // Load errors are rethrown with the display name, and the original exception is
            // chained; the handle of a workbook that failed to load is closed.
            if (in != null && engine == null) {
                in.close();
            }
            throw SQLState.setNextException("Failed to load database " + getDisplayName() + ":" + sqle.getMessage(),
                    sqle);
        }
    }

    /** Whether the workbook is loaded and not closed, so that the sheets of one open share it. */
    protected synchronized boolean isLoaded() {
        return state == 3 && engine != null && !isClosed();
    }

    /**
     * Delegates to the engine with no open check, so it needs a loaded workbook.
     */
    protected String[] listNames(String charsetName) {
        return engine.listNames(charsetName);
    }

    protected final ExcelSheetBase findTable(String sheetName,String charsetName) throws SQLException {
        return engine.openSheet(sheetName,charsetName);
    }

    protected int dropTable(boolean ignoreError, TableIdentifier tableName, int mode,
            BufferConfig bufferConfig, ConnectionContext context) throws SQLException {
        // The sheet lookup only decides whether the table exists. The pooled ExcelTable on it is
        // then reconfigured before the engine releases the sheet. Returns 1 when dropped and 0
        // when a missing table is ignored.
        ExcelSheetBase sheet=this.engine.openSheet(tableName.getName(),bufferConfig.charsetName);
        if (sheet == null) {
            if (ignoreError) {
                return 0;
            }
            throw SQLState.SQLException("Failed to drop table " + tableName + " because it doesn't exists.",
                    212992);
        }
        ExcelTable table = ExcelTable.openTable(mode, this.source, tableName.getName(), context,
                1, bufferConfig);
        if (table != null) {
            table.configure(1, -1);
            table = null;
        }
        this.engine.releaseSheet(sheet);
        return 1;
    }

    protected int createTable(boolean ignoreError, TableIdentifier tableName, ObjectArrayList columns,
            ObjectArrayList[] constraints, BufferConfig bufferConfig, ConnectionContext context)
            throws SQLException {
        ExcelSheetBase sheet=this.engine.openSheet(tableName.getName(), bufferConfig.charsetName);
        // An existing sheet is reused only if it has no rows, is named "Sheet1" (any case) and its
        // last column index is below the requested column count. For example, an empty Sheet1 with
        // last column index 2 is reused for 3 columns but rejected for 2.
        if (sheet != null && (sheet.getRowCount() != 0 || !tableName.getName().equalsIgnoreCase("Sheet1")
                || sheet.getLastColumnIndex() >= columns.size())) {
            if (ignoreError) {
                return 0;
            }
            throw SQLState.SQLException("Failed to create table " + tableName + " because it exists.",
                    786710);
        }
        if (sheet == null) {
            sheet=this.engine.openSheetByIndex(65536, tableName.getName());
        } else {
            // A reused Sheet1 is reset before the new layout is written.
            sheet.reset();
        }
        ColumnMeta[] columnMetas = new ColumnMeta[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            Object obj = columns.get(i);
            ColumnMeta column = null;
            if (obj instanceof ColumnMeta) {
                // Each entry may be either a ColumnMeta or a ColumnDefinition. Both become a new
                // ColumnMeta.
                column = new ColumnMeta((ColumnMeta) obj);
            } else {
                column = new ColumnMeta((ColumnDefinition) obj, context.getConnectionProps());
            }
            // precision holds the column's position in the sheet.
            column.precision = i;
            columnMetas[i] = column;
            switch (column.getType()) {
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    // Text and date/time columns get a cell width from their declared length,
                    // capped at 64. VARCHAR(200) gives 64, and a length of 0 leaves the default
                    // width.
                    int fontWidth = column.getLength();
                    if (fontWidth > 64) {
                        fontWidth = 64;
                    }
                    if (fontWidth > 0) {
                        sheet.setCellFormat(i, fontWidth);
                    }
            }
            // titleRow is 1-based. Names go in row titleRow-1, and that row is inserted first if
            // the sheet is shorter.
            if (context.titleRow > 0) {
                if (sheet.getLastRowIndex() < context.titleRow) {
                    sheet.insertRow(context.titleRow - 1);
                }
                sheet.setValue(context.titleRow - 1, i, column.decodeValue(bufferConfig.charsetName));
            }
        }
        // Without a title row no cells are written, so the column count must be set explicitly.
        if (context.titleRow == 0) {
            sheet.ensureColumnCount(columnMetas.length);
        }
        // Counts 1 for the table plus the rows reported by the constraint statement, if one is
        // built.
        int result = 1;
        String statement = ConstraintHelper.buildStatement(tableName, constraints);
        if (statement != null) {
            Statement stat = context.createStatement();
            result += stat.executeUpdate(statement);
            stat.close();
        }
        return result;
    }

    protected int alterTable(TableIdentifier tableName, IntObjectMap schema, BufferConfig bufferConfig,
            ConnectionContext context) throws SQLException {
        ExcelTable table = null;
        int result;
        try {
            // The first argument here is sheetIndex, whereas dropTable passes mode in that
            // position.
            table = ExcelTable.openTable(this.sheetIndex, this.source, tableName.getName(), context, 1,
                    bufferConfig);
            if (table == null) {
                throw SQLState.SQLException("Failed to alter table " + tableName + " because it doesn't exist.",
                        212992);
            }
            result = table.alterTable(schema, context);
            // Key 83 carries a rename. Its last element is the new sheet name, which must not name
            // an existing sheet.
            ObjectArrayList value = (ObjectArrayList) schema.get(83);
            if (value != null) {
                String newTableName = (String) value.get(value.size() - 1);
                if (engine.openSheet(newTableName,bufferConfig.charsetName) != null) {
                    throw SQLState.SQLException(
                            "Failed to rename table " + tableName + " to an existent table " + newTableName + ".",
                            245760);
                }
                engine.renameSheet(table.sheet, newTableName);
                result = 1;
                // The result restarts at 1 after a rename. Constraints under key 196 are then
                // rebuilt against the new name.
                value = (ObjectArrayList) schema.get(196);
                if (value != null) {
                    String statement = ConstraintHelper.buildStatement(() -> newTableName,
                            ConstraintHelper.toConstraints(null, value));
                    if (statement != null) {
                        Statement stat = context.createStatement();
                        result += stat.executeUpdate(statement);
                        stat.close();
                    }
                }
            }
        } finally {
            // Reconfigures the pooled table even when altering or renaming throws.
            if (table != null) {
                table.configure(1, -1);
                table = null;
            }
        }
        return result;
    }
}
