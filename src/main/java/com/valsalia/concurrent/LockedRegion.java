package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * A byte range locked through a FileStorageBase.
 */
class LockedRegion extends RegionLock {
	final Object locker;
	final boolean shared;
	private FileStorageBase storage;
	private final long start;
	private final long length;

	LockedRegion(Object locker, FileStorageBase storage, long start, long length, boolean shared) {
		this.locker = locker;
		this.storage = storage;
		this.start = start;
		this.length = length;
		this.shared = shared;
		synchronized (storage.lock) {
			storage.lockedRegions++;
		}
	}

	public void release() throws SQLException {
		if (storage != null) {
			try {
				storage.unlockRegion(start, length);
			} finally {
				synchronized (storage.lock) {
					storage.lockedRegions--;
				}
				storage = null;
			}
		}
	}
}
