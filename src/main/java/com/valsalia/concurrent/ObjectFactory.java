/*
 * Callback that builds a pooled object from a key, kind, descriptor, mode and config.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

public interface ObjectFactory {

	public Object create(String key, int kind, Object descriptor, int mode,
			BufferConfig cfg, Object pool) throws SQLException;
}
