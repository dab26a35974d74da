package com.valsalia.global;

import java.util.Arrays;

/**
 * A growable byte buffer that records are read from and written to. Numbers are
 * little-endian, as in the BIFF and OLE2 formats.
 */
public class ByteArrayBuffer {
	private byte[] buffer;
	private int size;

	public ByteArrayBuffer(int capacity) {
		buffer = new byte[Math.max(capacity, 16)];
	}

	/** The bytes written so far. */
	public int size() {
		return size;
	}

	/** The backing array; the bytes from 0 to size() are valid. */
	public byte[] getBuffer() {
		return buffer;
	}

	/** Reads len bytes at off as an unsigned little-endian number. */
	public int getInt(int off, int len) {
		return IntBytes.getInt(buffer, off, len);
	}

	private void ensure(int capacity) {
		if (capacity > buffer.length) {
			buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
		}
	}

	public void write(byte[] data) {
		ensure(size + data.length);
		System.arraycopy(data, 0, buffer, size, data.length);
		size += data.length;
	}

	public void writeShort(int value) {
		ensure(size + 2);
		IntBytes.putInt(value, buffer, size, 2);
		size += 2;
	}

	public void writeInt(int value) {
		ensure(size + 4);
		IntBytes.putInt(value, buffer, size, 4);
		size += 4;
	}
}
