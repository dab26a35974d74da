package com.valsalia.global;

/**
 * Little-endian integers in byte arrays, as the BIFF and OLE2 formats store them.
 */
public class IntBytes {

	/**
	 * Writes the len low bytes of value at off, low byte first.
	 */
	public static void putInt(int value, byte[] bytes, int off, int len) {
		putLong(value, bytes, off, len);
	}

	public static void putLong(long value, byte[] bytes, int off, int len) {
		for (int i = 0; i < len; i++) {
			bytes[off + i] = (byte) (value >>> (8 * i));
		}
	}

	/**
	 * Reads len bytes at off, low byte first, as an unsigned value (a 4-byte value keeps its sign).
	 */
	public static int readInt(byte[] bytes, int off, int len) {
		int value = 0;
		for (int i = len - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[off + i] & 0xFF);
		}
		return value;
	}

	/** The byte as a value from 0 to 255. */
	public static int unsigned(byte value) {
		return value & 0xFF;
	}
}
