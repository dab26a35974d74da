package com.valsalia.sql.common;

/**
 * The rows a column cursor reads its values from, when they are not the table's own.
 */
public interface DataSet {
}
