package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.ColumnDefinition;
import com.valsalia.sql.ConstraintHelper;
import com.valsalia.sql.common.TableIdentifier;
import java.sql.Statement;
import java.sql.Types;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * The rest of class ExcelDatabase: DROP, CREATE and ALTER of sheets, which the remaining-statements
 * work brings into the build with the column definitions and constraints they take.
 */
class ExcelDatabase {
    protected int dropTable(boolean ignoreError, TableIdentifier tableName, int mode,
            BufferConfig bufferConfig, ConnectionContext context) throws SQLException {
        // A missing sheet returns 0 when ignoreError is set. Otherwise it is an error.
        ExcelSheetBase archeos=this.engine.openSheet(tableName.getName(),bufferConfig.defaultSheet);
        if (archeos == null) {
            if (ignoreError) {
                return 0;
            }
            throw SQLState.SQLException("Failed to drop table " + tableName + " because it doesn't exists.",
                    212992);
        }
        ExcelTable table = ExcelTable.openTable(mode, this.source, tableName.getName(), context,
                1, bufferConfig);
        if (table != null) {
            // Any open table for this sheet is configured with (1, -1) before the sheet is
            // released.
            table.configure(1, -1);
            table = null;
        }
        this.engine.releaseSheet(archeos);
        return 1;
    }

    protected int createTable(boolean ignoreError, TableIdentifier tableName, ObjectArrayList columns,
            ObjectArrayList[] constraints, BufferConfig bufferConfig, ConnectionContext context)
            throws SQLException {
        ExcelSheetBase archeos=this.engine.openSheet(tableName.getName(), bufferConfig.defaultSheet);
        // An existing sheet is reused only if it is named Sheet1 (any case), has no rows, and its
        // last column index is below the new column count. For example, an empty "sheet1" with
        // last index 2 takes 3 columns but rejects 2.
        if (archeos != null && (archeos.getRowCount() != 0 || !tableName.getName().equalsIgnoreCase("Sheet1")
                || archeos.getLastColumnIndex() >= columns.size())) {
            if (ignoreError) {
                return 0;
            }
            throw SQLState.SQLException("Failed to create table " + tableName + " because it exists.",
                    786710);
        }
        if (archeos == null) {
            archeos=this.engine.openSheetByIndex(65536, tableName.getName());
        } else {
            archeos.reset();
        }
        ColumnMeta[] columnMetas = new ColumnMeta[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            Object obj = columns.get(i);
            ColumnMeta column = null;
            if (obj instanceof ColumnMeta) {
                column = new ColumnMeta((ColumnMeta) obj);
            } else {
                column = new ColumnMeta((ColumnDefinition) obj, context.getCharset());
            }
            // precision is overwritten with the column's zero-based position.
            column.precision = i;
            columnMetas[i] = column;
            switch (column.getType()) {
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    // Text and date columns get a width capped at 64. VARCHAR(200) gets 64, and a
                    // length of 0 or less keeps the default width.
                    int fontWidth = column.getLength();
                    if (fontWidth > 64) {
                        fontWidth = 64;
                    }
                    if (fontWidth > 0) {
                        archeos.setCellFormat(i, fontWidth);
                    }
            }
            // headerRow is 1-based. Names go in row headerRow-1, and that row is inserted first if
            // the sheet is shorter.
            if (context.headerRow > 0) {
                if (archeos.getLastRowIndex() < context.headerRow) {
                    archeos.insertRow(context.headerRow - 1);
                }
                archeos.setValue(context.headerRow - 1, i, column.decodeValue(bufferConfig.defaultSheet));
            }
        }
        // Without a header row, the column count is fixed explicitly instead.
        if (context.headerRow == 0) {
            archeos.ensureColumnCount(columnMetas.length);
        }
        // The table itself counts as 1, plus whatever the constraint statement reports.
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
            table = ExcelTable.openTable(this.sheetIndex, this.source, tableName.getName(), context, 1,
                    bufferConfig);
            if (table == null) {
                throw SQLState.SQLException("Failed to alter table " + tableName + " because it doesn't exist.",
                        212992);
            }
            result = table.alterTable(schema, context);
            // When schema holds an entry under 83, its last element is the new table name.
            ObjectArrayList value = (ObjectArrayList) schema.get(83);
            if (value != null) {
                String newTableName = (String) value.get(value.size() - 1);
                // Renaming onto an existing sheet is refused. After a rename, the result is reset
                // to 1 and then counts constraint updates.
                if (engine.openSheet(newTableName,bufferConfig.defaultSheet) != null) {
                    throw SQLState.SQLException(
                            "Failed to rename table " + tableName + " to an existent table " + newTableName + ".",
                            245760);
                }
                engine.renameSheet(table.sheet, newTableName);
                result = 1;
                value = (ObjectArrayList) schema.get(196);
                if (value != null) {
                    String statement = ConstraintHelper.buildStatement(tableName,
                            ConstraintHelper.toConstraints(null, value));
                    if (statement != null) {
                        Statement stat = context.createStatement();
                        result += stat.executeUpdate(statement);
                        stat.close();
                    }
                }
            }
        } finally {
            // The table is always configured with (1, -1), even when the alteration throws.
            if (table != null) {
                table.configure(1, -1);
                table = null;
            }
        }
        return result;
    }
}
