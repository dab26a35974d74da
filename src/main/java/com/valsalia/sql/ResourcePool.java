package com.valsalia.sql;

import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectVector;

import java.sql.SQLException;

/**
 * ensure open/close-operation is thread-safe.
 */

public class ResourcePool {
	private ResourceManager pool;
	protected int maxSize;
	/**
	 * states waiting for this resource.
	 */
	private ObjectVector waitList = new ObjectVector();

	/**
	 * list of items active in this resource.
	 */
	protected ObjectArrayList activeItems = new ObjectArrayList();

	/**
	 * items keyed by their id.
	 */
	protected IntObjectMap sortedItems = new IntObjectMap();

	public ResourcePool(ResourceManager pool) throws SQLException {
		this.pool = pool;
		maxSize = pool.getLimit(true, 3000);
	}

	/**
	 * get current max allowable size of resource item.
	 * 
	 * @return current max allowable size of resource item.
	 */
	protected int getMaxSize() {
		return maxSize;
	}

	/**
	 * called when some resource items are needed.
	 */
	protected void addWaiter(PendingState watiState) {
		waitList.add(watiState);
	}

	/**
	 * let waiting states get the resource.
	 */
	protected void releaseWaiter(PendingState wS) {
		// The removal and the size check share one lock, so the check sees the list right after
		// this removal.
		synchronized (waitList) {
			waitList.remove(wS);
			if (waitList.size() == 0) { // no state is waiting any more.
				pool.onIdle(this);
			}
		}
	}

	/**
	 * check if currently resource have active item occupying it.
	 * 
	 * @return true if no active item occupies this resource; false
	 *         otherwise.
	 */
	protected boolean isIdle() {
		synchronized (activeItems) {
			return activeItems.size() == 0;
		}
	}

	/**
	 * add item to resource.
	 */
	protected void addItem(PoolItem item) {
		synchronized (activeItems) {
			// Only ids 1 to maxSize are kept; others are dropped without notice.
			if (item.id > maxSize || item.id<= 0) {
				return; // ignore overflowed item.
			}
			// A repeated id is ignored, so the first item keeps it, and activeItems and
			// sortedItems stay in step.
			if (sortedItems.get(item.id) == null) {
				activeItems.add(item);
				sortedItems.put(item.id, item);
			}
		}
	}
}
