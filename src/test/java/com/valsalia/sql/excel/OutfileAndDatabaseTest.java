/*
 * Runs the driver's statements that write files or change workbook structure, then reopens the
 * written workbooks with Apache POI to check what reached disk. Each test builds a People sheet
 * with the people helper and connects through DriverManager to that single file. It runs
 * statements whose update counts and SQLExceptions are asserted, and reads the file back only
 * after the connection is closed. Update counts follow one pattern: 1 when a folder, file, sheet
 * or column is created, changed or removed. They are 0 when IF [NOT] EXISTS finds nothing to do,
 * and for CREATE INDEX, CREATE SCHEMA and DROP SCHEMA.
 */
package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SELECT INTO OUTFILE to CSV (with the csvfileExtension property) and XML, and its errors; CREATE
 * CATALOG, CREATE and DROP DATABASE and SCHEMA; CREATE TABLE [LIKE] and CREATE INDEX; ALTER TABLE,
 * RENAME and DROP CONSTRAINT; MERGE, MERGE TABLE and POPULATE TABLE; all through DriverManager on
 * workbooks that Apache POI writes and reads back.
 */
class OutfileAndDatabaseTest {
	/**
	 * A fresh folder for each test; it is also the root that INTO OUTFILE, CREATE CATALOG and
	 * CREATE DATABASE write under.
	 */
	@TempDir
	File dir;

	static {
		try {
			// Initializes ExcelDriver before any test runs, so the class is loaded when
			// DriverManager is asked for a jdbc:excel: connection; if the class is absent, the
			// whole test class fails to load.
			Class.forName("com.valsalia.sql.excel.ExcelDriver");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private File people() throws Exception {
		// Default fixture: an .xlsx file named people.xlsx.
		return people(new XSSFWorkbook(), "people.xlsx");
	}

	/**
	 * Adds People to the given book, which may already hold other sheets, writes it to dir under
	 * name and closes it, so the caller's workbook is unusable afterwards.
	 */
	private File people(Workbook book, String name) throws Exception {
		Sheet sheet = book.createSheet("People");
		Row title = sheet.createRow(0);
		title.createCell(0).setCellValue("name");
		title.createCell(1).setCellValue("note");
		Row row = sheet.createRow(1);
		row.createCell(0).setCellValue("Ann");
		// Ann's note holds a comma and quotes, to exercise CSV quoting.
		row.createCell(1).setCellValue("a, \"b\"");
		row = sheet.createRow(2);
		row.createCell(0).setCellValue("Bob");
		row.createCell(1).setCellValue("c");
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			book.write(out);
		}
		book.close();
		return file;
	}

	@Test
	void selectIntoOutfileWritesCsvAndXmlInsideTheRootOnly() throws Exception {
		File file = people();
		Properties props = new Properties();
		// With csvfileExtension set to txt, an OUTFILE name without an extension is written as
		// out.txt.
		props.setProperty("csvfileExtension", "txt");
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath(), props); Statement s = c.createStatement()) {
			// The result set is closed at once; the file already exists when executeQuery returns.
			s.executeQuery("SELECT name, note FROM People INTO OUTFILE 'out'").close();
			// The title line comes first and lines end in CRLF; Ann's note is quoted because it
			// holds a comma, and its inner quotes are doubled, so a, "b" is written as "a, ""b""".
			assertEquals("name,note\r\nAnn,\"a, \"\"b\"\"\"\r\nBob,c\r\n", new String(Files.readAllBytes(new File(dir, "out.txt").toPath()), "UTF-8"));

			// A .xml name selects XML output; with one row and one column there is a single COLUMN
			// element, whose NAME attribute is the label and whose text is the value.
			s.executeQuery("SELECT name FROM People WHERE name = 'Bob' INTO OUTFILE 'out.xml'").close();
			NodeList columns = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "out.xml")).getElementsByTagName("COLUMN");
			assertEquals(1, columns.getLength());
			assertEquals("name", ((Element) columns.item(0)).getAttribute("NAME"));
			assertEquals("Bob", columns.item(0).getTextContent());

			// A name that climbs out of the connection's folder is refused with invalid file name,
			// and nothing appears in the parent folder.
			SQLException outside = assertThrows(SQLException.class, () -> s.executeQuery("SELECT name FROM People INTO OUTFILE '../escape.csv'"));
			assertTrue(outside.getMessage().contains("invalid file name"), outside.getMessage());
			assertFalse(new File(dir.getParentFile(), "escape.csv").exists());

			// Once the connection is read-only, even a SELECT with INTO OUTFILE is refused, and
			// the file is not created.
			c.setReadOnly(true);
			SQLException readOnly = assertThrows(SQLException.class, () -> s.executeQuery("SELECT name FROM People INTO OUTFILE 'again.csv'"));
			assertTrue(readOnly.getMessage().contains("readonly"), readOnly.getMessage());
			assertFalse(new File(dir, "again.csv").exists());
		}
	}

	@Test
	void catalogsDatabasesAndSchemas() throws Exception {
		File file = people();
		// Content for the database file; the test only checks that these bytes arrive unchanged.
		byte[] content = { 'P', 'K', 5, 6 };
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath()); Statement s = c.createStatement()) {
			// CREATE CATALOG makes a subfolder of the connection's folder; repeated with IF NOT
			// EXISTS it gives 0, and a plain repeat throws.
			assertEquals(1, s.executeUpdate("CREATE CATALOG books"));
			assertTrue(new File(dir, "books").isDirectory());
			assertEquals(0, s.executeUpdate("CREATE CATALOG IF NOT EXISTS books"));
			assertThrows(SQLException.class, () -> s.executeUpdate("CREATE CATALOG books"));

			// CREATE DATABASE stores the bound stream as the named file, here inside the catalog
			// folder just made.
			try (PreparedStatement p = c.prepareStatement("CREATE DATABASE 'books/archive.zip' FROM ?")) {
				p.setBinaryStream(1, new ByteArrayInputStream(content));
				assertEquals(1, p.executeUpdate());
			}
			assertArrayEquals(content, Files.readAllBytes(new File(dir, "books/archive.zip").toPath()));
			try (PreparedStatement p = c.prepareStatement("CREATE DATABASE 'plain.xlsx' FROM ?")) {
				// The same stream, bound through setObject, is refused because plain.xlsx lacks a
				// compressed file suffix.
				p.setObject(1, new ByteArrayInputStream(content));
				SQLException suffix = assertThrows(SQLException.class, p::executeUpdate);
				assertTrue(suffix.getMessage().contains("compressed file suffix"), suffix.getMessage());
			}
			// Without FROM ? there is no content to store, and the statement fails.
			assertThrows(SQLException.class, () -> s.executeUpdate("CREATE DATABASE 'none.zip'"));

			// DROP DATABASE deletes the file; after that, IF EXISTS gives 0 and a plain DROP
			// throws.
			assertEquals(1, s.executeUpdate("DROP DATABASE 'books/archive.zip'"));
			assertFalse(new File(dir, "books/archive.zip").exists());
			assertEquals(0, s.executeUpdate("DROP DATABASE IF EXISTS 'books/archive.zip'"));
			assertThrows(SQLException.class, () -> s.executeUpdate("DROP DATABASE 'books/archive.zip'"));

			// Schemas give 0 both when created and when dropped.
			assertEquals(0, s.executeUpdate("CREATE SCHEMA extra"));
			assertEquals(0, s.executeUpdate("DROP SCHEMA extra"));
		}
	}

	@Test
	void createTableLikeCreateTableAndCreateIndex() throws Exception {
		File file = people();
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath()); Statement s = c.createStatement()) {
			// LIKE copies only the title row of People, which is checked below as a single
			// physical row in Copy.
			assertEquals(1, s.executeUpdate("CREATE TABLE Copy LIKE People"));
			assertEquals(0, s.executeUpdate("CREATE INDEX byName ON People (name)"));
			// An index on an existing sheet gives 0; on a missing sheet it throws, as does
			// repeating CREATE TABLE for an existing sheet.
			assertThrows(SQLException.class, () -> s.executeUpdate("CREATE INDEX byName ON Missing (name)"));
			assertThrows(SQLException.class, () -> s.executeUpdate("CREATE TABLE Copy LIKE People"));
			// Without a column list or LIKE, the new sheet has no rows at all, not even a title.
			assertEquals(1, s.executeUpdate("CREATE TABLE Empty"));
			assertThrows(SQLException.class, () -> s.executeUpdate("CREATE TABLE Empty"));
		}
		// Read back after the connection has closed, so the checks see what was written to disk.
		try (Workbook book = WorkbookFactory.create(new FileInputStream(file))) {
			Row title = book.getSheet("Copy").getRow(0);
			assertEquals("name", title.getCell(0).getStringCellValue());
			assertEquals("note", title.getCell(1).getStringCellValue());
			assertEquals(1, book.getSheet("Copy").getPhysicalNumberOfRows());
			assertEquals(0, book.getSheet("Empty").getPhysicalNumberOfRows());
		}
	}

	@Test
	void alterTableAndRenameChangeTheSheet() throws Exception {
		// An .xls file here; the .xlsx case for DROP COLUMN follows below.
		File file = people(new HSSFWorkbook(), "people.xls");
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath()); Statement s = c.createStatement()) {
			// Trace of the title row: name,note becomes name,note,city, then name,remark,city,
			// then remark,city, so remark ends at index 0 and city at index 1.
			assertEquals(1, s.executeUpdate("ALTER TABLE People ADD city VARCHAR(20)"));
			assertEquals(1, s.executeUpdate("ALTER TABLE People RENAME COLUMN note TO remark"));
			assertEquals(1, s.executeUpdate("ALTER TABLE People DROP COLUMN name"));
			// city now exists, so adding it again fails with existed column; dropping an unknown
			// column fails too.
			SQLException existing = assertThrows(SQLException.class, () -> s.executeUpdate("ALTER TABLE People ADD city VARCHAR(20)"));
			assertTrue(existing.getMessage().contains("existed column"), existing.getMessage());
			assertThrows(SQLException.class, () -> s.executeUpdate("ALTER TABLE People DROP COLUMN missing"));
			assertEquals(1, s.executeUpdate("RENAME TABLE People TO Persons"));
			// DROP CONSTRAINT on an unknown name throws, but with IF EXISTS it gives 0.
			assertThrows(SQLException.class, () -> s.executeUpdate("DROP CONSTRAINT pk"));
			assertEquals(0, s.executeUpdate("DROP CONSTRAINT IF EXISTS pk"));
		}
		try (Workbook book = WorkbookFactory.create(new FileInputStream(file))) {
			assertEquals(null, book.getSheet("People"));
			Sheet sheet = book.getSheet("Persons");
			assertEquals("remark", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("city", sheet.getRow(0).getCell(1).getStringCellValue());
			// Row 2 is Bob: dropping name shifted his note c from index 1 to index 0.
			assertEquals("c", sheet.getRow(2).getCell(0).getStringCellValue());
		}
		File xlsx = people();
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + xlsx.getPath()); Statement s = c.createStatement()) {
			// The same DROP on .xlsx; the shift must also clear the old last cell, which is
			// checked below as null at index 1.
			assertEquals(1, s.executeUpdate("ALTER TABLE People DROP COLUMN name"));
		}
		try (Workbook book = WorkbookFactory.create(new FileInputStream(xlsx))) {
			Sheet sheet = book.getSheet("People");
			assertEquals("note", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("c", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(null, sheet.getRow(2).getCell(1));
		}
	}

	@Test
	void droppingAColumnPastTheCellsOfARowKeepsThem() throws Exception {
		File file = people(new HSSFWorkbook(), "people.xls");
		// HSSFWorkbook reads the whole file into memory before the output stream, opened second,
		// truncates it, so the same file can be rewritten in place.
		try (HSSFWorkbook xls = new HSSFWorkbook(new FileInputStream(file)); OutputStream out = new FileOutputStream(file)) {
			// a title the rows have no cell under
			xls.getSheet("People").getRow(0).createCell(2).setCellValue("city");
			xls.write(out);
		}
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath()); Statement s = c.createStatement()) {
			// city sits at index 2 while the data rows end at index 1; dropping it must not shift
			// or remove their cells, so Bob's note c stays at index 1.
			assertEquals(1, s.executeUpdate("ALTER TABLE People DROP COLUMN city"));
		}
		try (Workbook book = WorkbookFactory.create(new FileInputStream(file))) {
			assertEquals("c", book.getSheet("People").getRow(2).getCell(1).getStringCellValue());
		}
	}

	@Test
	void mergeAndMergeTable() throws Exception {
		// The New sheet is added first; the people helper then adds People, writes merge.xlsx and
		// closes the book.
		Workbook book = new XSSFWorkbook();
		Sheet news = book.createSheet("New");
		String[][] rows = { { "name", "note" }, { "Bob", "d" }, { "Cy", "e" } };
		for (int r = 0; r < rows.length; r++) {
			news.createRow(r).createCell(0).setCellValue(rows[r][0]);
			news.getRow(r).createCell(1).setCellValue(rows[r][1]);
		}
		File file = people(book, "merge.xlsx");
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath()); Statement s = c.createStatement()) {
			// Bob matches and takes note d; Cy does not match and is inserted with e. That is 2
			// rows affected, leaving Ann, Bob and Cy below the title.
			assertEquals(2, s.executeUpdate("MERGE INTO People p USING New n ON (p.name = n.name) WHEN MATCHED THEN UPDATE SET p.note = n.note WHEN NOT MATCHED THEN INSERT (name, note) VALUES (n.name, n.note)"));
			assertEquals(1, s.executeUpdate("CREATE TABLE Everyone LIKE People"));
			// MERGE TABLE appends every row of each source: 3 from People plus 2 from New gives 5,
			// which become rows 1 to 5 of Everyone (Ann, Bob, Cy, Bob, Cy).
			assertEquals(5, s.executeUpdate("MERGE TABLE Everyone FROM People, New"));
			assertThrows(SQLException.class, () -> s.executeUpdate("MERGE TABLE Everyone FROM Missing"));
			// Two literal rows become rows 6 and 7, with NULL accepted for Eve's note. Everyone
			// has two columns, so three values throw, and the SELECT form is refused.
			assertEquals(2, s.executeUpdate("POPULATE TABLE Everyone VALUES ('Dee', 'f'), ('Eve', NULL)"));
			assertThrows(SQLException.class, () -> s.executeUpdate("POPULATE TABLE Everyone VALUES ('Fay', 'g', 'h')"));
			assertThrows(SQLException.class, () -> s.executeUpdate("POPULATE TABLE Everyone SELECT * FROM New"));
		}
		try (Workbook written = WorkbookFactory.create(new FileInputStream(file))) {
			Sheet people = written.getSheet("People");
			// The title plus Ann, Bob and Cy.
			assertEquals(4, people.getPhysicalNumberOfRows());
			assertEquals("Ann", people.getRow(1).getCell(0).getStringCellValue());
			assertEquals("d", people.getRow(2).getCell(1).getStringCellValue());
			assertEquals("Cy", people.getRow(3).getCell(0).getStringCellValue());
			assertEquals("e", people.getRow(3).getCell(1).getStringCellValue());
			Sheet everyone = written.getSheet("Everyone");
			// The title plus 5 merged rows and 2 populated rows.
			assertEquals(8, everyone.getPhysicalNumberOfRows());
			assertEquals("Cy", everyone.getRow(5).getCell(0).getStringCellValue());
			assertEquals("f", everyone.getRow(6).getCell(1).getStringCellValue());
			assertEquals("Eve", everyone.getRow(7).getCell(0).getStringCellValue());
		}
	}
}
