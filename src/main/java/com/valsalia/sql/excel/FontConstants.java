/*
 * Holds constants for font records: sizes in points, weights, underline and escapement codes with
 * name arrays indexed by those codes, family and charset bytes. Also holds helpers that convert
 * points to twips and map a charset name to a charset byte.
 */
package com.valsalia.sql.excel;

class FontConstants {

    static final int FONT_FAMILY_SWISS = 4;

    static final short FONT_SIZE_10 = 10;
    static final short FONT_SIZE_12 = 12;
    static final short FONT_SIZE_9 = 9;
    static final short FONT_SIZE_18 = 18;
    protected static final short FONT_SIZE_11 = 11;

    protected static final String DEFAULT_FONT_NAME = "Calibri";

    protected static final short DEFAULT_FONT_INDEX = 0;

    static final int FONT_WEIGHT_NORMAL = 400;
    static final int FONT_WEIGHT_BOLD = 700;

    /**
     * Indexed by underline code, so UNDERLINE_NONE, UNDERLINE_SINGLE and UNDERLINE_DOUBLE pick the
     * first three names.
     */
    static final String[] UNDERLINE_NAMES = {
        "none", "single", "double", "singleAccounting", "doubleAccounting"
    };

    static final int UNDERLINE_NONE = 0;
    static final int UNDERLINE_SINGLE = 1;
    static final int UNDERLINE_DOUBLE = 2;

    static final int FONT_SUPERSCRIPT_CODE = 33;
    static final int FONT_SUBSCRIPT_CODE = 34;

    static final String[] ESCAPEMENT_NAMES = {
        "baseline", "superscript", "subscript"
    };

    static final int ESCAPEMENT_BASELINE = 0;
    static final int ESCAPEMENT_SUPERSCRIPT = 1;
    static final int ESCAPEMENT_SUBSCRIPT = 2;

    static final byte FAMILY_NONE = 0;
    static final byte FAMILY_ROMAN = 1;
    static final byte FAMILY_SWISS_BYTE = 2;
    static final byte FAMILY_MODERN = 3;
    static final byte FAMILY_SCRIPT = 4;
    static final byte FAMILY_DECORATIVE = 5;

    static final byte CHARSET_ANSI = 0;
    static final byte CHARSET_DEFAULT = 1;

    /**
     * Both operands sign-extend to 0xFFFFFF86 before the AND, and the cast keeps the low byte
     * 0x86, which is -122 as a Java byte.
     */
    static final byte CHARSET_GB2312 = (byte) ((byte)0xFF & (byte)0x86);

    /**
     * A twip is a twentieth of a point, so 11 points gives 220. The point size must stay at or
     * below 1638 for the product to fit a short.
     */
    protected static short pointsToTwips(short points) {
        return (short) (points * 20);
    }

    /**
     * Integer division drops the remainder, so 230 twips gives 11 points.
     */
    protected static short twipsToPoints(int twips) {
        return (short) (twips / 20);
    }

    /**
     * Names match without regard to case; null and any unlisted name give CHARSET_DEFAULT.
     */
    protected static byte charsetCode(String csn) {
        if (csn == null) return CHARSET_DEFAULT;
        if ("GBK".equalsIgnoreCase(csn)) return CHARSET_GB2312;
        if ("ISO8859_1".equalsIgnoreCase(csn)) return CHARSET_ANSI;
        if ("UTF-16".equalsIgnoreCase(csn)) return CHARSET_ANSI;
        return CHARSET_DEFAULT;
    }
}
