/*
 * Holds the table names in a public list that callers fill and change directly.
 */
package com.valsalia.global;

/**
 * What MERGE TABLE merges: the names of the tables whose rows go into the merged table.
 */
public class MergeSpec {
	public ObjectArrayList tables = new ObjectArrayList();
}
