package com.valsalia.sql.access;

import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.d1;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Embedded Access JDBC driver.
 */
public class EmbeddedDriver
    extends HxttDriver {
  public EmbeddedDriver() throws SQLException {
    super(10);
  }

  /**
   * Opens a connection for the given URL, or returns null if the URL is not accepted.
   */
  public Connection connect(String url, Properties properties) throws SQLException {
    // Returning null for a foreign URL follows the JDBC contract, so DriverManager can try other
    // drivers.
    if (!acceptsURL(url)) {
      return null;
    }

    if (properties == null) {
      properties = new Properties();
    }

    com.valsalia.concurrent.ae urlConPrams = d1.a(do_, url, properties);
    // An empty path becomes null. Otherwise one trailing '/' or '\' is cut, so "db/" becomes "db"
    // but "db//" becomes "db/".
    if (urlConPrams.c.length() == 0) {
      urlConPrams.c = null;
    }
    else if (urlConPrams.c.length() > 0 && (urlConPrams.c.charAt(urlConPrams.c.length() - 1) == '/' || urlConPrams.c.charAt(urlConPrams.c.length() - 1) == '\\')) {
      // strip the trailing path separator
      urlConPrams.c = urlConPrams.c.substring(0, urlConPrams.c.length() - 1);
    }
    r tempConnection = new r(urlConPrams, properties, a());
    try {
        tempConnection.doTransaction(200, tempConnection);
    }
    catch (Throwable e) {
    }
    return tempConnection;
  }
}
