/*
 * Builds an ExcelTable for a named table on request from an object pool, or returns the cursor it
 * is given. A new table requires the argument array to hold connection information, the table name
 * and a ConnectionContext, in that order. The workbook database is opened, searched for the sheet
 * and released on every path. The table takes its options from the context and its lock level and
 * timeout from the buffer configuration.
 */
package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.ObjectFactory;
import com.valsalia.global.SQLState;
import com.valsalia.sql.TableCursor;

import java.sql.SQLException;

/**
 * A factory that opens an Excel table by its name.
 *
 */
class TableCursorFactory implements ObjectFactory {
    /**
     * Returns the existing cursor if there is one, otherwise opens the table
     * named in the arguments.
     *
     * @param arg Array holding the connection information, the table name
     *            and the connection context.
     * @exception SQLException if the table does not exist.
     */
    public Object create(String factoryKey,
                         int type,
                         Object arg,
                         int mode,
                         BufferConfig bufferConfig,
                         Object existing) throws SQLException {
        // An existing TableCursor is returned unchanged, and the argument array is not read.
        if (existing instanceof TableCursor) {
            return existing;
        }

        // Each of the three casts throws ClassCastException if the caller puts a different type in
        // that slot.
        Object[] args = (Object[]) arg;
        ConnectionInfo handle = (ConnectionInfo) args[0];
        String tableName = (String) args[1];
        ConnectionContext context = (ConnectionContext) args[2];

        // The value 6 passed here is passed again to release in the finally block.
        ExcelDatabase database = ExcelDatabase.open(type,
                                                    handle,
                                                    6,
                                                    bufferConfig);
        try {
            ExcelSheetBase sheet =
                database.findTable(tableName, bufferConfig.charsetName);
            // A missing sheet raises a SQLException with code 212992, naming the table and the
            // database display name.
            if (sheet == null) {
                throw SQLState.SQLException("Failed to find table " + tableName
                                     + " in database " + database
                                     .getDisplayName(),
                                     212992);
            }
            return new ExcelTable(factoryKey,
                                      database,
                                      sheet,
                                      tableName,
                                      context.tableOptions,
                                      context.titleRow,
                                      context.cellOptions,
                                      context.getConnectionProps(),
                                      mode,
                                      type,
                                      bufferConfig.lockLevel,
                                      0,
                                      bufferConfig.timeoutMillis);
        } finally {
            // Runs after the table is built and also when findTable or the missing-sheet check
            // throws.
            database.release(6, 0);
        }
    }

    protected TableCursorFactory() {}
}
