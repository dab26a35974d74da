/*
 * Packs and unpacks little-endian integers of any byte width in arrays the caller supplies, and
 * turns escaped text into bytes.
 */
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
			// Byte i holds bits 8i to 8i+7: 0x1234 with len 2 gives 0x34 then 0x12, and bits above
			// len bytes are dropped.
			bytes[off + i] = (byte) (value >>> (8 * i));
		}
	}

	/**
	 * Reads len bytes at off, low byte first, as an unsigned value (a 4-byte value keeps its sign).
	 */
	public static int readInt(byte[] bytes, int off, int len) {
		int value = 0;
		for (int i = len - 1; i >= 0; i--) {
			// Reads from the last byte back so the first byte ends up lowest: {0x34, 0x12} gives
			// 0x1234. For len below 4 the result is never negative.
			value = (value << 8) | (bytes[off + i] & 0xFF);
		}
		return value;
	}

	/** The byte as a value from 0 to 255. */
	public static int unsigned(byte value) {
		return value & 0xFF;
	}

	/**
	 * The bytes of text whose escapes stand for characters (backslash u and four hex digits) or
	 * for single bytes (backslash x and two hex digits); other characters give their UTF-8 bytes.
	 */
	public static byte[] unescape(char[] text) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(text.length);
		for (int i = 0; i < text.length; i++) {
			char c = text[i];
			// The check i + 5 < length makes sure the backslash, the u and all four digits are
			// present; a short or non-hex escape falls through and is copied as it is.
			if (c == '\\' && i + 5 < text.length && text[i + 1] == 'u' && isHex(text, i + 2, 4)) {
				c = (char) Integer.parseInt(new String(text, i + 2, 4), 16);
				// Together with the loop's step this passes all six characters; the char is then
				// written as UTF-8 below, so backslash u 0041 gives the byte 0x41.
				i += 5;
			} else if (c == '\\' && i + 3 < text.length && text[i + 1] == 'x' && isHex(text, i + 2, 2)) {
				out.write(Integer.parseInt(new String(text, i + 2, 2), 16));
				// The byte goes out raw rather than as UTF-8, and continue skips the encoding
				// below; with the loop's step, four characters are consumed.
				i += 3;
				continue;
			}
			byte[] bytes = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			out.write(bytes, 0, bytes.length);
		}
		return out.toByteArray();
	}

	private static boolean isHex(char[] text, int off, int len) {
		for (int i = off; i < off + len; i++) {
			if (Character.digit(text[i], 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
