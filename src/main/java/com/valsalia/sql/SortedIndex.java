/*
 * Keeps index entries sorted by key, one entry per distinct key, each holding record numbers. An
 * insert binary-searches the key: a miss inserts a new entry at the insertion point, and a hit
 * adds the record number to the existing entry. updateIndex removes a record number from the entry
 * it finds.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

public class SortedIndex extends ObjectArrayList {

	public void insertSorted(Object key, int recordNumber) {
		int pos = binarySearch(elements,0,count,key);
		if (pos < 0) {
			pos = -(pos + 1);
			KeyEntry entry = new KeyEntry(key, recordNumber);
			insertAt(pos, entry);
		} else {
			IndexEntry entry = (IndexEntry)elements[pos];
			entry.addRecord(recordNumber);
		}
	}
	
	public void updateIndex(Object key, int recordNumber){
		int pos = binarySearch(elements, 0,count,key);
		if (pos >= 0) {
			IndexEntry entry = (IndexEntry) elements[pos];
			entry.removeRecord(recordNumber);
		}
	}

	/**
	 * insert to space saving memory index.
	 */
	public void insertSortedWith(Object key, int recordNumber, int len) {
		int pos = binarySearch(elements, 0,count,key);
		if (pos < 0) {
			pos = -(pos + 1);
			CompactKeyEntry entry = new CompactKeyEntry(key, recordNumber, len);
			insertAt(pos, entry);
		} else {
			IndexEntry entry = (IndexEntry)elements[pos];
			entry.addRecord(recordNumber);
		}
	}
	
	public int indexOfKey(Object key){
		return binarySearch(elements,0,count,key);		
	}
	
	public int indexOfFrom(int index,Object key){
		return binarySearch(elements,index,count - index,key); 
	}

	/**
	 * A miss returns -(insertion point + 1): when both entries 0 and 1 sort below the key, low
	 * ends at 2 and -3 is returned, which callers turn back into 2.
	 */
	private static int binarySearch(Object[] arr, int start, int length, Object key) {
		int low = start;
		int high = start + length - 1;

		while (low <= high) {
			int mid = (low + high) / 2;
			IndexEntry midVal = (IndexEntry) arr[mid];
			int comp = midVal.compareTo(key);

			if (comp < 0) {
				low = mid + 1;
			} else if (comp > 0) {
				high = mid - 1;
			} else
				return mid; // key found
		}
		return -(low + 1); // key not found.
	}

}
