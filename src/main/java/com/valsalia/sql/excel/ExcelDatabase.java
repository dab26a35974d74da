package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.Handle;
import com.valsalia.concurrent.FileAccess;
import com.valsalia.concurrent.ObjectPool;
import com.valsalia.concurrent.ResourceBase;
import com.valsalia.global.SQLState;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Workbook resource shared through a static pool keyed by connection key plus open mode. The state
 * field makes sure only one caller loads the file.
 */
class ExcelDatabase extends ResourceBase {
    private int sheetIndex;

    /**
     * One pool for all instances. Entries are built by ExcelSheetFactory and fetched through
     * open().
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
        // The mode is appended as one char, so one workbook opened in two modes gets two separate
        // cache entries.
        String key = source.getCacheKey() + (char) mode;
        ExcelDatabase result = (ExcelDatabase) openCache.acquire(key, mode, source, sheetIndex, bufferConfig);
        // A null from the pool is reported as a timeout, using the configured timeout in the
        // message.
        if (result == null) {
            throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + bufferConfig.timeoutMillis
                    + " msecs to open a database of " + source.getFullPath() + ".", 721152);
        }
        return result;
    }

    public void close() throws SQLException {
        release();
    }

    /**
     * Close errors are only logged through DriverManager. source and engine are cleared even when
     * close fails, and state always returns to 1, so a later initialize loads the file again.
     */
    private synchronized void release() throws SQLException {
        try {
            state = 4;
            if (this.engine != null) {
                try {
                    engine.attach(source);
                    engine.close();
                } catch (SQLException sqle) {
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
     * Only a caller that sees state 1 loads the file. Any other caller polls every 20 ms until it
     * sees state 3 or more than config.timeout ms have passed.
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

    /**
     * The parameter named source is the BufferConfig, while this.source is the ConnectionInfo.
     * Keep them apart when editing.
     */
    private void loadFile(int mode, BufferConfig source) throws SQLException {
        try {
            Handle in = FileAccess.open(this.source, mode, 4096, source);
            if (ColorPalette2.isXlsx(in)) {
                // The handle is rewound after the format probe has read from it.
                in.seekTo(0);
                engine = new XlsxWorkbook(this.source, source);
            } else {
                engine = new XlsFile(this.source, in, source);
            }
        } catch (SQLException sqle) {
            // Load errors are rethrown with the display name, and the original exception is
            // chained.
            throw SQLState.setNextException("Failed to load database " + getDisplayName() + ":" + sqle.getMessage(),
                    sqle);
        }
    }

    protected String[] listNames(String matching) {
        return engine.listNames(matching);
    }

    protected final ExcelSheetBase findTable(String sheetname,String tablename) throws SQLException {
        return engine.openSheet(sheetname,tablename);
    }

}
