package com.valsalia.sql.excel;

/** Rotation value of all text in the cell. */
class TextRotation {
    /** 0 degrees counter clockwise. horizontal text.   */
    protected static final byte ROTATION_HORIZONTAL = 0x00;
    /**
     * Same value as ROTATION_UNKNOWN.
     */
    protected static final byte ROTATION_UNSET = (byte) 0xff;
    /** +90 degrees counter clockwise. */
    protected static final byte ROTATION_PLUS_90 = 0x5A;
    /** −90 degrees counter clockwise. */
    protected static final byte ROTATION_MINUS_90 = (byte) -76;
    /** Other, invalid. */
    protected static final byte ROTATION_UNKNOWN = (byte) 0xFF;

    /** Change xml format to BIFF format */
    protected static final int parseRotation(String r) {
        // Null or unmatched input returns ROTATION_UNKNOWN widened to int, which is -1, not 255.
        if ("HORIZONTAL".equalsIgnoreCase(r)) {
            return ROTATION_HORIZONTAL;
        } else if ("VERTICAL".equalsIgnoreCase(r)) {
            // VERTICAL also maps to 0.
            return ROTATION_HORIZONTAL;
        } else if ("PLUS_90".equalsIgnoreCase(r)) {
            return ROTATION_PLUS_90;
        } else if ("MINUS_90".equalsIgnoreCase(r)) {
            return ROTATION_MINUS_90;
        } else return ROTATION_UNKNOWN;
    }

    /** Maps a rotation angle to an orientation code. */
    protected static final byte angleToOrientation(byte r) {
        // Bands on the unsigned value: 0-44 give 0, 45-134 give 2, 135-224 give 3 and 225-255 give
        // 1. For example, ROTATION_PLUS_90 (90) gives 2 and ROTATION_MINUS_90 (180 unsigned) gives
        // 3.
        int r_ = r & 0xff;// 0...255
        if (r_ < 45)
            return 0; // horizontal

        else if (r_ < 135) return 2;
        else if (r_ < 225) return 3;
        else return 1;
    }
}
