package com.valsalia.concurrent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;

/**
 * A file of the file system opened in a mode (0/2 "w" empties it, 1/3 "rw", others "r"), with
 * byte-range locks that other handles and processes see.
 */
class JNIFile {
	private final RandomAccessFile file;
	private final HashMap<String, FileLock> locks = new HashMap<String, FileLock>();

	JNIFile(File path, int mode) throws IOException {
		String access = LocalFileStorage.toModeString(mode);
		file = new RandomAccessFile(path, access.equals("r") ? "r" : "rw");
		if (access.equals("w")) {
			file.setLength(0);
		}
	}

	void close() throws IOException {
		file.close();
	}

	void seek(long offset) throws IOException {
		file.seek(offset);
	}

	int read(byte[] bytes, int off, int len) throws IOException {
		return file.read(bytes, off, len);
	}

	void write(byte[] bytes, int off, int len) throws IOException {
		file.write(bytes, off, len);
	}

	void setLength(long length) throws IOException {
		file.setLength(length);
	}

	long length() throws IOException {
		return file.length();
	}

	/**
	 * Locks the range, trying again for up to waitMillis while another handle holds it; false
	 * when it stays locked.
	 */
	boolean lock(long start, long length, boolean shared, int waitMillis) throws IOException {
		long end = System.currentTimeMillis() + waitMillis;
		while (!tryLock(start, length, shared)) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** Locks the range unless another handle holds a lock on it. */
	synchronized boolean tryLock(long start, long length, boolean shared) throws IOException {
		try {
			FileLock lock = file.getChannel().tryLock(start, length, shared);
			if (lock != null) {
				locks.put(start + ":" + length, lock);
			}
			return lock != null;
		} catch (OverlappingFileLockException e) {
			return false;
		}
	}

	synchronized void unlock(long start, long length) throws IOException {
		FileLock lock = locks.remove(start + ":" + length);
		if (lock != null) {
			lock.release();
		}
	}
}
