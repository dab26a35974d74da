/*
 * Builds small .xlsx files with Apache POI in a temporary directory, opens them through
 * XlsxWorkbook, and reads or changes their sheets. The results are then checked with POI or by
 * reading zip parts directly. Each workbook is opened with FileAccess.resolve and a BufferConfig
 * based at the same directory. Before any file check, the tests call sheet reset(), then book
 * attach(book.connection), then close(), in that order. Copies with a part left out or a
 * calculation chain added test the saved XML against cases POI itself never writes.
 */
package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.FileAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorksheetDocument;

/**
 * .xlsx workbooks that Apache POI writes, read and changed through XlsxWorkbook and its sheets.
 */
class XlsxWorkbookTest {
	/**
	 * JUnit gives each test a fresh directory, and config() uses it as the base path, so every
	 * resolved file lands here.
	 */
	@TempDir
	File dir;

	/**
	 * The workbook has a "People" sheet with a header row and three data rows, plus an "Other"
	 * sheet. With date1904 set, the same calendar dates are stored as serial numbers counted from
	 * a different epoch.
	 */
	private File people(String name, boolean date1904) throws Exception {
		File file = new File(dir, name);
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			if (date1904) {
				book.getCTWorkbook().addNewWorkbookPr().setDate1904(true);
			}
			XSSFSheet sheet = book.createSheet("People");
			CellStyle date = book.createCellStyle();
			date.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
			Row title = sheet.createRow(0);
			String[] names = { "name", "age", "born", "member", "twice" };
			for (int i = 0; i < names.length; i++) {
				title.createCell(i).setCellValue(names[i]);
			}
			for (int i = 1; i <= 3; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue("Person " + i);
				// Ages are 21.5, 23 and 24.5, so Person 2 (sheet row 2) has the whole number 23
				// that the read test expects.
				row.createCell(1).setCellValue(20 + i * 1.5);
				// The born dates are 9 March 2001 to 2003. The yyyy-mm-dd style on each cell is
				// what marks these numbers as dates rather than plain numbers.
				row.createCell(2).setCellValue(new GregorianCalendar(2000 + i, Calendar.MARCH, 9).getTime());
				row.getCell(2).setCellStyle(date);
				// Only Person 2 is a member.
				row.createCell(3).setCellValue(i == 2);
				// For i = 2 this is sheet row 3, so the formula is "B3*2", which evaluates to 23 *
				// 2 = 46.
				row.createCell(4).setCellFormula("B" + (i + 1) + "*2");
			}
			book.createSheet("Other").createRow(0).createCell(0).setCellValue("other");
			// Evaluating before writing stores each formula's cached result in the file, so a
			// reader that does not calculate still sees 46.
			book.getCreationHelper().createFormulaEvaluator().evaluateAll();
			try (OutputStream out = new FileOutputStream(file)) {
				book.write(out);
			}
		}
		return file;
	}

	private BufferConfig config() throws SQLException {
		return new BufferConfig(0, dir.getPath(), new Properties(), null);
	}

	/**
	 * Uses one config both to resolve the path and to build the workbook.
	 */
	private XlsxWorkbook open(File file) throws SQLException {
		BufferConfig config = config();
		return new XlsxWorkbook(FileAccess.resolve(file.getPath(), config), config);
	}

	/**
	 * Reads one zip entry as UTF-8 text, used to inspect the raw saved sheet XML.
	 */
	private static String part(File file, String name) throws Exception {
		try (ZipFile zip = new ZipFile(file)) {
			return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void readsSheetsAndTypedValuesInBothDateSystems() throws Exception {
		// The same assertions must hold in both date systems, so the reader has to honour the
		// workbook's 1904 setting.
		for (boolean date1904 : new boolean[] { false, true }) {
			XlsxWorkbook book = open(people("people" + date1904 + ".xlsx", date1904));
			assertArrayEquals(new String[] { "People", "Other" }, book.listNames(null));
			ExcelSheetBase sheet = book.openSheet("People", null);
			// Row indexes are zero-based, matching POI, so row 0 is the header.
			assertArrayEquals(new Object[] { "name", "age", "born", "member", "twice" }, sheet.getRowValues(0, false));
			Object[] row = sheet.getRowValues(2, false);
			assertEquals("Person 2", row[0]);
			assertEquals(23, ((Number) row[1]).intValue());
			// Wrapping the value in a plain Date compares only the instant, whatever Date subclass
			// the reader returns.
			assertEquals(new GregorianCalendar(2002, Calendar.MARCH, 9).getTime(), new Date(((Date) row[2]).getTime()),
					"1904: " + date1904);
			assertEquals(Boolean.TRUE, row[3]);
			// The cached formula result is read, not the formula text.
			assertEquals(46, ((Number) row[4]).intValue());
			book.close();
		}
	}

	@Test
	void changesAreSavedForOtherReaders() throws Exception {
		File file = people("people.xlsx", false);
		XlsxWorkbook book = open(file);
		ExcelSheetBase sheet = book.openSheet("People", null);
		// Only the first two cells of row 1 are given.
		sheet.setRowValues(1, new Object[] { "Changed", 99 });
		sheet.appendRow(new Object[] { " Added ", 7.25, null, Boolean.FALSE });
		// After the append, the sheet has rows 0 to 4. Removing row 3 drops Person 3 and moves the
		// appended row up to index 3, which the checks below expect.
		sheet.removeRow(3);
		sheet.reset();
		ExcelSheetBase created = book.openSheetByIndex(65536, "Created");
		created.setRowValues(0, new Object[] { "id" });
		created.reset();
		// Without attach and close, the POI reads below would not see the changes.
		book.attach(book.connection);
		book.close();

		try (XSSFWorkbook poi = new XSSFWorkbook(new FileInputStream(file))) {
			XSSFSheet people = poi.getSheet("People");
			DataFormatter text = new DataFormatter();
			assertEquals("Changed", people.getRow(1).getCell(0).getStringCellValue());
			assertEquals(99, people.getRow(1).getCell(1).getNumericCellValue());
			assertEquals("Person 2", people.getRow(2).getCell(0).getStringCellValue());
			assertEquals(" Added ", people.getRow(3).getCell(0).getStringCellValue());
			// DataFormatter returns the text as displayed, so 7.25 was stored as a number.
			assertEquals("7.25", text.formatCellValue(people.getRow(3).getCell(1)));
			assertEquals("id", poi.getSheet("Created").getRow(0).getCell(0).getStringCellValue());
		}
		// text with edge spaces keeps them
		assertTrue(part(file, "xl/worksheets/sheet1.xml").contains("xml:space=\"preserve\""));
		// A second XlsxWorkbook reads the spaces back too, not just POI.
		ExcelSheetBase again = open(file).openSheet("People", null);
		assertEquals(" Added ", again.getRowValues(3, false)[0]);
	}

	/** Copies an .xlsx, leaving out a part or adding a calculation chain. */
	private File copy(File from, String name, String leaveOut, boolean calcChain) throws Exception {
		File to = new File(dir, name);
		// Every entry is read and rewritten as UTF-8 text.
		try (ZipFile zip = new ZipFile(from); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.getName().equals(leaveOut)) {
					continue;
				}
				String text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
				// A new part needs both a content-type override and a workbook relationship for
				// readers to find it.
				if (calcChain && entry.getName().equals("[Content_Types].xml")) {
					text = text.replace("</Types>", "<Override PartName=\"/xl/calcChain.xml\" ContentType="
							+ "\"application/vnd.openxmlformats-officedocument.spreadsheetml.calcChain+xml\"/></Types>");
				} else if (calcChain && entry.getName().equals("xl/_rels/workbook.xml.rels")) {
					text = text.replace("</Relationships>", "<Relationship Id=\"rId99\" Target=\"calcChain.xml\" Type="
							+ "\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/calcChain\"/></Relationships>");
				}
				// A fresh ZipEntry lets the stream compute size and checksum for the possibly
				// longer text.
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			// The chain lists E2 to E4, the cells of the "twice" column.
			if (calcChain) {
				out.putNextEntry(new ZipEntry("xl/calcChain.xml"));
				out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><calcChain xmlns=\"http://schemas.openxmlformats.org/"
						+ "spreadsheetml/2006/main\"><c r=\"E2\" i=\"1\"/><c r=\"E3\"/><c r=\"E4\"/></calcChain>")
						.getBytes(StandardCharsets.UTF_8));
			}
		}
		return to;
	}

	@Test
	void savedPartsStayValid() throws Exception {
		File people = people("people.xlsx", false);

		// a workbook without styles gets the date style it needs
		File unstyled = new File(dir, "unstyled.xlsx");
		// POI writes one text cell into this workbook.
		try (XSSFWorkbook poi = new XSSFWorkbook(); OutputStream out = new FileOutputStream(unstyled)) {
			poi.createSheet("Plain").createRow(0).createCell(0).setCellValue("when");
			poi.write(out);
		}
		// Removing styles.xml leaves XlsxWorkbook no style part in which to find or add a date
		// format.
		File plain = copy(unstyled, "plain.xlsx", "xl/styles.xml", false);
		XlsxWorkbook book = open(plain);
		ExcelSheetBase sheet = book.openSheet("Plain", null);
		sheet.setValue(1, 0, java.sql.Date.valueOf("2021-03-04"));
		sheet.reset();
		book.attach(book.connection);
		book.close();
		try (XSSFWorkbook poi = new XSSFWorkbook(new FileInputStream(plain))) {
			// POI returns the date only if the cell carries a date number format.
			assertTrue(poi.getSheet("Plain").getRow(1).getCell(0).getDateCellValue().equals(java.sql.Date.valueOf("2021-03-04")));
		}

		// with a calculation chain, the sheet asks for a full calculation in the schema's order
		File calc = copy(people, "calc.xlsx", null, true);
		book = open(calc);
		sheet = book.openSheet("People", null);
		// Changes Person 1's age, which feeds the formula in E2 listed in the calculation chain.
		sheet.setValue(1, 1, 100);
		sheet.reset();
		book.attach(book.connection);
		book.close();
		String xml = part(calc, "xl/worksheets/sheet1.xml");
		// The schema places sheetCalcPr after sheetData, so it must appear later in the text.
		assertTrue(xml.indexOf("sheetCalcPr") > xml.indexOf("sheetData"), xml);
		List<XmlError> errors = new ArrayList<XmlError>();
		// Validates against POI's compiled SpreadsheetML schema, and lists any errors in the
		// failure message.
		boolean valid = WorksheetDocument.Factory.parse(xml).validate(new XmlOptions().setErrorListener(errors));
		assertTrue(valid, errors.toString());
	}

	@Test
	void refusesAZipThatIsNoWorkbook() throws Exception {
		File zip = new File(dir, "plain.zip");
		// The file is a valid zip, but it has none of the parts of a workbook.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write(1);
		}
		assertThrows(SQLException.class, () -> open(zip));
		ConnectionInfo info = FileAccess.resolve(people("people.xlsx", false).getPath(), config());
		// A real workbook opened through FileAccess passes the same check.
		assertTrue(XlsxElements.isXlsx(FileAccess.open(info, 6, 4096, config())));
	}

	@Test
	void imagesGetTheContentTypeOfTheirExtension() {
		// The extension is matched regardless of case, so ".TIFF" still gives image/tiff.
		assertEquals("image/tiff", OpenXmlConstants.getImageContentType("Image1.TIFF"));
		assertEquals("image/pict", OpenXmlConstants.getImageContentType("Image2.pict"));
	}
}
