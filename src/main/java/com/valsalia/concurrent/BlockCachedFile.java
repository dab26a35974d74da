/*
 * Caches fixed-size blocks of a delegate file in an LRU cache keyed by block index, and keeps its
 * own file offset in position. seek only records that offset. read pulls bytes through readBlock,
 * which loads whole blocks from the delegate and caches only full ones. writeBuffer writes
 * straight to the delegate after patching any cached copies of the blocks it touches. writeParts
 * shares blockBuffer and so runs under the write lock, and truncate and releaseResources empty the
 * cache.
 */
package com.valsalia.concurrent;

import com.valsalia.global.IntLruCache;

import java.sql.SQLException;

class BlockCachedFile extends RandomAccessBase {
	private int blockSize;
	private IntLruCache blockCache;
	private long position = -1;
	/**
	 * Scratch block used only by writeParts to join two arrays into a single write.
	 */
	private byte[] blockBuffer;

	public BlockCachedFile(Handle handle, int blockSize) throws SQLException {
		// Defaults to a cache of 350 blocks.
		this(handle, blockSize, 350);
	}

	public BlockCachedFile(Handle handle, int blockSize, int cacheSize) throws SQLException {
		super(handle);
		// With the default of 350 blocks the cache gets 466 as its first argument and 350 as its
		// second.
		this.blockCache = new IntLruCache(cacheSize * 4 / 3, cacheSize);
		this.blockSize = blockSize;
		blockBuffer = new byte[blockSize];
	}

	public void writeParts(long position, byte[] first, byte[] second) throws SQLException {
		lockWrite();
		try {
			seek(position);
			// Two parts that fit in one block are joined and written once; e.g. 100 and 200 bytes
			// with 4096-byte blocks become one 300-byte write. Otherwise the second write starts
			// where the first one left position.
			if(first.length + second.length <= blockSize) {
				System.arraycopy(first, 0, blockBuffer, 0, first.length);
				System.arraycopy(second, 0, blockBuffer, first.length, second.length);
				writeBuffer(blockBuffer, 0, first.length + second.length);
			}
			else {
				writeBuffer(first, 0, first.length);
				writeBuffer(second, 0, second.length);
			}
		}
		finally {
			unlockWrite();
		}
	}

	/**
	 * The cache is cleared first so that no block past the new length can still be served from
	 * memory.
	 */
	protected void truncate(long length) throws SQLException {
		blockCache.clear();
		super.truncate(length);
	}

	public void seek(long position) throws SQLException {
		this.position = position;
	}

	public int read(byte[] buffer, int offset, int len) throws SQLException {
		final int count = readBlock(position, buffer, offset, len);
		// A -1 result (end of file) leaves position unchanged.
		if(count > 0) {
			position += count;
		}
		return count;
	}

	protected void releaseResources() throws SQLException {
		super.releaseResources();
		blockCache.clear();
	}

	public void writeBuffer(byte[] buffer, int offset, int len) throws SQLException {
		int dataOffset = 0;
		int transferred = offset;
		// First handles a write that starts inside a block: with 4096-byte blocks and position
		// 5000, blockPos is 4096 and at most 3192 bytes go to that block.
		long blockPos = (position / blockSize) * blockSize;
		if(blockPos != position) {
			int chunk = blockSize - (int) (position - blockPos);
			if(chunk > len) {
				chunk = len;
			}
			final int index = (int) (blockPos / blockSize);
			final byte[] cache = (byte[]) blockCache.get(index);
			// Only a block that is already cached is patched; a partial block is never added to
			// the cache.
			if(cache != null) {
				System.arraycopy(buffer, transferred, cache, (int) (position - blockPos), chunk);
			}
			dataOffset += chunk;
			transferred += chunk;
			blockPos += blockSize;
		}
		while(dataOffset < len) {
			int chunk = blockSize;
			if(chunk > len - dataOffset) {
				chunk = len - dataOffset;
			}
			final int index = (int) (blockPos / blockSize);
			final byte[] cache = (byte[]) blockCache.get(index);
			if(cache != null) {
				System.arraycopy(buffer, transferred, cache, 0, chunk);
			}
			else if(chunk == blockSize && blockCache.size() < 50) {
				byte[] block = new byte[blockSize];
				System.arraycopy(buffer, transferred, block, 0, chunk);
				blockCache.put(index, block);
			}
			dataOffset += chunk;
			transferred += chunk;
			blockPos += blockSize;
		}
		// readBlock may have moved the delegate's own offset, so it is set to position before
		// writing.
		delegate.seek(position);
		delegate.writeBuffer(buffer, offset, len);
		position += len;
	}

	/**
	 * Reads block by block, recursing into the next block. A short block read from the delegate is
	 * not cached and ends the recursion. -1 is returned only when the read starts at or past
	 * EOF.
	 */
	private int readBlock(long position, byte[] buffer, int offset, int len) throws SQLException {
		long blockPos = (position / blockSize) * blockSize;
		final int index = (int) (blockPos / blockSize);
		byte[] cache = (byte[]) blockCache.get(index);
		boolean fullBlock = true; // whether the block was read in full
		int length;
		if(cache == null) {
			cache = new byte[blockSize];
			delegate.seek(blockPos);
			length = delegate.read(cache, 0, blockSize);
			if(length == blockSize) {
				blockCache.put(index, cache);
			}
			else {
				if(length < 0) {
					return -1; // EOF
				}
				fullBlock = false;
			}
		}
		else {
			length = blockSize; // the avaliable length of cached block
		}
		// Bytes left in this block from position. E.g. a 1000-byte last block at 8192 read from
		// 8500 leaves 692; read from 9300 the value is negative and the read ends.
		int avaliable = (int) (blockPos + length - position);
		if(avaliable <= 0) {
			return -1; // at or beyond the end of a short last block
		}
		if(avaliable >= len) {
			avaliable = len;
		}
		System.arraycopy(cache, (int) (position - blockPos), buffer, offset, avaliable);
		// Only a full block can have data after it, so recursion continues only then; a -1 from
		// the next block keeps the count copied so far.
		if(avaliable < len && fullBlock) {
			int bytesRead = readBlock(position + avaliable, buffer, offset + avaliable, len - avaliable);
			if(bytesRead > 0) {
				avaliable += bytesRead;
			}
		}
		return avaliable;
	}
}
