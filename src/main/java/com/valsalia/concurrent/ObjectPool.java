package com.valsalia.concurrent;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Shared objects by key. The factory is handed the object last kept under the key and decides
 * whether to reuse it; what it returns is kept under the key.
 */
public class ObjectPool {
	private final ObjectFactory factory;
	private final HashMap<String, Object> objects = new HashMap<String, Object>();

	public ObjectPool(ObjectFactory factory) {
		this.factory = factory;
	}

	/**
	 * Returns the object for the key, made or reused by the factory.
	 */
	public synchronized Object acquire(String key, int kind, Object descriptor, int mode, BufferConfig config)
			throws SQLException {
		Object result = factory.create(key, kind, descriptor, mode, config, objects.get(key));
		if (result != null) {
			objects.put(key, result);
		}
		return result;
	}

	public synchronized void put(String key, Object value) {
		objects.put(key, value);
	}

	public synchronized void evict(Object value) {
		objects.values().removeIf(v -> v == value);
	}

	/** The objects the pool keeps now. */
	public synchronized Object[] values() {
		return objects.values().toArray();
	}

	public synchronized void clear() {
		objects.clear();
	}

	/** Closes the resources the pool keeps and forgets them. */
	public synchronized void closeAll() {
		for (Iterator<Object> i = objects.values().iterator(); i.hasNext();) {
			Object value = i.next();
			if (value instanceof ResourceBase) {
				((ResourceBase) value).clearLocks();
			}
		}
		objects.clear();
	}
}
