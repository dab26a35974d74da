package com.valsalia.concurrent;

import com.jcraft.jsch.SftpATTRS;

/**
 * The parts of an sftp url and the attributes last read of the remote file.
 */
class SftpPath extends FtpUrl {
	SftpATTRS attrs;
	boolean missing;

	SftpPath(String url) {
		super(url, 22);
	}

	String getRemotePath() {
		return path;
	}

	long getSize() {
		return attrs == null ? 0 : attrs.getSize();
	}

	long getModifiedTime() {
		return attrs == null ? 0 : attrs.getMTime() * 1000L;
	}

	/** 1 for a file, 2 for a directory, -1 when missing or unknown */
	int existence() {
		return attrs == null ? -1 : attrs.isDir() ? 2 : 1;
	}
}
