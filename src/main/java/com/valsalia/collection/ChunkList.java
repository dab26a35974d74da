/*
 * A growable array of byte chunks that add appends to and that get and replaceSegment address by
 * index, doubling its storage whenever it is full.
 */
package com.valsalia.collection;

import java.util.Arrays;

/**
 * A list of byte chunks, such as the bodies of a record and of the CONTINUE records after it.
 */
public class ChunkList {
	private byte[][] chunks;
	private int size;

	public ChunkList(int capacity) {
		// At least one slot is made, since add doubles the length and a length of 0 would stay 0.
		chunks = new byte[Math.max(capacity, 1)][];
	}

	public int size() {
		return size;
	}

	public byte[] get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return chunks[index];
	}

	public void add(byte[] chunk) {
		if (size == chunks.length) {
			chunks = Arrays.copyOf(chunks, size * 2);
		}
		chunks[size++] = chunk;
	}

	/** Puts chunk in the place of the chunk at index. */
	public void replaceSegment(int index, byte[] chunk) {
		get(index);
		chunks[index] = chunk;
	}
}
