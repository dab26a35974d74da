package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * INSERT, UPDATE and DELETE through DriverManager on workbooks that Apache POI writes: the file
 * holds the changes for a new connection and for POI, also those of two sheets and two
 * connections; prepared statements and a batch; and the errors of a read-only connection, of a
 * value a column can't hold and of a LIMIT on a change.
 */
class DataChangeTest {
	@TempDir
	File dir;

	static {
		try {
			Class.forName("com.valsalia.sql.excel.ExcelDriver");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private File people(Workbook book, String name) throws Exception {
		Sheet sheet = book.createSheet("People");
		Row title = sheet.createRow(0);
		title.createCell(0).setCellValue("name");
		title.createCell(1).setCellValue("age");
		Object[][] rows = { { "Ann", 31 }, { "Bob", 25 } };
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r + 1);
			row.createCell(0).setCellValue((String) rows[r][0]);
			row.createCell(1).setCellValue((Integer) rows[r][1]);
		}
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

	/** The rows of People, name and age, through the driver, sorted. */
	private static List<String> rows(File file) throws SQLException {
		List<String> result = new ArrayList<String>();
		try (Connection c = connect(file); ResultSet rs = c.createStatement().executeQuery("SELECT name, age FROM People")) {
			while (rs.next()) {
				result.add(rs.getString(1) + ":" + rs.getInt(2));
			}
		}
		java.util.Collections.sort(result);
		return result;
	}

	/** The rows of People as POI reads them from the file, sorted. */
	private static List<String> poiRows(File file) throws Exception {
		List<String> result = new ArrayList<String>();
		DataFormatter text = new DataFormatter();
		try (Workbook book = WorkbookFactory.create(new FileInputStream(file))) {
			Sheet sheet = book.getSheet("People");
			for (int r = 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row != null && row.getCell(0) != null && !text.formatCellValue(row.getCell(0)).isEmpty()) {
					result.add(text.formatCellValue(row.getCell(0)) + ":" + text.formatCellValue(row.getCell(1)));
				}
			}
		}
		java.util.Collections.sort(result);
		return result;
	}

	private void changeWithStatements(File file) throws Exception {
		try (Connection c = connect(file); Statement s = c.createStatement()) {
			assertEquals(2, s.executeUpdate("INSERT INTO People (name, age) VALUES ('Cid', 40), ('Dee', 19)"));
			assertEquals(2, s.executeUpdate("UPDATE People SET age = age + 1 WHERE age > 30"));
			assertEquals(1, s.executeUpdate("DELETE FROM People WHERE name = 'Bob'"));
		}
		List<String> expected = List.of("Ann:32", "Cid:41", "Dee:19");
		assertEquals(expected, rows(file));
		assertEquals(expected, poiRows(file));
	}

	@Test
	void statementsChangeXlsAndXlsx() throws Exception {
		changeWithStatements(people(new HSSFWorkbook(), "people.xls"));
		changeWithStatements(people(new XSSFWorkbook(), "people.xlsx"));
	}

	private void changeWithPreparedStatements(File file) throws Exception {
		try (Connection c = connect(file)) {
			PreparedStatement insert = c.prepareStatement("INSERT INTO People (name, age) VALUES (?, ?)");
			insert.setString(1, "Cid");
			insert.setInt(2, 40);
			assertEquals(1, insert.executeUpdate());
			Statement keyed = c.createStatement();
			assertEquals(1, keyed.executeUpdate("INSERT INTO People (name, age) VALUES ('Gil', 60)", new String[] { "_rowid_", "name" }));
			ResultSet keys = keyed.getGeneratedKeys();
			assertTrue(keys.next());
			assertEquals(5, keys.getInt(1));
			assertEquals("Gil", keys.getString(2));
			String[][] batch = { { "Dee", "19" }, { "Eve", "22" }, { "Fay", "50" } };
			for (String[] row : batch) {
				insert.setString(1, row[0]);
				insert.setInt(2, Integer.parseInt(row[1]));
				insert.addBatch();
			}
			assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
			PreparedStatement update = c.prepareStatement("UPDATE People SET age = ? WHERE name = ?");
			update.setInt(1, 26);
			update.setString(2, "Bob");
			update.addBatch();
			update.setInt(1, 33);
			update.setString(2, "Nobody");
			update.addBatch();
			assertArrayEquals(new int[] { 1, 0 }, update.executeBatch());
			PreparedStatement delete = c.prepareStatement("DELETE FROM People WHERE age >= ?");
			delete.setInt(1, 40);
			assertEquals(3, delete.executeUpdate());
			assertEquals(2, c.createStatement().executeUpdate("INSERT INTO People (name, age) SELECT name, age + 100 FROM People WHERE age < 25"));
		}
		List<String> expected = List.of("Ann:31", "Bob:26", "Dee:119", "Dee:19", "Eve:122", "Eve:22");
		assertEquals(expected, rows(file));
		assertEquals(expected, poiRows(file));
	}

	@Test
	void preparedStatementsAndBatches() throws Exception {
		changeWithPreparedStatements(people(new HSSFWorkbook(), "people.xls"));
		changeWithPreparedStatements(people(new XSSFWorkbook(), "people.xlsx"));
	}

	@Test
	void changesOfTwoSheetsAndTwoConnectionsAllReachTheFile() throws Exception {
		Workbook book = new XSSFWorkbook();
		book.createSheet("Other").createRow(0).createCell(0).setCellValue("kind");
		File file = people(book, "two.xlsx");
		try (Connection c = connect(file); Connection d = connect(file)) {
			c.createStatement().executeUpdate("INSERT INTO People (name, age) VALUES ('Cid', 40)");
			c.createStatement().executeUpdate("INSERT INTO Other (kind) VALUES ('cat')");
			d.createStatement().executeUpdate("UPDATE People SET age = 26 WHERE name = 'Bob'");
		}
		assertEquals(List.of("Ann:31", "Bob:26", "Cid:40"), poiRows(file));
		try (Workbook poi = WorkbookFactory.create(new FileInputStream(file))) {
			assertEquals("cat", poi.getSheet("Other").getRow(1).getCell(0).getStringCellValue());
		}
	}

	@Test
	void anAddInFunctionOfAnXlsKeepsItsName() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		book.createSheet("Dates").createRow(0).createCell(0).setCellFormula("YEARFRAC(B1,C1)");
		File file = people(book, "addin.xls");
		try (Connection c = connect(file)) {
			c.createStatement().executeUpdate("UPDATE People SET age = 26 WHERE name = 'Bob'");
		}
		try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
			assertEquals("YEARFRAC(B1,C1)", poi.getSheet("Dates").getRow(0).getCell(0).getCellFormula());
		}
	}

	@Test
	void aClosingConnectionLeavesTheSharedTableOfAnOpenTransaction() throws Exception {
		File file = people(new XSSFWorkbook(), "shared.xlsx");
		try (Connection d = connect(file)) {
			d.setAutoCommit(false);
			d.createStatement().executeUpdate("UPDATE People SET age = 26 WHERE name = 'Bob'");
			try (Connection c = connect(file)) {
				c.createStatement().executeUpdate("INSERT INTO People (name, age) VALUES ('Cid', 40)");
				c.close(); // a second close (or the finalizer's) lets go of nothing more
			}
			d.rollback();
			d.createStatement().executeUpdate("INSERT INTO People (name, age) VALUES ('Dee', 50)");
			d.commit();
		}
		assertEquals(List.of("Ann:31", "Bob:25", "Cid:40", "Dee:50"), poiRows(file));
	}

	@Test
	void readOnlyConnectionAndWrongTypeFail() throws Exception {
		File file = people(new XSSFWorkbook(), "people.xlsx");
		try (Connection c = connect(file)) {
			c.setReadOnly(true);
			SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeUpdate("DELETE FROM People"));
			assertTrue(e.getMessage().contains("readonly"), e.getMessage());
			c.setReadOnly(false);
			e = assertThrows(SQLException.class, () -> c.createStatement().executeUpdate("INSERT INTO People (name, age) VALUES ('Cid', 'forty')"));
			assertTrue(e.getMessage().contains("Can't convert"), e.getMessage());
			// a clause the change can't carry out ends in an SQLException, not in a change of every row
			assertThrows(SQLException.class, () -> c.createStatement().executeUpdate("DELETE FROM People LIMIT 1"));
			assertThrows(SQLException.class, () -> c.createStatement().executeUpdate("UPDATE People SET age = 1 ORDER BY name LIMIT 1"));
		}
		assertEquals(List.of("Ann:31", "Bob:25"), rows(file));
		assertEquals(List.of("Ann:31", "Bob:25"), poiRows(file));
	}

	@Test
	void anXlsWhoseStreamsLieInAnotherOrderKeepsThemAll() throws Exception {
		// LibreOffice Calc puts two streams before the summaries; here a stream lies before the Workbook
		File calc = new File(dir, "calc-orders.xls");
		File moved = new File(dir, "moved.xls");
		Files.copy(getClass().getResourceAsStream("calc-orders.xls"), calc.toPath());
		try (POIFSFileSystem from = new POIFSFileSystem(people(new HSSFWorkbook(), "people.xls")); POIFSFileSystem fs = new POIFSFileSystem();
				OutputStream out = new FileOutputStream(moved)) {
			fs.createDocument(new ByteArrayInputStream(new byte[100]), "Extra");
			fs.createDocument(from.createDocumentInputStream("Workbook"), "Workbook");
			fs.writeFilesystem(out);
		}
		try (Connection c = connect(calc); Connection m = connect(moved)) {
			assertEquals(1, c.createStatement().executeUpdate("UPDATE Orders SET qty = 4 WHERE item = 'Coffee'"));
			assertEquals(1, m.createStatement().executeUpdate("UPDATE People SET age = 32 WHERE name = 'Ann'"));
		}
		try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(calc))) {
			assertEquals(4, poi.getSheet("Orders").getRow(2).getCell(1).getNumericCellValue());
			assertTrue(poi.getDirectory().hasEntry("\u0005SummaryInformation"));
		}
		assertEquals(List.of("Ann:32", "Bob:25"), poiRows(moved));
		try (POIFSFileSystem fs = new POIFSFileSystem(moved)) {
			assertTrue(fs.getRoot().hasEntry("Extra"));
		}
	}

	@Test
	void aSharedFormulaAfterAFormulaOfTextIsKept() throws Exception {
		byte[] w;
		try (POIFSFileSystem fs = new POIFSFileSystem(getClass().getResourceAsStream("calc-orders.xls"))) {
			w = fs.getRoot().createDocumentInputStream("Workbook").readAllBytes();
		}
		// the first formula of the shared one in Orders gives the text of a STRING record after it
		ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
		int p = 0;
		while (b.getShort(p) != 6 || b.getShort(p + 4 + b.getShort(p + 2)) != 0x4bc) {
			p += 4 + b.getShort(p + 2);
		}
		w[p + 10] = 0;
		w[p + 16] = w[p + 17] = -1;
		int at = p + 4 + b.getShort(p + 2) + 4 + b.getShort(p + 6 + b.getShort(p + 2));
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		text.write(w, 0, at);
		text.write(new byte[] { 7, 2, 4, 0, 1, 0, 0, 'x' });
		text.write(w, at, w.length - at);
		File file = new File(dir, "text.xls");
		try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream out = new FileOutputStream(file)) {
			fs.createDocument(new ByteArrayInputStream(text.toByteArray()), "Workbook");
			fs.writeFilesystem(out);
		}
		try (Connection c = connect(file)) {
			assertEquals(1, c.createStatement().executeUpdate("UPDATE Orders SET qty = 4 WHERE item = 'Coffee'"));
		}
		try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
			assertEquals("B3*C3", poi.getSheet("Orders").getRow(2).getCell(5).getCellFormula());
		}
	}
}
