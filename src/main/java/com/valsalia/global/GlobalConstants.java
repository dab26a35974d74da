package com.valsalia.global;

/**
 * Shared constants.
 */
public class GlobalConstants {
	/** An empty record body. */
	public static final byte[] DEFAULT_BYTES = new byte[0];
	/** What a statement gives when it ran and has neither rows nor an update count (COMMIT, SET TRANSACTION). */
	public static final Object NO_RESULT = new Object();
}
