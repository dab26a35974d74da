/*
 * Base for sheet sources that share a connection and a buffer handle, both set once in the
 * constructor. Subclasses supply attaching, opening sheets by name or index, listing names,
 * renaming, releasing and closing.
 */
package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;

import java.sql.SQLException;

abstract class AbstractSheetSource {
    ConnectionInfo connection;
    BufferConfig handle;

    /**
     * Runs close when the object is finalized, so a subclass's close can run after an explicit
     * call as well and must cope with running twice.
     */
    protected void finalize() throws SQLException {
        close();
    }

    protected AbstractSheetSource(ConnectionInfo connection, BufferConfig handle) {
        this.connection = connection;
        this.handle = handle;
    }

    protected abstract void attach(ConnectionInfo c) throws SQLException;

    protected abstract void close() throws SQLException;

    protected abstract boolean hasSheet(int index) throws SQLException;

    protected abstract ExcelSheetBase openSheet(String sheetName, String charsetName) throws SQLException;

    protected abstract String[] listNames(String charsetName);

    protected abstract ExcelSheetBase openSheetByIndex(int sheetIndex, String sheetName) throws SQLException;

    protected abstract void releaseSheet(ExcelSheetBase s) throws SQLException;

    protected abstract void renameSheet(ExcelSheetBase reader, String toname) throws SQLException;
}
