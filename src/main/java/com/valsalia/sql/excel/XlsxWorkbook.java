/*
 * Opens an OOXML workbook package: the constructor loads content types, shared strings, workbook
 * relationships, the sheet list, themes, styles, comments and the calculation chain. Callers then
 * open, create, rename and release sheets and write changes back. Sheet state lives in two lists
 * indexed alike: sheetEntries holds the parsed sheet elements and sheetList holds the lazily
 * opened XlsxSheet objects. Structural edits patch the in-memory content-types, workbook and
 * relationship documents and mark them modified. attach saves each part document and passes those
 * that yield a handle to ArchiveFile.saveEntries, together with pendingNames; close drops all
 * state.
 */
package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlException;
import com.valsalia.xml.XmlHelper;
import com.valsalia.xml.XmlPart;
import com.valsalia.concurrent.ArchiveEntry;
import com.valsalia.concurrent.ArchiveFile;
import com.valsalia.concurrent.CompressedFile;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.Handle;
import com.valsalia.global.BufferPool;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.NamedMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.Date;

class XlsxWorkbook extends AbstractSheetSource {
	protected SharedStringTable getSharedStrings() {
		return this.sharedStrings;
	}

	/**
	 * A null uri gives an empty table. Every si element adds exactly one entry, even an empty
	 * string, so table indexes stay in si order. A lone r child is unwrapped to its t, which is
	 * added.
	 */
	private void loadSharedStrings(final String uri) throws SQLException {
		if (uri == null) {
			this.sharedStrings = new SharedStringTable(0, 0);
		} else {
			try {
				this.sharedStringsPart = this.connection.resolve(uri);
				this.sharedStringsDoc = this.xmlParser.execute(
						this.sharedStringsPart, null, false);
				if (this.sharedStringsDoc.root.getName().equals("sst")) {
					final int count = XmlHelper.getIntOrZero(
							this.sharedStringsDoc.root, "count");
					final int uniqueCount = XmlHelper.getIntOrZero(
							this.sharedStringsDoc.root, "uniqueCount");
					this.sharedStrings = new SharedStringTable(count, uniqueCount);
					final ObjectArrayList sis = XmlHelper.getChildren(
							this.sharedStringsDoc.root, "si");
					this.sharedStrings = new SharedStringTable(count, uniqueCount);
					final StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < sis.size(); ++i) {
						final XmlElement si = (XmlElement) sis.get(i);
						// A value that is itself an element is a lone child; an r child is
						// replaced by its t, and a child that still is not t adds nothing.
						if (si.getValue() instanceof XmlElement) {
							XmlElement child = (XmlElement) si.getValue();
							if (child.getName().equals("r")) {
								child = XmlHelper.getChild(child, "t");
							}
							if (child.getName().equals("t")) {
								this.sharedStrings.add(
										(String) child.getValue(), true);
							}
						} else {
							ObjectArrayList texts = XmlHelper.getChildren(si,
									"t");
							// rich text: collect the text of every run
							if (texts.size() == 0) {
								final ObjectArrayList runs = XmlHelper
										.getChildren(si, "r");
								for (int j = 0; j < runs.size(); ++j) {
									texts.addAll(XmlHelper.getChildren(
											(XmlElement) runs.get(j), "t"));
								}
							}
							// One t is added as is; otherwise the texts are joined, so runs
							// holding "ab" and "cd" give "abcd", and no texts give an empty
							// string.
							if (texts.size() == 1) {
								final XmlElement child2 = (XmlElement) texts
										.get(0);
								this.sharedStrings.add(
										(String) child2.getValue(), false);
							} else {
								// The buffer is shared by every si, so it is cleared before each
								// join.
								buffer.setLength(0);
								for (int j = 0; j < texts.size(); ++j) {
									buffer.append((String) ((XmlElement) texts
											.get(j)).getValue());
								}
								this.sharedStrings.add(buffer.toString(),
										false);
							}
						}
					}
				}
				// The parsed document is released but kept in sharedStringsDoc, so attach appends
				// new si elements to it instead of building a new part.
				this.sharedStringsDoc.release();
			} catch (XmlException e) {
				throw SQLState.SQLException(
						"Failed to load sharedStrings ", e, 393216);
			}
		}
	}

	private void loadContentTypes(final ConnectionInfo in)
			throws SQLException {
		try {
			this.contentTypesPart = in;
			this.contentTypesDoc = this.xmlParser.execute(in, null, false);
			// Content types are mapped by ContentType, and the constructor looks up every other
			// part name in this map.
			this.contentTypes = XlsxElements.loadMap(11,
					this.contentTypesDoc.root, null, "ContentType",
					this.xmlParser);
			this.contentTypesDoc.release();
		} catch (XmlException e) {
			throw SQLState.SQLException(
					"Failed to load sheet names", e, 393216);
		}
	}

	/**
	 * Picks the first free id, starting at rId plus the current count: with rId1 to rId3 present
	 * it tries rId3, finds it taken and uses rId4. The id is handed to relId before the
	 * Relationship element goes into the rels document and the map, all while holding the map's
	 * lock.
	 */
	private void addRelationship(final StringSink relId,
			final String relType, final String uri) throws XmlException {
		synchronized (this.relationships) {
			int index = this.relationships.size();
			String id;
			for (id = new StringBuffer().append("rId").append(index)
					.toString(); this.relationships.get(id) != null; id = new StringBuffer()
					.append("rId").append(index).toString()) {
				++index;
			}
			relId.accept(id);
			final XmlElement node = new XmlElement("Relationship");
			node.setAttribute("Id", id);
			node.setAttribute("Type", relType);
			node.setAttribute("Target", uri);
			this.workbookRelsDoc.root.addChild(node);
			this.workbookRelsDoc.markModified();
			final Relationship r = new Relationship(node);
			this.relationships.put(id, r);
		}
	}

	/**
	 * Removes the relationship with this id from the map and its element from the rels document,
	 * and returns it; releaseSheet ignores the result.
	 */
	private Relationship findRelationship(final String rId) {
		synchronized (this.relationships) {
			final Relationship r = (Relationship) this.relationships
					.remove(rId);
			this.workbookRelsDoc.root.removeChild(r.node);
			this.workbookRelsDoc.markModified();
			return r;
		}
	}

	private void loadWorkbookRels(final ConnectionInfo in)
			throws SQLException {
		try {
			this.workbookRelsPart = in;
			this.workbookRelsDoc = this.xmlParser
					.execute(in, null, false);
			// Relationships are mapped by Id; loadWorkbook looks up each sheet's relId here, so
			// this must load first.
			this.relationships = XlsxElements.loadMap(12,
					this.workbookRelsDoc.root, this.themes, "Id",
					this.xmlParser);
			this.workbookRelsDoc.release();
		} catch (XmlException e) {
			throw SQLState.SQLException(
					"Failed to load sheet names", e, 393216);
		}
	}

	/**
	 * The workbook's date1904 setting picks the date system for both this conversion and
	 * numberFromDate.
	 */
	protected Date dateFromNumber(final double value) {
		return CellValues.excelNumberToDate(value,
				this.workbookProperties.date1904);
	}

	protected double numberFromDate(final Date date) {
		return CellValues.dateToExcelNumber(date,
				this.workbookProperties.date1904);
	}

	/**
	 * pendingNames collects archive paths, each mapped to an empty string. releaseSheet adds the
	 * parts of removed sheets, openSheetByIndex takes back a path that a new sheet reuses, and
	 * attach passes the set to ArchiveFile.saveEntries; it stays null until first needed.
	 */
	private void addDefinedName(final String name) {
		if (this.pendingNames == null) {
			this.pendingNames = new NamedMap(16, true);
		}
		this.pendingNames.put(name, "");
	}

	private void removeDefinedName(final String name) {
		if (this.pendingNames != null) {
			this.pendingNames.remove(name);
		}
	}

	@Override
	protected synchronized String[] listNames(final String charsetName) {
		final String[] names = new String[this.sheetEntries.size()];
		for (int i = 0; i < this.sheetEntries.size(); ++i) {
			names[i] = ((SheetEntry) this.sheetEntries.get(i))
					.name;
		}
		return names;
	}

	private void loadWorkbook(final ConnectionInfo in) throws SQLException {
		try {
			this.workbookPart = in;
			this.workbookDoc = this.xmlParser.execute(in, null, false);
			this.workbookProperties = new WorkbookSettings(XmlHelper.getChild(
					this.workbookDoc.root, "workbookPr"));
			this.sheetEntries = XlsxElements.readList(14,
					this.workbookDoc.root, null);
			this.sheetList = new ObjectArrayList();
			// keep only the sheets that point to a worksheet part
			for (int i = 0; i < this.sheetEntries.size(); ++i) {
				final SheetEntry entry = (SheetEntry) this.sheetEntries
						.get(i);
				final Relationship r = (Relationship) this.relationships
						.get(entry.relId);
				boolean accepted = false;
				// Only relationships of the worksheet type are accepted; a sheet whose relId is
				// missing from the map is dropped.
				if (r != null
						&& "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet"
								.equals(r.relationshipType)) {
					accepted = true;
					this.connection.resolve(new StringBuffer().append("xl/")
							.append(r.targetUri).toString());
					ConnectionInfo sheetPart;
					// A leading slash marks an absolute target resolved through OpenXmlConstants;
					// otherwise the target is relative to xl/, so worksheets/sheet1.xml becomes
					// xl/worksheets/sheet1.xml.
					if (r.targetUri.charAt(0) == '/') {
						sheetPart = this.connection.resolve(OpenXmlConstants
								.resolvePartName(r, null));
					} else {
						sheetPart = this.connection.resolve(new StringBuffer()
								.append("xl/").append(r.targetUri)
								.toString());
					}
					// handle is set only when the part exists as a file, but the sheet is still
					// accepted.
					if (sheetPart.isFile()) {
						entry.handle = sheetPart;
					}
				}
				if (accepted) {
					// A null slot keeps sheetList aligned with sheetEntries until openSheet fills
					// it.
					this.sheetList.add((Object) null);
				} else {
					// After removal, i steps back so the entry that moved into this index is not
					// skipped.
					this.sheetEntries.removeAt(i);
					--i;
				}
			}
			this.workbookDoc.release();
		} catch (XmlException e) {
			throw SQLState.SQLException(
					"Failed to load sheet names", e, 393216);
		}
	}

	/**
	 * Each theme part that exists and has an a:theme root becomes a FontTable. themes stays null
	 * if none qualify, and styles and comments receive whatever it holds.
	 */
	private void loadThemes(final ObjectArrayList uriList)
			throws SQLException {
		final ObjectArrayList themes = new ObjectArrayList();
		for (int i = 0; i < uriList.size(); ++i) {
			final ConnectionInfo in = this.connection.resolve((String) uriList.get(i));
			if (in.isFile()) {
				try {
					final XmlPart doc = this.xmlParser.execute(in, null,
							false);
					if (doc.root.getName().equals("a:theme")) {
						themes.add(new FontTable(doc.root));
					}
					doc.release();
				} catch (XmlException e) {
					throw SQLState.SQLException(
							"Failed to load styles", e, 393216);
				}
			}
		}
		if (themes.size() != 0) {
			this.themes = new FontTable[themes.size()];
			themes.copyInto(this.themes);
		}
	}

	/**
	 * stylesPart is kept even when no file exists, so addStyle can create the part there later;
	 * styles stays null unless the root is styleSheet.
	 */
	private void loadStyles(final ConnectionInfo in) throws SQLException {
		try {
			this.stylesPart = in;
			if (in.isFile()) {
				this.stylesDoc = this.xmlParser.execute(in, null,
						false);
				if (this.stylesDoc.root.getName().equals(
						"styleSheet")) {
					this.styles = new StyleSheet(this.stylesDoc.root,
							this.themes, this.xmlParser);
				}
				this.stylesDoc.release();
			}
		} catch (XmlException e) {
			throw SQLState.SQLException(
					"Failed to load styles", e, 393216);
		}
	}

	protected Object getStyleValue(final int index, final int id) {
		return (this.styles == null) ? null : this.styles.getItem(index, id);
	}

	/**
	 * With no loaded styles, builds an empty UTF-8 standalone styleSheet document in the
	 * spreadsheetml namespace on stylesPart and marks it modified so attach saves it. The result
	 * is whatever findOrAddCellFormat returns for the style.
	 */
	protected int addStyle(final int style) throws SQLException {
		if (this.styles == null) {
			if (this.stylesDoc == null) {
				this.stylesDoc = new XmlPart(this.stylesPart, null,
						this.handle, "UTF-8");
				this.stylesDoc.format.encoding = "UTF-8";
				this.stylesDoc.format.standalone = Boolean.TRUE;
			}
			// A loaded document whose root was not styleSheet also has its root replaced here.
			this.stylesDoc.root = new XmlElement("styleSheet");
			this.stylesDoc.root
					.setAttribute(
							"xmlns",
							"http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			this.styles = new StyleSheet(this.stylesDoc.root, this.themes,
					this.xmlParser);
			this.stylesDoc.markModified();
		}
		return this.styles.findOrAddCellFormat(style, this.stylesDoc,
				this.themes);
	}

	/**
	 * The array matches uriList by index; a slot stays null when the part is not a file or its
	 * root is not comments.
	 */
	private void loadComments(final ObjectArrayList uriList)
			throws SQLException {
		this.comments = new WorkbookStreams[uriList.size()];
		for (int i = 0; i < this.comments.length; ++i) {
			final ConnectionInfo in = this.connection.resolve((String) uriList.get(i));
			try {
				if (in.isFile()) {
					final XmlPart doc = this.xmlParser.execute(in, null,
							false);
					if (doc.root.getName().equals("comments")) {
						this.comments[i] = new WorkbookStreams(
								doc.root, this.themes);
					}
					doc.release();
				}
			} catch (XmlException e) {
				throw SQLState.SQLException(
						"Failed to load comments", e, 393216);
			}
		}
	}

	private void loadCalcChain(final ConnectionInfo in) throws SQLException {
		try {
			if (in.isFile()) {
				final XmlPart doc = this.xmlParser.execute(in, null,
						false);
				if (doc.root.getName().equals("calcChain")) {
					this.calcChain = new ObjectArrayList();
					int sheetId = 0;
					final ObjectArrayList cells = XmlHelper.getChildren(
							doc.root, "c");
					final IntObjectMap map = new IntObjectMap();
					// Each SheetRef receives the previous ref's sheetIndex, starting at 0, and the
					// map keeps the last ref per index, so its keys are the distinct sheets named.
					for (int i = 0; i < cells.size(); ++i) {
						final XmlElement cell = (XmlElement) cells
								.get(i);
						final SheetRef ref = new SheetRef(cell, sheetId);
						sheetId = ref.sheetIndex;
						this.calcChain.add(ref);
						map.put(ref.sheetIndex, ref);
					}
					// Every sheet named in the chain gets hidden set, which attach later passes to
					// writeSheetData. This runs after loadWorkbook, so getSheetById can find the
					// entries.
					final int[] ids = map.keys();
					for (int j = 0; j < ids.length; ++j) {
						final SheetEntry entry = this.getSheetById(ids[j]);
						if (entry != null) {
							entry.hidden = true;
						}
					}
				}
				doc.release();
			}
		} catch (XmlException e) {
			throw SQLState.SQLException(
					"Failed to load comments", e, 393216);
		}
	}

	protected String getPassword() {
		return null;
	}

	/**
	 * Load order matters. Content types come first because every later part name is looked up in
	 * them. Relationships come before the workbook because loadWorkbook resolves sheet relIds.
	 * Themes come before styles and comments, which take them, and the calc chain comes last
	 * because it looks up sheet entries.
	 */
	protected XlsxWorkbook(final ConnectionInfo connection,
			final com.valsalia.concurrent.BufferConfig bufferConfig) throws SQLException {
		super(connection, bufferConfig);
		this.packageStream = null;
		this.xmlParser = null;
		// packageStream is set here and cleared only by close, so isClosed uses it as the open
		// flag.
		this.packageStream = new BufferPool(0, 8);
		this.xmlParser = new XmlHelper(this.packageStream, bufferConfig);
		this.archive = CompressedFile.open(this.connection);
		this.loadContentTypes(this.connection.resolve("[Content_Types].xml"));
		final String sharedStrings = OpenXmlConstants.getPartName(
				this.contentTypes,
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml",
				null);
		this.loadSharedStrings(sharedStrings);
		final ConnectionInfo workbook = this.connection.resolve(OpenXmlConstants.getFirstPartName(
				this.contentTypes, OpenXmlConstants.workbookContentTypes,
				"/xl/workbook.xml"));
		// The rels part sits beside the workbook part, so xl/workbook.xml gives
		// xl/_rels/workbook.xml.rels.
		this.loadWorkbookRels(workbook.resolveSibling(new StringBuffer()
				.append("_rels/").append(workbook.getName()).append(".rels")
				.toString()));
		this.loadWorkbook(workbook);
		final ObjectArrayList themes = OpenXmlConstants.getPartList(
				this.contentTypes,
				"application/vnd.openxmlformats-officedocument.theme+xml");
		if (themes != null) {
			this.loadThemes(themes);
		}
		// Falls back to /xl/styles.xml when no styles content type is listed; the part need not
		// exist.
		this.loadStyles(this.connection.resolve(OpenXmlConstants.getPartName(
				this.contentTypes,
				"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml",
				"/xl/styles.xml")));
		final ObjectArrayList comments = OpenXmlConstants.getPartList(
				this.contentTypes,
				"application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml");
		if (comments != null) {
			this.loadComments(comments);
		}
		final String calcChain = OpenXmlConstants.getPartName(
				this.contentTypes,
				"application/vnd.openxmlformats-officedocument.spreadsheetml.calcChain+xml",
				null);
		if (calcChain != null) {
			this.loadCalcChain(this.connection.resolve(calcChain));
		}
	}

	@Override
	protected synchronized ExcelSheetBase openSheet(
			final String sheetName, final String charsetName) throws SQLException {
		// Names match case-insensitively. The XlsxSheet is built on first open and cached in the
		// same slot, and null means no entry has that name.
		for (int i = 0; i < this.sheetEntries.size(); ++i) {
			final SheetEntry entry = (SheetEntry) this.sheetEntries
					.get(i);
			if (sheetName.equalsIgnoreCase(entry.name)) {
				ExcelSheetBase sheet = (ExcelSheetBase) this.sheetList
						.get(i);
				if (sheet == null) {
					sheet = new XlsxSheet(this, entry.handle);
					this.sheetList.set(i, sheet);
				}
				return sheet;
			}
		}
		return null;
	}

	protected synchronized SheetEntry getSheetById(
			final int sheetId) throws SQLException {
		// Linear search by sheetId; null when no entry has it.
		for (int i = 0; i < this.sheetEntries.size(); ++i) {
			final SheetEntry entry = (SheetEntry) this.sheetEntries
					.get(i);
			if (entry.sheetId == sheetId) {
				return entry;
			}
		}
		return null;
	}

	protected boolean isClosed() {
		return this.packageStream == null;
	}

	@Override
	protected synchronized void close() throws SQLException {
		if (this.packageStream != null) {
			this.packageStream.close();
			this.packageStream = null;
		}
		if (this.xmlParser != null) {
			this.xmlParser.release();
			this.xmlParser = null;
		}
		this.connection = null;
		this.calcChain = null;
		this.comments = null;
		this.handle = null;
		this.sheetEntries = null;
		this.sheetList = null;
		this.pendingNames = null;
		this.sharedStringsPart = null;
		this.sharedStringsDoc = null;
		this.sharedStrings = null;
		this.styles = null;
		this.themes = null;
		this.contentTypesPart = null;
		this.contentTypes = null;
		// Release failures are swallowed so the remaining resources are still freed, and finally
		// clears the field even if release throws an unchecked exception.
		if (this.contentTypesDoc != null) {
			try {
				try {
					this.contentTypesDoc.release();
				} catch (XmlException e) {}
			} finally {
				this.contentTypesDoc = null;
			}
		}
		this.workbookPart = null;
		if (this.workbookDoc != null) {
			try {
				try {
					this.workbookDoc.release();
				} catch (XmlException e2) {}
			} finally {
				this.workbookDoc = null;
			}
		}
		this.workbookRelsPart = null;
		this.relationships = null;
		if (this.workbookRelsDoc != null) {
			try {
				try {
					this.workbookRelsDoc.release();
				} catch (XmlException e3) {}
			} finally {
				this.workbookRelsDoc = null;
			}
		}
		if (this.archive != null) {
			try {
				this.archive.release(CompressedFile.releaseLevel, -1);
			} finally {
				this.archive = null;
			}
		}
	}

	@Override
	protected boolean hasSheet(final int index) throws SQLException {
		// False once close has cleared the archive.
		return this.archive != null && this.archive.isBlockAllocated(index);
	}

	protected synchronized void attach(final ConnectionInfo saveTo) throws SQLException {
		// Parts are saved in this order: content types, workbook, relationships, modified sheets,
		// styles, then shared strings. sources and handles grow in step, so index n of each
		// belongs to the same part, and a null handle leaves that part out.
		final ObjectArrayList sources = new ObjectArrayList();
		final ObjectArrayList handles = new ObjectArrayList();
		if (this.sharedStrings.isModified() && this.sharedStringsDoc == null) {
			// the shared-strings part made below is named in the content types and the workbook's
			// relationships before they are saved
			this.addRelationship(id -> { }, OpenXmlConstants.sharedStringsRelType, "sharedStrings.xml");
			final XmlElement content = new XmlElement("Override");
			content.setAttribute("PartName", "/xl/sharedStrings.xml");
			content.setAttribute("ContentType", OpenXmlConstants.sharedStringsContentType);
			this.contentTypesDoc.root.addChild(content);
			this.contentTypesDoc.markModified();
		}
		if (this.contentTypesDoc != null) {
			final Handle hnd = this.contentTypesDoc.save(this.contentTypesPart);
			if (hnd != null) {
				sources.add(this.contentTypesPart);
				handles.add(hnd);
			}
		}
		if (this.workbookDoc != null) {
			final Handle hnd = this.workbookDoc.save(this.workbookPart);
			if (hnd != null) {
				sources.add(this.workbookPart);
				handles.add(hnd);
			}
		}
		if (this.workbookRelsDoc != null) {
			final Handle hnd = this.workbookRelsDoc.save(this.workbookRelsPart);
			if (hnd != null) {
				sources.add(this.workbookRelsPart);
				handles.add(hnd);
			}
		}
		for (int i = 0; i < this.sheetList.size(); ++i) {
			final XlsxSheet sheet = (XlsxSheet) this.sheetList
					.get(i);
			if (sheet != null) {
				final SheetEntry entry = (SheetEntry) this.sheetEntries
						.get(i);
				// Only sheets opened and modified are saved; writeSheetData runs before the save.
				if (sheet.part.isModified()) {
					sheet.writeSheetData(entry.hidden);
					final Handle hnd2 = sheet.part.save(entry.handle);
					if (hnd2 != null) {
						sources.add(entry.handle);
						handles.add(hnd2);
					}
				}
			}
		}
		if (this.stylesDoc != null) {
			final Handle hnd = this.stylesDoc.save(this.stylesPart);
			if (hnd != null) {
				sources.add(this.stylesPart);
				handles.add(hnd);
			}
		}
		if (this.sharedStrings.isModified()) {
			// With no loaded shared-strings part, a new UTF-8 standalone sst document is made at
			// xl/sharedStrings.xml, the path whose relationship and Override were added at the
			// start.
			if (this.sharedStringsDoc == null) {
				this.sharedStringsPart = this.connection.resolve("xl/sharedStrings.xml");
				this.sharedStringsDoc = new XmlPart(
						this.sharedStringsPart, null, this.handle, "UTF-8");
				this.sharedStringsDoc.format.encoding = "UTF-8";
				this.sharedStringsDoc.format.standalone = Boolean.TRUE;
				this.sharedStringsDoc.root = new XmlElement("sst");
				this.sharedStringsDoc.root
						.setAttribute("xmlns",
								"http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			}
			// count and uniqueCount are rewritten from the table on every save.
			this.sharedStringsDoc.root.setAttribute("count",
					new StringBuffer().append(this.sharedStrings.getCount()).append("")
							.toString());
			this.sharedStringsDoc.root.setAttribute("uniqueCount", new StringBuffer()
					.append(this.sharedStrings.getUniqueCount()).append("").toString());
			// append only the strings added since the last save
			for (int j = this.sharedStrings.getSavedCount(); j < this.sharedStrings.getUniqueCount(); ++j) {
				// With savedCount 10 and uniqueCount 13, indexes 10 to 12 become three new si
				// elements, each wrapping a single t.
				final XmlElement t = new XmlElement("t",
						this.sharedStrings.getString(j));
				final XmlElement si = new XmlElement("si", t);
				this.sharedStringsDoc.root.addChild(si);
			}
			// markSaved follows the append so these strings are not written again on the next
			// attach.
			this.sharedStrings.markSaved();
			this.sharedStringsDoc.markModified();
			final Handle hnd = this.sharedStringsDoc
					.save(this.sharedStringsPart);
			if (hnd != null) {
				sources.add(this.sharedStringsPart);
				handles.add(hnd);
			}
		}
		// saveEntries runs only when at least one part produced a handle; pendingNames is passed
		// with it.
		if (handles.size() > 0) {
			ArchiveFile.saveEntries(this.connection, saveTo, sources, handles,
					this.pendingNames);
		}
	}

	@Override
	protected synchronized ExcelSheetBase openSheetByIndex(
			final int sheetId, final String sheetName) throws SQLException {
		try {
			// The new sheetId is one more than the larger of the sheet count and the highest
			// existing sheetId, so entries with ids 1 and 5 start at 3 and then rise to 6.
			int id = this.sheetList.size() + 1;
			for (int i = 0; i < this.sheetList.size(); ++i) {
				final SheetEntry entry = (SheetEntry) this.sheetEntries
						.get(i);
				if (id <= entry.sheetId) {
					id = entry.sheetId + 1;
				}
			}
			final XmlElement sheetRef = new XmlElement("sheet");
			sheetRef.setAttribute("name", sheetName);
			final SheetEntry entry2 = new SheetEntry(sheetRef);
			String partName;
			// take the first worksheet part name that is not in use yet
			while (true) {
				partName = new StringBuffer().append("worksheets/sheet")
						.append(id).append(".xml").toString();
				entry2.handle = this.connection.resolve(new StringBuffer()
						.append("xl/").append(partName).toString());
				if (!entry2.handle.exists()) {
					break;
				}
				// If xl/worksheets/sheet6.xml already exists, the part becomes sheet7.xml and the
				// sheetId also becomes 7, since both use id.
				++id;
			}
			sheetRef.setAttribute("sheetId", new StringBuffer().append("").append(id)
					.toString());
			// entry2 receives the chosen rId through its StringSink accept before the relationship
			// is recorded.
			this.addRelationship(
					entry2,
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet",
					partName);
			final XmlElement content = new XmlElement("Override");
			content.setAttribute("PartName", new StringBuffer().append("/xl/")
					.append(partName).toString());
			content.setAttribute(
					"ContentType",
					"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml");
			// The Override is registered both in the contentTypes map and in the content-types
			// document, so lookups and the saved part agree.
			final ContentTypeEntry cte = new ContentTypeEntry(content);
			XlsxElements.addEntry(this.contentTypes, "ContentType", cte);
			this.contentTypesDoc.root.addChild(content);
			this.contentTypesDoc.markModified();
			final XmlElement sheets = XmlHelper.getChild(this.workbookDoc.root,
					"sheets");
			sheets.addChild(sheetRef);
			this.workbookDoc.markModified();
			this.sheetEntries.add(entry2);
			// A path left in pendingNames by an earlier release is taken back because the new part
			// now uses it.
			this.removeDefinedName(new StringBuffer().append("xl/")
					.append(partName).toString());
			final XlsxSheet result = new XlsxSheet(this,
					entry2.handle);
			// Marked modified so attach writes the new sheet even if nothing is put in it.
			result.part.markModified();
			this.sheetList.add(result);
			return result;
		} catch (XmlException e) {
			throw SQLState.SQLException(new StringBuffer()
					.append("Failed to create sheet ")
					.append(sheetName).toString(), e, 393216);
		}
	}

	@Override
	protected synchronized void releaseSheet(final ExcelSheetBase sheet) throws SQLException {
		final int i = this.sheetList.indexOf(sheet);
		// A sheet not in sheetList is ignored.
		if (i >= 0) {
			// the last sheet is emptied and renamed instead of removed
			if (this.sheetList.size() == 1) {
				final XlsxSheet sw = (XlsxSheet) sheet;
				sw.ensureColumnCount(0);
				sw.ensureRowCount(0);
				sw.sheetData.removeChildren();
				sw.part.markModified();
				this.renameSheet(sheet, "Sheet1");
			} else {
				// Both lists lose the same index. The sheet part's path and its rels part's path
				// are queued in pendingNames, and the relationship, content-type Override and
				// sheet element are taken out of their documents.
				this.sheetList.removeAt(i);
				final SheetEntry entry = (SheetEntry) this.sheetEntries
						.removeAt(i);
				this.addDefinedName(((ArchiveEntry) entry.handle).getPath());
				this.addDefinedName(((ArchiveEntry) entry.handle.resolveSibling(new StringBuffer()
						.append("_rels/").append(entry.handle.getName())
						.append(".rels").toString())).getPath());
				this.findRelationship(entry.relId);
				final XmlElement content = XmlHelper.findNodeByKeys(this.contentTypesDoc.root, "Override",
						"PartName",
						new StringBuffer().append("/")
								.append(((ArchiveEntry) entry.handle).getPath())
								.toString(),
						"ContentType",
						"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml");
				XlsxElements.removeEntry(this.contentTypes,
						XmlHelper.getAttribute(content, "ContentType"), content);
				this.contentTypesDoc.markModified();
				final XmlElement sheets = XmlHelper.getChild(
						this.workbookDoc.root, "sheets");
				sheets.removeChild(entry.element);
				this.workbookDoc.markModified();
			}
		}
	}

	@Override
	protected synchronized void renameSheet(
			final ExcelSheetBase sheet, final String newName)
			throws SQLException {
		// Matches by identity; a sheet not in the list leaves everything unchanged. Both the entry
		// name and the element attribute change, so listNames and the saved workbook agree.
		for (int i = 0; i < this.sheetList.size(); ++i) {
			if (this.sheetList.get(i) == sheet) {
				final SheetEntry entry = (SheetEntry) this.sheetEntries
						.get(i);
				entry.name = newName;
				entry.element.setAttribute("name", newName);
				this.workbookDoc.markModified();
				break;
			}
		}
	}

	protected BufferPool packageStream;
	XmlHelper xmlParser;
	CompressedFile archive;
	ConnectionInfo workbookPart;
	XmlPart workbookDoc;
	ConnectionInfo sharedStringsPart;
	XmlPart sharedStringsDoc;
	private SharedStringTable sharedStrings;
	private ConnectionInfo contentTypesPart;
	private XmlPart contentTypesDoc;
	private NamedMap contentTypes;
	private ConnectionInfo workbookRelsPart;
	private XmlPart workbookRelsDoc;
	/**
	 * Relationship objects keyed by Id, guarded by locking the map itself in addRelationship and
	 * findRelationship.
	 */
	private NamedMap relationships;
	private WorkbookSettings workbookProperties;
	/**
	 * Parallel to sheetEntries: slot i holds the opened sheet for entry i, or null until openSheet
	 * or openSheetByIndex fills it.
	 */
	private ObjectArrayList sheetList;
	private ObjectArrayList sheetEntries;
	private NamedMap pendingNames;
	private FontTable[] themes;
	ConnectionInfo stylesPart;
	XmlPart stylesDoc;
	private StyleSheet styles;
	private WorkbookStreams[] comments;
	private ObjectArrayList calcChain;
}
