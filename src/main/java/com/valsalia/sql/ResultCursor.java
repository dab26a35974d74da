package com.valsalia.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.valsalia.global.IntBytes;
import com.valsalia.record.RecordLocator;
import com.valsalia.sort.ExternalSorter;

public class ResultCursor extends TableCursor {

    /**
     * Table-side cursor state. Updates and applies by encoded position reset its status to 0 when
     * they finish.
     */
    protected transient CursorHandle handle = null;

    /**
     * Constructor of a ResultCursor.
     *
     * @param c   the table the cursor reads
     * @param sql String
     */
    protected ResultCursor(CursorTable c, String sql) {
        super(c, sql);
    }

    protected AbstractHandle getHandle() {
        return handle;
    }

    /**
     * Writes the current cursor position into the record buffer at the given offset.
     */
    protected void writeData(ExternalSorter temp, byte[] record, int record_offset)
            throws SQLException {
        // Stores the position as an int field, so sorted records can lead back to their row.
        temp.setIntField(getCursorPosition(), record, record_offset);
    }

    public byte[] getBytes() throws SQLException {
        // moveToBytes, updateRecord and applyBytes decode with IntBytes.toInt, so all four must
        // keep the same encoding.
        return IntBytes.toBytes(getCursorPosition());
    }

    public int getCursorPosition() throws SQLException {
        return ((CursorTable) source).getPosition(handle);
    }

    public void closeHandle() {
        ((CursorTable) source).closeHandle(handle);
    }

    public void reopenHandle() throws SQLException {
        ((CursorTable) source).reopenHandle(handle);
    }

    /**
     * Moves the cursor to the given record position.
     *
     * @param position record position
     * @throws SQLException
     */
    public boolean moveToPosition(int position) throws SQLException {
        return ((CursorTable) source).moveTo(handle, position);
    }

    /**
     * Moves the cursor to the record position encoded in the given bytes.
     *
     * @param location encoded record position
     * @throws SQLException
     */
    public boolean moveToBytes(byte[] location) throws SQLException {
        // Uses hint 1, the same as moveToRecord.
        return tryMove(IntBytes.toInt(location), 1);
    }

    /**
     * Moves the cursor to the record number of the given locator.
     *
     * @param location the record locator
     * @throws SQLException
     */
    public boolean moveToRecord(RecordLocator location)
            throws SQLException {
        return tryMove(location.getRecordNumber(), 1);
    }

    /**
     * Moves the cursor to a record.
     *
     * @param record        record number to move to
     * @param hint          mode passed on to the table
     * @throws SQLException
     */
    protected boolean tryMove(int record, int hint)
            throws SQLException {
        return ((CursorTable) source).tryMove(record, handle, hint);
    }

    /**
     * Updates the row whose position is encoded in recordBytes.
     *
     * @param recordBytes encoded record position
     * @param valueSet    new value of the row
     * @param dynamicSet  dynamic values of the row
     * @param offsets     offsets of the changed columns
     * @return recordBytes on success, otherwise null
     * @throws SQLException
     */
    protected byte[] updateRecord(byte[] recordBytes, Object valueSet,
                                  Object[] dynamicSet, Object[] changedColumns,
                                  int[] offsets, boolean updateRightSiblingIndexes)
            throws SQLException {
        boolean success =
                updateAt(
                        IntBytes.toInt(recordBytes), valueSet, dynamicSet, changedColumns,
                        offsets, updateRightSiblingIndexes);
        // On success the caller gets the same array back and can keep using it as the row's key.
        // Null signals that the update did not succeed.
        return success ? recordBytes : null;
    }

    /**
     * Update the current row of this ResultCursor.
     *
     * @param valueSet          new value of this row
     * @throws SQLException
     */
    protected boolean updateRow(Object valueSet, Object[] dynamicSet,
                                Object[] changedColumns, int[] offsets, boolean updateRightSiblingIndexes)
            throws SQLException {
        return updateAt(getCursorPosition(), valueSet, dynamicSet, changedColumns,
                offsets, updateRightSiblingIndexes);
    }

    private boolean updateAt(int rowIndex, Object valueSet,
                             Object[] dynamicSet, Object[] oldRow, int[] offsets,
                             boolean updateRightSiblingsIndexes) throws SQLException {
        try {
            return ((CursorTable) source).updateAt(handle, rowIndex,
                    valueSet, dynamicSet, oldRow, offsets, updateRightSiblingsIndexes);

        } finally {
            // Reset even when the table's update throws.
            handle.status = 0;
        }
    }

    /**
     * Reads the rows identified by rowNumbers into a ResultSet.
     *
     * @param rowNumbers row numbers to be read
     * @return the table's result
     * @throws SQLException
     */
    protected int readRows(int[] rowNumbers, ResultSet rs)
            throws SQLException {
        return ((CursorTable) source).readRows(rowNumbers, rs);
    }

    /**
     * Reads the selected values and returns the resulting record position as bytes.
     *
     * @param select       array identifying the columns to read
     * @param previousData previous values
     * @param newData      new values
     * @return the encoded record position
     * @throws SQLException
     */
    protected byte[] readOutputBytes(int[] select, Object[] previousData,
                                     Object[] newData) throws SQLException {
        // The table's return value is the record position, encoded the same way as getBytes.
        return IntBytes.toBytes(((CursorTable) source).readValues(select, previousData, newData));
    }

    /**
     * Same read as readOutputBytes, with the position discarded.
     */
    protected void fillRows(int[] select, Object[] previousData,
                            Object[] newData) throws SQLException {
        ((CursorTable) source).readValues(select, previousData, newData);
    }

    /**
     * Applies or rolls back the change to the record whose position is encoded in dataBytes.
     *
     * @param dataBytes    result from readOutputBytes
     * @param applyChanges true to apply changes, false to roll back
     * @throws SQLException
     */
    protected boolean applyBytes(byte[] dataBytes,
                                 boolean applyChanges)
            throws SQLException {
        try {
            return applyAtIndex(
                    IntBytes.toInt(dataBytes), applyChanges);

        } finally {
            // Reset even when applying throws.
            handle.status = 0;
        }
    }

    /**
     * Applies or rolls back the change to the current record.
     *
     * @param applyChanges true to apply the current record, false to roll it back
     * @throws SQLException
     */
    protected boolean applyFlag(boolean applyChanges) throws SQLException {
        return applyAtIndex(
                getCursorPosition(), applyChanges);
    }

    private boolean applyAtIndex(int record, boolean applyChanges) throws SQLException {
        return ((CursorTable) source).applyAt(record, applyChanges);

    }

    public Object getParamValue(ExpressionNode pf, int flag, String paramName)
            throws SQLException {
        return ((CursorTable) source).
                getParamValue(handle, (ParameterNode) pf, flag, paramName);
    }

    /**
     * Return true if the current cursor record is writable.
     */
    public boolean isWritable() throws SQLException {
        // Checks the record at the current cursor position.
        return ((CursorTable) source).isWritable(getCursorPosition());
    }

}
