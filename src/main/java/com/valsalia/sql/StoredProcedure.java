/*
 * Exposes only the name by which a procedure is found.
 */
package com.valsalia.sql;

/**
 * A procedure a transaction holds by name.
 */
public interface StoredProcedure {
	String getName();
}
