/*
 * Presents one sheet of a workbook as a SQL table on top of TableBase. Instances come from one
 * static pool keyed by source, open mode and table name, and each holds a reference on the
 * workbook handle from construction until closeTable. Columns are resolved either by the text of a
 * title row or by column letters. Reads go through fetchRows and readValue. deleteRecord,
 * insertRecord and updateRecord either write the sheet at once between beginWrite and endWrite or,
 * for buffered cursors inside a transaction, record the change on the pointer and the transaction
 * so that commitRecord or rollbackRecord applies or undoes it later; 1-based record numbers become
 * 0-based sheet rows by subtracting one, and the index manager, when present, follows each row
 * write.
 */
package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.LockState;
import com.valsalia.concurrent.ObjectPool;
import com.valsalia.concurrent.RegionLock;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ValueCodec;
import com.valsalia.sql.BufferedPointer;
import com.valsalia.global.SQLState;
import com.valsalia.sql.StyleRecord;
import com.valsalia.sql.StyleWriter;
import com.valsalia.sql.TableBase;
import com.valsalia.sql.TableColumn;
import com.valsalia.sql.TransactionalConnection;

import java.sql.Connection;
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
  /**
   * Workbook handle acquired in the constructor and released and cleared in closeTable; the static
   * pool scans below match tables to a workbook by comparing this reference by identity.
   */
  ExcelDatabase fileHandle = null;

  //The sheet to be read.
  ExcelSheetBase sheet = null;
  //the index of the sheet
  int sheetIndex = -1;
  /**
   * Shared StyleRecord handed to sheet.loadFromStream when a column's metadata is first loaded in
   * getColumnInfo.
   */
  StyleRecord sharedContext;
  /**
   * Passed to sheet.getRowValues by fetchRows; readOldValues passes false regardless of this flag.
   */
  boolean lazyRead;

     //the information of columns, it's also a cache to speed up reading columns.
     private com.valsalia.global.ObjectCache columnCache;

     /**
      * All ExcelTable instances return the one static pool that openTable acquires from and that
      * closeTables and isHeld scan.
      */
     protected ObjectPool getPool() {
       return tablePool;
     }

     /**
      * Empties the shared pool for every workbook at once, not just one.
      */
     protected static final void clearPool() {
       tablePool.clear();
     }

     /** Closes the pooled tables of a workbook, which was closed: their next open loads it again. */
     static void closeTables(ExcelDatabase workbook) throws SQLException {
       // Works on a snapshot of the pool's values; entries of other types or of other workbooks
       // are passed over, and a workbook matches only by reference identity, not by path.
       Object[] tables = tablePool.values();
       for (int i = 0; i < tables.length; i++) {
         if (tables[i] instanceof ExcelTable && ((ExcelTable) tables[i]).fileHandle == workbook) {
           ((ExcelTable) tables[i]).closeTable();
         }
       }
     }

     /** Whether an open connection holds a pooled table of the workbook. */
     static boolean isHeld(ExcelDatabase workbook) {
       Object[] tables = tablePool.values();
       for (int i = 0; i < tables.length; i++) {
         // A table counts as held only while its referenceCount is above zero, so an idle pooled
         // table of the same workbook returns false here.
         if (tables[i] instanceof ExcelTable && ((ExcelTable) tables[i]).fileHandle == workbook && ((ExcelTable) tables[i]).referenceCount() > 0) {
           return true;
         }
       }
       return false;
     }

     /**
      * Takes a reference on the workbook with acquire(6), which closeTable gives back with
      * release(6, 0); for a writable open mode it also calls hasSheet(3) on the handle, the same
      * call setAccessMode makes when a table later switches to a writable mode.
      */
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
       fileHandle.acquire(6);
       this.fileHandle = fileHandle;
       if (LockState.isWritable(oflag)) {
         //only for "rw".
         this.fileHandle.hasSheet(3);
       }
       this.sheet = sheet;
       // Clears the inherited cacheRecords flag for every Excel table, whatever the open mode.
       cacheRecords = false;
     }


       /**
        * Returns column metadata for a 0-based column index, using the letter name from
        * CellReferenceUtil as the column name; a negative index yields null.
        */
       protected com.valsalia.sql.common.Column getRowByNumber(int colIndex) {
         ColumnMeta column = null;
         if (colIndex >= 0) {
           String name = CellReferenceUtil.columnToLetters(colIndex);
           column = getColumnInfo(name,colIndex, tableIndex);
         }
         return column;
       }

       //we should find the column according to the name in the title row.
       protected int indexOfColumn(String name) {
         // tableIndex is the 1-based title row, or 0 when the sheet has none, so names are matched
         // against that row before falling back to letters.
         return lookupColumn(name, tableIndex);
       }

       //find the column index by given name.
       protected int lookupColumn(String name, int rowIndex) {
         //query column name
         int colIndex = -1;
         // Title-row match scans row rowIndex-1 across getColumnCount columns, comparing only
         // String or Date cells case-insensitively by their toString; the first match wins, so a
         // title used twice resolves to the leftmost column.
         if (rowIndex > 0) {
           for (int j = 0; j < getColumnCount(); j++) {
             Object value = sheet.getValue(rowIndex - 1, j); //the rowIndex starts from 0
             if (value != null && (value instanceof String || value instanceof Date)
                 && name.equalsIgnoreCase(value.toString())) {
               return j; //found it.
             }
           }
         }
         //Sometimes, there's column A, B, C ... but without the 1st row.
         //To parse the column name, we use the method below
         int colNumber = CellReferenceUtil.parseColumnLetters(name);
         // Only without a title row, a name not read as letters but shaped like "ColumnN" is taken
         // as the 1-based position N: for "Column12", substring(6) is "12" and colNumber becomes
         // 11; a non-numeric suffix is swallowed and leaves colNumber negative.
         if (colNumber < 0 && rowIndex == 0 && name.length() > 6 && name.toLowerCase().startsWith("column")) {
           try {
             colNumber = Integer.parseInt(name.substring(6)) - 1;
           }
           catch (Exception e) {
           }
         }
         // Positions at or past getColumnCount are rejected, so a well-formed letter name beyond
         // the last column still gives -1.
         if (colNumber >= 0 && colNumber < getColumnCount()) {
           colIndex = colNumber;
         }
         return colIndex;
       }

       protected TableColumn openRecordCursor(com.valsalia.sql.QueryContext conn,
                                                int flag, com.valsalia.sql.common.DataSet dataSet, int colIndex,
                                                String cachedFilePath) throws SQLException {
         // The cursor is always built against this table's own title row, tableIndex.
         return buildRecordCursor(conn, flag, dataSet, tableIndex,
                                     colIndex, cachedFilePath);
       }

       private TableColumn buildRecordCursor(com.valsalia.sql.QueryContext conn,
                                            int flag,
                                            com.valsalia.sql.common.DataSet dataSet,
                                            int tableIndex, int colIndex,
                                            String cachedFilePath) throws SQLException {
         // The name comes from the title cell when it holds a String or Date, else from the column
         // letters, so a titled column is cached here under its title but under its letters
         // through getRowByNumber.
         refreshCache();
         String colName = null;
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
         // SstCellRef wraps the metadata; readValue later casts the column reference back to
         // SstCellRef to reach it through hostSheet.
         TableColumn cursor = new SstCellRef(conn, flag,
             dataSet, column, cachedFilePath);
         return cursor;
       }

       /**
        * Synchronized on the table, which serializes the lazy cache creation and the get-then-put
        * on it. The key joins name and index, so a column titled "Price" at index 2 is cached as
        * "Price&2" and the same title at another index gets its own entry.
        */
       private synchronized ColumnMeta getColumnInfo(String colName,int colIndex, int tableIndex) {
         String key = new StringBuffer().append(colName).append("&").
             append(colIndex).toString();
         if (columnCache == null) {
           columnCache = new com.valsalia.global.ObjectCache(
               22, true);
         }
         ColumnMeta column = (ColumnMeta) columnCache.get(key);
         if (column == null) {
           column = new ColumnMeta(colName, colIndex);
           // When loading throws, the fresh metadata is returned without being cached, so the next
           // call loads again; it also stays uncached while sheet.getRowCount() is not above
           // sheetIndex.
           try {
             sheet.loadFromStream(column, this.sheetIndex, tableIndex,
                                  sharedContext);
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
         // The count is the sheet's last column index, and every column loop in this class is
         // bounded by it.
         return sheet.getLastColumnIndex();
       }

       /**
        * Releases the workbook handle and the sheet.
        */
       public void closeTable() throws SQLException {
         // Nested finally blocks clear fileHandle, sheet and columnCache even when
         // super.closeTable or the handle release throws, so after this call the instance holds no
         // sheet.
         try {
           super.closeTable();
           if (sheet != null) {
           }

           // Release and clearing run under the table's monitor, the same one getColumnInfo holds,
           // so they do not interleave with a column lookup.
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
             // Both arguments are ignored; the result is the sheet's current row count.
             return sheet.getRowCount();
           }

           //given a Value[] whose index starts from 0, fetch its data specified by
           //"ref".
           protected Object readValue(Object[] row, com.valsalia.sql.common.Column ref, int rowId,
                                      String name) throws SQLException {
             // A value's slot in the row is the ColumnMeta's precision field; a null row, or one
             // too short for that slot, gives null.
             ColumnMeta column = ( (SstCellRef) ref).hostSheet;
             Object value = null;
             if (row != null && row.length > column.precision) {
               value = row[column.precision];
             }
             //handle the special case
             switch (ref.getSqlType()) {
                 // 91, 92 and 93 are the java.sql.Types codes for DATE, TIME and TIMESTAMP; only
                 // text stored in such a column is converted through StyleWriter.parseValue, and
                 // other values pass through unchanged.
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
           // In READ COMMITTED, REPEATABLE READ and SERIALIZABLE, every requested row is checked
           // for a foreign lock before anything is read, unless tryRead is set.
           if (trans != null) { //don't change data when we read it.
             // Each row in the range is checked in order with isRecordLocked, so the error names
             // the first locked row; other transaction modes and a null transaction skip the check
             // entirely.
             if (trans.transactionMode == Connection.TRANSACTION_READ_COMMITTED
                 || trans.transactionMode == Connection.TRANSACTION_REPEATABLE_READ
                 || trans.transactionMode == Connection.TRANSACTION_SERIALIZABLE) {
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
             // rowId is 1-based; zero, negative or past-the-end ids return 0 without touching ptr.
             if (rowId <= 0 || rowId > sheet.getRowCount()) {
               return 0;
             }
             int count = 0, rec = rowId;
             // Copies rows until size runs out or the sheet ends, re-reading the row count on each
             // pass. With 10 rows, rowId 9 and size 5, sheet rows 8 and 9 go into ptr.rows[0] and
             // ptr.rows[1] and 2 is returned.
             while (rec <= sheet.getRowCount() &&
                    size > 0) {
               ptr.rows[count++] = sheet.getRowValues(rec - 1, lazyRead);
               size--;
               rec++;
             }
             return count;
           }
           catch (SQLException ex) {
             // Sheet errors are rewrapped with the starting rowId and the table name, keeping the
             // original as the next exception.
             throw (SQLState.setNextException(new StringBuffer(
                 "Failed to go Rowid ")
                 .append(rowId).append(" of table ")
                 .append(getTableName())
                 .append(":").append(ex.getMessage()).toString(), ex));
           }
         }

       public boolean setAccessMode(int oflag) throws SQLException {
         try {
           // Nothing happens when the mode is unchanged. A switch to a writable mode repeats the
           // constructor's hasSheet(3) call, and accessMode is assigned only after that succeeds,
           // so a failure keeps the old mode.
           if (this.accessMode != oflag) {
             refreshCache();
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
         // The source, table name and context go to tablePool.acquire together with the timeout
         // and options.
         String key = buildPoolKey(source, openMode, tableName);
         Object tableObj = tablePool.acquire(key, openMode,
             new Object[] {source, tableName, ctx},
                                         timeout, options);
         // A null result from the pool is reported as a timeout that quotes options.timeoutMillis
         // and the source's full path.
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

         protected boolean deleteRecord(com.valsalia.sql.RecordPointer pointer,
                                        int recordNumber, boolean delete,
                                        BufferConfig options, String cachedFilePath) throws
             SQLException {
           // With delete false nothing is read, locked or written and false is returned;
           // updateRecord's firstModifyThenWrite branch calls it this way.
           if (!delete) {
             return false;
           }
           refreshCache();
           TransactionalConnection trans = pointer.getTransaction();
           boolean isAutoCommit;
           // Cursor types 2, 4 and 8 are those whose pointer is cast to BufferedPointer; with
           // txState 0 they only buffer the change. When txState is not 0 they fall through to the
           // default, which writes the sheet at once between beginWrite and endWrite.
           switch (pointer.getCursorType()) {
             case 2:
             case 4:
             case 8:
               if (trans.txState == 0) {
                 isAutoCommit = false;
                 break;
               }
             default:
               isAutoCommit = true;
               beginWrite(pointer);
           }
           //sure to lock
           RegionLock lock = null;

           // An invalid number fails at once for a direct write, after endWrite; a buffered delete
           // carries on without a lock, and readOldValues then asks the pointer for buffered
           // values of that number.
           if (recordNumber < 1) {
             if (isAutoCommit) {
               endWrite(pointer);
               throw SQLState.SQLException(
                   new StringBuffer(
                       "Failed to delete because of an invalid record number: ")
                   .append(recordNumber).append("!").toString(),
                   393216);
             }
           }
           else {
             lock = lockRecord(trans, recordNumber, false,
                                              options.timeoutMillis);
           }
           try {
             Object[] rowValue = readOldValues(pointer, recordNumber,
                 isAutoCommit, cachedFilePath);
             // A row with neither stored nor buffered values is reported as not deleted; the
             // finally block still unlocks and ends the write.
             if (rowValue == null) {
               return false;
             }
             // Direct writes clear 0-based sheet row recordNumber-1, passing false when an index
             // manager exists and otherwise whether the cursor type is 0, then remove the row's
             // old values from the index.
             if (isAutoCommit) {
               if (indexManager != null) {
                 sheet.clearRow(recordNumber - 1, false);
               }
               else {
                 sheet.clearRow(recordNumber - 1, pointer.getCursorType() == 0);
               }
               sheet.reset();
               if (indexManager != null) {
                 indexManager.removeEntry(recordNumber, rowValue,
                     options.valueContext, cachedFilePath);
               }
             }
             // With txState 0, buffered cursor types record the change on the pointer and fall
             // through to case 1, so they also log an Operation on the transaction; cursor type 1
             // logs only the Operation, and other types log nothing here.
             if (trans.txState == 0) {
               switch (pointer.getCursorType()) {
                 case 2:
                 case 4:
                 case 8:
                   ( (BufferedPointer) pointer).addChange(
                       77,
                                               new
                                               com.valsalia.sql.RecordChange(recordNumber,
                       rowValue, null));
                 case 1:
                   trans.recordOperation(new
                                         com.valsalia.sql.Operation(
                       pointer, lock,
                       77,
                       recordNumber,
                                                    rowValue,
                       null, options.valueContext, options.timeoutMillis,
                                                    cachedFilePath));
                   // The Operation now carries the lock, so nulling it keeps the finally block
                   // from releasing it; rollbackRecord releases op.lock later.
                   lock = null;
               }
             }
             return true;
           }
           catch (SQLException ex) {
             // delete is true whenever this point is reached, since false returned earlier, so the
             // message reads "delete".
             throw SQLState.setNextException(new StringBuffer("Failed to ").
                 append(delete ? "delete" : "recall").append(" Record ").append(
                 recordNumber).append(" of table ").
                 append(getTableName()).append(":")
                 .append(ex.getMessage()).toString(), ex);
           }
           finally { //for auto commit
             // unlockRecord is called even when lock is null, as after a buffered delete with an
             // invalid number or once the lock has passed to an Operation.
             unlockRecord(recordNumber, lock);
             if (isAutoCommit) {
               endWrite(pointer);
             }
           }
         }

         protected int insertRecord(com.valsalia.sql.RecordPointer pointer,
                                    int[] colIndex, Object[] value,
                                    Object[] oldValue, BufferConfig options,
                                    String cachedFilePath) throws SQLException {
           refreshCache();
           int fileLock = options.timeoutMillis;
           TransactionalConnection trans = pointer.getTransaction();
           boolean isAutoCommit;
           int recordNumber = 0;
           // Buffered cursor types with txState 0 take a provisional record number from the
           // pointer instead of writing; every other case appends directly between beginWrite and
           // endWrite.
           switch (pointer.getCursorType()) {
             case 2:
             case 4:
             case 8:
               if (trans.txState == 0) {
                 isAutoCommit = false;
                 recordNumber = ( (BufferedPointer) pointer).nextRecordNumber();
                 break;
               }
             default:
               isAutoCommit = true;
               beginWrite(pointer);
           }
           RegionLock lock = null;
           try {
             // Builds a full-width row in which unspecified columns stay null; after the plain
             // assignment StyledValue.putValue rewrites each given value in place, and a column
             // listed twice keeps its later value.
             Object[] rowValue = new Object[getColumnCount()];
             for (int i = 0; i < colIndex.length; i++) {
               rowValue[colIndex[i]] = value[i]; //make those fields specified.
               StyledValue.putValue(rowValue, colIndex[i], value[i]);
             }
             if (isAutoCommit) { //auto commit means table cursor
               //write the data down here
               recordNumber = sheet.appendRow(rowValue);
               // appendRow has returned the new row's 1-based number; that row is locked only once
               // it exists, and then added to the index.
               sheet.reset();
               lock = lockRecord(trans, recordNumber, false,
                                                options.timeoutMillis);
               if (indexManager != null) {
                 indexManager.addEntry(recordNumber, rowValue,
                     options.valueContext, cachedFilePath);
               }
               }
               // Same fall-through as in deleteRecord: buffered types record a type 73 change with
               // no old values and the new row, then log the Operation.
               if (trans.txState == 0) {
                 switch (pointer.getCursorType()) {
                   case 2:
                   case 4:
                   case 8:
                     ( (BufferedPointer) pointer).addChange(
                         73,
                                                 new
                                                 com.valsalia.sql.RecordChange(recordNumber,
                         null, rowValue));
                  case 1:
                    trans.recordOperation(new
                                          com.valsalia.sql.Operation(pointer, lock,
                        73,
                                                     recordNumber, null,
                        rowValue, options.valueContext,
                        options.timeoutMillis,
                        cachedFilePath));
                    lock = null;
                }
              }
              // The appended row number for direct writes, or the pointer's provisional number for
              // buffered ones.
              return recordNumber;
            }
            catch (SQLException ex) {
              throw SQLState.setNextException(new StringBuffer(
                  "Failed to insert a new record into table  ")
                                              .append(getTableName()).append(":")
                                              .append(ex.getMessage()).toString(),
                                              ex);

            }
            finally { //for auto commit
              unlockRecord(recordNumber, lock); //when exception occurs, it will unlock this record
              if (isAutoCommit) {
                endWrite(pointer);
              }
            }
          }

          public void commitRecord(com.valsalia.sql.Operation op) throws SQLException {
            // Only buffered cursor types have work left at commit; the others wrote the sheet when
            // the change was made.
            switch (op.pointer.getCursorType()) {
              case 2:
              case 4:
              case 8:
                break;
              default:
                return;
            }
            refreshCache();
            beginWrite(op.pointer);
            // Kept so that op.recordNumber can be restored if an append fails after the number was
            // replaced.
            int lastRecordNumber = op.recordNumber;
            try {
              int affectedRow = 0;
              switch (op.type) {
                // Types 73 and -77 append op.newValues as a new row, so the number chosen at
                // buffering time is replaced by the appended one and that row is locked with the
                // operation's timeout; 76 overwrites the row with op.newValues and 77 clears it.
                case 73:
                case -77:
                  affectedRow = sheet.appendRow(
                      op.newValues);
                  sheet.reset();
                  op.recordNumber = affectedRow;
                  op.lock = lockRecord(op.pointer.getTransaction(), op.recordNumber,
                      false, op.timeout);
                  break;
                case 76:
                  affectedRow = op.recordNumber;
                  sheet.setRowValues(affectedRow - 1,
                                 op.newValues);
                  sheet.reset();
                  break;
                case 77:
                  affectedRow = op.recordNumber;
                  sheet.clearRow(affectedRow - 1,
                                 false);
                  sheet.reset();
              }
              // The write section ends before index maintenance, so the index updates below run
              // outside it.
              endWrite(op.pointer);
              if (indexManager != null) {
                switch (op.type) {
                  case 73:
                  case -77:
                    indexManager.addEntry(affectedRow, op.newValues,op.session,op.cachedFilePath);
                    break;
                  case 76:
                    indexManager.replaceEntry(affectedRow, op.oldValues,
                                      op.newValues,op.session,op.cachedFilePath);
                    break;
                  case 77:
                    indexManager.removeEntry(affectedRow, op.oldValues,op.session,op.cachedFilePath);
                }
              }
            }
          catch (SQLException ex) {
            endWrite(op.pointer);
            // Only for type 73 is the new row's lock released and the earlier number restored; the
            // error carries code 262144 with the original as next exception.
            if (op.type == 73) {
              unlockRecord(op.recordNumber, op.lock);
              op.lock = null;
              op.recordNumber = lastRecordNumber;
            }
            SQLException se = SQLState.SQLException(new StringBuffer(
                "Failed to commit Record ")
                                                    .append(op.recordNumber)
                                                    .append(" of table ")
                                                    .append(getTableName())
                                                    .append(":").append(
                ex.getMessage()).toString(), 262144);
            se.setNextException(ex);
            throw se;
          }
        }

        public void rollbackRecord(com.valsalia.sql.Operation op,
                                   boolean forceRollback) throws SQLException {
          switch (op.pointer.getCursorType()) {
            case 2:
            case 4:
            case 8:
              // Without force, buffered cursor types only revert the change held by the pointer
              // and release its lock, leaving sheet and index untouched.
              if (!forceRollback) {
                //just alter its status.
                ( (BufferedPointer) op.pointer).revert(op);
                unlockRecord(op.recordNumber, op.lock);
                op.lock = null;
                return;
              }
          }
          refreshCache();
          beginWrite(op.pointer);
          try {
            int affectedRow = op.recordNumber;
            // Otherwise each type is undone on the sheet: appended rows of types 73 and -77 are
            // cleared, and types 77 and 76 get op.oldValues written back; the index is then
            // changed the opposite way to commitRecord.
            switch (op.type) {
              case -77:
              case 73:
                sheet.clearRow(affectedRow - 1, false);
                break;
              case 77:
              case 76:
                sheet.setRowValues(affectedRow - 1,
                               op.oldValues);
            }
            endWrite(op.pointer);
            if (indexManager != null) {
              switch (op.type) {
                case -77:
                case 73:
                  indexManager.removeEntry(affectedRow, op.newValues,
                                    op.session,op.cachedFilePath);
                  break;
                case 76:
                  indexManager.replaceEntry(affectedRow, op.newValues,
                      op.oldValues, op.session,op.cachedFilePath);
                  break;
                case 77:
                  indexManager.addEntry(affectedRow, op.oldValues, op.session,op.cachedFilePath);
              }
            }
          }
          catch (SQLException ex) {
            endWrite(op.pointer);
            SQLException se = SQLState.SQLException(new StringBuffer(
                "Failed to rollback Record ")
                                                    .append(op.recordNumber).append(
                " of table ").
                                                    append(getTableName()).append(":").
                                                    append(
                ex.getMessage()).toString(), 262144);
            se.setNextException(ex);
            throw se;
          }
          finally {
            // The lock is released in every outcome, including after the rethrow, and the
            // Operation drops its reference to it.
            unlockRecord(op.recordNumber, op.lock);
            op.lock = null;
          }
        }

        protected int updateRecord(com.valsalia.sql.RecordPointer pointer,
                                                   int recordNumber,
                                                   com.valsalia.sql.RowBuffer chunkData,
                                                   Object quinaryIndex,
                                                   Object[] value,
                                                   Object[] sample,
                                                   int[] indices,
                                                   boolean firstModifyThenWrite,
                                                   BufferConfig options,
                                                   String cachedFilePath) throws
            SQLException {
          // deleteRecord with delete false returns false, so with firstModifyThenWrite set this
          // method returns 0 right away.
          if (firstModifyThenWrite) {
            if (!deleteRecord(pointer, recordNumber, false,
                              options,
                              cachedFilePath) || value.length == 0) {
              return 0; //can't find or just post a delete command
            }
          }
          refreshCache();
          TransactionalConnection trans = pointer.getTransaction();
          boolean isAutoCommit;
          // Same choice as in deleteRecord between buffering on the pointer and writing the sheet
          // at once.
          switch (pointer.getCursorType()) {
            case 2:
            case 4:
            case 8:
              if (trans.txState == 0) {
                isAutoCommit = false;
                break;
              }
            default:
              isAutoCommit = true;
              beginWrite(pointer);
          }
          //sure to lock before read
          RegionLock lock = null;
          // As in deleteRecord, an invalid number fails only direct writes; buffered ones continue
          // without a lock.
          if (recordNumber < 1) {
            if (isAutoCommit) {
              endWrite(pointer);
              throw SQLState.SQLException(
                  new StringBuffer(
                      "Failed to update data because of an invalid record number: ")
                  .append(recordNumber).append("!").toString(),
                  393216);
            }
          }
          else {
            lock = lockRecord(trans, recordNumber, false,
                                             options.timeoutMillis);
          }
          try {
            Object[] oldValue = readOldValues(pointer, recordNumber,
                isAutoCommit, cachedFilePath);
            // The chunk's current slot receives a copy of the old values and flag 1 whether or not
            // any column later changes.
            chunkData.rows[chunkData.position] = ByteUtils.copyOf(oldValue); //put it into chunkData
            chunkData.setFlag(chunkData.position, 1);
            int[] colIndex;
            // quinaryIndex holds either one column per value (int[]) or a group of columns per
            // value (int[][]); indices lists the value slots to fill from sample, each converted
            // through ValueConverter.
            if (quinaryIndex instanceof int[]) { //update colIndex=value
              colIndex = (int[]) quinaryIndex;
              if (indices != null) {
                for (int i = 0; i < indices.length; i++) {
                  value[indices[i]] = com.valsalia.sort.ValueConverter.convert(
                      sample[indices[i]],
                      options.valueContext, cachedFilePath);
                }
              }
            }
            else {
              int[][] colGroup = (int[][]) quinaryIndex;
              if (indices != null) {
                for (int i = 0; i < indices.length; i++) {
                  // A BatchValue sample expands to as many values as its column group has columns.
                  if (sample[indices[i]] instanceof com.valsalia.sql.BatchValue) {
                    com.valsalia.sql.BatchValue batchValue = (com.valsalia.sql.BatchValue)
                        sample[indices[i]];
                    value[indices[i]] = batchValue.
                        expand(colGroup[indices[i]].
                          length, options.valueContext, cachedFilePath);
                  }
                  else {
                    value[indices[i]] = com.valsalia.sort.ValueConverter.convert(
                        sample[indices[i]],
                        options.valueContext, cachedFilePath);
                  }
                }
              }
              // Groups are flattened into parallel column and value lists: groups {{2},{4,5}} with
              // values {x, {y, z}} give columns {2,4,5} and values {x, y, z}. A multi-column group
              // needs an Object[] of exactly its size, else error 139299 is raised;
              // colGroup[0].length only sizes the lists.
              IntList listOfIndex = new IntList(colGroup.length * colGroup[0].length);
              ObjectArrayList listOfValue = new ObjectArrayList(colGroup.length * colGroup[0].length);
              for (int i = 0; i < colGroup.length; i++) {
                if (colGroup[i].length == 1) { //single value
                  listOfIndex.add(colGroup[i][0]);
                  listOfValue.add(value[i]);
                }
                else {
                  if (value[i] instanceof Object[]) {
                    Object[] valueList = (Object[]) value[i];
                    if (valueList.length != colGroup[i].length) {
                      throw SQLState.SQLException(
                          new StringBuffer(
                              "The value count of update batch column list should be ")
                          .append(colGroup[i].length)
                          .append(", not ").append(valueList.length).toString(),
                          139299);
                    }
                    for (int j = 0; j < colGroup[i].length; j++) {
                      listOfIndex.add(colGroup[i][j]);
                      listOfValue.add(valueList[j]);
                    }
                  }
                  else {
                    throw SQLState.SQLException(
                        new StringBuffer(
                            "Update batch column list need ")
                        .append(colGroup[i].length).append(
                        " values").toString(), 139299);
                  }
                }
              }
              colIndex = listOfIndex.toArray();
              value = listOfValue.toArray();
            }
            // Each column whose new value equals the old one is dropped, and i steps back so the
            // element shifted into slot i is checked too; when none remain, recordNumber is
            // returned without writing.
            if (oldValue != null) {
              //drop the columns whose value doesn't change
              for (int i = 0; i < colIndex.length; i++) {
                if (colIndex[i] < oldValue.length &&
                    ValueCodec.valuesEqual(oldValue[colIndex[i]],
                                         value[i])) {
                  colIndex = ByteUtils.removeIndex(colIndex, i);
                  value = ByteUtils.removeElement(value, i);
                  i--;
                }
              }
              if (colIndex.length == 0) {
                return recordNumber;
              }
            }
            // tempRow is the row after the update: old values clipped to getColumnCount, then each
            // new value placed through StyledValue.putValue, whose stored form is copied back into
            // value so the sheet and the logged row agree.
            Object[] tempRow = new Object[getColumnCount()];
            if (oldValue != null) {
              System.arraycopy(oldValue, 0, tempRow, 0,
                               oldValue.length > getColumnCount() ?
                               getColumnCount() : oldValue.length);
            }
            for (int i = 0; i < colIndex.length; i++) {
              StyledValue.putValue(tempRow, colIndex[i], value[i]);
              value[i] = tempRow[colIndex[i]];
              //because of style, the value will be altered.
            }
            // A second comparison over whole rows catches updates that looked different only
            // before styling.
            if (ValueCodec.rowsEqual(oldValue, tempRow)) {
              return recordNumber; //no update
            }
            if (isAutoCommit) { //auto commit means table cursor
              // Only the changed cells are written, each at 0-based row recordNumber-1; the index
              // manager updates just the indexes selectIndexes picks for these columns, given the
              // old row and tempRow.
              for (int i = 0; i < colIndex.length; i++) {
                sheet.setValue(recordNumber - 1, //start from 0
                               colIndex[i], value[i]);
              }
              sheet.reset();
              if (indexManager != null) {
                indexManager.updateEntry(indexManager.selectIndexes(this, colIndex, false),
                    recordNumber,oldValue,tempRow,options.valueContext,cachedFilePath);
              }
            }
            // Same fall-through as in deleteRecord, logging type 76 with the old values and
            // tempRow.
            if (trans.txState == 0) {
              switch (pointer.getCursorType()) {
                case 2:
                case 4:
                case 8:
                  ( (BufferedPointer) pointer).addChange(
                      76,
                      new
                      com.valsalia.sql.RecordChange(recordNumber, oldValue, tempRow));
               case 1:
                 trans.recordOperation(new
                                       com.valsalia.sql.Operation(pointer, lock,
                     76,
                                                  recordNumber, oldValue,
                     tempRow, options.valueContext,
                     options.timeoutMillis, cachedFilePath));
                 lock = null;
             }
           }
           return recordNumber;
         }
         finally { //for auto commit
           unlockRecord(recordNumber, lock); //when exception occurs, it will unlock this record
           if (isAutoCommit) {
             endWrite(pointer);
           }
         }
       }

       //Reads the stored values of a record, then lets the pointer supply its
       //buffered values when the change isn't written directly.
       private Object[] readOldValues(com.valsalia.sql.RecordPointer pointer,
                                      final int recordNumber,
                                      final boolean autoCommit,
                                      String cachedFilePath) throws
           SQLException {
         Object[] oldValue = null;
         // Record numbers below 1 read nothing from the sheet, so only what the pointer supplies
         // is returned for buffered writes.
         if (recordNumber > 0) {
           oldValue = sheet.getRowValues(recordNumber - 1,
               false);
         }
         // For buffered writes the stored row is passed to getBufferedValues, and its result
         // replaces it.
         if (!autoCommit) {
           oldValue = ( (BufferedPointer) pointer).getBufferedValues(recordNumber,
               oldValue);
         }
         return oldValue;
       }

       /**
        * A transaction finds the cursor it opened on a table by {its isolation, the table's name,
        * the workbook} (TransactionalConnection.findStatement); anything else equals only itself.
        */
       public boolean equals(Object other) {
         // A key array matches on element 2's cache key against the workbook's source and on
         // element 1's name, case-insensitively; element 0 is not examined, and a closed table,
         // whose fileHandle is null, matches no key.
         if (other instanceof Object[] && ((Object[]) other).length == 3) {
           Object[] key = (Object[]) other;
           return fileHandle != null && fileHandle.source != null && key[2] instanceof ConnectionInfo
               && key[1] instanceof com.valsalia.sql.common.TableName
               && fileHandle.source.getCacheKey().equals(((ConnectionInfo) key[2]).getCacheKey())
               && getTableName().equalsIgnoreCase(((com.valsalia.sql.common.TableName) key[1]).getName());
         }
         return other == this;
       }

       /**
        * The identity hash agrees with the self-equality branch; matching against a key array
        * relies on equals alone.
        */
       public int hashCode() {
         return System.identityHashCode(this);
       }

       protected int alterTable(com.valsalia.global.IntObjectMap spec,
                                ConnectionContext ctx) throws SQLException {
         // Spec entry 124 holds {old name, new title} pairs; the column is found through
         // ctx.titleRow, but the new text is written into row tableIndex-1 and only when the table
         // has a title row.
         refreshCache();
         sheet.reset();
         try {
           //replace
           ObjectList replaced = (ObjectList) spec.get(124);
           if (replaced != null) {
             for (int i = 0; i < replaced.size(); i++) {
               String[] kv = (String[]) replaced.get(i);
               int colIndex = lookupColumn(kv[0], ctx.titleRow);
               if (colIndex < 0) {
                 throw SQLState.SQLException(
                     new StringBuffer("Invalid column: ")
                     .append(kv[0]).toString(), 213249);
               }
               if (tableIndex > 0) {
                 sheet.setValue(tableIndex -
                                1, colIndex, kv[1]); //start from 0;
               }
             }
           }
         }
         catch (SQLException x) {
           throw SQLState.setNextException(new StringBuffer(
               "Failed to alter table ")
                                           .append(getTableName()).append(":")
                                           .append(x.getMessage()).toString(), x);
         }
         ObjectList added = (ObjectList) spec.get(122),
             modified = (ObjectList) spec.get(126),
                 deleted = (ObjectList) spec.get(78);
         // A spec that only renames, or is empty, returns 1 here.
         if (added == null && modified == null && deleted == null) {
           return 1;
         }
         ObjectArrayList columnSet = new ObjectArrayList();
         //each one is Object[]{field definition, ColumnMeta}
         com.valsalia.global.NameIntMap setIndex = new com.valsalia.global.NameIntMap(5, true);

         // columnSet starts with one entry per existing column in sheet order, so an index into
         // columnSet equals the sheet column index until columns are removed.
         for (int i = 0; i < getColumnCount(); i++) {
           columnSet.add((Object) new Object[] {null, getRowByNumber(i)}); //null means no change.
         }
         if (added != null) {
           for (int i = 0; i < added.size(); i++) {
             com.valsalia.sql.ColumnDefinition field = (com.valsalia.sql.ColumnDefinition) added.get(
                 i);
             int colIndex = lookupColumn(field.getName(),
                                               ctx.titleRow);
             // Adding a name that resolves to an existing column is refused; a name added twice in
             // one spec keeps a single entry holding the later definition.
             if (colIndex >= 0 && colIndex < getColumnCount()) {
               throw SQLState.SQLException(new StringBuffer(
                   "Refuse to add an existed column ")
                                           .append(field.getName()).toString(),
                   213249);
             }
             int index = setIndex.get(field.getName());
             if (index < 0) {
               setIndex.put(field.getName(), columnSet.size()); //record the index
               columnSet.add((Object) new Object[] {field, null});
             }
             else {
               ( (Object[]) columnSet.get(index))[0] =
                   field;
             }
           }
         }
         if (modified != null) {
           for (int i = 0; i < modified.size(); i++) {
             com.valsalia.sql.ColumnDefinition field = (com.valsalia.sql.ColumnDefinition) modified.get(
                 i);
             int colIndex = lookupColumn(field.getName(),
                                               ctx.titleRow);
             Object[] mod;
             // A modify targets an existing column by position or a column added earlier in the
             // same spec, and it replaces only the definition slot.
             if (colIndex >= 0) { //explicitly specify column
               mod = (Object[]) columnSet.get(colIndex);
             }
             else {
               int index = setIndex.get(field.getName());
               if (index < 0) {
                 throw SQLState.SQLException(new StringBuffer(
                     "Refuse to modify an inexistent column ")
                                             .append(field.getName())
                                             .toString(),
                                             213249);
               }
               mod = (Object[]) columnSet.get(index);
             }
             mod[0] = field;
           }
         }
         if (deleted != null) {
           for (int i = 0; i < deleted.size(); i++) {
             String oldName = (String) deleted.get(i);
             // Dropped names are looked up in this table's title row rather than ctx.titleRow; an
             // unknown name that was not added in this spec is refused.
             int colIndex = lookupColumn(oldName, tableIndex);
             Object[] mod;
             if (colIndex >= 0) {
               if (colIndex >= columnSet.size()) { //don't match any one, don't throw any exception
                 continue;
               }
               mod = (Object[]) columnSet.get(colIndex);
             }
             else {
               int index = setIndex.get(oldName);
               if (index < 0) {
                 throw SQLState.SQLException(new StringBuffer(
                     "Refuse to drop an inexistent column ")
                                             .append(oldName)
                                             .toString(),
                                             213249);
               }
               mod = (Object[]) columnSet.get(index);
             }
             //remove it later
             mod[1] = null;
             // An entry with both slots null marks a column, existing or newly added, for removal.
             mod[0] = null;
           }
         }
         //first, delete some columns
         for (int i = columnSet.size() - 1; i >= 0; i--) {
           // Removal runs from the end so that removing entry i leaves lower positions, and the
           // matching sheet columns, aligned: dropping B of columns A, B, C removes entry 1 and
           // sheet column 1.
           Object[] mod = (Object[]) columnSet.get(i);
           if (mod[0] == null && mod[1] == null) {
             columnSet.removeAt(i);
             sheet.removeColumn(i);
           }
         }
         // Dropping every column returns -1 without inserting anything.
         if (columnSet.size() == 0) {
           return -1;
         }
         //Second, add new column
         for (int i = 0; i < columnSet.size(); i++) {
           Object[] mod = (Object[]) columnSet.get(i);
           // Existing columns keep their place and get a new title only when the definition's
           // title differs and a title row exists; entries without metadata are new, so a sheet
           // column is inserted at position i and then given its title.
           if (mod[1] != null) { //modify the previous name.
             ColumnMeta mr = (ColumnMeta) mod[1];
             if (mod[0] != null) {
               com.valsalia.sql.ColumnDefinition field = (com.valsalia.sql.ColumnDefinition) mod[0];
               //set the name of column here.
               if (!field.getTitle(ctx.getNameMode()).equals(mr.getName()) &&
                   ctx.titleRow > 0) {
                 sheet.setValue(ctx.titleRow - 1, i, field.getTitle(ctx.getNameMode()));
               }
             }
           }
           else {
             com.valsalia.sql.ColumnDefinition field = (com.valsalia.sql.ColumnDefinition) mod[0];
             sheet.insertColumn(i); //then write Title
             if (ctx.titleRow > 0) {
               sheet.setValue(ctx.titleRow - 1, i, field.getTitle(ctx.getNameMode())); //write the title
             }
           }
         }
         return 1;
       }
}
