/*
 * Checks table creation, dropping and transactions through SQL on both .xls and .xlsx workbooks.
 * Each test builds a workbook with POI through people and changes it through one connection. It
 * closes that connection so the file is written, then checks the file twice: through a fresh
 * connection with rows, and straight from disk with poiRows. The two readers differ on the title
 * row: rows never returns it, because the driver takes it as the column names, while poiRows keeps
 * it.
 */
package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tables made and dropped, and transactions rolled back whole and to a savepoint, through
 * DriverManager on workbooks that Apache POI writes; the files are read again by a new
 * connection and by POI.
 */
class TransactionTest {
	@TempDir
	File dir;

	/**
	 * Writes a sheet People, with title name and one row Ann, into dir under the given name and
	 * closes the book; the tests pass a different name per format, so the .xls and .xlsx files
	 * never collide.
	 */
	private File people(Workbook book, String name) throws Exception {
		Sheet sheet = book.createSheet("People");
		sheet.createRow(0).createCell(0).setCellValue("name");
		sheet.createRow(1).createCell(0).setCellValue("Ann");
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			book.write(out);
		}
		book.close();
		return file;
	}

	private static Connection connect(File file) throws SQLException {
		return DriverManager.getConnection("jdbc:excel:" + file.getPath());
	}

	/** The first column of the sheet through a new connection. */
	private static List<String> rows(File file, String sheet) throws SQLException {
		List<String> result = new ArrayList<String>();
		// Each call opens and closes its own connection, so the result shows only what an earlier
		// connection left in the file.
		try (Connection c = connect(file); ResultSet rs = c.createStatement().executeQuery("SELECT * FROM " + sheet)) {
			while (rs.next()) {
				// Rows whose first cell is empty come back as null and are left out of the list.
				if (rs.getString(1) != null) {
					result.add(rs.getString(1));
				}
			}
		}
		return result;
	}

	/** The first column of the sheet below its title row as POI reads it, or null for no sheet. */
	private static List<String> poiRows(File file, String name) throws Exception {
		DataFormatter text = new DataFormatter();
		// WorkbookFactory detects the format from the content, so one reader serves both .xls and
		// .xlsx.
		try (Workbook book = WorkbookFactory.create(new FileInputStream(file))) {
			Sheet sheet = book.getSheet(name);
			if (sheet == null) {
				return null;
			}
			List<String> result = new ArrayList<String>();
			for (int r = 0; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				// Missing rows, missing cells and cells that format to an empty string are all
				// skipped.
				if (row != null && row.getCell(0) != null && !text.formatCellValue(row.getCell(0)).isEmpty()) {
					result.add(text.formatCellValue(row.getCell(0)));
				}
			}
			return result;
		}
	}

	@Test
	void createInsertReadAndDropTable() throws Exception {
		// Both formats run the same steps in turn on new files, so one format's tables cannot leak
		// into the other's checks.
		for (File file : new File[] { people(new HSSFWorkbook(), "t.xls"), people(new XSSFWorkbook(), "t.xlsx") }) {
			try (Connection c = connect(file); Statement s = c.createStatement()) {
				s.executeUpdate("CREATE TABLE Pets (kind VARCHAR(20), legs DOUBLE)");
				// The update count is the number of rows inserted, here 1.
				assertEquals(1, s.executeUpdate("INSERT INTO Pets (kind, legs) VALUES ('cat', 4)"));
				ResultSet rs = s.executeQuery("SELECT kind, legs FROM Pets");
				assertTrue(rs.next());
				assertEquals("cat", rs.getString(1));
				// The 4 was stored in a DOUBLE column and still reads back as the int 4.
				assertEquals(4, rs.getInt(2));
			}
			assertEquals(List.of("cat"), rows(file, "Pets"));
			// The new sheet holds a title row made from the column list, followed by the data row.
			assertEquals(List.of("kind", "cat"), poiRows(file, "Pets"));
			try (Connection c = connect(file)) {
				c.createStatement().executeUpdate("DROP TABLE Pets");
				// With IF EXISTS, dropping the table that is now gone is a no-op instead of an
				// error.
				c.createStatement().executeUpdate("DROP TABLE IF EXISTS Pets");
			}
			// Null means POI finds no sheet Pets, so DROP TABLE removed the sheet itself, while
			// People is left as it was.
			assertNull(poiRows(file, "Pets"));
			assertEquals(List.of("Ann"), rows(file, "People"));
		}
	}

	@Test
	void rollbackAndRollbackToSavepoint() throws Exception {
		for (File file : new File[] { people(new HSSFWorkbook(), "t.xls"), people(new XSSFWorkbook(), "t.xlsx") }) {
			try (Connection c = connect(file); Statement s = c.createStatement()) {
				// changes written at once and taken back (.xls), or kept until commit (.xlsx)
				s.execute(file.getName().endsWith(".xls") ? "START TRANSACTION" : "START TRANSACTION ISOLATION LEVEL SERIALIZABLE");
				s.executeUpdate("INSERT INTO People (name) VALUES ('Bob')");
				// The JDBC rollback takes back Bob even though the transaction was started in SQL.
				c.rollback();
				s.executeUpdate("INSERT INTO People (name) VALUES ('Cid')");
				s.execute("SAVEPOINT kept");
				s.executeUpdate("INSERT INTO People (name) VALUES ('Dee')");
				s.executeUpdate("UPDATE People SET name = 'Zed' WHERE name = 'Ann'");
				// Cid was inserted before the savepoint and stays; Dee and the change of Ann to
				// Zed came after it and are taken back, so COMMIT keeps Ann and Cid.
				s.execute("ROLLBACK TO SAVEPOINT kept");
				s.execute("COMMIT");
			}
			assertEquals(List.of("Ann", "Cid"), rows(file, "People"));
			assertEquals(List.of("name", "Ann", "Cid"), poiRows(file, "People"));
		}
	}

	@Test
	void duplicateSheetNameFails() throws Exception {
		File file = people(new XSSFWorkbook(), "t.xlsx");
		try (Connection c = connect(file); Statement s = c.createStatement()) {
			// Creating a table whose sheet name is already in use fails, and the message gives the
			// reason.
			SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("CREATE TABLE People (name VARCHAR(10))"));
			assertTrue(e.getMessage().contains("because it exists"), e.getMessage());
			// IF NOT EXISTS reports 0 rows and leaves the existing sheet alone; the POI check
			// below still finds only name and Ann.
			assertEquals(0, s.executeUpdate("CREATE TABLE IF NOT EXISTS People (name VARCHAR(10))"));
		}
		assertEquals(List.of("name", "Ann"), poiRows(file, "People"));
	}
}
