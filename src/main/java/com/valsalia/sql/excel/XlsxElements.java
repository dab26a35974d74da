/*
 * Turns SpreadsheetML elements into this package's objects, choosing the class by a kind code, and
 * maps color elements to palette indexes. readList and readColumns find the container named in
 * NAMES and pass it to readEntries, which maps each child through create. loadMap and readMap
 * instead key the created objects by an attribute. Through put, a key holds one bare object until
 * a second one turns the value into an ObjectArrayList. addEntry and removeEntry edit such a map
 * later, so every reader of it must accept both shapes. parseColor reads only the first theme
 * table.
 */
package com.valsalia.sql.excel;

import com.valsalia.concurrent.Handle;
import com.valsalia.global.NamedMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.StringTable;
import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

import java.sql.SQLException;

/**
 * Builds the objects of the elements of .xlsx parts and reads their colors. A code names the kind
 * of element: 0 font, 1 fill, 2 border, 3 named cell style, 4 cell format (xf), 5 differential
 * format, 6 table style, 7 color list, 8 comment author, 9 comment, 10 text run of a comment,
 * 11 content type override, 12 relationship, 13 number format, 14 sheet, 15 column.
 */
class XlsxElements {
	/** By code: the element that holds the entries (null for the element given) and their name. */
	private static final String[][] NAMES = { { "fonts", "font" }, { "fills", "fill" }, { "borders", "border" },
			{ "cellStyles", "cellStyle" }, { "cellXfs", "xf" }, { "dxfs", "dxf" }, { "tableStyles", "tableStyle" },
			{ "colors", "indexedColors" }, { "authors", "author" }, { "commentList", "comment" }, { null, "r" },
			{ null, "Override" }, { null, "Relationship" }, { null, "numFmt" }, { "sheets", "sheet" },
			{ "cols", "col" } };

	/**
	 * Any code without a case, including codes past the end of the list, returns the element
	 * itself. For code 4 only the four id attributes are copied, each 0 when absent. Code 8 yields
	 * the author's text, not an object.
	 */
	private static Object create(int code, XmlElement element, FontTable[] themes) throws SQLException {
		switch (code) {
		case 0:
			return new FontInfo(element, themes);
		case 1:
			return new FillPattern(element);
		case 2:
			return new CellBorderStyles(element, themes);
		case 3:
			return new NamedStyle(element);
		case 4:
			CellRefRecord xf = new CellRefRecord();
			xf.formatRef = XmlHelper.getIntOrZero(element, "numFmtId");
			xf.fontRef = XmlHelper.getIntOrZero(element, "fontId");
			xf.fillId = XmlHelper.getIntOrZero(element, "fillId");
			xf.borderId = XmlHelper.getIntOrZero(element, "borderId");
			return xf;
		case 6:
			return new TableSourceInfo(element);
		case 8:
			return element.getValue();
		case 9:
			return new CellComment(element, themes);
		case 10:
			return new RichTextBuilder(element, themes);
		case 11:
			return new ContentTypeEntry(element);
		case 12:
			return new Relationship(element);
		case 13:
			return new NumberFormatEntry(element);
		case 14:
			return new SheetEntry(element);
		case 15:
			return new XlsxColumn(element);
		default:
			// differential formats and color lists are kept as their elements
			return element;
		}
	}

	/** The objects of the entries of the container, in their order. */
	private static ObjectArrayList readEntries(int code, XmlElement container, FontTable[] themes) throws SQLException {
		// Each element in the list from getChildren is replaced in place by its object, so
		// positions follow the children's order.
		ObjectArrayList list = XmlHelper.getChildren(container, NAMES[code][1]);
		for (int i = 0; i < list.size(); i++) {
			list.set(i, create(code, (XmlElement) list.get(i), themes));
		}
		// a text of one run has its t as a child of its own
		if (code == 10 && list.size() == 0 && XmlHelper.getChild(container, "t") != null) {
			// Such a run is built from the container itself, which gives a list of one entry.
			list.add(new RichTextBuilder(container, themes));
		}
		return list;
	}

	/**
	 * The objects of the entries of the kind of code under parent (or in parent itself for the
	 * kinds whose entries have no container of their own); null when parent has no such list.
	 */
	protected static ObjectArrayList readList(int code, XmlElement parent, FontTable[] themes) throws SQLException {
		// Kinds whose NAMES[code][0] is null read their entries straight from parent, so those
		// kinds give an empty list rather than null when there are no entries.
		XmlElement container = NAMES[code][0] == null ? parent : XmlHelper.getChild(parent, NAMES[code][0]);
		return container == null ? null : readEntries(code, container, themes);
	}

	/** readList for a list that comes before the child stopName of parent, or null. */
	protected static ObjectList readColumns(int code, XmlElement parent, String stopName, FontTable[] themes)
			throws SQLException {
		// Only a container found ahead of stopName counts; otherwise null is returned. XlsxSheet
		// uses this to read the cols element ahead of sheetData.
		XmlElement container = XmlHelper.getChildBefore(parent, NAMES[code][0], stopName);
		return container == null ? null : readEntries(code, container, themes);
	}

	/** The entries in container by the value of their attribute key, as loadMap. */
	protected static StringTable readMap(int code, XmlElement container, FontTable[] themes, String key,
			XmlHelper helper) throws SQLException {
		// The result of fillMap is cast back to the StringTable it was given; duplicate keys
		// follow the same rule as in loadMap.
		return (StringTable) fillMap(new StringTable(), code, container, themes, key);
	}

	/**
	 * The entries in container by the value of their attribute key; several entries of one key
	 * are held in an ObjectArrayList.
	 */
	protected static NamedMap loadMap(int code, XmlElement container, FontTable[] themes, String key,
			XmlHelper helper) throws SQLException {
		return fillMap(new NamedMap(16, false), code, container, themes, key);
	}

	private static NamedMap fillMap(NamedMap map, int code, XmlElement container, FontTable[] themes, String key)
			throws SQLException {
		// Children are taken straight from container, without the NAMES[code][0] lookup that
		// readList does, so container must already be the holding element.
		ObjectArrayList entries = XmlHelper.getChildren(container, NAMES[code][1]);
		for (int i = 0; i < entries.size(); i++) {
			XmlElement element = (XmlElement) entries.get(i);
			put(map, XmlHelper.getAttribute(element, key), create(code, element, themes));
		}
		return map;
	}

	/**
	 * Example: three entries under one key end as one ObjectArrayList of all three, in arrival
	 * order; a lone entry stays unwrapped.
	 */
	private static void put(NamedMap map, String key, Object entry) {
		Object old = map.get(key);
		if (old == null) {
			map.put(key, entry);
		} else if (old instanceof ObjectArrayList) {
			((ObjectArrayList) old).add(entry);
		} else {
			ObjectArrayList list = new ObjectArrayList();
			list.add(old);
			list.add(entry);
			map.put(key, list);
		}
	}

	/** Adds a content type entry to the map of loadMap under the value of its attribute key. */
	protected static void addEntry(NamedMap map, String key, ContentTypeEntry entry) {
		// Goes through put, so a second entry with the same attribute value turns the slot into a
		// list.
		put(map, XmlHelper.getAttribute(entry.element, key), entry);
	}

	/** Removes the entry of the element from the map of loadMap, where it is held under key. */
	protected static void removeEntry(NamedMap map, String key, XmlElement element) {
		// Only the first equal entry is removed. A list left with one entry or none stays a list
		// in the map, and only a bare entry is removed together with its key.
		Object old = map.get(key);
		if (old instanceof ObjectArrayList) {
			ObjectArrayList list = (ObjectArrayList) old;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(element)) {
					list.removeAt(i);
					break;
				}
			}
		} else if (old != null && old.equals(element)) {
			map.remove(key);
		}
	}

	/** The index of the first digit in text, such as 1 in "B12", or -1. */
	protected static int findDigitStart(String text) {
		// Returns 0 when text starts with a digit; XlsxSheet.writeRow treats 0, like -1, as a
		// reference without column letters.
		for (int i = 0; i < text.length(); i++) {
			if (Character.isDigit(text.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The palette index of a color element: its indexed attribute, else the index of the palette
	 * color nearest to its rgb or theme color; -1 when it names none.
	 */
	protected static int parseColor(XmlElement color, FontTable[] themes) {
		String indexed = XmlHelper.getAttribute(color, "indexed");
		if (indexed != null) {
			// The indexed attribute wins over rgb and theme and is returned exactly as parsed.
			return Integer.parseInt(indexed);
		}
		String argb = XmlHelper.getAttribute(color, "rgb");
		int rgb;
		if (argb != null) {
			// The value is read as hex into a long, so an eight-digit ARGB such as FF00FF00 fits,
			// and the mask drops the alpha byte, leaving 0x00FF00.
			rgb = (int) Long.parseLong(argb, 16) & 0xFFFFFF;
		} else {
			int theme = XmlHelper.getIntOrNegative(color, "theme");
			// the scheme lists dark 1 before light 1, and dark 2 before light 2; theme indexes
			// count light first
			theme = theme >= 0 && theme < 4 ? theme ^ 1 : theme;
			// After the swap, theme 0 reads colors entry 1 and theme 3 reads entry 2. A negative
			// index, a null themes array or an index past the first table's colors gives -1.
			if (theme < 0 || themes == null || theme >= themes[0].colors.size()) {
				return -1;
			}
			rgb = themes[0].colors.get(theme);
		}
		// Squared RGB distance is compared over palette entries from 8 up to AUTOMATIC minus one.
		// Strict less-than keeps the lowest index on a tie.
		int nearest = -1;
		long best = Long.MAX_VALUE;
		for (int i = 8; i < ColorPalette.AUTOMATIC; i++) {
			int c = ColorPalette.colorRgb[i];
			long r = (c >> 16 & 0xFF) - (rgb >> 16 & 0xFF), g = (c >> 8 & 0xFF) - (rgb >> 8 & 0xFF), b = (c & 0xFF) - (rgb & 0xFF);
			if (r * r + g * g + b * b < best) {
				best = r * r + g * g + b * b;
				nearest = i;
			}
		}
		return nearest;
	}

	/** The palette index of the color of a font element; automatic when it has none. */
	protected static short getColorIndex(XmlElement font, FontTable[] themes) {
		XmlElement color = XmlHelper.getChild(font, "color");
		int index = color == null ? -1 : parseColor(color, themes);
		// A negative result, from no color child or an unmatched color, becomes
		// ColorPalette.COLOR_BLACK.
		return (short) (index < 0 ? ColorPalette.COLOR_BLACK : index);
	}

	/** Whether the file starts as a zip archive, such as an .xlsx package, does. */
	protected static boolean isXlsx(Handle in) throws SQLException {
		// Only the first four bytes are read, so a file shorter than four bytes counts as not a
		// zip; P, K, 3, 4 is the zip local file header signature.
		byte[] signature = new byte[4];
		return in.readRange(0, signature, 0, 4) == 4 && signature[0] == 'P' && signature[1] == 'K' && signature[2] == 3
				&& signature[3] == 4;
	}
}
