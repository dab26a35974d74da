package com.valsalia.sql.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * BIFF records read from the workbook stream of an .xls that Apache POI wrote, and written back.
 */
class BiffRecordTest {
	interface Reader {
		BaseRecord read(int id, ByteArrayBuffer body, BiffWorkbook workbook) throws Exception;
	}

	private static final Map<Integer, Reader> READERS = new HashMap<Integer, Reader>();
	static {
		READERS.put(0x809, (id, b, w) -> new BofRecord(id, b));
		READERS.put(49, (id, b, w) -> new FontRecord(id, b, w));
		READERS.put(1054, (id, b, w) -> new FormatRecord(id, b, w));
		READERS.put(224, (id, b, w) -> new XfRecord(id, b, w));
		READERS.put(659, (id, b, w) -> new CellFormatRecord(id, b, w));
		READERS.put(61, (id, b, w) -> new WindowInfoRecord(id, b));
		READERS.put(133, (id, b, w) -> new BiffStringRecord(id, b, w));
		READERS.put(430, (id, b, w) -> new SupBook(id, b));
		READERS.put(23, (id, b, w) -> new ColumnRangeRecord(id, b, w));
		READERS.put(512, (id, b, w) -> new DimensionsRecord(id, b));
		READERS.put(520, (id, b, w) -> new ColumnInfoRecord(id, b));
		READERS.put(515, (id, b, w) -> new NumberCell(id, b, w));
		READERS.put(517, (id, b, w) -> new BoolErrCell(id, b));
		READERS.put(513, (id, b, w) -> new BlankCell(id, b));
		READERS.put(574, (id, b, w) -> new SheetViewRecord(id, b, w));
		READERS.put(65, (id, b, w) -> new PaneRecord(id, b));
		READERS.put(29, (id, b, w) -> new SelectionRecord(id, b));
		READERS.put(229, (id, b, w) -> new MergedCells(id, b));
		READERS.put(440, (id, b, w) -> new CommentRecord(id, b, w));
		READERS.put(26, (id, b, w) -> new PageBreaksRecord(id, b, w));
		READERS.put(27, (id, b, w) -> new IndexListRecord(id, b, w));
		READERS.put(161, (id, b, w) -> new PageSetupRecord(id, b, w));
		READERS.put(35, (id, b, w) -> new StringRecord(id, b, w));
		READERS.put(24, (id, b, w) -> new NameRecord(id, b, w));
		READERS.put(214, (id, b, w) -> new ExternalNameRecord(id, b, w));
		READERS.put(236, (id, b, w) -> new DrawingContainerRecord(id, b));
	}

	/** The first body of each record type in the workbook stream. */
	private static final Map<Integer, byte[]> BODIES = new HashMap<Integer, byte[]>();

	@BeforeAll
	static void writeWorkbook() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (HSSFWorkbook book = new HSSFWorkbook()) {
			Sheet sheet = book.createSheet("Data");
			for (int i = 0; i < 4; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue(i * 1.5);
				row.createCell(1).setCellValue(i % 2 == 0);
				row.createCell(2);
			}
			sheet.addMergedRegion(new CellRangeAddress(6, 7, 1, 3));
			sheet.setRowBreak(2);
			sheet.setColumnBreak(1);
			sheet.createFreezePane(1, 1);
			Hyperlink link = book.getCreationHelper().createHyperlink(HyperlinkType.URL);
			link.setAddress("http://localhost/doc");
			sheet.getRow(1).getCell(0).setHyperlink(link);
			sheet.getRow(0).createCell(3).setCellFormula("YEARFRAC(A1,A2)");
			HSSFName name = book.createName();
			name.setNameName("One");
			name.setRefersToFormula("Data!$C$5");
			book.write(bytes);
		}
		byte[] stream;
		try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(bytes.toByteArray()));
				InputStream in = fs.createDocumentInputStream("Workbook")) {
			stream = in.readAllBytes();
		}
		for (int p = 0; p + 4 <= stream.length;) {
			int id = IntBytes.readInt(stream, p, 2);
			int length = IntBytes.readInt(stream, p + 2, 2);
			BODIES.putIfAbsent(id, Arrays.copyOfRange(stream, p + 4, p + 4 + length));
			p += 4 + length;
		}
	}

	private static BiffWorkbook newWorkbook(int version) throws Exception {
		BiffWorkbook workbook = new BiffWorkbook(null);
		workbook.initialize(version);
		return workbook;
	}

	private static byte[] writtenBack(int id, byte[] in, BiffWorkbook workbook) throws Exception {
		return body(READERS.get(id).read(id, new ByteArrayBuffer(in.clone()), workbook), workbook);
	}

	private static byte[] body(BaseRecord record, BiffWorkbook workbook) {
		ByteArrayBuffer out = new ByteArrayBuffer(64);
		((ContinuableRecord) record).writeRecord(out, workbook);
		assertEquals(record.recordType, out.getInt(0, 2));
		return Arrays.copyOfRange(out.toByteArray(), 4, out.size());
	}

	@ParameterizedTest
	@ValueSource(ints = { 0x809, 49, 1054, 224, 659, 61, 133, 430, 23, 512, 520, 515, 517, 513, 574, 65, 29, 229, 440,
			26, 27, 161, 35 })
	void recordReadFromBytesIsWrittenBackToTheSameBytes(int id) throws Exception {
		BiffWorkbook workbook = newWorkbook(1536);
		byte[] in = BODIES.get(id);
		assertNotNull(in, "record " + id);
		BaseRecord record = READERS.get(id).read(id, new ByteArrayBuffer(in.clone()), workbook);
		assertArrayEquals(in, body(record, workbook));
	}

	@Test
	void newFontHasTheAutomaticColourAndNormalWeight() throws Exception {
		byte[] font = body(new FontRecord("Arial", 10, (byte) 0, (byte) 1), newWorkbook(1536));
		assertEquals(400, IntBytes.readInt(font, 6, 2), "weight");
		assertEquals(0x7FFF, IntBytes.readInt(font, 4, 2), "colour");
	}

	@Test
	void hyperlinkKeepsRowsBeforeColumns() throws Exception {
		BiffWorkbook workbook = newWorkbook(1536);
		byte[] in = BODIES.get(440).clone();
		// rows 1 to 2, columns 3 to 4
		IntBytes.putInt(1, in, 0, 2);
		IntBytes.putInt(2, in, 2, 2);
		IntBytes.putInt(3, in, 4, 2);
		IntBytes.putInt(4, in, 6, 2);
		assertArrayEquals(in, body(new CommentRecord(440, new ByteArrayBuffer(in.clone()), workbook), workbook));
	}

	@Test
	void pageBreaksMadeForBiff5AreWrittenAsBiff8() throws Exception {
		PageBreaksRecord breaks = new PageBreaksRecord(newWorkbook(1280));
		breaks.rowIndexes.add(5);
		byte[] out = body(breaks, newWorkbook(1536));
		assertEquals(8, out.length);
		assertEquals(5, IntBytes.readInt(out, 2, 2));
		assertEquals(255, IntBytes.readInt(out, 6, 2));
	}

	@Test
	void mergedCellsKeepTheirRecordType() throws Exception {
		MergedCells merged = new MergedCells(229, new ByteArrayBuffer(BODIES.get(229).clone()));
		assertEquals(0xE5, merged.recordType);
	}

	@Test
	void olderFormatRecordsKeepTheirTexts() throws Exception {
		BiffWorkbook workbook = newWorkbook(1280);
		// external name of 200 bytes, then its formula #REF!
		byte[] external = new byte[211];
		external[6] = (byte) 200;
		Arrays.fill(external, 7, 207, (byte) 'y');
		external[207] = 2;
		external[209] = 0x1C;
		external[210] = 0x17;
		assertArrayEquals(external, writtenBack(35, external, workbook));
		// defined name "Ab" at 14, its 18-byte reference to row 5, column 201, then a 200-byte text
		byte[] name = new byte[234];
		name[3] = 2;
		name[4] = 18;
		name[13] = (byte) 200;
		name[14] = 'A';
		name[15] = 'b';
		name[16] = 0x3A;
		name[31] = 4;
		name[33] = (byte) 200;
		Arrays.fill(name, 34, name.length, (byte) 'x');
		assertArrayEquals(name, writtenBack(24, name, workbook));
		// rich text with no characters and one run
		byte[] rich = { 0, 0, 0, 0, 15, 0, 0, 0, 1, 0, 5 };
		assertArrayEquals(rich, writtenBack(214, rich, workbook));
		byte[] sheet = { 0, 0, 0, 0, 0, 0, 4, 'P', 'r', (byte) 0xE9, 'f' };
		BaseRecord bound = READERS.get(133).read(133, new ByteArrayBuffer(sheet), workbook);
		assertEquals("Pr\u00e9f", ((BiffStringRecord) bound).getString("UTF-8"));
	}

	@Test
	void definedNamesKeepTheirDefinitionsAndTexts() throws Exception {
		BiffWorkbook workbook = newWorkbook(1536);
		byte[] in = BODIES.get(24);
		// header, "One" and the reference Data!$C$5, before the four empty texts
		assertArrayEquals(in, Arrays.copyOf(writtenBack(24, in, workbook), in.length));
		// "N" with the first text "about"
		byte[] text = { 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 'N', 0, 'a', 'b', 'o', 'u', 't', 0, 0, 0 };
		assertArrayEquals(text, writtenBack(24, text, workbook));
		// "R" defined as a number, as a cell times 2, as the sum of an area, as column A with row 1 and
		// as A1 with B1:B2
		for (byte[] formula : new byte[][] { { 0x1F, 1, 2, 3, 4, 5, 6, 7, 8 }, { 0x3A, 0, 0, 4, 0, 2, 0, 0x1E, 2, 0, 0x05 },
				{ 0x3B, 0, 0, 0, 0, 4, 0, 2, 0, 2, 0, 0x19, 0x10, 0, 0 }, { 0x29, 23, 0, 0x3B, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0,
						0x3B, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0x10 },
				{ 0x29, 19, 0, 0x5A, 0, 0, 0, 0, 0, 0, 0x5B, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0x10 } }) {
			byte[] name = new byte[20 + formula.length];
			name[3] = 1;
			name[4] = (byte) formula.length;
			name[15] = 'R';
			System.arraycopy(formula, 0, name, 16, formula.length);
			assertArrayEquals(name, writtenBack(24, name, workbook));
		}
	}

	@Test
	void drawingAndExternalBookAreWrittenBackToTheSameBytes() throws Exception {
		BiffWorkbook workbook = newWorkbook(1536);
		// a shape atom of 12 bytes, then an empty client data atom
		byte[] drawing = { 2, 0, 0x0A, (byte) 0xF0, 12, 0, 0, 0, 1, 0, 0, 0, 5, 0, 0, 0, 9, 9, 9, 9, 0, 0, 0x11, (byte) 0xF0, 0, 0, 0, 0 };
		assertArrayEquals(drawing, writtenBack(236, drawing, workbook));
		// C:\dir\x.xls with sheet S
		byte[] book = { 1, 0, 12, 0, 1, 1, 0, 1, 0, 'C', 0, 'd', 0, 'i', 0, 'r', 0, 3, 0, 'x', 0, '.', 0, 'x', 0, 'l', 0, 's', 0, 1, 0, 0, 'S' };
		assertArrayEquals(book, writtenBack(430, book, workbook));
	}

	@Test
	void recordsMadeForWritingAreWrittenWhole() throws Exception {
		BiffWorkbook biff5 = newWorkbook(1280);
		ByteArrayBuffer note = new ByteArrayBuffer(16);
		new NoteRecord(1, 2, "", biff5).writeRecord(note, biff5);
		assertEquals(6, note.getInt(2, 2), "empty note keeps its length field");
		IndexListRecord breaks = new IndexListRecord(newWorkbook(1536));
		breaks.indexes.add(5);
		assertEquals(255, IntBytes.readInt(body(breaks, newWorkbook(1536)), 6, 2));
		byte[] link = body(new CommentRecord(new CellRange(0, 0, 0, 0), new File(".."), null), biff5);
		assertEquals(1, IntBytes.readInt(link, 48, 2), "steps up");
		// [MS-OFFCRYPTO] 2.3.7.1 takes the byte 0xE9 unsigned
		assertEquals((short) 0xCF98, new PasswordRecord("\u00e9", "Cp1252").shortValue);
	}
}
