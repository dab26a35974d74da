/*
 * Static copy, search, resize and compare helpers over arrays; all but copy and copyInto return a
 * new array and leave their input unchanged.
 */
package com.valsalia.global;

/**
 * Byte array helpers.
 */
public class ByteUtils {

	/**
	 * Returns a copy of len bytes of data from off.
	 */
	public static byte[] subArray(byte[] data, int off, int len) {
		byte[] result = new byte[len];
		System.arraycopy(data, off, result, 0, len);
		return result;
	}

	/**
	 * Copies len bytes of src from srcOff to dst at dstOff.
	 */
	public static void copy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	/**
	 * Copies all of src into dst at off.
	 */
	public static void copyInto(byte[] src, byte[] dst, int off) {
		System.arraycopy(src, 0, dst, off, src.length);
	}

	/**
	 * Returns the index of the first element equal to value, or -1.
	 */
	public static int indexOf(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == null ? value == null : array[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns an array of the same type and of newLength elements holding the count elements of
	 * array from off.
	 */
	public static Object resize(Object array, int off, int count, int newLength) {
		// Keeps the component type, so a String[] comes back as a String[] and the Object[]
		// overload's cast always holds; a count larger than newLength makes arraycopy throw.
		Object result = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), newLength);
		System.arraycopy(array, off, result, 0, count);
		return result;
	}

	public static Object[] resize(Object[] array, int off, int count, int newLength) {
		return (Object[]) resize((Object) array, off, count, newLength);
	}

	/** A copy of array with count more elements, which are zero. */
	public static int[] grow(int[] array, int count) {
		// Arrays.copyOf fills the added slots with zero.
		return java.util.Arrays.copyOf(array, array.length + count);
	}

	/** Compares len bytes of a and b from off: 0 when they are equal. */
	public static int compareRegion(byte[] a, byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			if (a[i] != b[i]) {
				// Bytes compare as signed values, so 0x80 (-128) sorts below 0x7F; 1 against 3
				// gives -2.
				return a[i] - b[i];
			}
		}
		return 0;
	}

	/** The elements from to to of array in a new array of newLength elements. */
	public static int[] copyRange(int[] array, int from, int to, int newLength) {
		int[] result = new int[newLength];
		// Copies no more than fits: a range of 5 into newLength 3 keeps the first 3, and a larger
		// newLength leaves the extra slots zero.
		System.arraycopy(array, from, result, 0, Math.min(to - from, newLength));
		return result;
	}

	/** array without its element at index. */
	public static int[] removeIndex(int[] array, int index) {
		int[] result = new int[array.length - 1];
		System.arraycopy(array, 0, result, 0, index);
		// Everything after index moves down one place: removing index 1 of {4, 5, 6} gives {4, 6}.
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	/** array without its element at index. */
	public static Object[] removeElement(Object[] array, int index) {
		// The result is a plain Object[], whatever the input's component type.
		Object[] result = new Object[array.length - 1];
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	/** A copy of array, or null for none. */
	public static Object[] copyOf(Object[] array) {
		// clone copies the array only; the elements themselves are shared.
		return array == null ? null : array.clone();
	}
}
