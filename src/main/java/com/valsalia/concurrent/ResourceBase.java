/*
 * Base for pooled, lockable resources: the constructor stores the key and display name, creates a
 * LockState and takes the creator's lock. acquire and upgradeLock fail once the resource is
 * closed, and when a release leaves no locks the resource is put back into its pool under its key.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public abstract class ResourceBase implements Lockable {


	private String displayName = null;

	protected abstract ObjectPool getPool();

	public String getDisplayName() {
		return displayName;
	}

	protected String key = null;

	protected LockState lockState = null;

	public StringBuffer appendKey(StringBuffer buf) {
		return buf.append(key);
	}

	protected String getKindName() {
		return "object";
	}

	/**
	 * Takes a lock of _lockMode for the creator; level is the config's lock level.
	 */
	public ResourceBase(String key, String displayName, int _lockMode, int _timeoutMillis, int level) throws SQLException {
		this.key = key;
		this.displayName = displayName;
		// The LockState must exist before acquire runs, because checkOpen reads it.
		this.lockState = new LockState(_timeoutMillis);
		acquire(_lockMode);
	}

	/**
	 * An open resource that gets finalized is evicted from its pool rather than put back.
	 */
	protected void finalize() throws SQLException {
		if (!isClosed()) {
			getPool().evict(this);
		}
	}

	public void checkOpen() throws SQLException {
		if (lockState.isClosed()) {
			throw SQLState.SQLException("Failed to access " + getKindName() + " " + displayName + " for it has been closed.", 393216);
		}
	}

	/**
	 * checkOpen runs first, so a closed resource fails at once instead of waiting; an interrupt
	 * while waiting becomes an SQLException.
	 */
	public void acquire(int requesterLevel) throws SQLException {
		checkOpen();
		try {
			lockState.acquire(requesterLevel);
		} catch (InterruptedException e) {
			throw SQLState.SQLException("Failed to acquire " + getKindName() + " " + displayName, e, 721152);
		}
	}

	/**
	 * Synchronized so the release and the check for remaining locks happen together; onLastRelease
	 * runs only when the last lock goes.
	 */
	public synchronized void release(int relLevel, int releaseLevel) throws SQLException {
		if (lockState != null) {
			lockState.release(relLevel);
			if (!lockState.hasLocks()) {
				onLastRelease(releaseLevel);
			}
		}
	}

	protected void onLastRelease(int releaseLevel) throws SQLException {
		returnToPool();
	}

	protected void returnToPool() throws SQLException {
		getPool().put(key, this);
	}

	public boolean isClosed() {
		return lockState.isClosed();
	}

	public void clearLocks() {
		lockState.clear();
	}

	public boolean hasLocks() {
		return lockState.hasLocks();
	}

	public void upgradeLock(int currentRelLevel, int toLevel) throws SQLException {
		checkOpen();
		try {
			lockState.upgrade(currentRelLevel, toLevel);
		} catch (InterruptedException e) {
			throw SQLState.SQLException("Failed to change lock level", e, 721152);
		}
	}

	/*
	 * @see com.valsalia.concurrent.Lockable#getOwner()
	 */
	public Object getOwner() {
		return null;
	}
}
