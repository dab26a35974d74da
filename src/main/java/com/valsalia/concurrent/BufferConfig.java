/*
 * Holds the settings of one connection as public fields that callers read and set directly. The
 * constructor fills only location, owner, properties, charsetName and tmpdir, and checks tmpdir.
 * The other fields keep their defaults until they are set.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.File;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The settings of one connection that file access, pools and buffers read.
 */
public class BufferConfig {
	/** the database location of the connection */
	public String location;
	public Object owner;
	public Properties properties;
	/** where lists spill to; "_memory_" keeps everything in memory */
	public String tmpdir;
	/** how long to wait for a lock, a pooled resource or a server, in milliseconds */
	public int timeoutMillis = 60000;
	public int lockLevel;
	/** list elements kept in memory before the rest spills to tmpdir */
	public int maxInMemory = 10000;
	/** initial size of in-memory file buffers */
	public int bufferSize = 65536;
	/** the character set of text that a file does not name one for; null for the default */
	public String charsetName;
	/** the URL the connection was opened with */
	public String url;
	/** the driver type: 11 for the Excel driver, 12 for the embedded one */
	public int dialect;
	/** the product runs as a trial: AbstractConnection counts statements and limits rows. */
	public boolean trial = true;
	/** milliseconds a cached query result lives; below 0 nothing is cached */
	public int cacheTimeout = -1;
	/** milliseconds an idle pooled file stays open */
	public int idleTimeout;
	public int blockSize;
	/** statements are held by strong references (a server keeps them for its clients) */
	public boolean serverMode;
	public boolean readOnlyMode;
	/** the catalog of unqualified table names: the workbook of a connection to one workbook */
	public String catalog;
	/** the folder of the database; set by AbstractConnection.openDatabaseInto */
	public ConnectionInfo root;
	/** the context of value conversions and expression evaluation: the variables of the connection (ExpressionUtil.Variables) */
	public Object valueContext;

	public BufferConfig(int driverType, String location, Properties properties, Object owner) throws SQLException {
		this.location = location;
		this.owner = owner;
		// A null properties becomes an empty set, so later getProperty calls need no null check.
		this.properties = properties == null ? new Properties() : properties;
		charsetName = this.properties.getProperty("charSet");
		// The "tmpdir" property takes precedence over the JVM's java.io.tmpdir.
		tmpdir = this.properties.getProperty("tmpdir", System.getProperty("java.io.tmpdir"));
		// The directory check is skipped for "_memory_", since nothing spills to disk then. Any
		// other value must name an existing directory, or the connection fails here.
		if (!isSpillDisabled() && !new File(tmpdir).isDirectory()) {
			throw SQLState.SQLException("tmpdir " + tmpdir + " is not a directory.", 188416);
		}
	}

	public boolean isSpillDisabled() {
		// The comparison ignores case, so "_MEMORY_" also keeps all lists in memory.
		return "_memory_".equalsIgnoreCase(tmpdir);
	}
}
