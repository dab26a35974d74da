package com.valsalia.concurrent;

import com.valsalia.global.ByteUtils;

import java.sql.SQLException;

/**
 * The rest of class ObjectList: flushTo, which nothing calls; it needs the sort engine's
 * row comparison (ByteUtils.binarySearch by table definition) and a Flusher.
 */
public class ObjectList {
	public void flushTo(Flusher flusher, String tableDefine) throws SQLException{
		int dirtyBeginIndex = size;
		for (int i = 0; i < dirtyBeginIndex; i++) {
			int j = ByteUtils.binarySearch(this, dirtyBeginIndex, size-dirtyBeginIndex, get2(i), tableDefine);
			if (j<0){
				insert(-1 - j, get2(i));
			}
			flusher.tick();
		}
		removeRange(0, dirtyBeginIndex);
	}
}
