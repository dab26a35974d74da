/*
 * Overrides every length, read and write method of DataBuffer to work on a ByteArrayBuffer, so the
 * superclass's own 16-byte array from super(0) is never used by them.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ByteArrayBuffer;

import java.sql.SQLException;

/**
 * A DataBuffer whose bytes are those of a ByteArrayBuffer, so that what a handle writes can
 * be taken from the ByteArrayBuffer.
 */
public class BufferAdapter extends DataBuffer {
	private final ByteArrayBuffer bytes;

	public BufferAdapter(ByteArrayBuffer bytes) {
		super(0);
		this.bytes = bytes;
	}

	public synchronized long getLength() {
		return bytes.size();
	}

	public synchronized void setLength(long newLength) {
		bytes.setSize((int) newLength);
	}

	public synchronized void writeAt(long pos, byte[] data, int off, int len) {
		// The size is raised first so that it covers pos + len before the copy.
		if (pos + len > bytes.size()) {
			bytes.setSize((int) (pos + len));
		}
		System.arraycopy(data, off, bytes.getBuffer(), (int) pos, len);
	}

	public synchronized int read(long pos, byte[] data, int off, int len) {
		// As in DataBuffer.read, -1 signals a position at or past the end.
		if (pos >= bytes.size()) {
			return -1;
		}
		len = (int) Math.min(len, bytes.size() - pos);
		System.arraycopy(bytes.getBuffer(), (int) pos, data, off, len);
		return len;
	}
}
