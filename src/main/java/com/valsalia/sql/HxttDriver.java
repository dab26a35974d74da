/*
 * Serves JDBC connections for one dialect chosen by driverType. DriverManager calls acceptsURL and
 * connect. connect turns the URL and properties into a BufferConfig through UrlParser, normalizes
 * its location, builds a ConnectionContext and sends it event 200 through doTransaction. Version
 * numbers come from the same driverType row. Property info is empty, and the driver reports itself
 * not JDBC compliant.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ConnectionEventHandler;
import com.valsalia.sql.excel.ConnectionContext;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver of a driver type (the dialect of its connections, a row of
 * SQLState.Driver_Infos): it takes the URLs with the prefix of that row and opens a connection on
 * the database the URL names.
 */
public class HxttDriver implements Driver {
	/**
	 * Counts from 1, since the version lookups subtract 1 before indexing Version_Infos.
	 */
	protected int driverType;

	public HxttDriver(int driverType) {
		this.driverType = driverType;
	}

	/** Registers driver with DriverManager, so that loading its class is enough to use it. */
	public static void register(HxttDriver driver) {
		try {
			// A failure is only logged through DriverManager.println; the caller never sees it.
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			DriverManager.println("Failed to register " + driver + ": " + e.getMessage());
		}
	}

	public boolean acceptsURL(String url) throws SQLException {
		String prefix = UrlParser.prefix(driverType);
		// Matches the dialect's prefix ignoring case; a null URL gives false rather than an
		// exception.
		return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Parses the URL and the properties, drops one trailing '/' or '\' from the location (an empty
	 * one means an in-memory database) and opens the connection, which then hears event 200.
	 * A URL of another driver gives null.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// A null info is replaced, so UrlParser always gets a Properties to read.
		if (info == null) {
			info = new Properties();
		}
		BufferConfig config = UrlParser.parse(driverType, url, info);
		int length = config.location.length();
		if (length == 0) {
			config.location = null;
		} else if (config.location.charAt(length - 1) == '/' || config.location.charAt(length - 1) == '\\') {
			config.location = config.location.substring(0, length - 1);
		}
		ConnectionContext connection = new ConnectionContext(config, info, getSharedContext());
		try {
			// Catches Throwable, so even an Error from this call does not reach the caller.
			connection.doTransaction(200, connection);
		} catch (Throwable e) {
			// the connection is returned even when a listener fails on it
		}
		return connection;
	}

	/** The listener of the connections this driver opens; the drivers of this tree have none. */
	protected ConnectionEventHandler getSharedContext() {
		return null;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		// Type 1 reads row 0 of Version_Infos.
		return SQLState.Version_Infos[driverType - 1][0];
	}

	public int getMinorVersion() {
		return SQLState.Version_Infos[driverType - 1][1];
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("The driver logs through DriverManager.println.");
	}
}
