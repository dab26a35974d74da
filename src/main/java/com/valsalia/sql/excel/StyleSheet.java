/*
 * Loads the style lists of an XLSX styles element and serves lookups and additions on them. Each
 * list is read through XlsxElements by a numeric id, and getSlot maps the same ids back to the
 * fields for getItem. After cell formats are read, each gets its number format from the numFmts
 * table or from the built-in set. findOrAddCellFormat reuses a format by numFmtId or appends one
 * to both the list and the XML, marking the part modified. findOrAddNumberFormat reuses or assigns
 * number format ids.
 */
package com.valsalia.sql.excel;

import com.valsalia.xml.XmlPart;

import java.sql.SQLException;

class StyleSheet {
	protected com.valsalia.xml.XmlElement stylesNode;

	protected com.valsalia.global.StringTable numberFormats;
	protected com.valsalia.global.ObjectArrayList fonts;
	protected com.valsalia.global.ObjectArrayList fills;
	protected com.valsalia.global.ObjectArrayList borders;
	protected com.valsalia.global.ObjectArrayList cellStyles;
	protected com.valsalia.global.ObjectArrayList cellFormats;
	protected com.valsalia.global.ObjectArrayList dxfs;
	protected com.valsalia.global.ObjectArrayList tableStyles;
	protected com.valsalia.global.ObjectArrayList colors;

	StyleSheet(com.valsalia.xml.XmlElement stylesNode, FontTable[] themes, com.valsalia.xml.XmlHelper xmlHelper) throws SQLException {
		this.stylesNode = stylesNode;
		com.valsalia.xml.XmlElement e = com.valsalia.xml.XmlHelper.getChild(stylesNode, "numFmts");
		if (e != null) {
			// Left null when the styles element has no numFmts child; applyNumberFormat then falls
			// back to built-in formats.
			numberFormats = XlsxElements.readMap(13, e, themes, "numFmtId", xmlHelper);
		}
		fonts = XlsxElements.readList(0, stylesNode, themes);
		fills = XlsxElements.readList(1, stylesNode, themes);
		borders = XlsxElements.readList(2, stylesNode, themes);
		cellStyles = XlsxElements.readList(3, stylesNode, themes);
		cellFormats = XlsxElements.readList(4, stylesNode, themes);
		if (cellFormats != null) {
			for (int j = 0; j < cellFormats.size(); j++) {
				applyNumberFormat((CellRefRecord) cellFormats.get(j));
			}
		}
		dxfs = XlsxElements.readList(5, stylesNode, themes);
		tableStyles = XlsxElements.readList(6, stylesNode, themes);
		colors = XlsxElements.readList(7, stylesNode, themes);
	}

	private void applyNumberFormat(CellRefRecord cellXf) throws SQLException {
		// numFmtId 0 leaves the format untouched. Ids missing from numberFormats get the built-in
		// format of the id.
		if (cellXf.formatRef > 0) {
			NumberFormatEntry nfe;
			// Keys are ids as decimal strings, so formatRef 164 looks up "164".
			nfe = numberFormats == null ? null : (NumberFormatEntry) numberFormats.get(cellXf.formatRef + "");
			if (nfe != null) {
				cellXf.setFormat(nfe.formatter);
			} else {
				CellRefRecord.applyDefaultFormat(cellXf, null);
			}
		}
	}

	// 按列表编号取对应的样式列表
	private Object getSlot(int id) {
		Object list = null;
		switch (id) {
			case 0:
				list = fonts;
				break;
			case 1:
				list = fills;
				break;
			case 2:
				list = borders;
				break;
			case 3:
				list = cellStyles;
				break;
			case 4:
				list = cellFormats;
				break;
			case 5:
				list = dxfs;
				break;
			case 6:
				list = tableStyles;
				break;
			case 7:
				list = colors;
				break;
			case 13:
				list = numberFormats;
				break;
		}
		return list;
	}

	protected int findOrAddCellFormat(int numFmtId, XmlPart part, FontTable[] themes) throws SQLException {
		if (cellFormats == null) {
			com.valsalia.xml.XmlElement cellXfs = new com.valsalia.xml.XmlElement("cellXfs");
			stylesNode.addChild(cellXfs);
			cellFormats = XlsxElements.readList(4, stylesNode, themes);
			// index 0 is the format of cells without one, so a new list starts with a plain entry
			findOrAddCellFormat(0, part, themes);
		}
		// Matches on numFmtId alone, and the first match wins: with two entries for id 14 the
		// lower index is returned, whatever their fonts or fills.
		for (int j = 0; j < cellFormats.size(); j++) {
			if (((CellRefRecord) cellFormats.get(j)).formatRef == numFmtId) {
				return j;
			}
		}
		CellRefRecord cellXf = new CellRefRecord();
		cellXf.formatRef = numFmtId;
		applyNumberFormat(cellXf);
		com.valsalia.xml.XmlElement cellXfs = com.valsalia.xml.XmlHelper.getChild(stylesNode, "cellXfs");
		com.valsalia.xml.XmlElement xf = new com.valsalia.xml.XmlElement("xf");
		cellXfs.addChild(xf);
		// The XML entry copies the ids of the new CellRefRecord, so font, fill and border keep
		// whatever values its constructor gives them.
		xf.setAttribute("numFmtId", cellXf.formatRef + "");
		xf.setAttribute("fontId", cellXf.fontRef + "");
		xf.setAttribute("fillId", cellXf.fillId + "");
		xf.setAttribute("borderId", cellXf.borderId + "");

		part.markModified();

		// Adding the entry, updating count and computing the index happen under one lock, so size
		// minus 1 is the new entry's index.
		synchronized (cellFormats) {
			cellFormats.add(cellXf);
			cellXfs.setAttribute("count", cellFormats.size() + "");
			return cellFormats.size() - 1;
		}

	}

	/**
	 * A list returns the entry at index, or null when index is at or beyond its size. The
	 * numberFormats table is looked up by the index as a decimal string, and ids that getSlot does
	 * not know give null.
	 */
	protected Object getItem(int id, int index) {
		Object list = getSlot(id);
		if (list instanceof com.valsalia.global.ObjectArrayList) {
			com.valsalia.global.ObjectArrayList l = (com.valsalia.global.ObjectArrayList) list;
			if (l.size() <= index) {
				id = 3;
			} else {
				return l.get(index);
			}
		} else if (list instanceof com.valsalia.global.StringTable) {
			return ((com.valsalia.global.StringTable) list).get(index + "");
		}
		return null;
	}

	/**
	 * Reuses the id of identical format text; otherwise takes the first free id from 165 upward,
	 * e.g. with 165 and 166 taken the new id is 167. Only the numberFormats table changes: no XML
	 * element is added and no part is marked modified.
	 */
	protected int findOrAddNumberFormat(String format) {
		Object a = numberFormats.getKey(format);
		if (a != null) {
			return Integer.parseInt((String) a);
		}
		int id = 165;
		while (numberFormats.containsKey(id + "")) {
			id++;
		}
		numberFormats.put(id + "", format);
		return id;
	}
}
