/*
 * Base for resources whose setup runs lazily and only once: ensureInitialized moves initState from
 * NEW through INITIALIZING to READY around the subclass's doInitialize. If doInitialize throws,
 * the state falls back to NEW so a later call retries. In any other state, such as INITIALIZING or
 * CLOSING, the call polls until the state becomes READY or a timeout passes. releaseLockOf
 * releases a resource with the shared releaseLevel and the config's lock level, ignoring null.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

abstract class InitializableResource extends ResourceBase
{
	
	
	protected static final int STATE_NEW = 1;
	protected static final int STATE_INITIALIZING = 2;
	protected static final int STATE_READY = 3;
	protected static final int STATE_CLOSING = 4;

	/**
	 * Static and mutable, so changing it affects every subclass and every later release and
	 * acquire that passes it.
	 */
	public static int releaseLevel = 6;
	private int lockMode;

	protected ConnectionInfo descriptor = null;
	protected int initState = STATE_NEW;

	protected InitializableResource(String key, ConnectionInfo descriptor, int kind, int lockMode, BufferConfig config)
			throws SQLException {
		super(key, descriptor.getFullPath(), kind, config.timeoutMillis, config.lockLevel);
		this.lockMode = lockMode;
		this.descriptor = descriptor;
	}

	protected static final void releaseLockOf(InitializableResource r, BufferConfig config) throws SQLException
	{
		if (r != null) {
			r.release(releaseLevel, config.lockLevel);
		}
	}

	protected synchronized void ensureInitialized(BufferConfig config) throws SQLException
	{
		checkOpen();
		int timeAccumulated = 0;
		// Runs under the instance monitor, so the polling loop below sleeps while still holding
		// it.
		for (;;) {
			if (initState == STATE_READY) {
				break;
			}
			if (initState == STATE_NEW) {
				initState = STATE_INITIALIZING;
				try {
					doInitialize(config);
				} catch (SQLException e) {
					initState = STATE_NEW; // a later call initializes again
					throw e;
				}
				initState = STATE_READY;
				break;
			}
			// The wait limit is never below 5000 ms; e.g. timeoutMillis 2000 still waits until
			// 5020 ms have accumulated, that is 251 sleeps of 20 ms, before throwing.
			int timeToWait = config.timeoutMillis;
			if (timeToWait < 5000) {
				timeToWait = 5000;
			}
			try {
				Thread.sleep(20);
				timeAccumulated += 20;
			} catch (InterruptedException e) {
			}
			if (timeAccumulated > timeToWait) {
				throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + timeToWait + " msecs to initialize a database of " + getDisplayName() + ".", 721152);
			}
		}
	}

	protected abstract void doInitialize(BufferConfig config) throws SQLException;
}
