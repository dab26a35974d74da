/*
 * Trims trailing NUL characters from decoded text, and returns the same string when there are
 * none.
 */
package com.valsalia.global;

/**
 * Text helpers.
 */
public class TextUtil {

	/**
	 * Drops the NUL characters that pad a decoded string at its end.
	 */
	public static String normalize(String text) {
		int end = text.length();
		while (end > 0 && text.charAt(end - 1) == 0) {
			end--;
		}
		return end == text.length() ? text : text.substring(0, end);
	}
}
