/*
 * Integer codes for border sides, plus NONE and ALL. Each code is also its index into
 * BORDER_NAMES.
 */
package com.valsalia.sql.excel;

class BorderIndex
{
	static final int TOP = 0;
	static final int BOTTOM = 1;
	static final int LEFT = 2;
	static final int RIGHT = 3;
	static final int DIAGONAL = 4;
	static final int NONE = 5;
	static final int ALL = 6;

	/**
	 * Same value as LEFT.
	 */
	static final int DEFAULT_SIDE = 2;

	/**
	 * Order must match the codes above, so BORDER_NAMES[code] names each side.
	 */
	protected static final String[] BORDER_NAMES = {"top", "bottom", "left", "right", "diagonal", "NONE", "ALL"};
}
