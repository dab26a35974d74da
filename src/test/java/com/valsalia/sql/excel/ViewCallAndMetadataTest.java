/*
 * Tests SQL beyond plain tables on a small .xlsx workbook of two people: stored and temporary
 * views, views with parameter markers called as procedures, session variables, GRANT and REVOKE,
 * comment-only statements, and catalog queries. Each test gets a fresh workbook from people and
 * works through one connection. The view test reopens the file to see what outlived the first
 * connection. Stored views are kept beside the workbook in a file with the workbook's base name
 * and a .vws extension, and that file exists only while it holds a view.
 */
package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Views kept in the workbook's .vws file (and temporary ones that are not), views with parameter
 * markers called as procedures, SET and DECLARE of variables, GRANT and REVOKE, a comment alone,
 * the INFORMATION_SCHEMA tables and DatabaseMetaData, through DriverManager on workbooks POI
 * writes.
 */
class ViewCallAndMetadataTest {
	@TempDir
	File dir;

	/** A workbook of the name with a sheet People of names and cities. */
	private File people(String name) throws Exception {
		File file = new File(dir, name);
		try (Workbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet("People");
			// The title row is name and city, followed by Ann in Paris and Bob in Rome; every
			// expected result below comes from these two rows.
			String[][] rows = { { "name", "city" }, { "Ann", "Paris" }, { "Bob", "Rome" } };
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				row.createCell(0).setCellValue(rows[r][0]);
				row.createCell(1).setCellValue(rows[r][1]);
			}
			book.write(out);
		}
		return file;
	}

	private static Connection connect(File file) throws SQLException {
		return DriverManager.getConnection("jdbc:excel:" + file.getPath());
	}

	/** The values of a column of the rows, each row's as a string. */
	private static List<String> column(ResultSet rs, String label) throws SQLException {
		List<String> values = new ArrayList<String>();
		// Reads the labelled column for every remaining row, so the result set is used up
		// afterwards.
		while (rs.next()) {
			values.add(rs.getString(label));
		}
		return values;
	}

	@Test
	void viewOutlivesItsConnectionUnlessTemporary() throws Exception {
		File book = people("people.xlsx");
		// people.xlsx keeps its stored views in people.vws in the same folder.
		File views = new File(dir, "people.vws");
		try (Connection c = connect(book); Statement s = c.createStatement()) {
			s.execute("CREATE VIEW Parisians AS SELECT name FROM People WHERE city = 'Paris'");
			// A temporary view lives only as long as this connection.
			s.execute("CREATE TEMPORARY VIEW Everyone AS SELECT name FROM People");
			assertEquals(List.of("Ann"), column(s.executeQuery("SELECT * FROM Parisians"), "name"));
			assertEquals(List.of("Ann", "Bob"), column(s.executeQuery("SELECT name FROM Everyone ORDER BY name"), "name"));
			// A plain CREATE VIEW with a name already taken fails; CREATE OR REPLACE, below, is
			// how a view is redefined.
			SQLException e = assertThrows(SQLException.class, () -> s.execute("CREATE VIEW Parisians AS SELECT city FROM People"));
			assertTrue(e.getMessage().contains("there is a defined view"), e.getMessage());
			s.execute("CREATE OR REPLACE VIEW Parisians AS SELECT city, name FROM People WHERE city = 'Paris'");
			// A view over a missing table is refused when it is created, so Nowhere is never
			// stored.
			assertThrows(SQLException.class, () -> s.execute("CREATE VIEW Nowhere AS SELECT * FROM Missing"));
			// views that read each other end in an SQLException
			s.execute("CREATE TEMPORARY VIEW Loop AS SELECT name FROM Everyone");
			// Loop reads Everyone, and Everyone now reads Loop, so resolving Loop leads back to
			// itself.
			s.execute("CREATE OR REPLACE TEMPORARY VIEW Everyone AS SELECT name FROM Loop");
			e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM Loop"));
			assertTrue(e.getMessage().contains("refers to itself"), e.getMessage());
		}
		// Closing the connection left the stored view Parisians in the .vws file.
		assertTrue(views.isFile());
		try (Connection c = connect(book); Statement s = c.createStatement()) {
			// The stored definition is the replaced one that selects city and name, so the city
			// column is there.
			assertEquals(List.of("Paris"), column(s.executeQuery("SELECT * FROM Parisians"), "city"));
			// Everyone was temporary and went away with the first connection.
			assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM Everyone"));
			assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM Nowhere"));
			s.execute("DROP VIEW Parisians");
			s.execute("DROP VIEW IF EXISTS Parisians");
			// After the drop, a plain DROP VIEW fails, while the IF EXISTS form above did not.
			SQLException e = assertThrows(SQLException.class, () -> s.execute("DROP VIEW Parisians"));
			assertTrue(e.getMessage().contains("doesn't exist"), e.getMessage());
		}
		// Dropping the only stored view deleted the .vws file.
		assertFalse(views.exists());
	}

	@Test
	void callOfViewProcedureByIndexAndName() throws Exception {
		try (Connection c = connect(people("people.xlsx")); Statement s = c.createStatement()) {
			// The single ? makes InCity a procedure with one parameter, named PARAMETER1 below.
			s.execute("CREATE VIEW InCity AS SELECT name FROM People WHERE city = ?");
			// In this escape form, index 1 is the return value and index 2 is the view's one
			// parameter.
			try (CallableStatement cs = c.prepareCall("{? = call InCity(?)}")) {
				cs.registerOutParameter(1, Types.OTHER);
				cs.setString(2, "Paris");
				assertTrue(cs.execute());
				assertEquals(List.of("Ann"), column(cs.getResultSet(), "name"));
				// The name PARAMETER1 sets the same parameter that index 2 set.
				cs.setString("PARAMETER1", "Rome");
				assertTrue(cs.execute());
				// The return value at index 1 is the very result set produced by the last execute.
				assertSame(cs.getResultSet(), cs.getObject(1));
				assertEquals(List.of("Bob"), column((ResultSet) cs.getObject(1), "name"));
				assertEquals("Rome", cs.getString("PARAMETER1"));
				// The view has no second parameter, so setting one by name fails.
				assertThrows(SQLException.class, () -> cs.setString("PARAMETER2", "Oslo"));
			}
			// The bare CALL form without braces is accepted too, and here the view's parameter is
			// index 1.
			try (CallableStatement cs = c.prepareCall("CALL InCity(?)")) {
				cs.setString(1, "Rome");
				assertEquals(List.of("Bob"), column(cs.executeQuery(), "name"));
			}
			// The argument count is checked against the view when the call is prepared, not when
			// it runs.
			SQLException count = assertThrows(SQLException.class, () -> c.prepareCall("{call InCity(?, ?)}"));
			assertTrue(count.getMessage().contains("wrong parameter count"), count.getMessage());
			SQLException missing = assertThrows(SQLException.class, () -> c.prepareCall("{call Nothing(?)}"));
			assertTrue(missing.getMessage().contains("doesn't exist"), missing.getMessage());
			// Only a CallableStatement can run a call, and a plain Statement's error says so.
			SQLException plain = assertThrows(SQLException.class, () -> s.execute("CALL InCity(?)"));
			assertTrue(plain.getMessage().contains("CallableStatement"), plain.getMessage());
			// A view with a parameter marker is a procedure and cannot be read as a table.
			SQLException asTable = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM InCity"));
			assertTrue(asTable.getMessage().contains("procedure"), asTable.getMessage());
		}
	}

	@Test
	void setAndDeclareGiveVariablesToLaterStatements() throws Exception {
		try (Connection c = connect(people("people.xlsx")); Statement s = c.createStatement()) {
			try (PreparedStatement set = c.prepareStatement("SET @city = ?")) {
				set.setString(1, "Rome");
				// SET through a PreparedStatement gives an update count of 0; its value is then
				// used by the next statement.
				assertEquals(0, set.executeUpdate());
			}
			assertEquals(List.of("Bob"), column(s.executeQuery("SELECT name FROM People WHERE city = @city"), "name"));
			// @none is declared without a value and reads as SQL NULL.
			s.execute("DECLARE @n INT = 1, @none VARCHAR(10)");
			// @n starts at 1 from the DECLARE and becomes 2 here.
			s.execute("SET @n = @n + 1");
			ResultSet rs = s.executeQuery("SELECT @n AS n, @none AS none");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("n"));
			assertEquals(null, rs.getString("none"));
			// Reading a variable that was never set or declared fails.
			SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT @missing"));
			assertTrue(e.getMessage().contains("Unknown variable"), e.getMessage());
		}
	}

	@Test
	void grantAndRevokeNeedTheirTable() throws Exception {
		try (Connection c = connect(people("people.xlsx")); Statement s = c.createStatement()) {
			// GRANT and REVOKE both report 0 rows; the only thing they check is that the table
			// exists, as the Missing case shows.
			assertEquals(0, s.executeUpdate("GRANT SELECT, UPDATE ON People TO PUBLIC"));
			assertEquals(0, s.executeUpdate("REVOKE UPDATE ON People FROM PUBLIC"));
			assertThrows(SQLException.class, () -> s.executeUpdate("GRANT SELECT ON Missing TO PUBLIC"));
		}
	}

	@Test
	void commentAloneGivesOneCommentRow() throws Exception {
		try (Connection c = connect(people("people.xlsx")); Statement s = c.createStatement()) {
			// A query made of a comment alone returns one row whose COMMENT column holds the text
			// between the markers, trimmed.
			ResultSet rs = s.executeQuery("/* just a note */");
			assertTrue(rs.next());
			assertEquals("just a note", rs.getString("COMMENT"));
			assertFalse(rs.next());
			// execute gives false for a line comment, since it yields no result set.
			assertFalse(s.execute("-- no result outside a query"));
		}
	}

	@Test
	void informationSchemaAndMetaData() throws Exception {
		File book = people("people.xlsx");
		// A second workbook in the same folder, made only so that it shows up as another catalog.
		people("other.xlsx");
		try (Connection c = connect(book); Statement s = c.createStatement()) {
			s.execute("CREATE VIEW Parisians AS SELECT name FROM People WHERE city = 'Paris'");
			s.execute("CREATE VIEW InCity AS SELECT name FROM People WHERE city = ?");
			// InCity is a procedure, so TABLES lists only the sheet People and the view Parisians.
			ResultSet tables = s.executeQuery("SELECT TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES ORDER BY TABLE_NAME");
			assertEquals(List.of("Parisians", "People"), column(tables, "TABLE_NAME"));
			// Columns come back in sheet order, not sorted by name.
			assertEquals(List.of("name", "city"), column(s.executeQuery("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'People'"), "COLUMN_NAME"));
			// The catalogs are the workbook files in the folder, named with their extensions.
			assertEquals(List.of("other.xlsx", "people.xlsx"), column(s.executeQuery("SELECT * FROM INFORMATION_SCHEMA.CATALOGS ORDER BY TABLE_CAT"), "TABLE_CAT"));
			assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM INFORMATION_SCHEMA.NOTHING"));

			DatabaseMetaData meta = c.getMetaData();
			// The pattern P% matches Parisians and People, and the view comes first.
			assertEquals(List.of("VIEW", "TABLE"), column(meta.getTables(null, null, "P%", null), "TABLE_TYPE"));
			assertTrue(column(meta.getCatalogs(), "TABLE_CAT").containsAll(List.of("other.xlsx", "people.xlsx")));
			assertTrue(column(meta.getSchemas(), "TABLE_CATALOG").contains("people.xlsx"));
			ResultSet procedures = meta.getProcedures(null, null, "InCity");
			assertTrue(procedures.next());
			// There is one input parameter, coming from the one ? in InCity.
			assertEquals(1, procedures.getInt("NUM_INPUT_PARAMS"));
			assertEquals(List.of("PARAMETER1"), column(meta.getProcedureColumns(null, null, "InCity", "%"), "COLUMN_NAME"));
			// Sheets have no primary keys or indexes, so these result sets are empty; a missing
			// table, however, is an error.
			assertFalse(meta.getPrimaryKeys(null, null, "People").next());
			assertFalse(meta.getIndexInfo(null, null, "People", false, true).next());
			assertThrows(SQLException.class, () -> meta.getPrimaryKeys(null, null, "Missing"));
		}
	}
}
