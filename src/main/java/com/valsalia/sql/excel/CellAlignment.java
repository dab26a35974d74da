/*
 * Holds numeric codes for horizontal and vertical cell alignment, where each code is the position
 * of its text name in the matching array.
 */
package com.valsalia.sql.excel;

class CellAlignment {
	protected static byte horizontalGeneral = 0;
	protected static byte horizontalLeft = 1;
	protected static byte horizontalCenter = 2;
	protected static byte horizontalRight = 3;
	protected static byte horizontalFill = 4;
	protected static byte horizontalJustify = 5;
	protected static byte horizontalCenterContinuous = 6;
	protected static byte horizontalDistributed = 7;
	/**
	 * Indexed by the horizontal codes above, so horizontalCenter, 2, maps to "center".
	 */
	protected static String[] horizontalNames = new String[] { "general", "left", "center", "right", "fill", "justify",
			"centerContinuous", "distributed" };

	protected static byte verticalTop = 0;
	protected static byte verticalCentre = 1;
	protected static byte verticalBottom = 2;
	protected static byte verticalJustify = 3;
	protected static byte verticalDistributed = 4;
	/**
	 * Indexed by the vertical codes, so verticalBottom, 2, maps to "bottom".
	 */
	protected static String[] verticalNames = new String[] { "top", "centre", "bottom", "justify", "distributed" };

}
