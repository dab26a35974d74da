package com.valsalia.concurrent;

/**
 * A resource whose use is counted by locks.
 */
public interface Lockable {
	Object getOwner();
}
