/*
 * Checks the trial limits on one .xlsx sheet that has 1200 numbered rows below a title. A query
 * through DriverManager stops at 1000 rows, and one through an EmbeddedDriver stops at 100. After
 * 50 queries on the DriverManager driver, the next query fails with a message about the trial.
 */
package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trial: a query reads at most 1000 rows of a sheet (100 through the embedded driver), and a
 * JVM runs about 50 queries a driver. The counts are per JVM: the test runner starts one per test
 * class, and this class runs alone in its JVM.
 */
class TrialLimitTest {
	@TempDir
	File dir;

	@Test
	void rowCapAndQueryCount() throws Exception {
		File file = new File(dir, "big.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			Sheet sheet = book.createSheet("Rows");
			sheet.createRow(0).createCell(0).setCellValue("n");
			// 1200 data rows is 200 more than the DriverManager cap, so the cap, not the end of
			// the sheet, stops the count.
			for (int i = 1; i <= 1200; i++) {
				sheet.createRow(i).createCell(0).setCellValue(i);
			}
			try (OutputStream out = new FileOutputStream(file)) {
				book.write(out);
			}
		}
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath()); Statement s = c.createStatement()) {
			// This is the first of the 50 queries the DriverManager driver allows.
			assertEquals(1000, count(s));
			// The EmbeddedDriver query is counted apart from the DriverManager driver's queries,
			// which is why the loop below still needs 49 more.
			try (Connection embedded = new EmbeddedDriver().connect("jdbc:excel:" + file.getPath(), null)) {
				assertEquals(100, count(embedded.createStatement()));
			}
			// i runs from 1 to 49; with the first query that makes 50, so the next call is the
			// 51st.
			for (int i = 1; i < 50; i++) {
				count(s);
			}
			// The 51st query fails, and its message names the trial.
			SQLException limited = assertThrows(SQLException.class, () -> count(s));
			assertTrue(limited.getMessage().contains("trial"), limited.getMessage());
		}
	}

	private static int count(Statement s) throws SQLException {
		int rows = 0;
		try (ResultSet rs = s.executeQuery("SELECT n FROM Rows")) {
			while (rs.next()) {
				rows++;
			}
		}
		return rows;
	}
}
