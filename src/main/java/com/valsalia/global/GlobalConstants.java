package com.valsalia.global;

/**
 * Shared constants.
 */
public class GlobalConstants {
	/** An empty record body. */
	public static final byte[] DEFAULT_BYTES = new byte[0];
}
