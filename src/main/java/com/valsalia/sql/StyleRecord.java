/*
 * Keeps a connection's connect properties so that column definitions can be handed its formatting
 * options. load replaces the held properties; it does not merge them.
 */
package com.valsalia.sql;

/**
 * The formatting options of a connection, handed to the columns it defines. The storage layer
 * only passes them on; the connection reads them from its properties.
 */
public class StyleRecord {
	/** the connect properties the options are read from */
	public java.util.Properties properties;

	public void load(java.util.Properties properties) {
		this.properties = properties;
	}
}
