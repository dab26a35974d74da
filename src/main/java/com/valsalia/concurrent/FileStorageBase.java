package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A handle on a file of the file system, with byte-range locks.
 */
public abstract class FileStorageBase extends Handle {
	protected String fileName;
	protected int mode;
	/** a page of pageSize bytes, dropped on close */
	protected byte[] buffer;
	/** regions locked through this handle and not yet released */
	int lockedRegions;

	protected FileStorageBase(String fileKey, int mode, int pageSize) {
		this.fileName = fileKey;
		this.mode = mode;
		this.buffer = new byte[Math.max(pageSize, 1)];
	}

	protected SQLException toSQLException(IOException e) {
		return SQLState.SQLException("Failed to access file " + fileName + ": " + e.getMessage(), e, 393216);
	}

	/** Reopening the file would drop its locks, so the mode changes only while none is held. */
	protected void beforeModeChange() throws SQLException {
		synchronized (lock) {
			if (lockedRegions > 0) {
				throw SQLState.SQLException("Failed to change the open mode of " + fileName + " while it has locked regions.", 721152);
			}
		}
	}

	protected void afterModeChange() {
	}

	public abstract RegionLock lockRegion(Object locker, long startOffset, long length, boolean isShared, int lockMode)
			throws SQLException;

	protected abstract void unlockRegion(long startOffset, long length) throws SQLException;
}
