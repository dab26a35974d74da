package com.valsalia.sql;

/**
 * A view opened as a table (ViewFactory).
 */
public abstract class ViewTable extends BaseTable {
}
