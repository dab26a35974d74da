package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * The pool policy of ssh sessions: one per host, port, user and password.
 */
class SftpConnector extends DefaultPoolPolicy {
	protected ResourceBase make(String key, int kind, Object descriptor, int mode, BufferConfig cfg)
			throws SQLException {
		return new SftpFile(key, (SftpRemoteFile) descriptor, kind, mode, cfg);
	}
}
