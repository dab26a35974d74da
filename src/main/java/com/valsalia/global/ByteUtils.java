package com.valsalia.global;

/**
 * Byte array helpers.
 */
public class ByteUtils {

	/**
	 * Returns a copy of len bytes of data from off.
	 */
	public static byte[] copyRange(byte[] data, int off, int len) {
		byte[] result = new byte[len];
		System.arraycopy(data, off, result, 0, len);
		return result;
	}
}
