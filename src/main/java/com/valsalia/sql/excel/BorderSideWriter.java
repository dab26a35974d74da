package com.valsalia.sql.excel;

/**
 * This interface should be implemented by classes that hold
 * rows or columns of a sheet and follow the rows and columns inserted and removed.
 *
 */
interface BorderSideWriter {
    /**
     * A row was inserted at index: a row at or after it moves down by one.
     *
     */
    void rowInserted(int index);

    /**
     * A row was removed at index: a row after it moves up by one.
     *
     */
    void rowRemoved(int index);

    /**
     * A column was inserted at index: a column at or after it moves right by one.
     *
     */
    void columnInserted(int index);

    /**
     * A column was removed at index: a column after it moves left by one.
     *
     */
    void columnRemoved(int index);
}
