/*
 * Gives the name of the stored table that its cursors share.
 */
package com.valsalia.sql;

/**
 * The stored table a cursor reads: cursors on one table share it, which is how statements are
 * grouped by table.
 */
public interface TableData {
	String getTableName();
}
