package com.valsalia.concurrent;

/**
 * The locks held on one resource. Levels 0 to 3 open for writing and are held alone; other
 * levels are shared. A lock that cannot be had within the timeout fails.
 */
public class LockState {
	private final int timeoutMillis;
	private int count;
	private boolean writing;
	private boolean closed;

	public LockState(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	/** Whether an open mode (0/2 "w", 1/3 "rw") writes. */
	public static boolean isWritable(int level) {
		return level >= 0 && level <= 3;
	}

	public synchronized void acquire(int level) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (writing || (isWritable(level) && count > 0)) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new InterruptedException("timeout after " + timeoutMillis + " ms");
			}
			wait(left);
		}
		count++;
		writing = isWritable(level);
	}

	public synchronized void release(int level) {
		if (count > 0) {
			count--;
		}
		if (isWritable(level) || count == 0) {
			writing = false;
		}
		notifyAll();
	}

	public synchronized void upgrade(int fromLevel, int toLevel) throws InterruptedException {
		release(fromLevel);
		acquire(toLevel);
	}

	public synchronized boolean hasLocks() {
		return count > 0;
	}

	/** Drops every lock and closes the resource. */
	public synchronized void clear() {
		count = 0;
		writing = false;
		closed = true;
		notifyAll();
	}

	public synchronized boolean isClosed() {
		return closed;
	}
}
