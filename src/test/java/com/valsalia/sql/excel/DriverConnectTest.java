/*
 * Exercises the Excel JDBC driver as a client program would. Each test writes workbooks with
 * Apache POI into a JUnit temporary folder. It then opens a connection with a jdbc:excel: URL that
 * names either one file or the whole folder, and checks query results, metadata and errors. The
 * workbook helper builds the fixture, and the names helper collects the first column of a query
 * into a list. Tests that rewrite a file or inspect open descriptors rely on the driver letting go
 * of a file once it has been read.
 */
package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver as a program meets it: through DriverManager with a jdbc:excel: URL, on workbooks
 * Apache POI writes.
 */
class DriverConnectTest {
	/**
	 * JUnit injects a fresh, empty folder for each test, so one test's workbooks never meet
	 * another's.
	 */
	@TempDir
	File dir;

	/** A workbook with a sheet "People" (name, age) of the given rows and a sheet "Other". */
	private File workbook(String name, Workbook book, String... people) throws Exception {
		File file = new File(dir, name);
		// The try closes the given workbook after writing, so callers must pass a new one and must
		// not use it afterwards.
		try (Workbook b = book) {
			Sheet sheet = b.createSheet("People");
			Row title = sheet.createRow(0);
			title.createCell(0).setCellValue("name");
			title.createCell(1).setCellValue("age");
			for (int i = 0; i < people.length; i++) {
				Row row = sheet.createRow(i + 1);
				row.createCell(0).setCellValue(people[i]);
				// Ages start at 20 and rise by one, so "Ann", "Bob" become Ann 20 and Bob 21, in
				// rows 1 and 2 below the title row.
				row.createCell(1).setCellValue(20 + i);
			}
			// A second sheet, so the metadata and folder tests see more than one table per
			// workbook.
			b.createSheet("Other").createRow(0).createCell(0).setCellValue("other");
			try (OutputStream out = new FileOutputStream(file)) {
				b.write(out);
			}
		}
		return file;
	}

	private static List<String> names(Connection connection, String sql) throws SQLException {
		List<String> names = new ArrayList<String>();
		// Both the statement and the result set are closed here, so the helper leaves nothing open
		// on the connection; only column 1 is read.
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		}
		return names;
	}

	@Test
	void versionLine() {
		// System.out is swapped for a buffer so the line main prints can be checked; the finally
		// restores it even if main throws, so later tests still print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes));
		try {
			ExcelDriver.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(bytes.toString().contains("Excel JDBC"), bytes.toString());
	}

	@Test
	void connectsToOneWorkbookOrAFolderOfThem() throws Exception {
		// One .xlsx and one .xls in the same folder, so the folder connection below reads both
		// formats.
		File xlsx = workbook("a.xlsx", new XSSFWorkbook(), "Ann", "Bob");
		workbook("b.xls", new HSSFWorkbook(), "Cy");
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + xlsx.getPath())) {
			// Connected to a single file, the catalog is the file name with its extension, and
			// sheets need no workbook prefix.
			assertEquals("a.xlsx", c.getCatalog());
			assertEquals(List.of("Ann", "Bob"), names(c, "SELECT name FROM People"));
		}
		// A folder URL: each workbook becomes a qualifier named after its file without the
		// extension, here a and b.
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + dir.getPath() + "/")) {
			assertEquals(List.of("Cy"), names(c, "SELECT name FROM b.People"));
			assertEquals(List.of("Ann", "Bob"), names(c, "SELECT name FROM a.People"));
			// a quoted workbook name, with or without its extension, in a change statement too
			assertEquals(1, c.createStatement().executeUpdate("UPDATE \"b.xls\".People SET name = 'Cid'"));
			assertEquals(List.of("Cid"), names(c, "SELECT name FROM \"b\".People"));
			// a sheet needs its workbook when the connection is to a folder
			assertThrows(SQLException.class, () -> names(c, "SELECT name FROM People"));
		}
		// EmbeddedDriver is called directly, bypassing DriverManager; reading Cid here shows the
		// UPDATE above reached b.xls on disk.
		try (Connection c = new EmbeddedDriver().connect("jdbc:excel:" + new File(dir, "b.xls").getPath(), new Properties())) {
			assertEquals(List.of("Cid"), names(c, "SELECT name FROM People"));
		}
	}

	@Test
	void aMissingPathOrAnotherDriversUrlIsNotTaken() throws Exception {
		// No file or folder has that name, so the connection fails and the message names the
		// missing path.
		SQLException missing = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:excel:" + new File(dir, "none").getPath()));
		assertTrue(missing.getMessage().contains("none"), missing.getMessage());
		assertFalse(new ExcelDriver().acceptsURL("jdbc:other:" + dir.getPath()));
		// For a foreign URL, connect returns null rather than throwing, and DriverManager then
		// throws because no driver takes the URL.
		assertNull(new ExcelDriver().connect("jdbc:other:" + dir.getPath(), new Properties()));
		assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other:" + dir.getPath()));
	}

	@Test
	void metadataListsTheSheetsAndTheirColumns() throws Exception {
		File xlsx = workbook("a.xlsx", new XSSFWorkbook(), "Ann");
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + xlsx.getPath())) {
			DatabaseMetaData meta = c.getMetaData();
			List<String> tables = new ArrayList<String>();
			try (ResultSet rs = meta.getTables(null, null, "%", null)) {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_CAT") + "." + rs.getString("TABLE_NAME"));
				}
			}
			// Tables come in sheet order, each with the workbook's file name as its catalog.
			assertEquals(List.of("a.xlsx.People", "a.xlsx.Other"), tables);
			List<String> columns = new ArrayList<String>();
			try (ResultSet rs = meta.getColumns(null, null, "People", "%")) {
				while (rs.next()) {
					columns.add(rs.getString("COLUMN_NAME") + ":" + rs.getInt("ORDINAL_POSITION"));
				}
			}
			// Columns come from the title row of People and are numbered from 1.
			assertEquals(List.of("name:1", "age:2"), columns);
		}
	}

	@Test
	void noFileStaysOpenAfterAWorkbookIsReadOrFailsToLoad() throws Exception {
		File xlsx = workbook("a.xlsx", new XSSFWorkbook(), "Ann");
		// 600 bytes that do not form a workbook, so loading bad.xls fails when it is queried.
		File bad = new File(dir, "bad.xls");
		try (OutputStream out = new FileOutputStream(bad)) {
			out.write(new byte[600]);
		}
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + dir.getPath())) {
			assertEquals(List.of("Ann"), names(c, "SELECT name FROM a.People"));
			assertThrows(SQLException.class, () -> names(c, "SELECT * FROM bad.S"));
		}
		// Each entry of /proc/self/fd links to a file this process holds open; resolving the
		// entries and comparing them with both workbooks checks that neither a successful nor a
		// failed load leaves a handle behind.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalFile().equals(xlsx.getCanonicalFile()) || fd.getCanonicalFile().equals(bad.getCanonicalFile()), fd.toString());
		}
	}

	@Test
	void releaseAllLetsAReplacedWorkbookBeReadAgain() throws Exception {
		File xlsx = workbook("a.xlsx", new XSSFWorkbook(), "Ann");
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + xlsx.getPath())) {
			assertEquals(List.of("Ann"), names(c, "SELECT name FROM People"));
		}
		// The test expects the rewritten rows after this call, so nothing the first connection
		// read from a.xlsx is reused afterwards.
		ExcelDriver.releaseAll();
		// Same path, new content: Zoe and Yan replace Ann.
		workbook("a.xlsx", new XSSFWorkbook(), "Zoe", "Yan");
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + xlsx.getPath())) {
			assertEquals(List.of("Zoe", "Yan"), names(c, "SELECT name FROM People"));
		}
	}
}
