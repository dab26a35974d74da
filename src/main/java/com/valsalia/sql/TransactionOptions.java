/*
 * Both fields start as "not given" markers, so a parser sets only what the statement states.
 */
package com.valsalia.sql;

/**
 * The options of SET TRANSACTION / START TRANSACTION: an isolation level (-80298029 when none is
 * given) and read-only (null when not given).
 */
public class TransactionOptions {
	public int isolationLevel = -80298029;
	public Boolean readOnly;
}
