/*
 * Checks what SELECT returns when the driver reads sheets that Apache POI wrote in both formats.
 * The shop helper builds two sheets. People has text, whole numbers, date-formatted dates,
 * booleans, and two absent cells for Dee. Orders has amounts that join to People by name. The rows
 * helper flattens each query into comma-joined strings, so every expected list below can be traced
 * by hand from these two fixtures.
 */
package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SELECT through DriverManager on sheets that Apache POI writes: typed values and their metadata,
 * a scrollable result, the clauses of a query, and its errors.
 */
class SelectTest {
	@TempDir
	File dir;

	private File shop(Workbook book, String name) throws Exception {
		// Dates are written as java.sql.Date cells with a yyyy-mm-dd format, which the test
		// expects to be reported as a DATE column.
		CellStyle date = book.createCellStyle();
		date.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
		Sheet people = book.createSheet("People");
		String[] titles = { "name", "age", "born", "member", "city" };
		// Dee has no born and no city; no cell is created for either, and the queries read both as
		// NULL.
		Object[][] rows = { { "Ann", 31, "2001-03-09", true, "Oslo" }, { "Bob", 25, "1999-12-01", false, "Rome" },
				{ "Cid", 40, "1985-06-30", true, "Oslo" }, { "Dee", 25, null, false, null } };
		Row title = people.createRow(0);
		for (int i = 0; i < titles.length; i++) {
			title.createCell(i).setCellValue(titles[i]);
		}
		for (int r = 0; r < rows.length; r++) {
			Row row = people.createRow(r + 1);
			row.createCell(0).setCellValue((String) rows[r][0]);
			row.createCell(1).setCellValue((Integer) rows[r][1]);
			if (rows[r][2] != null) {
				row.createCell(2).setCellValue(java.sql.Date.valueOf((String) rows[r][2]));
				row.getCell(2).setCellStyle(date);
			}
			row.createCell(3).setCellValue((Boolean) rows[r][3]);
			if (rows[r][4] != null) {
				row.createCell(4).setCellValue((String) rows[r][4]);
			}
		}
		Sheet orders = book.createSheet("Orders");
		orders.createRow(0).createCell(0).setCellValue("who");
		orders.getRow(0).createCell(1).setCellValue("amount");
		// Ann has two orders and Bob one; Zed is not in People, and Cid and Dee have no orders.
		Object[][] order = { { "Ann", 10.5 }, { "Bob", 20.25 }, { "Ann", 4.5 }, { "Zed", 1.0 } };
		for (int r = 0; r < order.length; r++) {
			Row row = orders.createRow(r + 1);
			row.createCell(0).setCellValue((String) order[r][0]);
			row.createCell(1).setCellValue((Double) order[r][1]);
		}
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			book.write(out);
		}
		book.close();
		return file;
	}

	private static List<String> rows(Statement statement, String sql) throws SQLException {
		List<String> result = new ArrayList<String>();
		try (ResultSet rs = statement.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= n; i++) {
					// Appending a null String writes the text null, as the GROUP BY expectation
					// below shows.
					row.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				result.add(row.toString());
			}
		}
		return result;
	}

	@Test
	void selectsTypedValuesOfXlsAndXlsxSheetsInAScrollableResult() throws Exception {
		// The same checks run on .xlsx and .xls, and the file name labels any failure.
		for (File file : new File[] { shop(new XSSFWorkbook(), "shop.xlsx"), shop(new HSSFWorkbook(), "shop.xls") }) {
			try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath());
					Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					ResultSet rs = s.executeQuery("SELECT * FROM People")) {
				ResultSetMetaData md = rs.getMetaData();
				assertEquals("name", md.getColumnLabel(1));
				// The ages are whole numbers, and the test expects them typed INTEGER and returned
				// as Integer objects.
				assertEquals(Types.INTEGER, md.getColumnType(2), file.getName());
				assertEquals(Types.DATE, md.getColumnType(3), file.getName());
				// last then getRow gives 4, the row count without the title; absolute(2) then
				// lands on Bob.
				assertTrue(rs.last());
				assertEquals(4, rs.getRow());
				assertTrue(rs.absolute(2));
				assertEquals("Bob", rs.getString("name"));
				assertEquals(Integer.valueOf(25), rs.getObject(2));
				assertEquals(java.sql.Date.valueOf("1999-12-01"), rs.getDate(3));
				assertEquals(Boolean.FALSE, rs.getObject(4));
				assertTrue(rs.first());
				assertEquals("Ann", rs.getString(1));
			}
		}
	}

	@Test
	void queriesFilterGroupSortJoinAndUnite() throws Exception {
		File file = shop(new XSSFWorkbook(), "shop.xlsx");
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath()); Statement s = c.createStatement()) {
			// WHERE keeps Ann (31, member) and Cid (40, member); Bob and Dee fail NOT member =
			// false. twice is 62 and 80, sorted descending by its alias.
			assertEquals(List.of("Cid,80,OSLO", "Ann,62,OSLO"), rows(s, "SELECT name, age * 2 AS twice, UPPER(city) c FROM People WHERE age > 24 AND NOT member = false ORDER BY twice DESC"));
			// Ages 31, 25, 40 and 25 collapse to three values, sorted by position 1.
			assertEquals(List.of("25", "31", "40"), rows(s, "SELECT DISTINCT age FROM People ORDER BY 1"));
			assertEquals(List.of("Dee", "Cid"), rows(s, "SELECT TOP 2 name FROM People ORDER BY name DESC"));
			assertEquals(List.of("Ann"), rows(s, "SELECT name FROM People ORDER BY name FETCH FIRST ROW ONLY"));
			// NULL is unknown: neither city = 'Oslo' nor its negation holds for Dee, only IS NULL
			assertEquals(List.of("Bob"), rows(s, "SELECT name FROM People WHERE NOT city = 'Oslo'"));
			assertEquals(List.of("Dee"), rows(s, "SELECT name FROM People WHERE city IS NULL"));
			// AND binds tighter than OR: Bob passes by LIKE, Ann by Oslo and age 31, Dee by born
			// IS NULL; Cid is in Oslo but is 40.
			assertEquals(List.of("Ann", "Bob", "Dee"), rows(s, "SELECT name FROM People WHERE name LIKE '_o%' OR city IN ('Oslo') AND age BETWEEN 30 AND 35 OR born IS NULL ORDER BY name"));
			// Dee's NULL city forms its own group and sorts first; the Oslo sum is 31 + 40 = 71.
			assertEquals(List.of("null,1,25,25,25", "Oslo,2,71,31,40", "Rome,1,25,25,25"), rows(s, "SELECT city, COUNT(*), SUM(age), MIN(age), MAX(age) FROM People GROUP BY city ORDER BY city"));
			// COUNT(city) skips Dee's NULL; AVG is 121 / 4 = 30.25.
			assertEquals(List.of("4,3,30.25"), rows(s, "SELECT COUNT(*), COUNT(city), AVG(age) FROM People"));
			// Inner join: Zed, Cid and Dee drop out, and Ann appears once per order.
			assertEquals(List.of("Ann,10.5", "Ann,4.5", "Bob,20.25"), rows(s, "SELECT p.name, o.amount FROM People p JOIN Orders o ON p.name = o.who ORDER BY p.name, o.amount DESC"));
			// UNION removes the repeated Ann and Bob; UNION ALL below keeps all 4 + 4 rows.
			assertEquals(List.of("Ann", "Bob", "Cid", "Dee", "Zed"), rows(s, "SELECT name FROM People UNION SELECT who FROM Orders ORDER BY 1"));
			assertEquals(8, rows(s, "SELECT name FROM People UNION ALL SELECT who FROM Orders").size());
		}
	}

	@Test
	void aWrongQueryEndsInAnSQLException() throws Exception {
		File file = shop(new XSSFWorkbook(), "shop.xlsx");
		try (Connection c = DriverManager.getConnection("jdbc:excel:" + file.getPath()); Statement s = c.createStatement()) {
			// The message names the unknown column, or the unknown table.
			assertTrue(assertThrows(SQLException.class, () -> s.executeQuery("SELECT nosuch FROM People")).getMessage().contains("nosuch"));
			assertTrue(assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM Missing")).getMessage().contains("Missing"));
			// A filter that is always false gives an empty result, not an error.
			assertFalse(rows(s, "SELECT name FROM People WHERE 1 = 0").iterator().hasNext());
		}
	}
}
