/*
 * Literal text replacement; target is not read as a regular expression.
 */
package com.valsalia.global;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Replaces every occurrence of target in text by replacement.
	 */
	public static String replace(String text, String target, String replacement) {
		return text.replace(target, replacement);
	}
}
