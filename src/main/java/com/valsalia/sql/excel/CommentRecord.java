/*
 * Parses and writes a link record tied to a cell range. The buffer constructor reads the range, a
 * flags word, optional location and display strings, and a target that ends up as a URL, a File or
 * a String. The other constructor derives the link type and flags from a target object. serialize
 * writes fields in the same order and at the same offsets that the buffer constructor reads them,
 * so the two must be changed together. The row and column insert and remove calls only shift the
 * stored range.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.StringCodec;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

class CommentRecord extends ContinuableRecord implements BorderSideWriter
{
	/**
	 * Range the record applies to. It is shifted in place by the four BorderSideWriter methods
	 * below.
	 */
	protected CellRange header;

	/**
	 * Bit set that decides which optional sections follow. 0x14 means a location string is
	 * present, 0x80 a display name, 0x100 a UNC target; the low bits 1, 2 and 8 choose the other
	 * target kinds.
	 */
	private int flags;
	/**
	 * Holds one of the LINK_ constants. It stays 0 when the parsed flags match none of them, and
	 * then target is the empty string.
	 */
	private int linkType;
	private Object target;
	private String location;
	private String displayName;

	private static final int LINK_URL = 1;
	private static final int LINK_FILE = 2;
	private static final int LINK_UNC = 3;
	private static final int LINK_OTHER = 4;

	//
	// 本行之下的方法实现 BorderSideWriter 接口
	//

	public void rowInserted(int index)
	{
		header.rowInserted(index);
	}

	public void columnInserted(int index)
	{
		header.columnInserted(index);
	}

	public void rowRemoved(int index)
	{
		header.rowRemoved(index);
	}

	public void columnRemoved(int index)
	{
		header.columnRemoved(index);
	}


	/**
	 * Parses fields at fixed offsets from the start of the buffer and advances idx through each
	 * section. The order must match serialize exactly.
	 */
	protected CommentRecord(final int recType, final ByteArrayBuffer reader, final BiffWorkbook workbook)
	{
		super(recType);

		int idx = 0;
		final int row_min = reader.getInt(idx, 2);
		idx += 2;

		final int row_max = reader.getInt(idx, 2);
		idx += 2;

		final int col_min = reader.getInt(idx, 2);
		idx += 2;

		final int col_max = reader.getInt(idx, 2);
		idx += 2;

		// CellRange takes (firstRow, firstColumn, lastRow, lastColumn), whereas the buffer stores
		// both row bounds first and then both column bounds.
		header = new CellRange(row_min, col_min, row_max, col_max);

		// Skips the 8 range bytes, the 16-byte block and the 4-byte int that serialize writes as
		// 2, which lands on the flags at offset 28.
		idx = 28;

		this.flags = reader.getInt(idx, 4);
		idx += 4;


		if ((flags & 0x14) != 0)
		{
			final int count = reader.getInt(idx, 4);
			idx += 4;

			// The count includes the terminator, which serialize writes as location.length() + 1,
			// so count * 2 bytes are consumed.
			location = CellValues.readUnicodeChars(reader.getBuffer(), idx, count * 2, true);
			idx += count * 2;
		}

		if ((flags & 0x80) != 0)
		{
			final int len = reader.getInt(idx, 4);
			idx += 4;

			displayName = CellValues.readUnicodeChars(reader.getBuffer(), idx, len * 2, true);
			idx += len * 2;
		}

		// The UNC bit is checked first because serialize sets it together with the low bits 3.
		if ((flags & 0x100) != 0)
			linkType = LINK_UNC;
		else if ((flags & 3) == 3)
		{
			// Looks at the first byte of the following 16-byte block. serialize starts the file
			// block with 0x03 and the URL block with -32, which is (byte) 0xE0.
			final int signature = reader.getByte(idx); // 数据项类型

			if (signature == 0x03)
				linkType = LINK_FILE;
			else // 0xE0
				linkType = LINK_URL;
		}
		else if ((flags & 1) != 0)
		{
			if (reader.getByte(idx) == (byte) 0xE0)
				linkType = LINK_URL;
			else
				linkType = LINK_FILE;
		}
		else if ((flags & 8) != 0)
			linkType = LINK_OTHER;
		else
			target = "";


		if (linkType == LINK_URL)
		{
			// Skips the 16-byte block before the length.
			idx += 16;

			final int targetLength = reader.getInt(idx, 4);
			idx += 4;

			final String s = CellValues.readUnicodeChars(reader.getBuffer(), idx, targetLength - 24, true);

			try
			{
				target = new URL(s);
			}
			catch (MalformedURLException en)
			{
				// A string the URL constructor rejects becomes a UNC string if it starts with two
				// backslashes, and a File otherwise. linkType is updated to match.
				if (s.startsWith("\\\\"))
				{
					target = s;
					linkType = LINK_UNC;
				}
				else
				{
					target = new File(s);
					linkType = LINK_FILE;
				}
			}
		}
		else if (linkType == LINK_FILE)
		{
			idx += 16;

			// Each back-step becomes one "..\\" prefix on the rebuilt path.
			final int backsteps = reader.getInt(idx, 2);
			idx += 2;

			final int filePathLength = reader.getInt(idx, 4);
			idx += 4;

			// The length includes a terminating zero byte. Only length - 1 bytes are decoded, but
			// the full length is skipped.
			final String filePath = StringCodec.decode(reader.getBuffer(), idx, filePathLength - 1, "ISO8859_1");
			idx += filePathLength;

			final StringBuffer fileName = new StringBuffer();
			for (int b = 0; b < backsteps; b++)
				fileName.append("..\\");
			fileName.append(filePath);

			target = new File(fileName.toString());

			// Skips the 24-byte block that serialize writes after the path.
			idx += 24;

			final int len = reader.getInt(idx, 4);
			idx += 4;
			if (len > 0)
			{
				final int count = reader.getInt(idx, 4);
				idx += 4;

				idx += 2;
				CellValues.readUnicodeChars(reader.getBuffer(), idx, count, false);
			}
		}
		else if (linkType == LINK_UNC)
		{
			final int unicodeLength = reader.getInt(idx, 4);
			idx += 4;

			target = CellValues.readUnicodeChars(reader.getBuffer(), idx, unicodeLength * 2, true);
		}
		else if (linkType == LINK_OTHER)
		{
			final int unicodeLength = reader.getInt(idx, 4);
			idx += 4;

			target = CellValues.readUnicodeChars(reader.getBuffer(), idx, unicodeLength * 2, true);
		}
	}

	protected CommentRecord(final CellRange header, final Object target, final String location)
	{
		// Passes 0x01B8, which equals BaseRecord.RECORD_TYPE_01B8.
		super(0x01B8);

		this.header = header;
		this.target = target;
		this.location = location;

		// Order matters: a File whose text starts with two backslashes is classed as UNC, not
		// FILE. Any other object becomes LINK_OTHER. A null target fails at toString.
		if (target instanceof URL)
			linkType = LINK_URL;
		else if (target.toString().startsWith("\\\\"))
			linkType = LINK_UNC;
		else if (target instanceof File)
			linkType = LINK_FILE;
		else
			linkType = LINK_OTHER;

		this.flags = 0;

		if (linkType == LINK_URL)
		{
			flags = 3;
			if (location != null)
				flags |= 0x14;
		}
		else if (linkType == LINK_FILE)
		{
			flags = 1;
			final String s = target.toString();

			// Only a path starting with "." but not with a slash gets flags 1 without 0x02. For
			// example, "..\\a.xls" gives 1, while "a.xls" or "\\a.xls" gives 3.
			if (s.startsWith("/") || s.startsWith("\\"))
				flags |= 0x02;
			else if (!s.startsWith("."))
				flags |= 0x02;

			if (location != null)
				flags |= 0x14;
		}
		else if (linkType == LINK_OTHER)
		{
			flags = 8;
		}
		else if (linkType == LINK_UNC)
		{
			// Sets bit 0x100, which the buffer constructor tests before the low bits, together
			// with 3.
			flags = 3 | 0x100;
		}
	}

	public String toString()
	{
		return target.toString();
	}

	/**
	 * Builds the record body in a growing buffer in the same order the buffer constructor reads:
	 * range, fixed block, the int 2, flags, optional strings, then the target section for
	 * linkType.
	 */
	protected byte[] serialize(final BiffWorkbook workbook)
	{
		final ByteArrayBuffer bos = new ByteArrayBuffer(256);

		bos.writeShort(header.firstRow);
		bos.writeShort(header.lastRow);
		bos.writeShort(header.firstColumn);
		bos.writeShort(header.lastColumn);

		// Fixed 16 bytes. The buffer constructor skips them by jumping to offset 28.
		bos.write(new byte[]{
				-48, -55, -22, 121, -7, -70, -50, 17, -116, -126, 0, -86, 0, 75, -87, 11});

		bos.writeInt(2);
		bos.writeInt(flags);

		if ((flags & 0x14) != 0)
		{
			bos.writeInt(location.length() + 1);
			CellValues.writeUtf16String(bos, location);
			bos.writeByte((byte) 0); // 字符串结束符, 需要 2 个字节
			bos.writeByte((byte) 0);
		}

		if ((flags & 0x80) != 0)
		{
			bos.writeInt(displayName.length() + 1);
			CellValues.writeUtf16String(bos, displayName);
			bos.writeByte((byte) 0); // 字符串结束符, 需要 2 个字节
			bos.writeByte((byte) 0);
		}


		if (linkType == LINK_URL)
		{
			final String targetUrl = target.toString();

			bos.write(new byte[]{
					-32, -55, -22, 121, -7, -70, -50, 17, -116, -126, 0, -86, 0, 75, -87, 11});

			// Counts the UTF-16 characters plus their 2-byte terminator, plus the 24 bytes of url2
			// that follow. The reader subtracts 24 again.
			final int byteCount = ((targetUrl.length() + 1) * 2) + 24;

			bos.writeInt(byteCount);

			CellValues.writeUtf16String(bos, targetUrl);
			bos.writeByte((byte) 0);
			bos.writeByte((byte) 0);
			final byte[] url2 = new byte[]{
					121, 88, -127, -12, 59, 29,
					127, 72, -81, 44, -126, 93, -60, -123, 39, 99, 0, 0, 0, 0,
					-91, -85, 0, 0};

			bos.write(url2);
		}
		else if (linkType == LINK_FILE)
		{
			final File path = (File) target;

			// Index 0 is the leaf name and higher indexes move toward the root, so the joining
			// loop below walks backwards.
			final ObjectArrayList fileNamePieces = new ObjectArrayList(); // 各级文件夹的名字
			final ObjectArrayList fileNamePieces2 = new ObjectArrayList(); // 各级文件夹的 8.3 短文件名
			fileNamePieces.add(path.getName());
			fileNamePieces2.add(toShortFileName(path.getName()));

			File parent = path.getParentFile();
			while (parent != null)
			{
				fileNamePieces.add(parent.getName());
				fileNamePieces2.add(toShortFileName(parent.getName()));

				parent = parent.getParentFile();
			}

			// Strips leading ".." names, which sit at the root end of the lists, and counts them.
			// For example, File("../../x.xls") yields the names ["x.xls", "..", ".."], giving
			// steps = 2 and leaving ["x.xls"]. The leaf is always added, so the lists are never
			// empty when the loop starts.
			int steps = 0; // 链接的文件向上退回的步数

			{
				boolean stop = false;
				int sidx = fileNamePieces.size() - 1;
				do
				{
					if (fileNamePieces.get(sidx).equals(".."))
					{
						steps++;
						fileNamePieces.removeAt(sidx);
						fileNamePieces2.removeAt(sidx);
					}
					else
						stop = true;
					sidx--;
				}
				while (!stop && sidx >= 0);

			}


			final StringBuffer filePath = new StringBuffer();
			final StringBuffer filePath2 = new StringBuffer();

			// A drive prefix is written only for letters other than C or c.
			if (path.getPath().length() > 1 && path.getPath().charAt(1) == ':')
			{
				char c = path.getPath().charAt(0);
				if (c != 'C' && c != 'c')
				{
					filePath.append(c).append(':');
					filePath2.append(c).append(':');
				}
			}

			for (int fi = fileNamePieces.size() - 1; fi >= 0; fi--)
			{
				filePath.append((String) fileNamePieces.get(fi));
				filePath2.append((String) fileNamePieces2.get(fi));

				if (fi != 0)
				{
					filePath.append("\\");
					filePath2.append("\\");
				}
			}

			final String fullPath = filePath.toString();
			filePath2.toString();

			byte[] url = new byte[]{
					(byte) 0x03, (byte) 0x03, (byte) 0, (byte) 0,
					(byte) 0, (byte) 0, (byte) 0, (byte) 0,
					(byte) 0xC0, (byte) 0, (byte) 0, (byte) 0,
					(byte) 0, (byte) 0, (byte) 0, (byte) 0x46};

			bos.write(url);
			bos.writeShort(steps);

			// Writes a provisional length, then overwrites it with the bytes actually written
			// after it, so the value matches what the reader skips. For example, "a.xls" gives 5
			// bytes plus the zero byte, so 6 is written.
			final int lengthPos = bos.size();
			bos.writeInt(fullPath.length() + 1);
			bos.write(StringCodec.encode(fullPath, "ISO8859_1"));
			bos.writeByte((byte) 0);
			// 用实际写入的字节数改写长度
			bos.setInt(lengthPos, bos.size() - lengthPos - 4);

			url = new byte[24];
			url[0x00] = (byte) 0xFF;
			url[0x01] = (byte) 0xFF;
			url[0x02] = (byte) 0xAD;
			url[0x03] = (byte) 0xDE;
			bos.write(url);

			// A zero here makes the reader skip its optional trailing section.
			bos.writeInt(0);
		}
		else if (linkType == LINK_OTHER)
		{
			// Same layout as location: a count that includes the terminator, UTF-16 characters,
			// then two zero bytes. The reader consumes count * 2 bytes.
			final String targetName = target.toString();
			bos.writeInt(targetName.length() + 1);
			CellValues.writeUtf16String(bos, targetName);
			bos.writeByte((byte) 0);
			bos.writeByte((byte) 0);
		}
		else if (linkType == LINK_UNC)
		{
			final String pathUNC = target.toString();
			bos.writeInt(pathUNC.length() + 1);
			CellValues.writeUtf16String(bos, pathUNC);
			bos.writeByte((byte) 0);
			bos.writeByte((byte) 0);
		}

		return bos.toByteArray();
	}

	/**
	 * Builds a short name by splitting at the first '.', cutting a base longer than 8 characters
	 * to its first 6 plus "~" and the remaining length (capped at 8 characters), and keeping at
	 * most 3 extension characters. For example, "LongFileName.xlsx" becomes "LongFi~6.xls". A name
	 * with no dot gets no extension.
	 */
	private static final String toShortFileName(final String name)
	{
		int po = name.indexOf('.');

		String base = null, ext = null;

		if (po == -1)
		{
			base = name;
			ext = "";
		}
		else
		{
			base = name.substring(0, po);
			ext = name.substring(po + 1);
		}


		// name
		if (base.length() > 8)
			base = (base.substring(0, 6) + "~" + (base.length() - 6)).substring(0, 8);
		// ext 3

		final String ex3 = ext.substring(0, Math.min(3, ext.length()));

		if (ex3.length() > 0)
			return base + '.' + ex3;

		return base;
	}

}
