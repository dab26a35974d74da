package com.valsalia.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Workbooks that the driver URL names on the servers of the file tests (ftp, http, sftp and smb
 * on 127.0.0.1), in a zip archive and in memory, queried and changed through DriverManager: the
 * change is in the file on the server or in the archive afterwards, as POI reads it.
 */
class RemoteWorkbookTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void startServers() throws Exception {
		Class.forName("com.valsalia.sql.excel.ExcelDriver");
		FtpAndHttpFileTest.home = Files.createDirectory(dir.resolve("ftp"));
		FtpAndHttpFileTest.startServers();
		SftpFileTest.root = Files.createDirectory(dir.resolve("sftp"));
		SftpFileTest.startServer();
		SmbFileTest.dir = Files.createDirectory(dir.resolve("smb"));
		SmbFileTest.startServer();
	}

	@AfterAll
	static void stopServers() throws Exception {
		FtpAndHttpFileTest.stopServers();
		SftpFileTest.stopServer();
		SmbFileTest.stopServer();
	}

	/** A workbook (.xlsx for a name ending in x) with a sheet Orders: item, qty; pen, 1; ink, 2. */
	static byte[] orders(String name) throws Exception {
		try (Workbook book = name.endsWith("x") ? new XSSFWorkbook() : new HSSFWorkbook()) {
			Sheet sheet = book.createSheet("Orders");
			Object[][] rows = { { "item", "qty" }, { "pen", 1 }, { "ink", 2 } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				row.createCell(0).setCellValue((String) rows[r][0]);
				if (r == 0) {
					row.createCell(1).setCellValue((String) rows[r][1]);
				} else {
					row.createCell(1).setCellValue((Integer) rows[r][1]);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			book.write(out);
			return out.toByteArray();
		}
	}

	/** The rows of Orders through the URL after an INSERT of the item given. */
	static int insert(String url, String item) throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + url)) {
			assertEquals(1, c.createStatement().executeUpdate("INSERT INTO Orders (item, qty) VALUES ('" + item + "', 3)"));
			return count(c);
		}
	}

	static int count(Connection c) throws SQLException {
		try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM Orders")) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	/** The item of the row of Orders (from 1 under the titles) as POI reads the workbook. */
	static String item(byte[] workbook, int row) throws Exception {
		try (Workbook book = WorkbookFactory.create(new ByteArrayInputStream(workbook))) {
			return book.getSheet("Orders").getRow(row).getCell(0).getStringCellValue();
		}
	}

	/** Puts the workbook at the path on the server, inserts through the URL, reads the file back. */
	static void changeOnServer(String url, Path file) throws Exception {
		Files.write(file, orders(url));
		assertEquals(3, insert(url, "cap"));
		assertEquals("cap", item(Files.readAllBytes(file), 3));
	}

	@Test
	void ftpWorkbooksAreChangedOnTheServer() throws Exception {
		changeOnServer(FtpAndHttpFileTest.ftpUrl + "/book.xls", FtpAndHttpFileTest.home.resolve("dir/book.xls"));
		changeOnServer(FtpAndHttpFileTest.ftpUrl + "/book.xlsx", FtpAndHttpFileTest.home.resolve("dir/book.xlsx"));
	}

	@Test
	void sftpWorkbookIsChangedOnTheServer() throws Exception {
		changeOnServer(SftpFileTest.url + "book.xls", SftpFileTest.root.resolve("book.xls"));
		assertEquals(4, insert(SftpFileTest.url + "book.xls", "cup"));
	}

	@Test
	void smbWorkbooksAreChangedOnTheServer() throws Exception {
		changeOnServer(SmbFileTest.url + "book.xlsx", SmbFileTest.dir.resolve("share/book.xlsx"));
		changeOnServer(SmbFileTest.url + "book.xls", SmbFileTest.dir.resolve("share/book.xls"));
		assertEquals(4, insert(SmbFileTest.url + "book.xls", "cup"));
	}

	@Test
	void httpWorkbookIsQueried() throws Exception {
		Files.write(FtpAndHttpFileTest.home.resolve("dir/web.xls"), orders("web.xls"));
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + FtpAndHttpFileTest.httpUrl + "web.xls")) {
			assertEquals(2, count(c));
		}
	}

	/** An .xls written twice (the second time over the .bak of the first), an .xlsx and a new .xls. */
	@Test
	void workbooksInZipAreChangedInTheArchive() throws Exception {
		Path zip = dir.resolve("books.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (String name : new String[] { "a/book.xls", "book.xlsx" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(orders(name));
			}
		}
		assertEquals(3, insert(zip + "/a/book.xls", "cap"));
		assertEquals(4, insert(zip + "/a/book.xls", "cup"));
		assertEquals(3, insert(zip + "/book.xlsx", "cap"));
		// a workbook the folder in the archive does not have yet is written into it
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + zip + "/")) {
			c.createStatement().executeUpdate("CREATE TABLE fresh.Orders (item VARCHAR(10), qty INTEGER)");
		}
		try (ZipFile archive = new ZipFile(zip.toFile())) {
			assertEquals("cup", item(archive.getInputStream(archive.getEntry("a/book.xls")).readAllBytes(), 4));
			assertEquals("cap", item(archive.getInputStream(archive.getEntry("book.xlsx")).readAllBytes(), 3));
			assertNotNull(archive.getEntry("fresh.xls"));
		}
		assertEquals(1, insert(zip + "/fresh.xls", "cap"));
	}

	@Test
	void memoryDatabaseTakesANewTable() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:excel:")) {
			c.createStatement().executeUpdate("CREATE TABLE book.Orders (item VARCHAR(10), qty INTEGER)");
			c.createStatement().executeUpdate("INSERT INTO book.Orders (item, qty) VALUES ('cap', 3)");
			try (ResultSet rs = c.createStatement().executeQuery("SELECT item, qty FROM book.Orders")) {
				assertTrue(rs.next());
				assertEquals("cap", rs.getString(1));
				assertEquals(3, rs.getInt(2));
				assertFalse(rs.next());
			}
		}
		// the workbook written when the connection closed is there for the next one, and listed as book.xls
		try (Connection c = DriverManager.getConnection("jdbc:excel:"); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM book.Orders");
				ResultSet tables = c.getMetaData().getTables(null, null, "%", null)) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertTrue(tables.next());
			assertEquals("book.xls/Orders", tables.getString(1) + "/" + tables.getString(3));
		}
	}

	@Test
	void wrongPasswordAndMissingFileNameTheLocation() throws Exception {
		Files.write(FtpAndHttpFileTest.home.resolve("dir/book.xls"), orders("book.xls"));
		Files.write(SftpFileTest.root.resolve("book.xls"), orders("book.xls"));
		Files.write(SmbFileTest.dir.resolve("share/book.xls"), orders("book.xls"));
		String[] urls = { FtpAndHttpFileTest.ftpUrl + "/missing.xls", FtpAndHttpFileTest.ftpUrl.replace("secret", "wrong") + "/book.xls",
				SftpFileTest.url + "missing.xls", SftpFileTest.url.replace("secret", "wrong") + "book.xls",
				SmbFileTest.url + "missing.xls", SmbFileTest.url.replace("secret", "wrong") + "book.xls",
				FtpAndHttpFileTest.httpUrl + "missing.xls" };
		for (String url : urls) {
			SQLException e = assertThrows(SQLException.class, () -> {
				try (Connection c = DriverManager.getConnection("jdbc:excel:" + url)) {
					count(c);
				}
			}, url);
			assertTrue(e.getMessage().contains(url), url + ": " + e.getMessage());
		}
	}
}
