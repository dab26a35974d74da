/*
 * Opens connections for this driver: connect returns null for a URL it does not accept,
 * substitutes empty properties for null, and parses the URL into a buffer configuration. It then
 * normalizes the location and wraps it with the shared context in a ConnectionContext, on which
 * doTransaction is called once before it is returned.
 */
package com.valsalia.sql.excel;

import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.UrlParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends HxttDriver {
	public EmbeddedDriver() throws SQLException {
		super(12);
	}

	public Connection connect(String anURL, Properties prop) throws SQLException {
		if (!acceptsURL(anURL))
			return null;
		if (prop == null) {
			prop = new Properties();
		}
		com.valsalia.concurrent.BufferConfig fsc = UrlParser.parse(driverType, anURL, prop);
		// An empty location becomes null, and one trailing slash or backslash is trimmed, so
		// "data/" and "data" give the same location.
		if (fsc.location.length() == 0)
			fsc.location = null;
		else if (fsc.location.length() > 0
				&& (fsc.location.charAt(fsc.location.length() - 1) == '/' || fsc.location.charAt(fsc.location.length() - 1) == '\\')) {
			fsc.location = fsc.location.substring(0, fsc.location.length() - 1);
		}
		ConnectionContext c = new ConnectionContext(fsc, prop, getSharedContext());
		try {
			c.doTransaction(200, c);
		} catch (Throwable e) {
			// the connection is returned even when the initial transaction fails
		}
		return c;

	}

}
