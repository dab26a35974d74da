package com.valsalia.sql;

/**
 * The query a column cursor serves; a table opens its column cursors for it.
 */
public interface QueryContext {
}
