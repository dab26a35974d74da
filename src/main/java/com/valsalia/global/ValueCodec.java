package com.valsalia.global;

/**
 * Compares and converts column values.
 */
public class ValueCodec {

	/** Whether two values are equal; two nulls are. */
	public static boolean valuesEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
