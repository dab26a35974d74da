/*
 * Maps a logical byte sequence onto a list of (offset, length) extents in a backing source,
 * merging a new extent into the previous one when they touch. copyRangesFrom slices a logical
 * window of another map into this one, and readInto walks the extents and hands each physical
 * piece to a Handle. readInto keeps its scan position between calls, so forward reads resume where
 * the last one stopped instead of rescanning from the first extent.
 */
package com.valsalia.concurrent;

import com.valsalia.global.LongList;

import java.sql.SQLException;

public class ByteRangeMap
{
         
	private LongList offsets = new LongList(16);
	private LongList lengths = new LongList(16);

	/**
	 * Total logical bytes across all extents, i.e. the sum of lengths.
	 */
	private int size;

	
        public int size()
        {
	        return size;
        }

	public void addRange(long offset, long length)
	{
		// Zero or negative lengths are ignored entirely.
		if (length > 0) {
			if (lengths.size() > 0) {
				int last = offsets.size() - 1;
				long prevStart = offsets.get(last);
				long prevLength = lengths.get(last);
				// Contiguity test: the new extent starts exactly where the last one ends, e.g.
				// last (100,20) plus (120,5) merges into (100,25) rather than adding a second
				// entry.
				if (prevLength == offset - prevStart) {
					lengths.set(last, prevLength + length);
					size += length;
					return;
				}
			}
			offsets.add(offset);
			lengths.add(length);
			size += length;
		}
	}

	public void copyRangesFrom(ByteRangeMap src, long offset, long length)
	{
		if (length > 0) {
			int srcPos = 0;
			int i = 0;
			// srcPos is the logical start of src extent i. Example: src extents
			// (1000,10),(500,10), copy offset 12 length 5: extent 0 covers 0..10 and is skipped;
			// extent 1 gives segStart 500+12-10=502 and segLength 10-2=8, capped to 5.
			while (i < src.lengths.size() && srcPos <= offset + length) {
				if (srcPos + src.lengths.get(i) >= offset) {
					long segStart = src.offsets.get(i) + offset - srcPos;
					long segLength = src.lengths.get(i) - (offset - srcPos);
					if (segLength > length) {
						segLength = length;
					}
					addRange(segStart, segLength);
					length -= segLength;
					if (length <= 0) {
						return;
					}
					offset += segLength;
				}
				srcPos += src.lengths.get(i);
				i++;
			}
		}
	}

	private byte[] oneByte = new byte[1];
	/**
	 * Logical start of the extent at cursor; both persist across reads so sequential reads resume
	 * mid-list.
	 */
	private int scanOffset = 0;
	private int cursor = 0;

	public synchronized int readByte(long posAt, Handle src)
			throws SQLException
	{
		// Returns -1 when nothing could be read, otherwise the byte as an unsigned value from 0 to
		// 255.
		return ((readInto(posAt, oneByte, 0, 1, src) <= 0) ? -1 : (oneByte[0] & 0xff));
	}

	public synchronized int readInto(long posAt, byte[] output, int offset, int length, Handle handle) throws SQLException
	{
		int totalRead = 0;
		if (length > 0) {
			// A request that begins before the saved scan point restarts the scan from the first
			// extent, since the cursor only moves forward.
			if (scanOffset > posAt) {
				scanOffset = 0;
				cursor = 0;
			}
			while (cursor < lengths.size()) {
				if (scanOffset > posAt + length){
					break;	
				}
				if (scanOffset + lengths.get(cursor) >= posAt) {
					long segStart = offsets.get(cursor) + posAt - scanOffset;
					int segLength = (int) (lengths.get(cursor) - (posAt - scanOffset));
					if (segLength > length) {
						segLength = length;
					}
					handle.readRange(segStart, output, offset, segLength);
					totalRead += segLength;
					length -= segLength;
					if (length <= 0) {
						break;
					}
					offset += segLength;
					posAt += segLength;
				}
				scanOffset += lengths.get(cursor);
				cursor++;
			}
		}
		return totalRead;
	}
}
