/*
 * Holds one cell style's references and the java.text.Format derived from its number format.
 * setFormat fills format, formatCode and keepRaw. It is fed either the workbook's own format code
 * or, through applyDefaultFormat, a code from the built-in table. resolveType then reads format to
 * pick a column's SQL type, and the typed getters hand out format only when it is of their kind.
 */
package com.valsalia.sql.excel;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The format part of a cell style (an XF record, or an xf entry of an .xlsx style sheet):
 * the font and number format it refers to, and the format resolved for the number format.
 */
class CellRefRecord {
	protected int fontRef;
	/**
	 * Index of the cell's number format; applyDefaultFormat uses it as a position in
	 * BUILT_IN_FORMATS.
	 */
	protected int formatRef;
	/** The fill and border of an .xlsx cell format. */
	protected int fillId;
	protected int borderId;
	protected int usedFlags;
	protected Object resolvedFont;
	protected Object resolvedFormat;
	/** The number format code that format was made from, or null. */
	protected String formatCode;
	/** The format that values of such cells are shown with, or null. */
	protected Format format;
	/** Numbers keep their value rather than the value of their shown text. */
	protected boolean keepRaw;

	/** Whether numbers of such cells have a number format. */
	protected boolean isNumberFormat() {
		// A null format is neither a NumberFormat nor a DateFormat, so both tests are false and
		// both getters give null.
		return format instanceof NumberFormat;
	}

	protected NumberFormat getNumberFormat() {
		return isNumberFormat() ? (NumberFormat) format : null;
	}

	protected boolean isDateFormat() {
		return format instanceof DateFormat;
	}

	protected DateFormat getDateFormat() {
		return isDateFormat() ? (DateFormat) format : null;
	}

	/**
	 * Takes the format of a number format code: a date format for a date code, a number
	 * format otherwise, keeping raw values where the number format loses digits.
	 */
	protected void setFormat(CellFormat code) {
		// formatCode is replaced for every code, but format changes only for a date or numeric
		// code; any other code leaves the earlier format in place.
		formatCode = code.formatCode;
		if (code.isDate) {
			format = code.getDateFormat();
		} else if (code.isNumeric) {
			format = code.getNumberFormat();
			// keepRaw is the inverse of the code's roundTrips and is touched only for numeric
			// codes, so a date code leaves its earlier value.
			keepRaw = !code.roundTrips;
		}
	}

	/**
	 * The SQL type of a column whose cells of the given type have this format: a date format
	 * gives DATE, TIME or TIMESTAMP by the fields it shows, a number format with decimals
	 * NUMERIC; otherwise the type stays.
	 */
	protected static int resolveType(CellRefRecord cellRef, int type) {
		if (cellRef == null) {
			return type;
		}
		// A DateFormat that is not a SimpleDateFormat has no pattern to read. It falls through to
		// the number check, fails it, and the type stays.
		if (cellRef.isDateFormat() && cellRef.format instanceof java.text.SimpleDateFormat) {
			String pattern = ((java.text.SimpleDateFormat) cellRef.format).toPattern();
			boolean date = pattern.matches(".*[yMdE].*");
			boolean time = pattern.matches(".*[HhKkmsS].*");
			// Letters y, M, d or E count as date fields and H, h, K, k, m, s or S as time fields.
			// "yyyy-MM-dd HH:mm" has both and gives TIMESTAMP, "HH:mm:ss" gives TIME, and a
			// pattern with neither gives DATE.
			return date && time ? java.sql.Types.TIMESTAMP : time ? java.sql.Types.TIME : java.sql.Types.DATE;
		}
		// A number format allowing no fraction digits leaves the cell's type as it was; one
		// allowing 2 gives NUMERIC.
		if (cellRef.isNumberFormat() && cellRef.getNumberFormat().getMaximumFractionDigits() > 0) {
			return java.sql.Types.NUMERIC;
		}
		return type;
	}

	/** The codes of the built-in number formats, by format index; null where none. */
	private static final String[] BUILT_IN_FORMATS = { null, "0", "0.00", "#,##0", "#,##0.00",
			null, null, null, null, "0%", "0.00%", "0.00E+00", null, null, "m/d/yyyy", "d-mmm-yy",
			"d-mmm", "mmm-yy", "h:mm AM/PM", "h:mm:ss AM/PM", "h:mm", "h:mm:ss", "m/d/yyyy h:mm",
			null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			"#,##0 ;(#,##0)", "#,##0 ;[Red](#,##0)", "#,##0.00;(#,##0.00)", "#,##0.00;[Red](#,##0.00)",
			null, null, null, null, "mm:ss", "[h]:mm:ss", "mm:ss.0", "##0.0E+0" };

	/**
	 * Gives a format that the workbook does not define the format of its built-in number format.
	 */
	protected static void applyDefaultFormat(CellRefRecord cellRef, Locale locale) {
		// formatRef 14 takes "m/d/yyyy". A negative index, an index of 49 or more, or one whose
		// entry is null (such as 5) leaves the record unchanged.
		if (cellRef.formatRef >= 0 && cellRef.formatRef < BUILT_IN_FORMATS.length
				&& BUILT_IN_FORMATS[cellRef.formatRef] != null) {
			cellRef.setFormat(new CellFormat(BUILT_IN_FORMATS[cellRef.formatRef]));
		}
	}
}
