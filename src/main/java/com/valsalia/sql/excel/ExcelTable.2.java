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
 * The rest of class ExcelTable: hidden columns, row locks, and the insert, update, delete,
 * commit, rollback and alter of rows and columns, which the change-data work brings into the
 * build with the storage engine they override.
 */
public class ExcelTable {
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
         if (!needHidden) {
           return;
         }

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
         return lookupColumn(name, offset.rowOffset);
       }

       protected TableColumn openRowCursor(com.valsalia.sql.ResultSetBase conn, int colIndex,
                                            String cachedFilePath) throws
           SQLException {
         OffsetResultSet offset = (OffsetResultSet) conn;
         return buildRecordCursor(conn, colIndex, conn, offset.rowOffset, colIndex,
                                     cachedFilePath);
       }


       //A lock on a row of Excel is stored at a location far beyond the file data,
       //so it can be placed anywhere.
       protected RegionLock newLockHandle(Object owner, int index,
                                                     boolean sharedLock,
                                                     int connectionTimeout) throws
           SQLException {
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
             return fileHandle.source;
           }

           protected com.valsalia.sql.RowSource createQueryResult(int rowId,
               com.valsalia.sql.QueryMetaData md, Object[] sample, String fromTableNickName,
               BufferConfig options, String name) throws SQLException {
             return new IndexedRowSource(fromTableNickName,
                 indexManager.createQuery( (CalculatedField) hiddenColumns.get(rowId), md,
                               sample, options, name), 94);
           }





       protected boolean checkRecord(int recordNumber) throws SQLException {
         refreshCache();
         return super.checkRecord(recordNumber);
       }

       //try to resolve the name. It could be a table field, a hidden field (such as _rowid_)
       //or a column name within the sample row. If nothing matches, 0 is returned.
       protected int resolveParameter(int recordNumber, String name,
                                      Object[] sample) throws SQLException {
         refreshCache();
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
             return resolveFromSample(recordNumber, name, sample,
                 tableIndex);
           }
         }
         else {
           return ( (CalculatedField) hiddenColumns.get(colIndex)).getSqlType();
         }
         return 0; //don't find it.
       }


       protected int alterTable(com.valsalia.global.AttributeMap spec,
                                ConnectionContext ctx) throws SQLException {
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
               // The new title is written only when a title row exists. Without one, the lookup
               // still validates the name.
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
         // Nothing but renames was requested, so return before rebuilding the column set.
         if (added == null && modified == null && deleted == null) {
           return 1;
         }
         ObjectArrayList columnSet = new ObjectArrayList();
         //each one is Object[]{field definition, ColumnMeta}
         com.valsalia.global.NameIndex setIndex = new com.valsalia.global.NameIndex(5, true);

         for (int i = 0; i < getColumnCount(); i++) {
           // Each slot is {definition, meta}. A null definition means the column is kept as is;
           // both null means drop it.
           columnSet.add((Object) new Object[] {null, getRowByNumber(i)}); //null means no change.
         }
         if (added != null) {
           for (int i = 0; i < added.size(); i++) {
             com.valsalia.sql.FieldDefinition field = (com.valsalia.sql.FieldDefinition) added.get(
                 i);
             int colIndex = lookupColumn(field.getName(),
                                               ctx.titleRow);
             if (colIndex >= 0 && colIndex < getColumnCount()) {
               throw SQLState.SQLException(new StringBuffer(
                   "Refuse to add an existed column ")
                                           .append(field.getName()).toString(),
                   213249);
             }
             int index = setIndex.indexOf(field.getName());
             // A repeated added name replaces the pending definition instead of adding a second
             // column.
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
             com.valsalia.sql.FieldDefinition field = (com.valsalia.sql.FieldDefinition) modified.get(
                 i);
             int colIndex = lookupColumn(field.getName(),
                                               ctx.titleRow);
             Object[] mod;
             // Before deletions, an existing column's slot in columnSet equals its sheet index, so
             // the lookup result addresses it directly.
             if (colIndex >= 0) { //explicitly specify column
               mod = (Object[]) columnSet.get(colIndex);
             }
             else {
               int index = setIndex.indexOf(field.getName());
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
             int colIndex = lookupColumn(oldName, tableIndex);
             Object[] mod;
             if (colIndex >= 0) {
               if (colIndex >= columnSet.size()) { //don't match any one, don't throw any exception
                 continue;
               }
               mod = (Object[]) columnSet.get(colIndex);
             }
             else {
               int index = setIndex.indexOf(oldName);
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
             // Both slots null marks the column for the removal pass below.
             mod[0] = null;
           }
         }
         //first, delete some columns
         for (int i = columnSet.size() - 1; i >= 0; i--) {
           Object[] mod = (Object[]) columnSet.get(i);
           if (mod[0] == null && mod[1] == null) {
             columnSet.remove(i);
             sheet.removeColumn(i);
           }
         }
         // -1 signals that every column was dropped; nothing is inserted.
         if (columnSet.size() == 0) {
           return -1;
         }
         //Second, add new column
         for (int i = 0; i < columnSet.size(); i++) {
           Object[] mod = (Object[]) columnSet.get(i);
           if (mod[1] != null) { //modify the previous name.
             ColumnMeta mr = (ColumnMeta) mod[1];
             if (mod[0] != null) {
               com.valsalia.sql.FieldDefinition field = (com.valsalia.sql.FieldDefinition) mod[0];
               //set the name of column here.
               if (!field.getTitle(ctx.getNameMode()).equals(mr.getName()) &&
                   ctx.titleRow > 0) {
                 sheet.setValue(ctx.titleRow - 1, i, field.getTitle(ctx.getNameMode()));
               }
             }
           }
           else {
             com.valsalia.sql.FieldDefinition field = (com.valsalia.sql.FieldDefinition) mod[0];
             sheet.insertColumn(i); //then write Title
             if (ctx.titleRow > 0) {
               sheet.setValue(ctx.titleRow - 1, i, field.getTitle(ctx.getNameMode())); //write the title
             }
           }
         }
         return 1;
       }




}
