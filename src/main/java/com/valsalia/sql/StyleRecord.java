package com.valsalia.sql;

/**
 * The formatting options of a connection, handed to the columns it defines. The storage layer
 * only passes them on; the connection reads them from its properties.
 */
public class StyleRecord {
}
