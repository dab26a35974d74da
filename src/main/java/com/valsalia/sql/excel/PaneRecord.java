/*
 * Reads and writes pane record 65, which holds a column split and a row split. serialize adds the
 * first visible row and column past the split and an active pane code, for 10 bytes in all.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;

class PaneRecord extends ContinuableRecord {
    protected int xSplit, ySplit;

    protected static final byte PANE_TOP_LEFT = 3;
    protected static final byte PANE_BOTTOM_LEFT = 2;
    protected static final byte PANE_TOP_RIGHT = 1;
    protected static final byte PANE_BOTTOM_RIGHT = 0;

    protected PaneRecord(int recordType, ByteArrayBuffer r) {
        super(recordType);
        xSplit = r.getInt(0, 2);
        ySplit = r.getInt(2, 2);
    }

    protected PaneRecord(int xSplit, int ySplit) {
        super(65);

        this.xSplit = xSplit;
        this.ySplit = ySplit;
    }

    public byte[] serialize(BiffWorkbook workbook) {
        byte[] b = new byte[10];
        IntBytes.putInt(xSplit, b, 0, 2);
        IntBytes.putInt(ySplit, b, 2, 2);
        // Bytes 4 to 7 are written only for a positive split; otherwise they keep the zero the new
        // array starts with.
        if (ySplit > 0) {
            IntBytes.putInt(ySplit, b, 4, 2);
        }
        if (xSplit > 0) {
            IntBytes.putInt(xSplit, b, 6, 2);
        }

        // Choose the active pane
        int activePane = PANE_TOP_LEFT; // Default
        // For example, xSplit 2 and ySplit 0 select PANE_TOP_RIGHT (1), both positive select
        // PANE_BOTTOM_RIGHT (0), and both zero keep PANE_TOP_LEFT (3).
        if (ySplit > 0 && xSplit == 0) {
            activePane = PANE_BOTTOM_LEFT;
        } else if (ySplit == 0 && xSplit > 0) {
            activePane = PANE_TOP_RIGHT;
        } else if (ySplit > 0 && xSplit > 0) {
            activePane = PANE_BOTTOM_RIGHT;
        }
        IntBytes.putInt(activePane, b, 8, 2);

        return b;
    }
}
