/*
 * Tests XlsFile, the .xls reader and writer, below the SQL layer. Each test writes a workbook with
 * POI and opens it with open, which resolves the path into a ConnectionInfo and builds an XlsFile
 * on what FileAccess opens. The test then reads or changes sheets through ExcelSheetBase, saves,
 * and hands the file back to POI to read. Every save makes the same three calls in order:
 * markModified, attach with the book's own connection, then close. The last test checks the record
 * classes directly.
 */
package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.FileAccess;
import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.xml.XmlElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * .xls workbooks that Apache POI writes, read and changed through XlsFile and its sheets.
 */
class XlsWorkbookTest {
	@TempDir
	File dir;

	/**
	 * Builds people.xls with a title row of six names and three rows of a string, a number, a
	 * date-formatted date, a boolean, an empty cell and a formula doubling the age. It also adds
	 * an empty sheet Other and a title in the summary properties.
	 */
	private File people() throws Exception {
		File file = new File(dir, "people.xls");
		try (HSSFWorkbook book = new HSSFWorkbook()) {
			Sheet sheet = book.createSheet("People");
			CellStyle date = book.createCellStyle();
			date.setDataFormat(book.createDataFormat().getFormat("yyyy-mm-dd"));
			Row title = sheet.createRow(0);
			String[] names = { "name", "age", "born", "member", "note", "double" };
			for (int i = 0; i < names.length; i++) {
				title.createCell(i).setCellValue(names[i]);
			}
			for (int i = 1; i <= 3; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue("Person " + i);
				// The ages come out as 21.5, 23 and 24.5, so row 2 holds 23.
				row.createCell(1).setCellValue(20 + i * 1.5);
				row.createCell(2).setCellValue(new GregorianCalendar(2000 + i, Calendar.MARCH, 9).getTime());
				row.getCell(2).setCellStyle(date);
				row.createCell(3).setCellValue(i == 2);
				// This cell is created with no value, and the reader gives it back as null.
				row.createCell(4);
				// Row i sits on sheet row i + 1 in A1 terms, so row 2 gets B3*2, which is 46.
				row.createCell(5).setCellFormula("B" + (i + 1) + "*2");
			}
			book.createSheet("Other");
			// Stores each formula's result in the file next to the formula, so the file carries 46
			// without anyone re-evaluating it.
			book.getCreationHelper().createFormulaEvaluator().evaluateAll();
			book.createInformationProperties();
			// The title goes into a separate property stream of the file;
			// changesAreSavedForOtherReaders checks that it survives a save.
			book.getSummaryInformation().setTitle("Staff");
			try (OutputStream out = new FileOutputStream(file)) {
				book.write(out);
			}
		}
		return file;
	}

	private BufferConfig config() throws SQLException {
		return new BufferConfig(0, dir.getPath(), new Properties(), null);
	}

	private XlsFile open(File file) throws SQLException {
		BufferConfig config = config();
		ConnectionInfo info = FileAccess.resolve(file.getPath(), config);
		return new XlsFile(info, FileAccess.open(info, 1, 4096, config), config);
	}

	@Test
	void readsSheetsAndTypedValues() throws Exception {
		XlsFile book = open(people());
		// Sheets are listed in workbook order.
		assertArrayEquals(new String[] { "People", "Other" }, book.listNames(null));
		ExcelSheetBase sheet = book.openSheet("People", null);
		// Row 0 is the title row, and getRowValues returns it as plain values like any other row.
		assertArrayEquals(new Object[] { "name", "age", "born", "member", "note", "double" }, sheet.getRowValues(0, false));
		Object[] row = sheet.getRowValues(2, false);
		assertEquals("Person 2", row[0]);
		assertEquals(23, ((Number) row[1]).intValue());
		// The dates are compared through getTime, so any Date subclass returned for the cell still
		// matches the instant POI wrote.
		assertEquals(new GregorianCalendar(2002, Calendar.MARCH, 9).getTime(), new Date(((Date) row[2]).getTime()));
		assertEquals(Boolean.TRUE, row[3]);
		assertEquals(null, row[4]);
		// This is the formula's stored result, 23 * 2.
		assertEquals(46, ((Number) row[5]).intValue());
		book.close();
	}

	@Test
	void changesAreSavedForOtherReaders() throws Exception {
		File file = people();
		XlsFile book = open(file);
		ExcelSheetBase sheet = book.openSheet("People", null);
		// Only the first two cells of row 1 get new values.
		sheet.setRowValues(1, new Object[] { "Changed", 99 });
		// Row 4 lies past the last row, 3, so this appends a row; its null leaves the born cell
		// empty.
		sheet.setRowValues(4, new Object[] { "Added", 7.25, null, Boolean.FALSE });
		// Removing row 3 moves the appended row up to 3, which is where POI finds Added below.
		sheet.removeRow(3);
		// An index past any existing sheet, together with a new name, creates the sheet Created.
		book.openSheetByIndex(65536, "Created").setRowValues(0, new Object[] { "id" });
		book.markModified();
		book.attach(book.connection);
		book.close();

		try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
			Sheet people = poi.getSheet("People");
			DataFormatter text = new DataFormatter();
			assertEquals("Changed", people.getRow(1).getCell(0).getStringCellValue());
			assertEquals(99, people.getRow(1).getCell(1).getNumericCellValue());
			// Row 2 was not touched and keeps its value.
			assertEquals("Person 2", people.getRow(2).getCell(0).getStringCellValue());
			assertEquals("Added", people.getRow(3).getCell(0).getStringCellValue());
			assertEquals("7.25", text.formatCellValue(people.getRow(3).getCell(1)));
			assertEquals("id", poi.getSheet("Created").getRow(0).getCell(0).getStringCellValue());
			// the other streams of the file, kept in its mini stream, are still found
			assertEquals("Staff", poi.getSummaryInformation().getTitle());
		}
		// A new XlsFile on the saved file sees the same row order as POI.
		ExcelSheetBase again = open(file).openSheet("People", null);
		assertEquals("Added", again.getRowValues(3, false)[0]);
	}

	@Test
	void keepsCommentsAndSharedFormulasWhenSaving() throws Exception {
		File noted = new File(dir, "noted.xls");
		try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream out = new FileOutputStream(noted)) {
			Sheet sheet = book.createSheet("S");
			org.apache.poi.ss.usermodel.Cell cell = sheet.createRow(0).createCell(0);
			cell.setCellValue("x");
			// A cell comment on A1, which must still be there after a save that only adds a row.
			org.apache.poi.ss.usermodel.Comment comment = sheet.createDrawingPatriarch().createCellComment(
					book.getCreationHelper().createClientAnchor());
			comment.setString(book.getCreationHelper().createRichTextString("checked"));
			cell.setCellComment(comment);
			book.write(out);
		}
		// LibreOffice Calc writes the formulas of a filled column as one shared formula
		File calc = new File(dir, "calc-orders.xls");
		// The resource is copied to the temporary folder, so the save changes only that copy.
		try (InputStream in = getClass().getResourceAsStream("calc-orders.xls")) {
			Files.copy(in, calc.toPath());
		}
		for (File file : new File[] { noted, calc }) {
			XlsFile book = open(file);
			ExcelSheetBase sheet = book.openSheet(book.listNames(null)[0], null);
			// getRowCount is one past the last row, so this appends a row; in Orders that row is
			// 4.
			sheet.setRowValues(sheet.getRowCount(), new Object[] { "added" });
			book.markModified();
			book.attach(book.connection);
			book.close();
		}
		try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(noted))) {
			assertEquals("checked", poi.getSheet("S").getRow(0).getCell(0).getCellComment().getString().getString());
		}
		try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(calc))) {
			Sheet orders = poi.getSheet("Orders");
			// F3's formula and its stored result are still there after the save.
			assertEquals("B3*C3", orders.getRow(2).getCell(5).getCellFormula());
			assertEquals(4.25, orders.getRow(2).getCell(5).getNumericCellValue());
			assertEquals("added", orders.getRow(4).getCell(0).getStringCellValue());
		}
	}

	@Test
	void refusesWhatItCannotRead() throws Exception {
		File text = new File(dir, "text.xls");
		// Text under an .xls name is not a workbook, and open fails.
		Files.writeString(text.toPath(), "name,age\n");
		assertThrows(SQLException.class, () -> open(text));

		File biff4 = new File(dir, "biff4.xls");
		// A compound file whose Workbook stream holds only the one 10-byte record built below; the
		// error message must name BIFF4.
		try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream out = new FileOutputStream(biff4)) {
			byte[] bof = new byte[4 + 6];
			IntBytes.putInt(0x409, bof, 0, 2);
			IntBytes.putInt(6, bof, 2, 2);
			IntBytes.putInt(0x400, bof, 4, 2);
			IntBytes.putInt(0x10, bof, 6, 2);
			fs.createDocument(new java.io.ByteArrayInputStream(bof), "Workbook");
			fs.writeFilesystem(out);
		}
		SQLException old = assertThrows(SQLException.class, () -> open(biff4));
		assertTrue(old.getMessage().contains("BIFF4"), old.getMessage());

		File locked = new File(dir, "locked.xls");
		// The password makes POI write the workbook encrypted; finally clears it so that later POI
		// calls do not pick it up.
		Biff8EncryptionKey.setCurrentUserPassword("secret");
		try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream out = new FileOutputStream(locked)) {
			book.createSheet("S").createRow(0).createCell(0).setCellValue("hidden");
			book.write(out);
		} finally {
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
		// Only open and readable sheet data together must fail; the exception may come from any
		// step of this chain.
		assertThrows(SQLException.class, () -> open(locked).openSheet("S", null).getRowValues(0, false));
	}

	@Test
	void largeWorkbookMarksItsDifatSectors() throws Exception {
		File file = new File(dir, "large.xls");
		try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet("Big");
			// 65000 rows of 14 numbers make the file large enough that it needs more FAT sectors
			// than the header can list, which is what DIFAT sectors hold.
			for (int i = 0; i < 65000; i++) {
				Row row = sheet.createRow(i);
				for (int j = 0; j < 14; j++) {
					row.createCell(j).setCellValue(i * 0.37 + j);
				}
			}
			book.write(out);
		}
		XlsFile book = open(file);
		book.openSheet("Big", null).setRowValues(0, new Object[] { "first" });
		book.markModified();
		book.attach(book.connection);
		book.close();

		byte[] bytes = Files.readAllBytes(file.toPath());
		// Header fields: the first DIFAT sector at 68, the DIFAT sector count at 72, and the first
		// FAT sector at 76.
		int difat = IntBytes.readInt(bytes, 68, 4);
		assertTrue(IntBytes.readInt(bytes, 72, 4) > 0, "the file needs DIFAT sectors");
		// the FAT entry of a DIFAT sector is DIFSECT (-4); the FAT starts with the first FAT sector
		int firstFat = IntBytes.readInt(bytes, 76, 4);
		// With 512-byte sectors after a 512-byte header, sector k starts at 512 + k * 512 and
		// holds 4-byte entries; for example, firstFat 0 and difat 10 give byte 552.
		assertEquals(-4, IntBytes.readInt(bytes, 512 + firstFat * 512 + difat * 4, 4));
		try (InputStream in = new FileInputStream(file); HSSFWorkbook poi = new HSSFWorkbook(in)) {
			assertEquals("first", poi.getSheet("Big").getRow(0).getCell(0).getStringCellValue());
		}
	}

	/** The NUMERIC length a scan finds is also given when the column's cached type is used. */
	private static void assertCachedLength(ExcelSheetBase sheet, int column) throws SQLException {
		// Both loads scan the same column; first fills its ColumnMeta from the cells, and second
		// runs after the sheet has already seen the column once.
		ColumnMeta first = new ColumnMeta("n", column), second = new ColumnMeta("n", column);
		sheet.loadFromStream(first, 0, 1, null);
		sheet.loadFromStream(second, 0, 1, null);
		// The 0.00 cells give NUMERIC, and the length must be the same whether it was scanned or
		// taken from the cache.
		assertEquals(java.sql.Types.NUMERIC, second.getType());
		assertEquals(first.getLength(), second.getLength());
	}

	@Test
	void columnChangesKeepWidthsMergedRangesAndTypes() throws Exception {
		File file = new File(dir, "columns.xls");
		try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = book.createSheet("S");
			CellStyle decimals = book.createCellStyle();
			decimals.setDataFormat(book.createDataFormat().getFormat("0.00"));
			for (int i = 0; i < 5; i++) {
				// Columns A to D get width 20 and E gets width 12, and each row puts a 0.00 number
				// in E.
				sheet.setColumnWidth(i, (i < 4 ? 20 : 12) * 256);
				sheet.createRow(i).createCell(4).setCellValue(i + 0.5);
				sheet.getRow(i).getCell(4).setCellStyle(decimals);
			}
			// B2:B3 and B4:B5 are merged in column B, and C1:D1 in the first row.
			sheet.addMergedRegion(new CellRangeAddress(1, 2, 1, 1));
			sheet.addMergedRegion(new CellRangeAddress(3, 4, 1, 1));
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 2, 3));
			book.write(out);
		}
		XlsFile book = open(file);
		ExcelSheetBase sheet = book.openSheet("S", null);
		assertCachedLength(sheet, 4);
		// column B lies inside the first width entry, A..D, and holds two merged ranges; row 1 the third
		sheet.removeColumn(1);
		// Removing row 0 takes C1:D1 with it, after the column removal took both ranges in B.
		sheet.removeRow(0);
		sheet.setCellFormat(1, 30);
		book.markModified();
		book.attach(book.connection);
		book.close();
		try (HSSFWorkbook poi = new HSSFWorkbook(new FileInputStream(file))) {
			// All three merged ranges lay in the removed column or row, so none is left.
			assertEquals(0, poi.getSheet("S").getNumMergedRegions());
			// Column 1 is the former C after B was removed, and it alone must read 30.
			assertEquals(30 * 256, poi.getSheet("S").getColumnWidth(1));
		}

		File xlsx = new File(dir, "columns.xlsx");
		try (XSSFWorkbook poi = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
			XSSFSheet s = poi.createSheet("S");
			CellStyle decimals = poi.createCellStyle();
			decimals.setDataFormat(poi.createDataFormat().getFormat("0.00"));
			s.createRow(0).createCell(4).setCellValue(1.5);
			s.getRow(0).getCell(4).setCellStyle(decimals);
			s.setColumnWidth(4, 12 * 256);
			// Adds a cols entry for A to D with width 20 beside the one setColumnWidth made for E;
			// min and max count from 1.
			org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol col = s.getCTWorksheet().getColsArray(0).addNewCol();
			col.setMin(1);
			col.setMax(4);
			col.setWidth(20);
			col.setCustomWidth(true);
			poi.write(out);
		}
		BufferConfig config = config();
		// The .xlsx book is built straight from the resolved info, without FileAccess.open.
		XlsxWorkbook x = new XlsxWorkbook(FileAccess.resolve(xlsx.getPath(), config), config);
		ExcelSheetBase s = x.openSheet("S", null);
		assertCachedLength(s, 4);
		// Setting B inside the A to D entry must leave A and C at 20, so the widths read back are
		// 20, 30 and 20.
		s.setCellFormat(1, 30);
		s.reset();
		x.attach(x.connection);
		x.close();
		try (XSSFWorkbook poi = new XSSFWorkbook(new FileInputStream(xlsx))) {
			Sheet widths = poi.getSheet("S");
			// POI gives widths in 256ths of a character, hence the division.
			assertArrayEquals(new int[] { 20, 30, 20 }, new int[] { widths.getColumnWidth(0) / 256,
					widths.getColumnWidth(1) / 256, widths.getColumnWidth(2) / 256 });
		}
	}

	@Test
	void recordsAreWrittenAndReadByTheirLayout() throws Exception {
		// Two workbooks with no file, each initialised with a different value so that one
		// serializes in the biff5 layout and the other in biff8.
		BiffWorkbook biff5 = new BiffWorkbook(null), biff8 = new BiffWorkbook(null);
		biff5.initialize(1280);
		biff8.initialize(1536);
		ObjectArrayList ranges = new ObjectArrayList();
		ranges.add(new CellRange(1, 2, 3, 4));
		// One merged range serializes to 10 bytes in the biff5 layout.
		assertEquals(10, new MergedCells(ranges, 0, 1).serialize(biff5).length);
		// an older XF whose bottom border colour is 64
		byte[] xf = new byte[16];
		// 64 << 25 is 0x80000000, so only bit 31 is set, and a field read from bit 25 upward holds
		// 64.
		IntBytes.putInt(64 << 25, xf, 8, 4);
		assertEquals(64, new XfRecord(224, new ByteArrayBuffer(xf), biff5).getBorderColor(1));
		// a style XF: its parent index 0xFFF is written without changing the record
		byte[] style = new byte[20];
		// 0xFFF4 is 0xFFF shifted left by 4, with 4 in the low bits.
		IntBytes.putInt(0xFFF4, style, 4, 2);
		XfRecord read = new XfRecord(224, new ByteArrayBuffer(style), biff8), copy = new XfRecord(read);
		// Serializing returns the same 20 bytes, and the copy constructor yields an equal record.
		assertArrayEquals(style, read.serialize(biff8));
		assertEquals(copy, read);
		// FontInfo compares by content, so two built from empty font elements are equal.
		assertEquals(new FontInfo(new XmlElement("font"), null), new FontInfo(new XmlElement("font"), null));
		// Column indices count from 0: after the 26 single letters, 676 - 26 = 650 = 25 * 26 + 0
		// gives Z then A, and 701 - 26 = 675 = 25 * 26 + 25 gives ZZ.
		assertEquals("ZA", CellReferenceUtil.columnToLetters(676));
		assertEquals("ZZ", CellReferenceUtil.columnToLetters(701));
	}
}
