/*
 * Lets a pool reuse its open resource for a new user by taking another lock in the requested mode.
 * A new CompressedFile is built from the ConnectionInfo descriptor only when there is no resource
 * or it is closed.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * Takes another lock of the mode on the open resource kept under the key, or makes a new one:
 * here the zip index of a workbook.
 */
class DefaultPoolPolicy implements ObjectFactory {
	public Object create(String key, int kind, Object descriptor, int mode, BufferConfig cfg, Object pool)
			throws SQLException {
		if (pool instanceof ResourceBase && !((ResourceBase) pool).isClosed()) {
			((ResourceBase) pool).acquire(mode);
			return pool;
		}
		return make(key, kind, descriptor, mode, cfg);
	}

	protected ResourceBase make(String key, int kind, Object descriptor, int mode, BufferConfig cfg)
			throws SQLException {
		return new CompressedFile(key, (ConnectionInfo) descriptor, kind, mode, cfg);
	}
}
