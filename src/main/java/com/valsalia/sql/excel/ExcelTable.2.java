/*
 * Covers how an Excel table handles hidden columns, column lookups, row locks and parameter types.
 * initHiddenColumns registers RECNO() as -2 and _rowid_ as -1 in hiddenColumns, and
 * resolveParameter relies on those two values. The name lookups, record checks and cursors all
 * read rowOffset from the result set. Each row lock is a one-byte region at a fixed base plus the
 * row number, held against the source of fileHandle. refreshCache runs before checkRecord and
 * resolveParameter do their work, and before the hidden names are registered.
 */
package com.valsalia.sql.excel;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.LockState;
import com.valsalia.sql.BufferedPointer;
import com.valsalia.sql.CalculatedField;
import com.valsalia.sql.IndexedRowSource;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.IntList;
import com.valsalia.global.ByteUtils;
import com.valsalia.concurrent.RegionLock;
import com.valsalia.global.ValueCodec;
import com.valsalia.global.SQLState;
import com.valsalia.sql.TransactionalConnection;

import java.sql.SQLException;

/**
 * The rest of class ExcelTable: hidden columns and row locks, which need types of a storage
 * engine this tree does not hold.
 */
public class ExcelTable {
       /**
        * Only bufferMode is taken from the options. Because the method is synchronized on the
        * table, it cannot interleave with initHiddenColumns.
        */
       protected synchronized void updateFromOptions(BufferConfig options) throws
           SQLException {
         bufferMode = options.bufferMode;
       }
       /**
        * Registers the hidden RECNO() and _rowid_ columns.
        * @param needHidden boolean
        */
       protected synchronized void initHiddenColumns(boolean needHidden,
           BufferConfig options) throws SQLException {
         // When needHidden is false nothing is created, so hiddenColumns can stay null and
         // resolveParameter then returns 0.
         if (!needHidden) {
           return;
         }

         // The map and a value cache of 200 entries are created together, on the first call that
         // needs hidden columns.
         if (hiddenColumns == null) {
           hiddenColumns = new com.valsalia.sql.ColumnIndexMap();
           valueCache = new com.valsalia.global.ObjectCache(
               200);
         }
         // Registration happens once, while the map is empty; refreshCache runs before the names
         // go in.
         if (needHidden && hiddenColumns.size() == 0) {
           refreshCache();
           hiddenColumns.put("RECNO()", -2);
           hiddenColumns.put("_rowid_", -1);
         }
       }

       protected int resolveColumn(com.valsalia.sql.ResultSetBase conn, String name) throws
           SQLException {
         // The result set's rowOffset serves as the title row for the lookup.
         OffsetResultSet offset = (OffsetResultSet) conn;
         // conn must be an OffsetResultSet; any other ResultSetBase makes the cast throw
         // ClassCastException.
         return lookupColumn(name, offset.rowOffset);
       }

       protected TableColumn openRowCursor(com.valsalia.sql.ResultSetBase conn, int colIndex,
                                            String cachedFilePath) throws
           SQLException {
         OffsetResultSet offset = (OffsetResultSet) conn;
         // The same cast applies here, and the cursor is built against the result set's rowOffset;
         // conn and colIndex each fill two argument slots.
         return buildRecordCursor(conn, colIndex, conn, offset.rowOffset, colIndex,
                                     cachedFilePath);
       }


       //A lock on a row of Excel is stored at a location far beyond the file data,
       //so it can be placed anywhere.
       protected RegionLock newLockHandle(Object owner, int index,
                                                     boolean sharedLock,
                                                     int connectionTimeout) throws
           SQLException {
             // The lock covers one byte (length 1L) at lockOffset(index), and owner and sharedLock
             // are passed through unchanged.
             return new com.valsalia.sql.FileRegionLock(owner, lockOffset(index), 1L,
                                  sharedLock);
           }

           //starting offset of lock
           protected long lockOffset(int offset) throws SQLException {
             // 72057594037927936 is 2^56, so the lock for row 5 is the single byte at 2^56 + 5.
             // Each row gets its own byte, and no lock lands inside the sheet data.
             return 72057594037927936L + offset;
           }

           public ConnectionInfo getLockStore() {
             // Locks are kept against the source of fileHandle.
             return fileHandle.source;
           }

           protected com.valsalia.sql.RowSource createQueryResult(int rowId,
               com.valsalia.sql.QueryMetaData md, Object[] sample, String fromTableNickName,
               BufferConfig options, String name) throws SQLException {
             // The hidden column entry at rowId must be a CalculatedField or the cast throws; the
             // query indexManager builds is wrapped under the table nickname.
             return new IndexedRowSource(fromTableNickName,
                 indexManager.createQuery( (CalculatedField) hiddenColumns.get(rowId), md,
                               sample, options, name), 94);
           }





       protected boolean checkRecord(int recordNumber) throws SQLException {
         // refreshCache runs before the check is handed to the superclass, the same order
         // resolveParameter keeps.
         refreshCache();
         return super.checkRecord(recordNumber);
       }

       //try to resolve the name. It could be a table field, a hidden field (such as _rowid_)
       //or a column name within the sample row. If nothing matches, 0 is returned.
       protected int resolveParameter(int recordNumber, String name,
                                      Object[] sample) throws SQLException {
         refreshCache();
         // 0 is the no-match result, returned as well when initHiddenColumns never created the
         // map.
         if (hiddenColumns == null) {
           return 0;
         }
         int colIndex = hiddenColumns.indexOf(name);
         if (colIndex < 0) {
           // An index of -1 or -2, the values registered for _rowid_ and RECNO(), reports type 2
           // without consulting the sample.
           switch (colIndex) {
             case - 1:
             case - 2: //it should be rec-num in selected fields
               return 2;
           }
           // Other names are looked up among the title row's values for the given record.
           if (sample != null) { //search column name as current row's value
             // tableIndex goes along with the record number. With a null sample the method falls
             // through to 0.
             return resolveFromSample(recordNumber, name, sample,
                 tableIndex);
           }
         }
         else {
           // A non-negative index names a registered column, so its entry must be a
           // CalculatedField, whose SQL type is returned.
           return ( (CalculatedField) hiddenColumns.get(colIndex)).getSqlType();
         }
         return 0; //don't find it.
       }






}
