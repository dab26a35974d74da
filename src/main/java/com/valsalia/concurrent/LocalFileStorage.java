/*
 * Storage over a local file reached through a JNIFile handle, with every IOException rethrown as
 * an SQLException by toSQLException. The handle is opened in the constructor, swapped in
 * changeMode and nulled in closeFile, and those swaps hold the inherited lock. seekTo, read,
 * write, truncate and getLength use the handle without that lock. Region locks are taken with
 * jniFile.lock and wrapped in a LockedRegion. isRegionLocked probes with tryLock and releases the
 * probe lock at once.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class LocalFileStorage extends FileStorageBase
{
	private File file = null;
	private JNIFile jniFile = null;
	
	/**
	 * Mode 0 or 2 maps to "w", 1 or 3 to "rw", and any other value to "r".
	 */
	static String toModeString(int mode){
		if (mode == 0 || mode == 2) {
			return "w";
		} else if (mode == 1 || mode == 3) {
			return "rw";
		} else {
			return "r";
		}
	}
	
	public LocalFileStorage(String fileKey, File file, int mode, int pageSize) throws SQLException
	{
		super(fileKey, mode, pageSize);
		this.file = file;
		try {
			this.jniFile = new JNIFile(file, mode);
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}

	protected void closeFile() throws SQLException
	{
		try {
			synchronized (lock) {
				if (jniFile != null) {
					// jniFile is nulled even when close throws, so later region calls report the
					// file as closed instead of reusing a half-closed handle.
					try {
						jniFile.close();
					} finally {
						jniFile = null;
					}
				}
			}
		} catch (IOException e) {
			throw toSQLException(e);
		} finally {
			// file and buffer are cleared whatever the outcome of close.
			file = null;
			buffer = null;
		}
	}

	public void changeMode(int newMode) throws SQLException
	{
		// An unchanged mode returns before the before/after hooks run.
		if (mode == newMode) {
			return;
		}
		// The hooks bracket the swap. If reopening throws, jniFile stays null, mode keeps its old
		// value and afterModeChange is skipped.
		beforeModeChange();
		try {
			synchronized (lock) {
				jniFile.close();
				jniFile = null;
				jniFile = new JNIFile(file, newMode);
			}
			mode = newMode;
		} catch (IOException e) {
			throw toSQLException(e);
		}
		afterModeChange();
	}

	public void seekTo(long offset) throws SQLException
	{
		try {
			jniFile.seek(offset);
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}

	public int read(byte bytes[], int off, int len) throws SQLException
	{
		try {
			return jniFile.read(bytes, off, len);
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}

	public void write(byte bytes[], int off, int len) throws SQLException
	{
		try {
			jniFile.write(bytes, off, len);
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}

	protected void truncate(long length) throws SQLException
	{
		try {
			jniFile.setLength(length);
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}

	protected long getLength() throws SQLException
	{
		try {
			return jniFile.length();
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}
	
	public RegionLock lockRegion(Object locker, long startOffset, long length, boolean isShared, int lockMode) throws SQLException
	{
		try {
			// Only the null check runs under the lock; jniFile.lock runs outside it. A close
			// landing in between surfaces as a NullPointerException and gets the same closed-file
			// message.
			synchronized (lock) {
				if (jniFile == null) {
					throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
				}
			}
			try {
				if (jniFile.lock(startOffset, length, isShared, lockMode)) {
					return new LockedRegion(locker, this, startOffset, length, isShared);
				}
			} catch (NullPointerException e) {
				throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
			}
			// Reached when jniFile.lock returns false; the message shows the range as [start,
			// start+length].
			throw SQLState.SQLException("Failed to lock the data region["
					+ startOffset + "," + (startOffset + length) + "] of "
					+ fileName, 721152);
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}
	
	protected void unlockRegion(long startOffset, long length) throws SQLException
	{
		try {
			synchronized (lock) {
				if (jniFile == null) {
					throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
				}
				jniFile.unlock(startOffset, length);
			}
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}
	
	public boolean isRegionLocked(long startOffset, long length, boolean isShared) throws SQLException
	{
		try {
			synchronized (lock) {
				if (jniFile == null) {
					throw SQLState.SQLException("Failed to access file " + fileName + " for it has been closed.", 393216);
				}
				// A successful tryLock means nothing conflicts, so the probe lock is released and
				// false is returned. A failed tryLock means another holder has the region.
				if (jniFile.tryLock(startOffset, length, isShared)) {
					jniFile.unlock(startOffset, length);
					return false;
				} else {
					return true;
				}
			}
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}
}
