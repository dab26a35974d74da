/*
 * Holds one cached row: its owner, cursor, key, value, per-column values, offsets and lengths, all
 * set once by the constructor. release calls the superclass release first, then drops the cursor,
 * value, values and offsets.
 */
package com.valsalia.sql;

class CachedRowState extends RowState {

    protected transient ScanCursor cursor = null;

    protected transient Object key = null;
    protected transient Object value;
    protected transient Object[] values = null;
    protected transient int[] offsets = null;
    protected transient int[] lengths = null;

    /**
     * Set from the constructor's ownBuf flag; release leaves it unchanged.
     */
    protected boolean ownsBuffers = false;

    protected CachedRowState(
            RowSource owner, ScanCursor cursor, Object key, Object value, Object[] values,
            int[] offsets, int[] lengths, boolean ownBuf) {
        this.owner = owner;
        this.cursor = cursor;
        this.key = key;
        this.value = value;
        this.values = values;
        this.offsets = offsets;
        this.lengths = lengths;
        this.ownsBuffers = ownBuf;
    }

    protected void release(int flag) {
        super.release(flag);
        cursor = null;
        value = null;
        values = null;
        offsets = null;
    }
}
