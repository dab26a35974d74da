/*
 * Reads and writes a record that names one of four things: the workbook itself with a sheet count,
 * an add-in, a DDE/OLE link, or an external workbook given by an encoded path and its sheet names.
 * The kind is chosen from the body's size and leading bytes. On reading, external paths are
 * decoded from control-character marks into a backslash-separated path, and on writing they are
 * encoded again through encodePath. getSheetName reads the decoded names, so it works only for the
 * external kind.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.IntBytes;
import com.valsalia.global.ByteArrayBuffer;

class SupBook
  extends ContinuableRecord
{
  static final int KIND_UNKNOWN = 0;
  static final int KIND_INTERNAL = 1;
  static final int KIND_EXTERNAL = 2;
  static final int KIND_ADDIN = 3;
  static final int KIND_DDE_OLE = 4;
  protected int kind;
  protected int count;
  private String path;
  private String[] sheetNames;
  // control characters used inside an encoded file path
  private static byte DRIVE_MARK = 1;  private static byte ROOT_MARK = 2;  private static byte SEPARATOR_MARK = 3;  private static byte PARENT_MARK = 4;  private static byte URL_MARK = 5;
  
  protected String getSheetName(int index)
  {
    // sheetNames is filled only for the external kind; for the other kinds it is null and this
    // call throws NullPointerException.
    return sheetNames[index];
  }
  
  protected SupBook(int type, ByteArrayBuffer stream) {
    super(type);
    // A 4-byte body is internal when bytes 2 and 3 are 1 and 4, and an add-in when they are 1 and
    // 58 while bytes 0 and 1 are 1 and 0; any other 4-byte body stays KIND_UNKNOWN.
    if (stream.size() == 4) {
      if ((stream.getByte(2) == 1) && (stream.getByte(3) == 4)) {
        kind = KIND_INTERNAL;
        count = stream.getInt(0, 2);
      } else if ((stream.getByte(2) == 1) && (stream.getByte(3) == 58))
      {
        if ((stream.getByte(0) == 1) && (stream.getByte(1) == 0)) {
          kind = KIND_ADDIN;
        }
      }
    } else if ((stream.getByte(0) == 0) && (stream.getByte(1) == 0)) {
      kind = KIND_DDE_OLE;
    } else {
      kind = KIND_EXTERNAL;
      count = stream.getInt(0, 2);
      int pathLength = stream.getInt(2, 2);
      path = CellValues.decodeString(stream.getBuffer(), 4, pathLength);
      // A path whose first character is 0 is kept as it is, minus that character; otherwise the
      // first character is skipped and the rest is decoded mark by mark.
      if (path.charAt(0) == 0) {
        path = path.substring(1);
      } else {
        StringBuffer buffer = new StringBuffer();
        for (int i = 1; i < path.length(); i++) {
          char c = path.charAt(i);
          // A drive mark takes the next character as the drive letter, so the marks 1, 'C'
          // followed by "dir" give C:\dir.
          if (c == DRIVE_MARK) {
            i++;
            buffer.append(path.charAt(i));
            buffer.append(":\\");
          } else if (c == ROOT_MARK) {
            buffer.append('\\');
          } else if (c == SEPARATOR_MARK) {
            buffer.append('\\');
          } else if (c == PARENT_MARK) {
            buffer.append("..\\");
          } else {
            buffer.append(c);
          }
        }
        path = buffer.toString();
      }
      int offset = 4 + CellValues.stringByteLength(stream.getBuffer(), 4, pathLength);
      sheetNames = new String[count];
      // Each name is a 2-byte character count followed by the string, and offset moves past the
      // prefix and the string's encoded bytes, as measured by CellValues.stringByteLength.
      for (int index = 0; index < sheetNames.length; index++) {
        int nameLength = stream.getInt(offset, 2);
        sheetNames[index] = CellValues.decodeString(stream.getBuffer(), offset + 2, nameLength);offset += 2 + CellValues.stringByteLength(stream.getBuffer(), offset + 2, nameLength);
      }
    }
  }
  
  protected SupBook()
  {
    // Builds an add-in record of type 430.
    super(430);
    kind = KIND_ADDIN;
  }
  
  protected static String encodePath(String path) {
    // Paths starting with "http:" are encoded as a URL mark, then the path length as one
    // character, then the text itself.
    if (path.startsWith("http:")) {
      StringBuffer buffer = new StringBuffer();
      buffer.append((char)URL_MARK);
      buffer.append((char)path.length());
      buffer.append(path);
      return buffer.toString();
    }
    return normalizePath(path);
  }
  
  private static String normalizePath(String path)
  {
    StringBuffer buffer = new StringBuffer();
    int pos = 0;
    // A drive letter becomes a drive mark followed by the letter, and otherwise a leading slash or
    // backslash becomes a root mark; any leading separators are then skipped.
    if ((1 < path.length()) && (path.charAt(1) == ':')) {
      buffer.append((char)DRIVE_MARK);
      buffer.append(path.charAt(0));
      pos = 2;
    } else if ((pos < path.length()) && ((path.charAt(pos) == '\\') || (path.charAt(pos) == '/')))
    {
      buffer.append((char)ROOT_MARK);
    }
    while ((pos < path.length()) && ((path.charAt(pos) == '\\') || (path.charAt(pos) == '/')))
    {
      pos++;
    }
    // Splits at the nearer of '/' and '\', drops "." parts, turns ".." into a parent mark and
    // joins the parts with separator marks, so "C:\a\..\b" becomes 1, 'C', "a", 3, 4, 3, "b".
    while (pos < path.length()) {
      int slash = path.indexOf('/', pos);
      int backslash = path.indexOf('\\', pos);
      int end = 0;
      String part = null;
      if ((slash != -1) && (backslash != -1)) {
        end = Math.min(slash, backslash);
      } else if ((slash == -1) || (backslash == -1)) {
        // When only one kind of separator remains this picks it, and when neither remains it
        // yields -1, which takes the rest of the path.
        end = Math.max(slash, backslash);
      }
      if (end == -1) {
        part = path.substring(pos);
        pos = path.length();
      } else {
        part = path.substring(pos, end);
        pos = end + 1;
      }
      if (!part.equals(".")) {
        if (part.equals("..")) {
          buffer.append((char)PARENT_MARK);
        } else {
          buffer.append(part);
        }
      }
      if (pos < path.length())
      {
        buffer.append((char)SEPARATOR_MARK);
      }
    }
    return buffer.toString();
  }
  
  protected byte[] serialize(BiffWorkbook workbook)
  {
    byte[] ba;
    if (kind == KIND_INTERNAL) {
      ba = new byte[4];
      IntBytes.putInt(count, ba, 0, 2);
      ba[2] = 1;
      ba[3] = 4;
    } else if (kind == KIND_ADDIN) {
      ba = new byte[] { 1, 0, 1, 58 };
    } else if (kind == KIND_DDE_OLE) {
      ba = new byte[] { 0, 0 };
    } else {
      ByteArrayBuffer out = new ByteArrayBuffer();
      out.writeShort(count);
      // Character 1 is put in front, which is the first character the reading constructor skips
      // when it is not 0; the length written next counts that character too.
      String encoded = (char) 1 + encodePath(path);
      out.writeShort(encoded.length());
      CellValues.writeString(out, encoded);
      for (int i = 0; i < sheetNames.length; i++) {
        // Name lengths are written as character counts, the same form the constructor passes to
        // decodeString.
        out.writeShort(sheetNames[i].length());
        CellValues.writeString(out, sheetNames[i]);
      }
      ba = out.toByteArray();
    }
    return ba;
  }
}
