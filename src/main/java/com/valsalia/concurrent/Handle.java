package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * An open file: bytes read and written at a position.
 */
public abstract class Handle {
	protected final Object lock = new Object();

	public abstract void seekTo(long offset) throws SQLException;

	/** Reads up to len bytes at the current position; -1 at the end. */
	public abstract int read(byte[] bytes, int off, int len) throws SQLException;

	public abstract void write(byte[] bytes, int off, int len) throws SQLException;

	protected abstract void truncate(long length) throws SQLException;

	protected abstract long getLength() throws SQLException;

	protected abstract void closeFile() throws SQLException;

	/** Reads len bytes at pos, fewer at the end of the file; returns the count read. */
	public int readRange(long pos, byte[] bytes, int off, int len) throws SQLException {
		synchronized (lock) {
			seekTo(pos);
			int total = 0;
			while (total < len) {
				int n = read(bytes, off + total, len - total);
				if (n <= 0) {
					break;
				}
				total += n;
			}
			return total;
		}
	}

	public void writeRange(long pos, byte[] bytes, int off, int len) throws SQLException {
		synchronized (lock) {
			seekTo(pos);
			write(bytes, off, len);
		}
	}

	public long length() throws SQLException {
		synchronized (lock) {
			return getLength();
		}
	}

	public void setLength(long length) throws SQLException {
		synchronized (lock) {
			truncate(length);
		}
	}

	/** Writes all of bytes at pos; returns the position after them. */
	public long writeAt(long pos, byte[] bytes) throws SQLException {
		writeRange(pos, bytes, 0, bytes.length);
		return pos + bytes.length;
	}

	/**
	 * Takes the file's lock of the level (3 for writing); true once it is held. A handle on a
	 * file without locks of its own holds every level.
	 */
	public boolean setLock(int level) throws SQLException {
		return true;
	}

	/** Makes what was written so far reach the file itself. */
	public void flushHeader(int level) throws SQLException {
	}

	public void close() throws SQLException {
		closeFile();
	}

	/**
	 * Reads the line at pos into out, without its CR and LF, using buffer to read; returns the
	 * bytes the line takes with its end, 0 at the end of the file.
	 */
	public int readLine(int pos, com.valsalia.global.ByteArrayBuffer out, byte[] buffer) throws SQLException {
		int consumed = 0;
		while (true) {
			int n = readRange(pos + consumed, buffer, 0, buffer.length);
			if (n <= 0) {
				return consumed;
			}
			for (int i = 0; i < n; i++) {
				byte b = buffer[i];
				consumed++;
				if (b == '\n') {
					return consumed;
				}
				if (b != '\r') {
					out.writeByte(b);
				}
			}
		}
	}

	/** Writes what in gives from pos on; returns the bytes written. */
	public long copyFrom(long pos, java.io.InputStream in) throws SQLException {
		byte[] buffer = new byte[8192];
		long written = 0;
		try {
			int n;
			while ((n = in.read(buffer)) > 0) {
				writeRange(pos + written, buffer, 0, n);
				written += n;
			}
		} catch (java.io.IOException e) {
			throw com.valsalia.global.SQLState.SQLException("Failed to read the data to write: " + e.getMessage(), e, 393216);
		}
		return written;
	}
}
