/*
 * Mutable holder pairing a byte array with a fill count and a modified flag.
 */
package com.valsalia.concurrent;

public class ByteChunk
{
	public int count = 0;
	public byte[] data = null;
	public boolean dirty = false;
}
