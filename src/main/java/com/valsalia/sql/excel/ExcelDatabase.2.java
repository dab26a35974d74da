package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.ConstraintHelper;
import com.valsalia.sql.common.TableIdentifier;
import java.sql.Statement;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * The rest of class ExcelDatabase: ALTER of sheets, which comes into the build with the changes
 * of columns it takes (ExcelTable's alterTable).
 */
class ExcelDatabase {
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
