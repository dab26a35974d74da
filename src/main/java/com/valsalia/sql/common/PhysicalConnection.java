package com.valsalia.sql.common;

/**
 * A connection to the data itself, as a transaction holds it.
 */
public interface PhysicalConnection {
}
