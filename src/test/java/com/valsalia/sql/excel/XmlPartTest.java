/*
 * Parses standalone XML files with XmlHelper.execute and wraps the resulting elements in the .xlsx
 * element classes. The tests check entity decoding, attribute reading, and namespace prefixes.
 * They also check that a part is saved only after markModified(), that saving reproduces its
 * bytes, and that external entities are refused.
 */
package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.FileAccess;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlException;
import com.valsalia.xml.XmlHelper;
import com.valsalia.xml.XmlPart;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Workbook parts read and written through XmlHelper and the element classes of the .xlsx path.
 */
class XmlPartTest {
	/**
	 * The first sheet name uses escaped characters. The second sheet binds the relationships
	 * namespace to a prefix other than r. The defined name keeps its spaces around an escaped "<",
	 * and a CRLF follows the declaration.
	 */
	static final String WORKBOOK = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n"
			+ "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
			+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">\n"
			+ "  <sheets>\n"
			+ "    <sheet name=\"Sales &amp; &quot;Costs&quot;\" sheetId=\"1\" r:id=\"rId1\"/>\n"
			+ "    <sheet xmlns:d3p1=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
			+ " name=\"Old\" sheetId=\"2\" d3p1:id=\"rId2\"/>\n"
			+ "  </sheets>\n"
			+ "  <definedNames><definedName name=\"x\"> Old!$A$1 &lt; 3 </definedName></definedNames>\n"
			+ "</workbook>";

	@TempDir
	Path dir;

	/**
	 * Writes the text as UTF-8 into the temporary directory and resolves it as a file the helper
	 * can read.
	 */
	ConnectionInfo part(String name, String xml) throws Exception {
		Path file = dir.resolve(name);
		Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
		return FileAccess.resolve(file.toString(), new BufferConfig(0, dir.toString(), null, null));
	}

	/**
	 * Each call builds a fresh helper whose config has no base path.
	 */
	static XmlHelper helper() throws Exception {
		return new XmlHelper(null, new BufferConfig(0, null, null, null));
	}

	/**
	 * Wraps the sheet element at the given index under sheets.
	 */
	static SheetEntry sheet(XmlPart part, int index) {
		return new SheetEntry((XmlElement) XmlHelper.getChildren(XmlHelper.getChild(part.root, "sheets"), "sheet").get(index));
	}

	@Test
	void partIsParsedAndItsEntriesRead() throws Exception {
		XmlPart part = helper().execute(part("workbook.xml", WORKBOOK), null, false);
		ObjectArrayList sheets = XmlHelper.getChildren(XmlHelper.getChild(part.root, "sheets"), "sheet");
		assertEquals(2, sheets.size());
		SheetEntry first = sheet(part, 0);
		// Entities in the attribute are decoded.
		assertEquals("Sales & \"Costs\"", first.name);
		assertEquals(1, first.sheetId);
		assertEquals("rId1", first.relId);
		SheetEntry second = sheet(part, 1);
		// The prefix actually used for the relationship id is kept, so saving can write it back as
		// found.
		assertEquals("d3p1", second.relPrefix);
		assertEquals("rId2", second.relId);
	}

	@Test
	void attributesAndTextAreReadAsTheFormatWritesThem() throws Exception {
		XmlPart part = helper().execute(part("parts.xml", "<parts>\n"
				+ " <col min=\"2\" max=\"4\" width=\"10.5\" style=\"3\"/>\n"
				+ " <pivotCache name=\"T\" pivot=\"1\" table=\"true\" count=\"5\"/>\n"
				+ " <cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\" hidden=\"0\"/>\n"
				+ " <si> <t xml:space=\"preserve\"> a &amp; b </t> </si>\n"
				+ "</parts>"), null, false);
		XlsxColumn col = new XlsxColumn(XmlHelper.getChild(part.root, "col"));
		assertEquals(2, col.minColumn);
		assertEquals(4, col.maxColumn);
		// The width attribute 10.5 is read as 84, eight times its value.
		assertEquals(84, col.width);
		assertEquals(3, col.style);
		TableSourceInfo source = new TableSourceInfo(XmlHelper.getChild(part.root, "pivotCache"));
		// Both "1" and "true" are read as true.
		assertTrue(source.pivot);
		assertTrue(source.table);
		assertEquals(5, source.count);
		assertFalse(new NamedStyle(XmlHelper.getChild(part.root, "cellStyle")).hidden);
		// the whitespace around t is dropped, the text inside it kept
		XmlElement t = (XmlElement) XmlHelper.getValue(part.root, "si");
		assertEquals(" a & b ", t.getValue());
	}

	@Test
	void editedPartIsSavedAndParsedBack() throws Exception {
		ConnectionInfo file = part("workbook.xml", WORKBOOK);
		XmlPart part = helper().execute(file, null, false);
		// Gives the second sheet a new relationship id.
		sheet(part, 1).accept("rId9");
		// Without this call, save writes nothing and returns null, as unchangedPartSavesNothing
		// shows.
		part.markModified();
		// The returned object is closed before the file is read back.
		part.save(file).close();
		byte[] saved = Files.readAllBytes(dir.resolve("workbook.xml"));

		XmlPart back = helper().execute(file, null, false);
		// The encoding and standalone values of the declaration survive the round trip.
		assertEquals("UTF-8", back.format.encoding);
		assertEquals(Boolean.TRUE, back.format.standalone);
		assertEquals("rId9", sheet(back, 1).relId);
		assertEquals("d3p1", sheet(back, 1).relPrefix);
		assertEquals("Sales & \"Costs\"", sheet(back, 0).name);
		assertEquals(" Old!$A$1 < 3 ", XmlHelper.getValue(XmlHelper.getChild(back.root, "definedNames"), "definedName"));
		// the tree read back is written to the same bytes
		back.markModified();
		// An empty file is enough, because save replaces its contents.
		ConnectionInfo copy = part("copy.xml", "");
		back.save(copy).close();
		// Byte equality shows that parsing and saving are stable after the first save.
		assertArrayEquals(saved, Files.readAllBytes(dir.resolve("copy.xml")));
	}

	@Test
	void unchangedPartSavesNothing() throws Exception {
		ConnectionInfo file = part("workbook.xml", WORKBOOK);
		XmlPart part = helper().execute(file, null, false);
		// An unmodified part returns null and leaves the file exactly as written.
		assertNull(part.save(file));
		assertEquals(WORKBOOK, Files.readString(dir.resolve("workbook.xml")));
	}

	@Test
	void partWithExternalEntityIsRefused() throws Exception {
		Path secret = dir.resolve("secret.txt");
		Files.writeString(secret, "secret");
		// The DTD declares an entity that points to a local file and uses it inside the sheets
		// element.
		ConnectionInfo file = part("workbook.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE workbook [<!ENTITY x SYSTEM \""
				+ secret.toUri() + "\">]>\n<workbook><sheets>&x;</sheets></workbook>");
		// Parsing must fail rather than expand the entity into the tree.
		assertThrows(XmlException.class, () -> helper().execute(file, null, false));
	}
}
