/*
 * Pooled resource that opens a block-allocation index for a descriptor and answers whether a given
 * block index is allocated. Instances come from open, which acquires them from one static pool.
 * Initialization opens the index, isBlockAllocated queries it after checkOpen, and close releases
 * it.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public class CompressedFile extends InitializableResource {
	private static transient ObjectPool pool = new ObjectPool(new DefaultPoolPolicy());
	protected FileIndex allocatedBlocks;

	protected String getDescription() {
		return "compress file";
	}

	protected CompressedFile(String path, ConnectionInfo descriptor, int size, int releaseLevel, BufferConfig config) throws SQLException {
		super(path, descriptor, size, releaseLevel, config);
		ensureInitialized(config);
	}

	protected ObjectPool getPool() {
		return pool;
	}

	protected static final void clearPool() {
		pool.clear();
	}

	public static final CompressedFile open(ConnectionInfo descriptor) throws SQLException {
		final int size = 4096;
		// The size 4096 is appended as a single char to the descriptor's cache key, so the pool
		// key also differs by size.
		final String key = new StringBuffer().append(descriptor.getCacheKey()).append((char) size).toString();
		final Object element = pool.acquire(key, size, descriptor, releaseLevel, descriptor.getConfig());
		// A null from the pool is reported as a timeout of the configured timeoutMillis.
		if(element == null) {
			throw SQLState.SQLException(new StringBuffer().append("Timeout Interrupted Exception: beyond ").append(descriptor.getConfig().timeoutMillis).append(" msecs to open a database of ").append(descriptor.getFullPath()).append(".").toString(), 721152);
		}
		return (CompressedFile) element;
	}

	protected void doInitialize(BufferConfig config) throws SQLException {
		allocatedBlocks = ArchiveFile.open(this.descriptor);
	}
	
	public synchronized boolean isBlockAllocated(int index) throws SQLException {
		checkOpen();
		return allocatedBlocks.contains(index);
	}

	public void close() throws SQLException {
		try {
			initState = STATE_CLOSING;
			if(allocatedBlocks != null) {
				try {
					allocatedBlocks.close();
				}
				finally {
					// allocatedBlocks is nulled even if close throws, and initState returns to
					// STATE_NEW in the outer finally.
					allocatedBlocks = null;
				}
			}
		}
		finally {
			initState = STATE_NEW;
		}
	}

	protected synchronized void flushState() throws SQLException {
	}
}
