/*
 * Compares byte arrays by content, and two nulls count as equal.
 */
package com.valsalia.global;

/**
 * Byte array helpers.
 */
public class ByteArrays {
	public static boolean equal(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}
}
