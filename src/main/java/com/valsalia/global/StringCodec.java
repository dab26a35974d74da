/*
 * Converts between text and bytes in a named charset, or in the platform default when the name is
 * null; every method resolves the name through charset().
 */
package com.valsalia.global;

import java.nio.charset.Charset;

/**
 * Turns text into bytes and back in a named character set; a null name means the default one.
 */
public class StringCodec {

	private static Charset charset(String name) {
		// An unknown or malformed name makes Charset.forName throw an unchecked exception, which
		// reaches the caller unchanged.
		return name == null ? Charset.defaultCharset() : Charset.forName(name);
	}

	public static String decode(byte[] bytes, int off, int len, String charset) {
		return new String(bytes, off, len, charset(charset));
	}

	public static String decode(byte[] bytes, String charset) {
		return decode(bytes, 0, bytes.length, charset);
	}

	public static byte[] encode(String text, String charset) {
		return text.getBytes(charset(charset));
	}
}
