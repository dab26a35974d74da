/*
 * Holds one col entry's 1-based column range, style and width, plus the type that
 * XlsxSheet.loadFromStream settled for it.
 */
package com.valsalia.sql.excel;

/**
 * XLSX 工作表 {@code <cols>} 中一个 {@code <col>} 元素的列信息。
 * width 以 WIDTH_UNIT 为单位保存。
 */
class XlsxColumn {
	protected int minColumn;
	protected int maxColumn;
	protected int width;
	protected int style;
	protected int flags;
	protected int level;
	protected com.valsalia.xml.XmlElement element; //XML col element
	/**
	 * Starts at the value that XlsxSheet.loadFromStream gives its type before choosing one. It is
	 * overwritten with the chosen type only for entries that cover a single column.
	 */
	protected int marker = -80298029;
	// the size and scale of the type in marker, once found
	protected int size;
	protected int scale;

	XlsxColumn(com.valsalia.xml.XmlElement col) {
		element = col;
		style = com.valsalia.xml.XmlHelper.getInt(col, "style");
		minColumn = com.valsalia.xml.XmlHelper.getInt(col, "min");
		maxColumn = com.valsalia.xml.XmlHelper.getInt(col, "max");
		String widthStr = com.valsalia.xml.XmlHelper.getString(col, "width");
		if (widthStr != null) {
			// Width is kept as a whole count of WIDTH_UNIT steps, truncated: "10.5" becomes 84. A
			// missing width attribute leaves it at 0.
			width = (int) (Double.parseDouble(widthStr) / WIDTH_UNIT);
		}
	}

	protected static final double WIDTH_UNIT = 0.125;

	protected static final int DEFAULT_PADDING = 8;
}
