/*
 * Holds the workbook-level state of a BIFF5 or BIFF8 Excel stream and converts it in both
 * directions. readWorkbook parses the globals substream into fonts, formats, XF records, styles,
 * names and bound sheets. It then walks each sheet substream, pairs it in order with a bound
 * sheet, and hands that substream's records to a SheetWriter. initialize instead builds a default
 * empty workbook. Sheets and the lookup helpers for fonts, formats, XFs and date styles share
 * these lists while cells are edited. writeWorkbook compacts fonts, formats and XFs, remaps every
 * sheet to the new indexes, writes the globals records and then each sheet, and patches each bound
 * sheet record with the offset of its sheet.
 */
package com.valsalia.sql.excel;

import com.valsalia.collection.ChunkList;
import com.valsalia.concurrent.ByteRangeMap;
import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.NamedMap;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

/**
 * Call initialize or readWorkbook before any other method. Only those two create globalsBof, which
 * isBiff8 and isBiff5 read, and the lists that the other methods fill.
 */
class BiffWorkbook 
{

	/**
	 * Owning file. Sheet changes call its markModified, and getCharsetName falls back to its
	 * handle's charset.
	 */
	protected XlsFile reader;

	protected BiffWorkbook(XlsFile reader)
	{
		this.reader = reader;
	}
	
	/**
	 * Always kept 4 above segmentLimit, the size of a record header. Both values are lowered
	 * together when the version is not BIFF8.
	 */
	protected int recordLimit = 8228;

	/**
	 * A record body of exactly this length makes readRecord collect the CONTINUE records that
	 * follow it.
	 */
	protected int segmentLimit = 8224;

	/**
	 * Bound sheet records. Entry i belongs to entry i of sheets: readWorkbook pairs them by
	 * position, and openSheetByIndex and removeSheet insert into and remove from both lists at the
	 * same index.
	 */
	private ObjectArrayList boundSheets;

	private BofRecord globalsBof;

	private PairByteRecord windowSettings;

	private ApplicationNameRecord writeAccess;

	protected WindowInfoRecord window1;

	private FlagRecord backup;

	private RecordBase pageOptions;

	private FlagRecord precision;

	private FlagRecord extraFlags;

	private FlagRecord bookBool;

	private FlagRecord useSelfs;

	protected SpanRecord tabInfo;

	private ColumnRangeRecord externSheets;

	private SizedRecord drawingGroup;

	private EncryptionInfo filePass;

	private SharedStringTableRecord sharedStrings;

	private ObjectArrayList names;

	private NamedMap nameIndex;

	private FlagRecord dateMode;

	private PaletteRecord palette;

	private ObjectArrayList fonts;

	private ObjectArrayList formats;

	private IntObjectMap formatsByIndex;

	/**
	 * Equals the 21 XF records that initialize adds, and the number of leading entries that
	 * remapIndexes never merges.
	 */
	private static final int RESERVED_XF_COUNT = 21;

	private ObjectArrayList extendedFormats;

	/**
	 * Set once getDateFormatIndex has filled dateFormatIndexes. remapIndexes clears it because
	 * compaction moves XF positions.
	 */
	private boolean indexesComputed;

	private static final int NONE_INDEX = 0;
	private static final int DATE_INDEX = 1;
	private static final int TIME_INDEX = 2;
	private static final int DATETIME_INDEX = 3;
	/**
	 * Cached XF positions, one per value kind, addressed by the four *_INDEX constants. After a
	 * scan the NONE_INDEX slot is always 0.
	 */
	private int dateFormatIndexes[] = new int[4];
	
	private ObjectArrayList styles;

	private ObjectArrayList supBooks;

	private ObjectArrayList definedNames;

	private BinaryRecord codeName;

	private ObjectArrayList sheets;

	/**
	 * Set when the globals contain a record of type 211. writeWorkbook then writes a
	 * PlaceholderRecord.
	 */
	private boolean interfaceFlag;

	/**
	 * Highest object id read from the sheets, skipping objects of type 5. nextObjectId hands out
	 * numbers above it.
	 */
	private int maxObjectId;

	private boolean structureProtected;

	private RecordBase codePage;

	/**
	 * resetState runs first so the lists exist before fonts, XFs and styles are added. globalsBof
	 * must be assigned before isBiff8 is called, because both version checks read it.
	 */
	protected void initialize(int bofVersion) throws SQLException
	{
		resetState();
		globalsBof = new BofRecord(bofVersion, 5);
		// For any version other than BIFF8 the limits become 2084 and 2080, which keeps the 4-byte
		// gap between them.
		if (!isBiff8())
		{
			recordLimit = 2084;
			segmentLimit = 2080;
		}
		windowSettings = new PairByteRecord(0, 0);
		// The code page value depends only on the version. It is stored through setCodePage, which
		// is the first source getCharsetName consults.
		int codePageValue;
		if (isBiff8())
			codePageValue = 1200;
		else
			codePageValue = 1252;
		setCodePage(new RecordBase(66, (short)codePageValue));
		window1 = new WindowInfoRecord();
		backup = new FlagRecord(64, false);
		pageOptions = new RecordBase(141, (short)0);
		setDateMode(new FlagRecord(34, false));
		precision = new FlagRecord(14, true);
		extraFlags = new FlagRecord(439, false);
		bookBool = new FlagRecord(218, false);
		// These four fonts fill list positions 0 to 3, which are font indexes 0 to 3. The next
		// font added becomes index 5, because getFont and findOrAddFont skip index 4.
		addFont(new FontRecord("Arial", 10, (byte)0, (byte)1));
		addFont(new FontRecord("Times New Roman", 10, (byte)0, (byte)1));
		addFont(new FontRecord("Courier New", 10, (byte)0, (byte)1));
		addFont(new FontRecord("Tahoma", 10, (byte)0, (byte)1));
		// Adds 21 XF records, arguments in the order font, format, parent. The first 15 use parent
		// 65525, the sixteenth uses parent 1, and the last five use font 1 with formats 9, 44, 42,
		// 43 and 41.
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)0, 64, this));
		addExtendedFormat(new XfRecord(1, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(1, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(2, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(2, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 65525, false, (byte)0, (byte)-12, 64, this));
		addExtendedFormat(new XfRecord(0, 0, 1, false, (byte)0, (byte)0, 64, this));
		addExtendedFormat(new XfRecord(1, 9, 65525, false, (byte)0, (byte)-8, 64, this));
		addExtendedFormat(new XfRecord(1, 44, 65525, false, (byte)0, (byte)-8, 64, this));
		addExtendedFormat(new XfRecord(1, 42, 65525, false, (byte)0, (byte)-8, 64, this));
		addExtendedFormat(new XfRecord(1, 43, 65525, false, (byte)0, (byte)-8, 64, this));
		addExtendedFormat(new XfRecord(1, 41, 65525, false, (byte)0, (byte)-8, 64, this));
		// Style records point at XF positions 16 to 20 and 0. remapIndexes rewrites their xfIndex
		// when the XFs are compacted.
		styles.add(new CellFormatRecord(16, (byte)5));
		styles.add(new CellFormatRecord(0, (byte)0));
		styles.add(new CellFormatRecord(17, (byte)4));
		styles.add(new CellFormatRecord(18, (byte)7));
		styles.add(new CellFormatRecord(19, (byte)3));
		styles.add(new CellFormatRecord(20, (byte)6));
		// The palette is made only for BIFF5. useSelfs and the shared string table are made only
		// for BIFF8, and writeWorkbook writes them only for BIFF8.
		if (isBiff5())
			palette = new PaletteRecord();
		if (isBiff8())
		{
			useSelfs = new FlagRecord(352, true);
		}
		tabInfo = new SpanRecord(1, 1);
		if (isBiff8())
			sharedStrings = new SharedStringTableRecord();
	}

	/**
	 * Keeps only text-type or formula bound sheet records. readWorkbook pairs sheet substreams
	 * with the kept entries in their order.
	 */
	private void addBoundSheet(BiffStringRecord sheet)
	{
		if (sheet.isTextType() || sheet.isFormula())
			boundSheets.add(sheet);
	}

	private BiffStringRecord getBoundSheet(int index)
	{
		return (BiffStringRecord)boundSheets.get(index);
	}

	/**
	 * Created lazily, so a new workbook still has a write-access record when writeWorkbook asks
	 * for one.
	 */
	protected ApplicationNameRecord getWriteAccess()
	{
		if (writeAccess == null)
			writeAccess = new ApplicationNameRecord();
		return writeAccess;
	}

	protected SizedRecord getDrawingGroup()
	{
		return drawingGroup;
	}

	protected StringTable getSharedStrings()
	{
		return sharedStrings.strings;
	}

	/**
	 * Each name is appended to the ordered list that writeWorkbook writes and also indexed by its
	 * name for getNameRecord.
	 */
	private void addName(NameRecord name)
	{
		names.add(name);
		nameIndex.put(name.getName(), name);
	}

	protected NameRecord getNameRecord(String name)
	{
		return (NameRecord)nameIndex.get(name);
	}

	private void setDateMode(FlagRecord mode)
	{
		dateMode = mode;
	}

	/**
	 * Both conversions pass the enabled flag of the date mode record: the one read from the
	 * globals, or false for a workbook built by initialize.
	 */
	protected Date toDate(double number)
	{
		return CellValues.excelNumberToDate(number, dateMode.enabled);
	}

	protected double toExcelDate(java.util.Date date)
	{
		return CellValues.dateToExcelNumber(date, dateMode.enabled);
	}

	private void addFont(FontRecord font)
	{
		fonts.add(font);
	}

	/**
	 * Example: index 3 reads list position 3, and index 5 reads list position 4.
	 */
	protected FontRecord getFont(int index)
	{
		// font index 4 is not stored, so later indexes are shifted by one
		if (index > 4)
			index--;
		return (FontRecord)fonts.get(index);
	}

	/**
	 * Builds a candidate record and reuses an equal stored font found by indexOf; otherwise it
	 * appends the candidate. Example: with 6 stored fonts and no match, the font lands at position
	 * 6 and index 7 is returned.
	 */
	protected int findOrAddFont(String fontName, int height, boolean isBold, int italic, int strikeout, int outline, int shadow, byte subSuperType)
	{
		FontRecord font = new FontRecord(fontName, height, isBold, false, italic, strikeout, outline, shadow, subSuperType, FontConstants.charsetCode(getCharsetName()));
		int r = fonts.indexOf(font);
		if (r < 0)
		{
			fonts.add(font);
			r = fonts.size() - 1;
		}
		// font index 4 is not stored, so list positions from 4 on are one index higher
		return r < 4 ? r : r + 1;
	}

	/**
	 * Rebuilds the font list with duplicates merged and returns a map from old font index to new
	 * font index. The first four fonts are kept as they are. From position 4 on, a font equal to
	 * one already kept reuses that entry. Example: stored [A,B,C,D,E,A] maps index 5 to 5 and
	 * index 6 to 0.
	 */
	private IntIntMap compactFonts()
	{
		IntIntMap mapping = new IntIntMap(fonts.size());
		ObjectArrayList compacted = new ObjectArrayList(fonts.size());
		int i;
		for (i = 0; i < 4; i++)
		{
			compacted.add((FontRecord)fonts.get(i));
			mapping.put(i, i);
		}

		for (i = 4; i < fonts.size(); i++)
		{
			int idx = i + 1;
			FontRecord font = (FontRecord)fonts.get(i);
			int r = compacted.indexOf(font);
			if (r < 0)
			{
				compacted.add(font);
				// After the add, the list size equals the new position plus one, which is the font
				// index for any position from 4 on.
				mapping.put(idx, compacted.size());
			} else
			if (r < 4)
				mapping.put(idx, r);
			else
				mapping.put(idx, r + 1);
		}

		fonts = compacted;
		return mapping;
	}

	private void addFormat(FormatRecord format) throws SQLException
	{
		// Any format index above 441 is rejected before the record is stored. Nothing is added in
		// that case.
		if (format.formatIndex > 441)
			throw SQLState.SQLException("Format records exceeds Excel maximum limitation.", 139264);
		formats.add(format);
		formatsByIndex.put(format.formatIndex, format);
	}

	/**
	 * Takes the format text from the format record whose index matches the cell's formatRef. If
	 * none is found, or the cell's format is still null, applyDefaultFormat is called with
	 * getLocale, which returns null here.
	 */
	protected void resolveFormat(CellRefRecord cellRef)
	{
		FormatRecord format = (FormatRecord)formatsByIndex.get(cellRef.formatRef);
		if (format != null)
			cellRef.setFormat(format.text);
		if (cellRef.format == null)
			CellRefRecord.applyDefaultFormat(cellRef, getLocale());
	}

	/**
	 * Keeps formats with index below 164 in their order, with no merging. Formats from 164 up are
	 * deduplicated by equals and renumbered from 164; only those are entered in the returned map.
	 * Example: indexes 5, 170, 200, 180, where 200 equals 170, map 170 and 200 to 164 and 180 to
	 * 165.
	 */
	private IntIntMap compactFormats()
	{
		IntIntMap mapping = new IntIntMap(formats.size());
		ObjectArrayList compacted = new ObjectArrayList(formats.size());
		int i;
		for (i = 0; i < formats.size(); i++)
		{
			FormatRecord format = (FormatRecord)formats.get(i);
			if (format.formatIndex < 164)
				compacted.add(format);
		}

		int firstCustom = compacted.size();
		for (i = 0; i < formats.size(); i++)
		{
			FormatRecord format = (FormatRecord)formats.get(i);
			if (format.formatIndex >= 164)
			{
				int r = compacted.indexOf(format);
				if (r < 0)
				{
					r = compacted.size();
					compacted.add(format);
				}
				// r counts from firstCustom, so subtracting firstCustom makes the first custom
				// entry 164 however many built-in formats were kept.
				mapping.put(format.formatIndex, 164 + r - firstCustom);
			}
		}

		formats = compacted;
		return mapping;
	}

	/**
	 * Appends with no deduplication. readWorkbook relies on this so XF positions match their order
	 * in the stream.
	 */
	protected void addExtendedFormat(XfRecord format) throws SQLException
	{
		extendedFormats.add(format);
	}

	protected XfRecord getExtendedFormat(int index)
	{
		return (XfRecord)extendedFormats.get(index);
	}

	protected int indexOfExtendedFormat(XfRecord format)
	{
		return extendedFormats.indexOf(format);
	}

	protected int getDefaultDateFormatIndex()
	{
		return getDateFormatIndex(null);
	}
	
	/**
	 * On the first call after a reset, scans the XFs for date styles and caches one position per
	 * value kind. It then picks a slot by the value's class. A kind with no matching XF, and any
	 * non-Date value including null, gives 0.
	 */
	protected int getDateFormatIndex(Object value)
	{
		if (!indexesComputed)
		{
			indexesComputed = true;
			for(int i=0;i<dateFormatIndexes.length;i++)
			{
				dateFormatIndexes[i] = -1;
			}
			
			// XFs with a nonzero wrapFlag or a non-date format are skipped.
			for (int i = 0; i < extendedFormats.size(); i++)
			{
				XfRecord xf = (XfRecord)extendedFormats.get(i);
				if (xf.wrapFlag != 0 || !xf.indexes.isDateFormat())
					continue;
				// First pass: each XF fills at most one empty slot. Formats 14 or 15 go to the
				// date slot, 18, 19 or 21 to the time slot, and 22 to the datetime slot.
				if (dateFormatIndexes[1] < 0 && (xf.indexes.formatRef == 14 || xf.indexes.formatRef == 15))
					dateFormatIndexes[1] = i;
				else
				if (dateFormatIndexes[2] < 0 && (xf.indexes.formatRef == 18 || xf.indexes.formatRef == 19 || xf.indexes.formatRef == 21))
					dateFormatIndexes[2] = i;
				else if (dateFormatIndexes[3] < 0 && xf.indexes.formatRef == 22)
					dateFormatIndexes[3] = i;
				
				// Second pass: an XF using font 0 with format 14, 21 or 22 overrides the slot, so
				// the last such XF in the list wins.
				if (xf.indexes.fontRef == 0 && xf.indexes.formatRef == 14)
					dateFormatIndexes[1] = i;
				else if (xf.indexes.fontRef == 0 && xf.indexes.formatRef == 21)
					dateFormatIndexes[2] = i;
				else if (xf.indexes.fontRef == 0 && xf.indexes.formatRef == 22)
					dateFormatIndexes[3] = i;
			}
			for(int i=0;i<dateFormatIndexes.length;i++)
			{
				if (dateFormatIndexes[i] < 0)
					dateFormatIndexes[i] = 0;
			}
		}
		
		
		// Timestamp is tested before the other java.sql classes. Timestamp and plain
		// java.util.Date both take the datetime slot; java.sql.Date takes the date slot and
		// java.sql.Time the time slot.
		if (value instanceof java.util.Date) {
			if (value instanceof java.sql.Timestamp) 
			{
				return dateFormatIndexes[DATETIME_INDEX];
			} else if (value instanceof java.sql.Date) 
			{
				return dateFormatIndexes[DATE_INDEX];
			} else if (value instanceof java.sql.Time) 
			{
				return dateFormatIndexes[TIME_INDEX];
			}else
			{
				return dateFormatIndexes[DATETIME_INDEX];
			}
			
		} else
		{
			return dateFormatIndexes[NONE_INDEX];
		}
	}

	/**
	 * When no cached XF exists for a Date value, appends one that uses font 0 with format 14
	 * (java.sql.Date), 21 (java.sql.Time) or 22 (anything else), and stores its position in the
	 * matching slot.
	 */
	protected int getOrCreateDateFormatIndex(Object value) throws SQLException
	{
		int index = getDateFormatIndex(value);
		if (index == 0 && value instanceof java.util.Date)
		{
			XfRecord dateXf;
			if (value instanceof java.sql.Date)
				dateXf = new XfRecord(0, 14, 1, false, (byte)0, (byte)0, 64, this);
			else if (value instanceof java.sql.Time)
				dateXf = new XfRecord(0, 21, 1, false, (byte)0, (byte)0, 64, this);
			else
				dateXf = new XfRecord(0, 22, 1, false, (byte)0, (byte)0, 64, this);
			dateXf.generated = true;
			// The expected position is the old list size. If the record is not found there after
			// addExtendedFormat, it is looked up with indexOf instead.
			index = extendedFormats.size();
			addExtendedFormat(dateXf);
			if (extendedFormats.get(index) != dateXf)
				index = indexOfExtendedFormat(dateXf);
			if (value instanceof java.sql.Date)
				dateFormatIndexes[DATE_INDEX] = index;
			else if (value instanceof java.sql.Time)
				dateFormatIndexes[TIME_INDEX] = index;
			else
				dateFormatIndexes[DATETIME_INDEX] = index;
		}
		return index;
	}

	/**
	 * True when the XF uses format 0 or 14 and its font matches font 0 in height and name,
	 * ignoring case. Font 0 itself always passes.
	 */
	protected boolean isDefaultDateStyle(XfRecord xf)
	{
		if (xf.indexes.formatRef != 0 && xf.indexes.formatRef != 14)
			return false;
		if (xf.indexes.fontRef > 0)
		{
			FontRecord font0 = getFont(0);
			FontRecord fontRef = getFont(xf.indexes.fontRef);
			if (font0.height != fontRef.height || !font0.getFontName().equalsIgnoreCase(fontRef.getFontName()))
				return false;
		}
		return true;
	}

	/**
	 * Returns the position of an equal existing XF, or appends the new one. Repeated calls with
	 * the same arguments therefore share one entry.
	 */
	protected int findOrAddExtendedFormat(int fontIndex, int formatIndex, int parentIndex, boolean isLocked, byte shade, byte alignment, int wrapText)
	{
		XfRecord xf = new XfRecord(fontIndex, formatIndex, parentIndex, isLocked, shade, alignment, wrapText, this);
		int r = extendedFormats.indexOf(xf);
		if (r < 0)
		{
			extendedFormats.add(xf);
			r = extendedFormats.size() - 1;
		}
		return r;
	}

	private void addStyle(CellFormatRecord style) throws SQLException
	{
		styles.add(style);
	}

	/**
	 * Rewrites each XF's custom format and font references through the given maps, then compacts
	 * the XF list. It returns a map from old XF position to new position, which the caller passes
	 * on to the sheets.
	 */
	protected IntIntMap remapIndexes(IntIntMap fontMap, IntIntMap formatMap)
	{
		Object map = null;
		for (int i = 0; i < extendedFormats.size(); i++)
		{
			XfRecord xf = (XfRecord)extendedFormats.get(i);
			// Only custom formats are remapped, because compactFormats puts only indexes from 164
			// up into formatMap.
			if (xf.indexes.formatRef >= 164)
				xf.indexes.formatRef = formatMap.get(xf.indexes.formatRef);
			xf.indexes.fontRef = fontMap.get(xf.indexes.fontRef);
		}

		IntIntMap mapping = new IntIntMap(extendedFormats.size());
		ObjectArrayList compacted = new ObjectArrayList(extendedFormats.size());
		for (int i = 0; i < extendedFormats.size(); i++)
		{
			XfRecord xf = (XfRecord)extendedFormats.get(i);
			int r = compacted.indexOf(xf);
			// The first 21 entries are always kept at their own position even when equal to an
			// earlier one. Later duplicates map to the first equal entry. Example: if position 30
			// equals position 25, 30 maps to wherever 25 went.
			if (r < 0 || compacted.size() < 21)
			{
				compacted.add(xf);
				mapping.put(i, compacted.size() - 1);
			} else
			{
				mapping.put(i, r);
			}
		}

		if (compacted.size() < 21)
		{
			int min = Math.min(21, extendedFormats.size());
			for (int i = compacted.size(); i < min; i++)
			{
				compacted.add(extendedFormats.get(i));
				mapping.put(i, i);
			}

		}
		for (int i = 0; i < extendedFormats.size(); i++)
		{
			XfRecord xf = (XfRecord)extendedFormats.get(i);
			// For XFs whose wrapFlag is 0, the rotation field holds an XF position and is remapped
			// like one. Kept records are the same objects as those in compacted, so the update
			// reaches them.
			if (xf.wrapFlag == 0)
				xf.rotation = mapping.get(xf.rotation);
		}

		extendedFormats = compacted;
		// XF positions have moved, so the date slots are rebuilt on the next getDateFormatIndex
		// call.
		indexesComputed = false;
		for (int i = 0; i < styles.size(); i++)
		{
			CellFormatRecord style = (CellFormatRecord)styles.get(i);
			style.xfIndex = mapping.get(style.xfIndex);
		}

		return mapping;
	}

	private void addSupBook(SupBook supBook) throws SQLException
	{
		supBooks.add(supBook);
	}

	protected SupBook getLastSupBook() throws SQLException
	{
		// An empty list throws instead of returning null.
		int index = supBooks.size() - 1;
		if (index < 0)
			throw SQLState.SQLException("Failed to find supbook record for .", 139264);
		else
			return (SupBook)supBooks.get(index);
	}

	private void addDefinedName(StringRecord name) throws SQLException
	{
		definedNames.add(name);
	}

	private void insertSheet(int index, ExcelSheetBase sheet) throws SQLException
	{
		sheets.insert(index, sheet);
	}

	protected void removeSheet(ExcelSheetBase sheet) throws SQLException
	{
		// The sheet's position in sheets is also its position in boundSheets. The file is marked
		// modified even when the sheet is not found.
		int index = sheets.indexOf(sheet);
		if (index >= 0)
		{
			boundSheets.removeAt(index);
			sheets.removeAt(index);
		}
		reader.markModified();
	}

	protected SheetWriter getSheet(int index)
	{
		return (SheetWriter)sheets.get(index);
	}

	protected int getSheetCount()
	{
		return sheets.size();
	}

	protected ExcelSheetBase findSheet(String sheetName, String charsetName)
	{
		// A trailing '$' is stripped, and a sheet named exactly that way is then matched ignoring
		// case. The length check keeps an empty name from reaching charAt(-1).
		if (sheetName.length() > 0 && sheetName.charAt(sheetName.length() - 1) == '$')
			sheetName = sheetName.substring(0, sheetName.length() - 1);
		for (int i = 0; i < getSheetCount(); i++)
		{
			SheetWriter sheet = getSheet(i);
			if (sheetName.equalsIgnoreCase(sheet.lookupString(charsetName)))
				return sheet;
		}

		return null;
	}

	protected String[] getSheetNames(String charsetName)
	{
		String names[] = new String[getSheetCount()];
		for (int i = 0; i < getSheetCount(); i++)
			names[i] = getSheet(i).lookupString(charsetName);

		return names;
	}

	protected int nextObjectId()
	{
		// Pre-increment: with maxObjectId at 7 this returns 8, and the next call returns 9.
		return ++maxObjectId;
	}

	protected boolean isBiff8()
	{
		return globalsBof.version == 1536;
	}

	protected boolean isBiff5()
	{
		return globalsBof.version == 1280;
	}

	/**
	 * The code page record wins. Without one, the reader's handle charset is used, and with
	 * neither, null is returned.
	 */
	protected String getCharsetName()
	{
		if (codePage != null)
			return CodePage.charsetName(codePage.shortValue);
		else if (reader.handle != null)
			return reader.handle.charsetName;
		else
			return null;
	}

	protected void setCodePage(RecordBase codePage)
	{
		this.codePage = codePage;
	}

	protected Locale getLocale()
	{
		return null;
	}


	private int peekRecordType(RecordBuffer buffer, XlsFile dataSource, ByteRangeMap dataCache) throws SQLException
	{
		// Reads only the 2-byte id into the start of the current buffer and leaves position
		// unchanged. When fewer than 4 bytes remain it returns 65535, which no caller's loop
		// matches, so those loops stop at the end of the data.
		if (buffer.position + 4 > dataCache.size())
			return 65535;
		
		// read record id
		dataSource.readEntryBytes(buffer.position, buffer.buffer.getBuffer(), 0, 2, dataCache);
		return IntBytes.readInt(buffer.buffer.getBuffer(), 0, 2);
	}

	/**
	 * Reads one record at buffer.position and advances position past it. Full-size and TXO records
	 * also absorb the CONTINUE records after them. The record id then chooses the record class.
	 * Returns null when no full header remains.
	 */
	private synchronized BaseRecord readRecord(RecordBuffer buffer, XlsFile dataSource, ByteRangeMap dataCache) throws SQLException
	{
		if (buffer.position + 4 > dataCache.size())
			return null;
		
		// read record id and length
		dataSource.readEntryBytes(buffer.position, buffer.buffer.getBuffer(), 0, 4, dataCache); 
		int recordId = IntBytes.readInt(buffer.buffer.getBuffer(), 0, 2);
		int recordLength = IntBytes.readInt(buffer.buffer.getBuffer(), 2, 2);
		
		// adjust the buffer and read record data
		if(dataSource.readEntryBytes(buffer.position+4, buffer.buffer.reserve(recordLength), 0, recordLength, dataCache) != recordLength)
			throw SQLState.SQLException("An invalid record.", 139264);
		buffer.buffer.setSize(recordLength);
		
		// buffer.position is the read position in the stream. It advances past the 4-byte
		// header (2-byte id, 2-byte length) and the body before any continuation is read.
		buffer.position += 4+recordLength;
		ByteArrayBuffer data = buffer.buffer;
		ChunkList chunks = null;
		
		// a full-size record, and a TXO (438) whose text always follows it, is followed by CONTINUE
		// (60) records that carry the rest of its data
		if(recordLength == segmentLimit || recordId == 438)
		{
			// A fresh buffer is installed before peeking or recursing. Nested reads then fill the
			// new buffer, and data keeps this record's bytes.
			buffer.buffer = new ByteArrayBuffer(1024);
			switch(recordId)
			{
				default:
					// For most records, each CONTINUE body is serialized and appended to data, so
					// the record sees one joined body.
					while(peekRecordType(buffer, dataSource, dataCache) == 60)
						data.write(((ExtendedCellRecord)readRecord(buffer, dataSource, dataCache)).serialize(this));
					break;
					
				case 252:
				case 438:
					// For ids 252 and 438, the continuation bodies are kept as separate chunks and
					// passed to the record constructor alongside the first body.
					chunks = new ChunkList(16);
					while(peekRecordType(buffer, dataSource, dataCache) == 60)
						chunks.add(((ExtendedCellRecord)readRecord(buffer, dataSource, dataCache)).serialize(this));
					break;
					
				// A full-size CONTINUE record reached recursively collects nothing itself; its
				// caller's loop picks up the ones that follow.
				case 60: break;
			}
		}
		
		BaseRecord record;
		switch (recordId) {
		case 0:
			// A type-0 record with a 10-byte body is built as a DimensionsRecord of type 512, so
			// readWorkbook handles it with the other 512 records.
			if (data.size() == 10)
			{
				record = new DimensionsRecord(512, data);
				break;
			}
			record = new BinaryPayloadRecord(recordId, data);
			break;

		case 6:
		case 1030:
			// Ids 6 and 1030 both become type 6, so the sheet loop needs only one case.
			record = new FormulaCellRecord(6, data, this);
			break;

		case 9:
		case 521:
		case 1033:
		case 2057:
			record = new BofRecord(recordId, data);
			break;

		case 10:
			record = new FixedBytesRecord(recordId);
			break;

		case 12:
		case 13:
		case 15:
		case 66:
		case 85:
		case 141:
			record = new RecordBase(recordId, data);
			break;

		case 14:
		case 17:
		case 18:
		case 25:
		case 34:
		case 42:
		case 43:
		case 64:
		case 95:
		case 99:
		case 130:
		case 131:
		case 132:
		case 218:
		case 221:
		case 352:
		case 439:
			record = new FlagRecord(recordId, data);
			break;

		case 16:
		case 38:
		case 39:
		case 40:
		case 41:
			record = new NumberRecord(recordId, data);
			break;

		case 19:
			record = new PasswordRecord(recordId, data);
			break;

		case 20:
		case 21:
		case 519:
			record = new TextRecord(recordId, data, this);
			break;

		case 23:
			record = new ColumnRangeRecord(recordId, data, this);
			break;

		case 24:
			record = new NameRecord(recordId, data, this);
			break;

		case 26:
			record = new PageBreaksRecord(recordId, data, this);
			break;

		case 27:
			record = new IndexListRecord(recordId, data, this);
			break;

		case 28:
			record = new NoteRecord(recordId, data, this);
			// In BIFF5, note text can span several NOTE records. The first holds {total length,
			// bytes}, and following type-28 records are appended until that length is reached; the
			// bytes are then decoded with the workbook charset. Records with row 65535 are left as
			// they are.
			if(isBiff5())
			{
				NoteRecord txo = (NoteRecord)record;
				if(txo.text instanceof Object[] && txo.row != 65535)
				{
					int length = ((Number)((Object[])txo.text)[0]).intValue();
					ByteArrayBuffer textBytes = new ByteArrayBuffer(1024);
					textBytes.write((byte[])((Object[])txo.text)[1]);
					while(textBytes.size() < length && peekRecordType(buffer, dataSource, dataCache) == 28)
						textBytes.write((byte[])((Object[])((NoteRecord)(readRecord(buffer, dataSource, dataCache))).text)[1]);
					txo.text = StringCodec.decode(textBytes.getBuffer(), 0, textBytes.size(), getCharsetName());
				}
			}
			break;

		case 29:
			record = new SelectionRecord(recordId, data);
			break;

		case 35:
			record = new StringRecord(recordId, data, this);
			break;

		case 47:
			record = new EncryptionInfo(recordId, data, this);
			break;

		case 49:
			record = new FontRecord(recordId, data, this);
			break;

		case 60:
			record = new ExtendedCellRecord(recordId, data);
			break;

		case 61:
			record = new WindowInfoRecord(recordId, data);
			break;

		case 65:
			record = new PaneRecord(recordId, data);
			break;

		case 77:
			record = new StandardRecord(recordId, data);
			break;

		case 92:
			record = new ApplicationNameRecord(recordId, data, this);
			break;

		case 93:
			record = new ObjectRecord(recordId, data);
			((ObjectRecord)record).position = buffer.position+-(4+recordLength);
			break;

		case 125:
			record = new ColumnInfo(recordId, data);
			break;

		case 126:
		case 638:
			// Ids 126 and 638 both become type 638.
			record = new RkRecord(638, data, this);
			break;

		case 128:
			record = new DimensionRecord(recordId, data);
			break;

		case 129:
			record = new BitFlagRecord(recordId, data);
			break;

		case 133:
			record = new BiffStringRecord(recordId, data, this);
			((BiffStringRecord)record).position = buffer.position+-(4+recordLength);
			break;

		case 140:
			record = new SpanRecord(recordId, data);
			break;

		case 146:
			record = new PaletteRecord(recordId, data);
			break;

		case 160:
			record = new ZoomScaleRecord(recordId, data);
			break;

		case 161:
			record = new PageSetupRecord(recordId, data, this);
			break;

		case 189:
			record = new MulRkRecord(recordId, data);
			break;

		case 190:
			record = new IndexRecord(recordId, data);
			break;

		case 193:
			record = new PairByteRecord(recordId, data);
			break;

		case 214:
			record = new ExternalNameRecord(recordId, data, this);
			break;

		case 215:
			record = new BreakRecord(recordId, data);
			break;

		case 224:
			record = new XfRecord(recordId, data, this);
			break;

		case 229:
			record = new MergedCells(recordId, data);
			break;

		case 235:
			record = new SizedRecord(recordId, data);
			break;

		case 236:
			record = new DrawingContainerRecord(recordId, data);
			((DrawingContainerRecord)record).offset = buffer.position+-(4+recordLength);
			break;

		case 239:
			record = new CellRangeListRecord(recordId, data);
			break;

		case 252:
			record = new SharedStringTableRecord(recordId, data.toByteArray(), chunks);
			break;

		case 253:
			record = new SharedStringRecord(recordId, data, this);
			break;

		case 255:
			record = new IndexTableRecord(recordId, data);
			break;

		case 430:
			record = new SupBook(recordId, data);
			break;

		case 434:
			record = new BiffRangeRecord(recordId, data, this);
			break;

		case 438:
			record = new TextObjectRecord(recordId, data.toByteArray(), chunks);
			break;

		case 440:
			record = new CommentRecord(recordId, data, this);
			break;

		case 442:
			record = new BinaryRecord(recordId, data);
			break;

		case 446:
			record = new HeaderFooterRecord(recordId, data, this);
			break;

		case 512:
			record = new DimensionsRecord(recordId, data);
			break;

		case 513:
			record = new BlankCell(recordId, data);
			break;

		case 515:
			record = new NumberCell(recordId, data, this);
			break;

		case 516:
			record = new StringCell(recordId, data, this);
			break;

		case 517:
			record = new BoolErrCell(recordId, data);
			break;

		case 520:
			record = new ColumnInfoRecord(recordId, data);
			break;

		case 523:
			record = new RowIndexRecord(recordId, data, this);
			((RowIndexRecord)record).position = buffer.position+-(4+recordLength);
			break;

		case 549:
			record = new RowColumnRecord(recordId, data);
			break;

		case 574:
			record = new SheetViewRecord(recordId, data, this);
			break;

		case 659:
			record = new CellFormatRecord(recordId, data, this);
			break;

		case 1054:
			record = new FormatRecord(recordId, data, this);
			break;

		case 1212:
			record = new FilteredCellRecord(1212, data, this);
			break;

		default:
			record = new BinaryPayloadRecord(recordId, data);
			break;
		}
		
		return record;
	}


	/**
	 * Clears every list and flag filled while reading. globalsBof, the record limits, the code
	 * page and the date mode are not touched here.
	 */
	private void resetState()
	{
		boundSheets = new ObjectArrayList();
		names = new ObjectArrayList();
		nameIndex = new NamedMap(20, true);
		fonts = new ObjectArrayList();
		formats = new ObjectArrayList();
		formatsByIndex = new IntObjectMap();
		extendedFormats = new ObjectArrayList();
		indexesComputed = false;
		styles = new ObjectArrayList();
		supBooks = new ObjectArrayList();
		sheets = new ObjectArrayList();
		sharedStrings = null;
		structureProtected = false;
		interfaceFlag = false;
		definedNames = new ObjectArrayList();
	}

	/**
	 * Reads the globals substream until its BOF and EOF records balance, then reads sheet
	 * substreams until the data ends or every bound sheet has a sheet.
	 */
	protected void readWorkbook(XlsFile dataSource, ByteRangeMap dataCache) throws SQLException
	{
		RecordBuffer buffer = new RecordBuffer();
		BaseRecord record = readRecord(buffer, dataSource, dataCache);
		if (record instanceof BofRecord)
		{
			globalsBof = (BofRecord)record;
			// The first record must be a BOF of id 2057 with version 1536 or 1280 and flags 5;
			// otherwise an exception is thrown.
			if (record.recordType != 2057)
				throw SQLState.SQLException("It doesn't support BIFF2, BIFF3, and BIFF4.", 40960);
			if (globalsBof.version != 1536 && globalsBof.version != 1280)
				throw SQLState.SQLException("It doesn't support BIFF2, BIFF3, BIFF4, and BIFF5.", 40960);
			if (globalsBof.flags != 5)
				throw SQLState.SQLException("Failed to find Workbook globals.", 139264);
			// The limits must be set before the next readRecord, because segmentLimit decides
			// whether continuations are collected.
			if (!isBiff8())
			{
				recordLimit = 2084;
				segmentLimit = 2080;
			}
			resetState();
			// Nested BOF records (2057) raise the count and EOF records (10) lower it, so the loop
			// ends at the EOF that closes the globals.
			for (int localBofCount = 1; localBofCount > 0;)
			{
				record = readRecord(buffer, dataSource, dataCache);
				if (record == null)
					throw SQLState.SQLException("Failed to find EOF record finally.", 139264);
				switch (record.recordType)
				{
				case 10:
					localBofCount--;
					break;

				case 14:
					precision = (FlagRecord)record;
					break;

				case 18:
					structureProtected = ((FlagRecord)record).enabled;
					break;

				case 23:
					externSheets = (ColumnRangeRecord)record;
					break;

				case 24:
					addName((NameRecord)record);
					break;

				case 34:
					setDateMode((FlagRecord)record);
					break;

				case 35:
					addDefinedName((StringRecord)record);
					break;

				case 47:
					filePass = (EncryptionInfo)record;
					// The encryption record is stored, but reading always stops here with an
					// exception.
					throw SQLState.SQLException("Workbook is password protected.", 40960);

				case 49:
					addFont((FontRecord)record);
					break;

				case 61:
					window1 = (WindowInfoRecord)record;
					break;

				case 64:
					backup = (FlagRecord)record;
					break;

				case 66:
					setCodePage((RecordBase)record);
					break;

				case 92:
					writeAccess = (ApplicationNameRecord)record;
					break;

				case 133:
					addBoundSheet((BiffStringRecord)record);
					break;

				case 140:
					tabInfo = (SpanRecord)record;
					break;

				case 141:
					pageOptions = (RecordBase)record;
					break;

				case 146:
					palette = (PaletteRecord)record;
					break;

				case 193:
					windowSettings = (PairByteRecord)record;
					break;

				case 211:
					interfaceFlag = true;
					break;

				case 218:
					bookBool = (FlagRecord)record;
					break;

				case 224:
					addExtendedFormat((XfRecord)record);
					break;

				case 235:
					drawingGroup = (SizedRecord)record;
					break;

				case 252:
					sharedStrings = (SharedStringTableRecord)record;
					break;

				case 352:
					useSelfs = (FlagRecord)record;
					break;

				case 430:
					addSupBook((SupBook)record);
					break;

				case 439:
					extraFlags = (FlagRecord)record;
					break;

				case 442:
					codeName = (BinaryRecord)record;
					break;

				case 659:
					addStyle((CellFormatRecord)record);
					break;

				case 1054:
					addFormat((FormatRecord)record);
					break;

				case 2057:
					localBofCount++;
					break;

				default:
					break;
				}
			}

			// localSheetCount tracks BOF/EOF nesting inside sheet substreams. Records are routed
			// to sheet only while it is non-null.
			int localSheetCount = 0;
			SheetWriter sheet = null;
			do
			{
				if ((record = readRecord(buffer, dataSource, dataCache)) == null)
					break;
				// At the EOF closing a top-level substream, reading stops if every bound sheet
				// already has a sheet. Otherwise records are skipped up to the next BofRecord or
				// the end of the data.
				if (record.recordType == 10 && --localSheetCount == 0)
				{
					if (getSheetCount() == boundSheets.size())
						break;
					for (; !((record = readRecord(buffer, dataSource, dataCache)) instanceof BofRecord) && record != null;);
					if (record == null)
						break;
				}
				if (record.recordType == 2057)
				{
					localSheetCount++;
					BofRecord bof = (BofRecord)record;
					if (bof.version != 1536 && bof.version != 1280)
						throw SQLState.SQLException("It doesn't support BIFF2, BIFF3, and BIFF4.", 40960);
					// A top-level BOF first notifies the previous sheet's listeners. It then
					// starts a new sheet only for flags 16 or 32 and only while unpaired bound
					// sheets remain; any other substream sets sheet to null so its records are
					// ignored. A nested BOF with flags 16 is rejected.
					if (localSheetCount == 1)
					{
						if (sheet != null)
							sheet.notifyListeners();
						if (bof.flags != 16 && bof.flags != 32)
							sheet = null;
						else
						if (getSheetCount() < boundSheets.size())
						{
							BiffStringRecord boundSheet = getBoundSheet(getSheetCount());
							sheet = new SheetWriter(this, boundSheet, bof);
							insertSheet(getSheetCount(), sheet);
						} else
						{
							sheet = null;
						}
					} else
					if (bof.flags == 16)
						throw SQLState.SQLException("Shet can't contain another sheet.", 139264);
				}
				if (sheet != null && record != null)
					switch (record.recordType)
					{
					case 6:
					{
						FormulaCellRecord formula = (FormulaCellRecord)record;
						// a string result is stored in a following STRING (519) record; the records
						// read on to find it are read again after it, as a shared formula may come first
						int next = buffer.position;
						// Up to five records are read to find the string result. The rewind below
						// makes every one of them go through the main loop as well.
						if (formula.getValueType() == 12)
							for (int i = 0; i < 5; i++)
							{
								BaseRecord r = readRecord(buffer, dataSource, dataCache);
								if (r != null && r.recordType == 519)
								{
									formula.setValue(((TextRecord)r).text);
									break;
								}
							}
						// Restores the stream position saved before the search.
						buffer.position = next;

						sheet.putCell(formula.getFirstIndex(), formula.getLastIndex(), formula);
						sheet.addFormula(formula);
						break;
					}

					case 12:
						sheet.setCalcCount((RecordBase)record);
						break;

					case 13:
						sheet.setCalcMode((RecordBase)record);
						break;

					case 15:
						sheet.setRefMode((RecordBase)record);
						break;

					case 16:
						sheet.setDelta((NumberRecord)record);
						break;

					case 17:
						sheet.setIteration((FlagRecord)record);
						break;

					case 18:
						sheet.setProtect((FlagRecord)record);
						break;

					case 19:
						sheet.setPassword((PasswordRecord)record);
						break;

					case 20:
						sheet.setHeader((TextRecord)record);
						break;

					case 21:
						sheet.setFooter((TextRecord)record);
						break;

					case 26:
						sheet.setVerticalPageBreaks((PageBreaksRecord)record);
						break;

					case 27:
						sheet.setHorizontalPageBreaks((IndexListRecord)record);
						break;

					case 28:
						sheet.addComment((NoteRecord)record);
						break;

					case 38:
					case 39:
					case 40:
					case 41:
						sheet.setMargin((NumberRecord)record);
						break;

					case 42:
						sheet.setPrintHeaders((FlagRecord)record);
						break;

					case 43:
						sheet.setPrintGridlines((FlagRecord)record);
						break;

					case 65:
						sheet.setPane((PaneRecord)record);
						break;

					case 77:
						sheet.setPrinterSettings((StandardRecord)record);
						break;

					case 85:
						sheet.setDefaultColumnWidth((RecordBase)record);
						break;

					case 93:
					{
						ObjectRecord objectRecord = (ObjectRecord)record;
						DrawingContainerRecord drawing = null;
						TextObjectRecord strings = null;
						switch (objectRecord.getObjectType())
						{
						// Objects of type 7 or 25 take the drawing (236) and text (438) records
						// that immediately follow them. For other types those stay null, and the
						// following records are handled by the main loop.
						case 7:
						case 25:
							if (peekRecordType(buffer, dataSource, dataCache) == 236)
								drawing = (DrawingContainerRecord)readRecord(buffer, dataSource, dataCache);
							if (peekRecordType(buffer, dataSource, dataCache) == 438)
								strings = (TextObjectRecord)readRecord(buffer, dataSource, dataCache);
							break;
						default:
							break;
						}

						sheet.addObject(new Object[] {
								objectRecord, drawing, strings
						});
						if (objectRecord.getObjectType() != 5 && objectRecord.objectId > maxObjectId)
							maxObjectId = objectRecord.objectId;
						break;
					}

					case 95:
						sheet.setSaveRecalc((FlagRecord)record);
						break;

					case 125:
						sheet.addColumn((ColumnInfo)record);
						break;

					case 128:
						sheet.setGuts((DimensionRecord)record);
						break;

					case 129:
						sheet.setSheetOptions((BitFlagRecord)record);
						break;

					case 130:
						sheet.setGridSet((FlagRecord)record);
						break;

					case 131:
					case 132:
						sheet.setCentering((FlagRecord)record);
						break;

					case 160:
						sheet.setZoom((ZoomScaleRecord)record);
						break;

					case 161:
						sheet.setPageSetup((PageSetupRecord)record);
						break;

					case 189:
					{
						MulRkRecord mulRkRecord = (MulRkRecord)record;
						int columnCount = mulRkRecord.getCount();
						for (int i = 0; i < columnCount; i++)
						{
							// Each packed value is decoded with its own XF index, and one holder
							// per column is stored, starting at firstColumn.
							SerializableIntHolder value = new SerializableIntHolder(RkRecord.toValue(mulRkRecord.getRawValue(i), mulRkRecord.getXfIndex(i), this), mulRkRecord.getXfIndex(i));
							sheet.putCell(mulRkRecord.row, mulRkRecord.firstColumn + i, value);
						}
						break;
					}

					case 190:
					{
						IndexRecord indexRecord = (IndexRecord)record;
						int blankCount = indexRecord.getCount();
						for (int i = 0; i < blankCount; i++)
							sheet.putCell(indexRecord.getRow(), indexRecord.getFirstColumn() + i, new SerializableIntHolder(null, indexRecord.getXfIndex(i)));

						break;
					}

					case 214:
					case 253:
					case 513:
					case 515:
					case 516:
					case 517:
					case 638:
					{
						// These record types are all stored whole as a cell at their own index
						// pair.
						RowRangeRecord indexed = (RowRangeRecord)record;
						sheet.putCell(indexed.getFirstIndex(), indexed.getLastIndex(), indexed);
						break;
					}

					case 229:
						sheet.addMergedCells((MergedCells)record);
						break;

					case 236:
						sheet.addDrawing((DrawingContainerRecord)record);
						break;

					case 239:
						sheet.setPhonetic((CellRangeListRecord)record);
						break;

					case 434:
						sheet.setValidations((BiffRangeRecord)record);
						break;

					case 440:
						sheet.addCommentRecord((CommentRecord)record);
						break;

					case 442:
						sheet.setCodeName((BinaryRecord)record);
						break;

					case 446:
						sheet.addValidation((HeaderFooterRecord)record);
						break;

					case 512:
						// Only dimensions at the top nesting level are applied, so a nested
						// substream cannot replace the sheet's own.
						if (localSheetCount == 1)
							sheet.setDimensions((DimensionsRecord)record);
						break;

					case 520:
					{
						ColumnInfoRecord rowRecord = (ColumnInfoRecord)record;
						// The row record is stored under its firstCol value.
						sheet.putRow(rowRecord.firstCol, rowRecord);
						break;
					}

					case 549:
						sheet.setDefaultRowHeight((RowColumnRecord)record);
						break;

					case 574:
						sheet.setWindow2((SheetViewRecord)record);
						break;

					case 1212:
						sheet.addSharedFormula((FilteredCellRecord)record);
						break;

					default:
						break;
					}

			} while (true);
			// The last sheet read has not met another top-level BOF, so it is notified here.
			if (sheet != null)
				sheet.notifyListeners();
			return;
		} else
		{
			throw SQLState.SQLException("Failed to find BOF record first.", 139264);
		}
	}

	/**
	 * The order is fixed: range formats are applied, then fonts and formats are compacted, then
	 * XFs are compacted with those maps, then the sheets are remapped with all three maps. Only
	 * after that are the globals and sheets written.
	 */
	protected void writeWorkbook(ByteArrayBuffer out) throws SQLException
	{
		// A workbook with no sheets gets one named "Sheet1" before anything is written.
		if (getSheetCount() == 0)
			openSheetByIndex(0, "Sheet1");
		// Range formats are applied before compaction so any XFs they add are compacted and
		// remapped too.
		for (int i = 0; i < getSheetCount(); i++)
			getSheet(i).applyRangeFormats();

		IntIntMap fontMap = compactFonts();
		IntIntMap formatMap = compactFormats();
		IntIntMap xfMap = remapIndexes(fontMap, formatMap);
		for (int i = 0; i < getSheetCount(); i++)
			getSheet(i).remapIndexes(xfMap, fontMap, formatMap);

		globalsBof.writeRecord(out, this);
		new CodePageRecord().writeRecord(out, this);
		windowSettings.writeRecord(out, this);
		if (isBiff5())
		{
			new FixedBytesRecord(191).writeRecord(out, this);
			new FixedBytesRecord(192).writeRecord(out, this);
		}
		new FixedBytesRecord(226).writeRecord(out, this);
		getWriteAccess().writeRecord(out, this);
		codePage.writeRecord(out, this);
		if (isBiff8())
		{
			new RecordBase(353, (short)0).writeRecord(out, this);
			new SequentialIndexRecord(getSheetCount()).writeRecord(out, this);
		}
		if (interfaceFlag)
			new PlaceholderRecord().writeRecord(out, this);
		if (codeName != null)
			codeName.writeRecord(out, this);
		new RecordBase(156, (short)14).writeRecord(out, this);
		new FlagRecord(25, false).writeRecord(out, this);
		new FlagRecord(18, structureProtected).writeRecord(out, this);
		new PasswordRecord(null, getCharsetName()).writeRecord(out, this);
		if (isBiff8())
		{
			new FlagRecord(431, false).writeRecord(out, this);
			new FlagRecord(444, false).writeRecord(out, this);
		}
		window1.writeRecord(out, this);
		backup.writeRecord(out, this);
		pageOptions.writeRecord(out, this);
		dateMode.writeRecord(out, this);
		precision.writeRecord(out, this);
		extraFlags.writeRecord(out, this);
		bookBool.writeRecord(out, this);
		// Fonts, formats, XFs and styles are written in their compacted order, so list positions
		// match the remapped indexes.
		for (int i = 0; i < fonts.size(); i++)
			((FontRecord)fonts.get(i)).writeRecord(out, this);

		for (int i = 0; i < formats.size(); i++)
			((FormatRecord)formats.get(i)).writeRecord(out, this);

		for (int i = 0; i < extendedFormats.size(); i++)
			((XfRecord)extendedFormats.get(i)).writeRecord(out, this);

		for (int i = 0; i < styles.size(); i++)
			((CellFormatRecord)styles.get(i)).writeRecord(out, this);

		if (palette != null)
			palette.writeRecord(out, this);
		if (isBiff8())
			useSelfs.writeRecord(out, this);
		// Each bound sheet's output offset is recorded here. Its sheet offset is not known until
		// the globals have been written, so it is patched in later.
		for (int i = 0; i < boundSheets.size(); i++)
		{
			BiffStringRecord sheet = (BiffStringRecord)boundSheets.get(i);
			sheet.position = out.size();
			sheet.writeRecord(out, this);
		}

		if (!isBiff5())
			tabInfo.writeRecord(out, this);
		int i = 0;
		// SupBooks read before the add-in one keep their place before it, as the external sheets count them.
		int first = 0;
		// Searches for the first compressed defined name. If there is one, the internal and
		// external SupBooks before the first add-in are written when externSheets exists, then an
		// empty SupBook, then every compressed name from that point.
		do
		{
			if (i >= definedNames.size())
				break;
			if (((StringRecord)definedNames.get(i)).compressed)
			{
				for (; externSheets != null && first < supBooks.size(); first++)
				{
					SupBook sup = (SupBook)supBooks.get(first);
					if (sup.kind == SupBook.KIND_ADDIN)
						break;
					if (sup.kind == SupBook.KIND_INTERNAL || sup.kind == SupBook.KIND_EXTERNAL)
						sup.writeRecord(out, this);
				}
				(new SupBook()).writeRecord(out, this);
				for (int j = i; j < definedNames.size(); j++)
				{
					StringRecord name = (StringRecord)definedNames.get(j);
					if (name.compressed)
						name.writeRecord(out, this);
				}

				break;
			}
			i++;
		} while (true);
		// SupBooks from first onward are written after the names, skipping those of the add-in
		// kind, and then the external sheet record.
		if (externSheets != null)
		{
			for (int j = first; j < supBooks.size(); j++)
			{
				SupBook sup = (SupBook)supBooks.get(j);
				if (sup.kind == SupBook.KIND_INTERNAL || sup.kind == SupBook.KIND_EXTERNAL)
					sup.writeRecord(out, this);
			}

			externSheets.writeRecord(out, this);
		}
		for (int j = 0; j < names.size(); j++)
			((NameRecord)names.get(j)).writeRecord(out, this);

		if (drawingGroup != null)
			drawingGroup.writeRecord(out, this);
		if (isBiff8())
			sharedStrings.writeTable(out, this);
		(new FixedBytesRecord(10)).writeRecord(out, this);
		// make sure at least one sheet is marked active
		int activeCount = 0;
		// activeCount acts as a flag. If no sheet view is active, sheet 0 is made active before
		// the sheets are written.
		for (int k = 0; k < getSheetCount(); k++)
			if (getSheet(k).getSheetView().isActive())
				activeCount = 1;

		if (activeCount == 0)
			getSheet(0).getSheetView().setActive(true);
		for (int j = 0; j < getSheetCount(); j++)
		{
			BiffStringRecord curBoundSheet = (BiffStringRecord)boundSheets.get(j);
			curBoundSheet.sheetOffset = out.size();
			// Writes this sheet's start offset into the bound sheet record 4 bytes past its start,
			// just after the header.
			out.setInt(curBoundSheet.position + 4, curBoundSheet.sheetOffset);
			getSheet(j).writeSheet(out);
		}

	}

	protected SheetWriter openSheetByIndex(int index, String sheetName) throws SQLException
	{
		// An index past the end appends the sheet, and the count check applies only in that case.
		// An index of 0 or below inserts at the front. Example: with 3 sheets, index 9 becomes 3
		// and index -2 becomes 0.
		if (index > boundSheets.size())
		{
			index = boundSheets.size();
			if (index >= 65536)
				throw SQLState.SQLException("A workbook can't have more than 65536 sheets.", 139264);
		} else if (index <= 0)
		{
			index = 0;
		}
		// New sheets use flags 16, one of the two values readWorkbook accepts as a sheet.
		BofRecord bof = new BofRecord(globalsBof.version, 16);
		BiffStringRecord boundSheet = new BiffStringRecord((byte)0, false, sheetName);
		boundSheets.insert(index, boundSheet);
		SheetWriter sheet = new SheetWriter(this, boundSheet, bof);
		insertSheet(index, sheet);
		// Existing external sheet ranges are expanded for a sheet inserted at this index.
		if (externSheets != null)
			externSheets.expandRanges(index);
		// When the first SupBook is the internal kind, its count is set to the new number of
		// sheets.
		if (supBooks != null && supBooks.size() > 0)
		{
			SupBook sup = (SupBook)supBooks.get(0);
			if (sup.kind == SupBook.KIND_INTERNAL)
				sup.count = getSheetCount();
		}
		reader.markModified();
		return sheet;
	}

}
