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

	/**
	 * Returns an array of the same type and of newLength elements holding the count elements of
	 * array from off.
	 */
	public static Object resize(Object array, int off, int count, int newLength) {
		Object result = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), newLength);
		System.arraycopy(array, off, result, 0, count);
		return result;
	}

	public static Object[] resize(Object[] array, int off, int count, int newLength) {
		return (Object[]) resize((Object) array, off, count, newLength);
	}
}
