/*
 * Stores record bytes in one array that grows on demand, with size marking the end of the valid
 * bytes. Appends go through ensure and IntBytes, the set methods move size forward when they reach
 * past it, and insertions shift the tail. Bytes at and past size are kept zero, which is what lets
 * setSize and set expose zero-filled gaps.
 */
package com.valsalia.global;

import java.util.Arrays;

/**
 * A growable byte buffer that records are read from and written to. Numbers are
 * little-endian, as in the BIFF and OLE2 formats. Writes append at the end; the set
 * methods overwrite at an absolute offset, and setSize moves the end to an absolute
 * offset, filling with zeros.
 */
public class ByteArrayBuffer {
	private byte[] buffer;
	private int size;

	public ByteArrayBuffer() {
		this(256);
	}

	public ByteArrayBuffer(int capacity) {
		buffer = new byte[Math.max(capacity, 16)];
	}

	/** A buffer holding data, which it uses as its array. */
	public ByteArrayBuffer(byte[] data) {
		// The caller's array is written in place until a growth step replaces it with a larger
		// copy.
		buffer = data;
		size = data.length;
	}

	/** The bytes written so far. */
	public int size() {
		return size;
	}

	/** The backing array; the bytes from 0 to size() are valid. */
	public byte[] getBuffer() {
		return buffer;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buffer, size);
	}

	/** Reads len bytes at off as an unsigned little-endian number. */
	public int getInt(int off, int len) {
		return IntBytes.readInt(buffer, off, len);
	}

	public long getLong(int off, int len) {
		long value = 0;
		for (int i = len - 1; i >= 0; i--) {
			// Walks from the highest byte down, so the first byte ends up lowest: bytes {1, 0}
			// with len 2 give 1.
			value = (value << 8) | (buffer[off + i] & 0xFF);
		}
		return value;
	}

	public byte getByte(int off) {
		return buffer[off];
	}

	public int getUnsignedByte(int off) {
		return buffer[off] & 0xFF;
	}

	public byte[] getBytes(int off, int len) {
		return ByteUtils.subArray(buffer, off, len);
	}

	private void ensure(int capacity) {
		if (capacity > buffer.length) {
			// Grows to at least double, so repeated small writes copy rarely: a 256-byte array
			// needing 300 becomes 512, and one needing 600 becomes 600.
			buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
		}
	}

	/** Makes room for len bytes and returns the array, to be filled from offset 0. */
	public byte[] reserve(int len) {
		// Only len is ensured, not size plus len, because the caller fills from offset 0 rather
		// than appending.
		ensure(len);
		return buffer;
	}

	/**
	 * Moves the end to newSize. Bytes past the end are kept zero, so they read as zero once the
	 * end moves past them, unless they were filled through reserve.
	 */
	public void setSize(int newSize) {
		ensure(newSize);
		if (newSize < size) {
			// Zeroing the cut-off bytes keeps the rule that bytes past the end are zero, so a
			// later setSize past them reads zeros.
			Arrays.fill(buffer, newSize, size, (byte) 0);
		}
		size = newSize;
	}

	/** Empties the buffer. */
	public void reset() {
		setSize(0);
	}

	/** Appends len bytes of another buffer from off. */
	public void appendFrom(ByteArrayBuffer source, int off, int len) {
		write(source.buffer, off, len);
	}

	public void write(byte[] data) {
		write(data, 0, data.length);
	}

	public void write(byte[] data, int off, int len) {
		ensure(size + len);
		System.arraycopy(data, off, buffer, size, len);
		size += len;
	}

	public void writeByte(int value) {
		ensure(size + 1);
		buffer[size++] = (byte) value;
	}

	public void writeShort(int value) {
		writeLong(value, 2);
	}

	public void writeInt(int value) {
		writeLong(value, 4);
	}

	public void writeLong(long value) {
		writeLong(value, 8);
	}

	private void writeLong(long value, int len) {
		ensure(size + len);
		IntBytes.putLong(value, buffer, size, len);
		size += len;
	}

	private void set(int off, long value, int len) {
		if (off + len > size) {
			// An offset past the end extends size and leaves the gap zero: setInt(10, v) on a
			// 4-byte buffer gives size 14, with bytes 4 to 9 zero.
			setSize(off + len);
		}
		IntBytes.putLong(value, buffer, off, len);
	}

	public void setByte(int off, byte value) {
		set(off, value, 1);
	}

	public void setShort(int off, int value) {
		set(off, value, 2);
	}

	public void setInt(int off, int value) {
		set(off, value, 4);
	}

	/** Inserts a byte at off, moving the bytes after it along. */
	public void writeByteAt(int off, byte value) {
		insert(off, value, 1);
	}

	/** Inserts a 2-byte value at off, moving the bytes after it along. */
	public void writeShortAt(int off, int value) {
		insert(off, value, 2);
	}

	private void insert(int off, int value, int len) {
		ensure(size + len);
		// Moves the tail up by len; System.arraycopy copies overlapping ranges correctly, and an
		// offset equal to size simply appends.
		System.arraycopy(buffer, off, buffer, off + len, size - off);
		size += len;
		IntBytes.putInt(value, buffer, off, len);
	}

	/** The text the bytes spell in the charset. */
	public String decode(String charset) {
		return StringCodec.decode(getBuffer(), 0, size(), charset);
	}
}
