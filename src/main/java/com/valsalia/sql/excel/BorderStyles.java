package com.valsalia.sql.excel;

/**
 * A class that encapsulates all the various border styles
 * that can be used in BIFF files.
 *
 */
class BorderStyles {
    /**
     * The default border mode is "none".
     */
    static final int NONE = 0;

    /**
     * "Thin" border mode.
     */
    static final int THIN = 1;

    /**
     * "Medium" border mode.
     */
    static final int MEDIUM = 2;

    /**
     * "Dashed" border mode.
     */
    static final int DASHED = 3;

    /**
     * "Dotted" border mode.
     */
    static final int DOTTED = 4;

    /**
     * "Thick" border mode.
     */
    static final int THICK = 5;

    /**
     * "Double" border mode.
     */
    static final int DOUBLE = 6;

    /**
     * "Hair" border mode.
     */
    static final int HAIR = 7;

    /**
     * "Medium dashed" border mode.
     */
    static final int MEDIUM_DASHED = 8;

    /**
     * "Dash dotted" border mode.
     */
    static final int DASH_DOT = 9;

    /**
     * "Medium dash dotted" border mode.
     */
    static final int MEDIUM_DASH_DOT = 10;

    /**
     * "dash dotted dotted" border mode.
     */
    static final int DASH_DOT_DOT = 11;

    /**
     * "medium dash dotted dotted" border mode.
     */
    static final int MEDIUM_DASH_DOT_DOT = 12;

    /**
     * "slanted dash dotted" border mode.
     */
    static final int SLANTED_DASH_DOT = 13;

    /**
     * Names of the border modes, indexed by the constants above,
     * e. g. "thin" for "THIN".
     */
    protected static final String STYLE_NAMES[] = {"none",
                                                   "thin",
                                                   "medium",
                                                   "dashed",
                                                   "dotted",
                                                   "thick",
                                                   "double",
                                                   "hair",
                                                   "medium_dashed",
                                                   "dash_dot",
                                                   "medium_dash_dot",
                                                   "dash_dot_dot",
                                                   "medium_dash_dot_dot",
                                                   "slanted_dash_dot"};
}
