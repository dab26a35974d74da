package com.valsalia.concurrent;

/**
 * A list element that may live in a spill file rather than in memory.
 */
interface SpillableRef {
	/** The value, read back from the spill file when memory no longer holds it. */
	Object get();

	/** Lets memory drop the value; get() reads it back. */
	void release();
}
