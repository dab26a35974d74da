/*
 * Keeps a file's bytes in one growable array with a separate logical length. Every access is
 * synchronized on the buffer, and release frees the array, so any later call fails in checkOpen.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * The bytes of a whole file in memory, read and written at any position.
 */
public class DataBuffer {
	private byte[] data;
	private int length;

	protected DataBuffer(int capacity) {
		data = new byte[Math.max(capacity, 16)];
	}

	public static DataBuffer allocate(BufferConfig config, int capacity) {
		// The starting array is capped at bufferSize, holds at least 16 bytes and grows on demand.
		return new DataBuffer(Math.min(capacity, config == null ? capacity : config.bufferSize));
	}

	private void checkOpen() throws SQLException {
		if (data == null) {
			throw SQLState.SQLException("Failed to access a released buffer.", 393216);
		}
	}

	public synchronized long getLength() throws SQLException {
		checkOpen();
		return length;
	}

	public synchronized void setLength(long newLength) throws SQLException {
		ensure(newLength);
		// Bytes past a new, shorter length are zeroed, so growing again later exposes zeros and
		// not old data.
		if (newLength < length) {
			Arrays.fill(data, (int) newLength, length, (byte) 0);
		}
		length = (int) newLength;
	}

	private void ensure(long capacity) throws SQLException {
		checkOpen();
		if (capacity > Integer.MAX_VALUE - 8) {
			throw SQLState.SQLException("A file of " + capacity + " bytes is too large for memory.", 393216);
		}
		if (capacity > data.length) {
			// Growth at least doubles and is capped just under Integer.MAX_VALUE: a 16-byte array
			// written up to 20 grows to 32.
			data = Arrays.copyOf(data, (int) Math.max(capacity, Math.min(data.length * 2L, Integer.MAX_VALUE - 8)));
		}
	}

	/** Writes len bytes at pos; a gap before pos reads as zeros. */
	public synchronized void writeAt(long pos, byte[] bytes, int off, int len) throws SQLException {
		ensure(pos + len);
		System.arraycopy(bytes, off, data, (int) pos, len);
		length = (int) Math.max(length, pos + len);
	}

	/** Reads up to len bytes at pos; returns -1 at the end. */
	public synchronized int read(long pos, byte[] bytes, int off, int len) throws SQLException {
		checkOpen();
		if (pos >= length) {
			return -1;
		}
		len = (int) Math.min(len, length - pos);
		System.arraycopy(data, (int) pos, bytes, off, len);
		return len;
	}

	public synchronized void release() {
		data = null;
		length = 0;
	}
}
