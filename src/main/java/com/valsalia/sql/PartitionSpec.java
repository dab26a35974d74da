/*
 * Plain holder of two strings the parser fills; it has no logic.
 */
package com.valsalia.sql;

/**
 * A partition clause of CREATE TABLE ... LIKE: the name of the partition and its source.
 */
public class PartitionSpec {
	public String name;
	public String source;
}
