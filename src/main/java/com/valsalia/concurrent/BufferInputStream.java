/*
 * Adapts a DataBuffer to InputStream and keeps its own read position, so several streams on one
 * buffer don't move each other.
 */
package com.valsalia.concurrent;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads a DataBuffer from its start.
 */
class BufferInputStream extends InputStream {
	private final DataBuffer buffer;
	private long position;

	BufferInputStream(DataBuffer buffer) {
		this.buffer = buffer;
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		// Masking with 0xff returns a 0xFF byte as 255, not as the end marker -1.
		return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
	}

	public int read(byte[] bytes, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		try {
			int n = buffer.read(position, bytes, off, len);
			if (n > 0) {
				position += n;
			}
			// DataBuffer gives -1 at the end, and a count of 0 is also reported as -1.
			return n <= 0 ? -1 : n;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
