/*
 * Checks the driver prefix without regard to case, copies the given properties, lays the URL's
 * pairs over them, and builds a BufferConfig from the remaining location.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.global.SQLState;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Turns a driver URL and its connect properties into the settings of a connection.
 * <p>
 * A URL is the prefix of the driver (SQLState.Driver_Infos), then the database: a folder of
 * workbooks, one workbook file, or nothing for an in-memory database. Properties may follow
 * after a '?', as name=value pairs split by '&amp;' or ';'; they are taken over the given ones.
 */
public class UrlParser {

	/** The URL prefix of a driver type, such as "jdbc:excel:" for 11 and 12. */
	public static String prefix(int driverType) {
		// driverType counts from 1, so type 1 reads row 0 of Driver_Infos.
		return SQLState.Driver_Infos[driverType - 1][1];
	}

	public static BufferConfig parse(int driverType, String url, Properties props) throws java.sql.SQLException {
		String prefix = prefix(driverType);
		if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length())) {
			throw SQLState.SQLException("Not a URL of this driver: " + url, 188416);
		}
		String location = url.substring(prefix.length());
		// A new Properties object, so the URL's pairs never change the caller's props. Names that
		// props sees through its defaults are copied too.
		Properties all = new Properties();
		if (props != null) {
			for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				all.setProperty(name, props.getProperty(name));
			}
		}
		int q = location.indexOf('?');
		if (q >= 0) {
			// For example, "?a=1;b=2&c" gives a=1 and b=2. "c" has no '=' and is dropped, as is a
			// pair that starts with '='. A later pair overwrites an earlier one.
			String[] pairs = location.substring(q + 1).split("[&;]");
			location = location.substring(0, q);
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				if (eq > 0) {
					all.setProperty(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
				}
			}
		}
		// "jdbc:excel:///C:/data" and "jdbc:excel:/data" both name a local path.
		if (location.startsWith("///")) {
			// Removes two of the three slashes, so "///C:/data" becomes "/C:/data".
			location = location.substring(2);
		}
		BufferConfig config = new BufferConfig(driverType, location.trim(), all, null);
		config.url = url;
		config.dialect = driverType;
		return config;
	}
}
