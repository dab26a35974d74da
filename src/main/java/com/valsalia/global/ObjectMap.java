/*
 * A plain HashMap from any object to any object; it adds no behaviour of its own.
 */
package com.valsalia.global;

import java.util.HashMap;

/**
 * Maps keys to objects.
 */
public class ObjectMap extends HashMap<Object, Object> {
	private static final long serialVersionUID = 1L;
}
