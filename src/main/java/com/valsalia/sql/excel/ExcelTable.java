package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.LockState;
import com.valsalia.concurrent.ObjectPool;
import com.valsalia.global.SQLState;
import com.valsalia.sql.StyleRecord;
import com.valsalia.sql.StyleWriter;
import com.valsalia.sql.TableBase;
import com.valsalia.sql.TableColumn;
import com.valsalia.sql.TransactionalConnection;

import java.sql.Date;
import java.sql.SQLException;

/**
 * <p>Description: it denotes an Excel table</p>
 */
public class ExcelTable
    extends TableBase {
  //Pool Factory
  private static transient ObjectPool tablePool = new ObjectPool(new
      TableCursorFactory());
  ExcelDatabase fileHandle = null;

  //The sheet to be read.
  ExcelSheetBase sheet = null;
  //the index of the sheet
  int sheetIndex = -1;
  StyleRecord sharedContext;
  boolean lazyRead;

     //the information of columns, it's also a cache to speed up reading columns.
     private com.valsalia.global.ObjectCache columnCache;

     protected ObjectPool getPool() {
       return tablePool;
     }

     protected static final void clearPool() {
       tablePool.clear();
     }

     protected ExcelTable(String name, ExcelDatabase fileHandle,
                          ExcelSheetBase sheet,
                          String sheetName, int sheetIndex, int tableIndex,
                          boolean lazyRead, StyleRecord sharedContext,
                          int oflag, int forOpen, int access,
                          int create, int connectionTimeout) throws
         SQLException {
       super(name, sheetName, oflag, forOpen, access, create,
             connectionTimeout);
       this.sheetIndex = sheetIndex;
       this.tableIndex = tableIndex;
       this.lazyRead = lazyRead;
       this.sharedContext = sharedContext;
       // The handle is acquired with 6 here and released with 6 in closeTable. Writable opens also
       // call hasSheet(3), as setAccessMode does on upgrade.
       fileHandle.acquire(6);
       this.fileHandle = fileHandle;
       if (LockState.isWritable(oflag)) {
         //only for "rw".
         this.fileHandle.hasSheet(3);
       }
       this.sheet = sheet;
       cacheRecords = false;
     }


       protected com.valsalia.sql.common.Column getRowByNumber(int colIndex) {
         ColumnMeta column = null;
         // A negative index yields null. Otherwise the column is named by its letter reference,
         // not its title.
         if (colIndex >= 0) {
           String name = CellReferenceUtil.columnToLetters(colIndex);
           column = getColumnInfo(name,colIndex, tableIndex);
         }
         return column;
       }

       //we should find the column according to the name in the title row.
       protected int indexOfColumn(String name) {
         return lookupColumn(name, tableIndex);
       }

       //find the column index by given name.
       protected int lookupColumn(String name, int rowIndex) {
         //query column name
         int colIndex = -1;
         if (rowIndex > 0) {
           for (int j = 0; j < getColumnCount(); j++) {
             Object value = sheet.getValue(rowIndex - 1, j); //the rowIndex starts from 0
             // Only string or date title cells match, case-insensitively, and the first match
             // wins. Numeric titles never match by name.
             if (value != null && (value instanceof String || value instanceof Date)
                 && name.equalsIgnoreCase(value.toString())) {
               return j; //found it.
             }
           }
         }
         //Sometimes, there's column A, B, C ... but without the 1st row.
         //To parse the column name, we use the method below
         int colNumber = CellReferenceUtil.parseColumnLetters(name);
         // Only used without a title row (rowIndex 0) when the name is no letter reference.
         // "Column3" maps to index 2, while a non-numeric suffix is ignored and leaves colNumber
         // negative.
         if (colNumber < 0 && rowIndex == 0 && name.length() > 6 && name.toLowerCase().startsWith("column")) {
           try {
             colNumber = Integer.parseInt(name.substring(6)) - 1;
           }
           catch (Exception e) {
           }
         }
         // Any result outside 0 to getColumnCount() - 1 gives -1.
         if (colNumber >= 0 && colNumber < getColumnCount()) {
           colIndex = colNumber;
         }
         return colIndex;
       }

       protected TableColumn openRecordCursor(com.valsalia.sql.QueryContext conn,
                                                int flag, com.valsalia.sql.common.DataSet dataSet, int colIndex,
                                                String cachedFilePath) throws SQLException {
         return buildRecordCursor(conn, flag, dataSet, tableIndex,
                                     colIndex, cachedFilePath);
       }

       private TableColumn buildRecordCursor(com.valsalia.sql.QueryContext conn,
                                            int flag,
                                            com.valsalia.sql.common.DataSet dataSet,
                                            int tableIndex, int colIndex,
                                            String cachedFilePath) throws SQLException {
         refreshCache();
         String colName = null;
         // The name comes from the title cell if it is a string or date, and otherwise from the
         // letter reference.
         if (tableIndex > 0) { //means there is a title record.
           Object value = sheet.getValue(tableIndex - 1, colIndex); //adjust into 0
           if (value != null && (value instanceof String || value instanceof Date)) {
             colName = value.toString(); //get name
           }
         }
         if (colName == null) {
           colName = CellReferenceUtil.columnToLetters(colIndex);
         }
         ColumnMeta column = getColumnInfo(colName,colIndex, tableIndex);
         TableColumn cursor = new SstCellRef(conn, flag,
             dataSet, column, cachedFilePath);
         return cursor;
       }

       private synchronized ColumnMeta getColumnInfo(String colName,int colIndex, int tableIndex) {
         // The key pairs name and index, e.g. "Price&3", so a changed title gives a new cache
         // entry.
         String key = new StringBuffer().append(colName).append("&").
             append(colIndex).toString();
         if (columnCache == null) {
           columnCache = new com.valsalia.global.ObjectCache(
               22, true);
         }
         ColumnMeta column = (ColumnMeta) columnCache.get(key);
         if (column == null) {
           column = new ColumnMeta(colName, colIndex);
           try {
             sheet.loadFromStream(column, this.sheetIndex, tableIndex,
                                  sharedContext);
             // The meta is cached only when the row count exceeds sheetIndex. After an
             // SQLException it is returned but not cached, so the next call loads it again.
             if (sheet.getRowCount() > this.sheetIndex) {
               columnCache.put(key,column);
             }
           }
           catch (SQLException x) { //NEVER CACHE IT
           }
         }
         return column;
       }

       //number of columns
       public int getColumnCount() {
         return sheet.getLastColumnIndex();
       }

       /**
        * Releases the workbook handle and the sheet.
        */
       public void closeTable() throws SQLException {
         // Nested finally blocks clear fileHandle, sheet and columnCache even if super.closeTable
         // or the release throws.
         try {
           super.closeTable();
           if (sheet != null) {
           }

           synchronized (this) {
             try {
               if (fileHandle != null) {
                 fileHandle.release(6, 0);
               }

             }
             finally {
               fileHandle = null;
             }
           }
         }
         finally {
           sheet = null;
           columnCache = null;
         }
       }

           public int getRowCount(boolean update, int access) throws SQLException {
             return sheet.getRowCount();
           }

           //given a Value[] whose index starts from 0, fetch its data specified by
           //"ref".
           protected Object readValue(Object[] row, com.valsalia.sql.common.Column ref, int rowId,
                                      String name) throws SQLException {
             ColumnMeta column = ( (SstCellRef) ref).hostSheet;
             Object value = null;
             // column.precision is used as the value's position in row. A null or shorter row
             // yields null.
             if (row != null && row.length > column.precision) {
               value = row[column.precision];
             }
             //handle the special case
             switch (ref.getSqlType()) {
                 // 91, 92 and 93 are java.sql.Types DATE, TIME and TIMESTAMP. Text stored in such
                 // a column is parsed through StyleWriter.
                 case 91:
                 case 92:
                 case 93:
                   if (value instanceof String) {
                     value = StyleWriter.parseValue( (String) value, column,
                                                     name);
                   }
                   break;
              default:break;
           }
           return value;
         }

         protected int fetchRows(TransactionalConnection trans, int rowId,
                                 int size, com.valsalia.sql.RowBuffer ptr, int access) throws
             SQLException {
           refreshCache();
           // In transaction modes 2, 4 and 8, every requested row is checked for a foreign lock
           // before anything is read, unless tryRead is set.
           if (trans != null) { //don't change data when we read it.
             if (trans.transactionMode == 2
                 || trans.transactionMode == 4
                 || trans.transactionMode == 8) {
               if (!ptr.tryRead) { //not "try to read" mode.
                 for (int i = 0; i < size; i++) {
                   if (isRecordLocked(trans, rowId + i, access)) {
                     throw (SQLState.SQLException(new StringBuffer(
                         "Failed to read Record of ")
                                                  .append(rowId + i).append(" in ")
                                                  .append(getTableName())
                                                  .append(
                         " since it has been locked by another process")
                                                  .toString(),
                                                  270338));
                   }
                 }

               }
             }
           }
           try {
             // rowId is 1-based; an out-of-range rowId returns 0 rows instead of throwing.
             if (rowId <= 0 || rowId > sheet.getRowCount()) {
               return 0;
             }
             int count = 0, rec = rowId;
             // Reading stops at the last row. For example, rowId 9 and size 5 on a 10-row sheet
             // fill 2 slots and return 2.
             while (rec <= sheet.getRowCount() &&
                    size > 0) {
               ptr.rows[count++] = sheet.getRowValues(rec - 1, lazyRead);
               size--;
               rec++;
             }
             return count;
           }
           catch (SQLException ex) {
             throw (SQLState.setNextException(new StringBuffer(
                 "Failed to go Rowid ")
                 .append(rowId).append(" of table ")
                 .append(getTableName())
                 .append(":").append(ex.getMessage()).toString(), ex));
           }
         }

       public boolean setAccessMode(int oflag) throws SQLException {
         try {
           if (this.accessMode != oflag) {
             refreshCache();
             // hasSheet(3) runs before accessMode changes, so a failed upgrade keeps the old mode.
             if (LockState.isWritable(oflag)) {
               fileHandle.hasSheet(3);
             }
             this.accessMode = oflag;
           }
           return true;
         }
         catch (SQLException x) {
           throw SQLState.setNextException(new StringBuffer(
               "Failed to upgrade the access mode of ")
                                           .append(getTableName()).append(
               " table from \"r\" to \"rw\"").toString(), x);

         }
       }

       protected final static ExcelTable openTable(int openMode,
                                                   ConnectionInfo source,
                                                   String tableName,
                                                   ConnectionContext ctx,
                                                   int timeout,
                                                   BufferConfig options) throws
           SQLException {
         String key = buildPoolKey(source, openMode, tableName);
         // The pool key combines source, mode and table name. A null result means the wait
         // exceeded the timeout.
         Object tableObj = tablePool.acquire(key, openMode,
             new Object[] {source, tableName, ctx},
                                         timeout, options);
         if (tableObj == null) {
           throw SQLState.SQLException(new StringBuffer(
               "Timeout Interrupted Exception: beyond ")
                                       .
                                       append(options.timeoutMillis)
                                       .append(
               " msecs to open a table of ").append(source.getFullPath()).
                                       append(".").toString(),
                                       721152);
         }
         return (ExcelTable) tableObj;
       }

}
