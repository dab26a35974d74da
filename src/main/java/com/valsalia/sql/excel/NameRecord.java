/*
 * Parses and writes a defined-name record: a fixed 14-byte header, the name, an optional
 * definition and four trailing strings, in BIFF8 or older layout chosen by workbook.isBiff8(). The
 * constructor decodes a definition into formulaTokens only for a few token shapes and keeps most
 * others as bytes in formulaBytes. serialize rebuilds the header, writes the tokens or the stored
 * bytes, and patches the lengths into the header after the data they measure. getName maps
 * built-in names through a fixed table.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.StringCodec;

class NameRecord extends ContinuableRecord {
  private static final String[] builtinNames = {
      "Consolidate_Area",
      "Auto_Open",
      "Auto_Close",
      "Extract",
      "Database",
      "Criteria",
      "Print_Area",
      "Print_Titles",
      "Recorder",
      "Data_Form",
      "Auto_Activate",
      "Auto_Deactivate",
      "Sheet_Title",
      "_FilterDatabase"
  };
  private static final int PTG_REF_3D  = 0x3A;
  private static final int PTG_AREA_3D  = 0x3B;
  private static final int PTG_MEM_FUNC  = 0x29;
  private static final int PTG_UNION  = 0x10;
  /**
   * Read from offset 0 and written back unchanged; bit 0x20 marks a built-in name, and bits 0x0C
   * make the constructor drop the definition.
   */
  private int options; // property flags
  private byte keyboardShortcut;  // Shortcut key
  private String nameText;        // Name of the object
  /**
   * Read from offset 8; serialize writes it into both offsets 6 and 8.
   */
  private int sheetIndex = 0;
  /**
   * -1 means no parsed tokens; otherwise the leading token kind that serialize writes before the
   * tokens.
   */
  private byte formulaKind = -1;   // ptg
  /**
   * Holds RangeHeaderRecord or TypedRecord entries; serialize casts every entry to
   * RangeHeaderRecord.
   */
  private ObjectArrayList formulaTokens = new ObjectArrayList(); // ptg data structure
  private byte[] formulaBytes;    // definition of any other kind, written back as read
  protected String formulaText;   // Equivalent definition
  protected String customMenuText; // Custom menu text
  protected String descriptionText;// Description text
  protected String helpText;        // Help Text

  protected String getName() {
    if( (options & 0x20) != 0 ) {
      // An empty built-in name maps to '\0', the first table entry.
      char firstChar = ( nameText.length() == 0 ) ? '\0' : nameText.charAt(0);
      return firstChar < builtinNames.length
            ? builtinNames[firstChar]
            : ( new StringBuffer( "Builtin_" ).append( Integer.toString(firstChar,0x10) ).toString() );
    }
    else {
      return nameText;
    }
  }

  protected NameRecord( int recordId, ByteArrayBuffer input, BiffWorkbook workbook ) {
    super( recordId );
    // Header layout: options 0..1, shortcut 2, name length 3, definition length 4..5, bytes 6..7,
    // sheet index 8..9, the four trailing string lengths 10..13, name from 14.
    int pos = 0;
    options = input.getInt( pos, 2 );     // 偏移0, 长2个字节
    pos += 2;
    keyboardShortcut = input.getByte( pos++ );
    int charCount  = input.getUnsignedByte( pos++ );
    int formulaLength    = input.getInt( pos, 2 );  // size of the definition data
    pos += 2;
    
    // Bytes 6..7 are skipped here; serialize fills them with sheetIndex.
    pos += 2;
    sheetIndex = input.getInt( pos, 2 );
    pos += 2;
    int formulaTextLength = input.getUnsignedByte( pos++ );
    int customMenuLength = input.getUnsignedByte( pos++ );
    int descriptionLength = input.getUnsignedByte( pos++ );
    int helpLength    = input.getUnsignedByte( pos++ );
    int offset = pos; // 名称字符串开始位置
    if( workbook.isBiff8() ){
      nameText = CellValues.decodeString( input.getBuffer(), offset, charCount );
      // The byte span comes from stringByteLength, not charCount, because the BIFF8 length is a
      // character count, as serialize writes it.
      pos = offset+CellValues.stringByteLength( input.getBuffer(), offset, charCount );
    }
    else{
      nameText = StringCodec.decode( input.getBuffer(), offset, charCount, workbook.getCharsetName() );
      pos = offset + charCount ;
    }
    // Only three leading token kinds are parsed, 0x3A and 0x3B only as the whole definition. No
    // bytes left or option bits 0x0C zero formulaLength; any other definition is kept in
    // formulaBytes. formulaKind then stays -1.
    if( formulaLength > 0 ){
      if(pos>=input.size()){ // 长度不够
        formulaLength = 0 ;
      }
      else if( (options & 0x0C) != 0 ){
        formulaLength = 0 ;
      }
      else if( input.getByte( pos ) == PTG_REF_3D && formulaLength == ( workbook.isBiff8() ? 7 : 18 ) ){
        formulaKind = (byte)PTG_REF_3D ;
        if(workbook.isBiff8())
          formulaLength = 7 ;
        else
          formulaLength = 18 ;
      }
      else if( input.getByte( pos ) == PTG_AREA_3D && formulaLength == ( workbook.isBiff8() ? 11 : 21 ) )
        formulaKind = (byte)PTG_AREA_3D ;
      else if( input.getByte( pos ) == PTG_MEM_FUNC )
        formulaKind = (byte)PTG_MEM_FUNC ;
      else{
        formulaBytes = input.getBytes( pos, Math.min( formulaLength, input.size() - pos ) );
        pos += formulaBytes.length ;
        formulaLength = 0 ;
      }
      // Clamped so a definition length past the record end stops the loop at the last byte.
      int endPos = Math.min( pos + formulaLength, input.size() );
      // start marks the first definition byte so a 0x29 definition can be copied whole if a
      // non-area token turns up.
      int start = pos ;
      // The default case never runs with pos < endPos: formulaKind stays -1 only when
      // formulaLength is 0, or turns -1 with a jump to the end. Every other branch advances pos.
      while( pos < endPos ){
        switch( formulaKind ){  // 读取 ptg 数据结构
          case PTG_AREA_3D:
          case PTG_MEM_FUNC:
            byte operator = (byte)-1 ;
            int sheetIdx = -1 ;
            // A 0x29 definition starts with 0x29 and the 2-byte length of the areas that follow,
            // each area keeping its own leading byte; the union 0x10 after each later area is
            // skipped here and written back after it.
            if( formulaKind == PTG_MEM_FUNC ) {
              // Reading the operator consumes it only when it is 0x29 or 0x10; otherwise pos stays
              // on the area's leading byte.
              operator = input.getByte( pos );
              if( operator == PTG_MEM_FUNC || operator == PTG_UNION ) pos ++ ;
              // This break leaves only the switch, so the while loop goes on to the area after the
              // skipped 0x10.
              if( operator == PTG_UNION ) break ;
              if( operator == PTG_MEM_FUNC ) {
                // A 0x29 header cut short ends parsing at the record end, keeping any tokens
                // already read.
                if( pos + 2 > input.size() ) {
                  pos = input.size();
                  break;
                }
                sheetIdx = input.getInt( pos, 2 );
                pos += 2;
              }
            }
            // A cell or any other token but an area (0x3B, 0x5B, 0x7B) keeps the definition as read.
            if( formulaKind == PTG_MEM_FUNC && pos < endPos && ( input.getByte( pos ) & 0x9F ) != 0x1B ) {
              // Falling back drops the tokens collected so far and stores bytes start..endPos as
              // read; formulaKind -1 makes serialize write them unchanged.
              formulaBytes = input.getBytes( start, endPos - start );
              formulaTokens.clear();
              formulaKind = -1 ;
              pos = endPos ;
              break;
            }
            // An area cut short ends parsing at the record end instead of reading past it.
            if( pos + ( workbook.isBiff8() ? 11 : 21 ) > input.size() ) {
              pos = input.size();
              break;
            }
            int sheetRef,firstRow,lastRow,firstCol,lastCol;
            // BIFF8 offsets past the leading byte: sheet +1, rows +3 and +5, columns +7 and +9,
            // keeping only the low 8 bits of each column.
            if( workbook.isBiff8() ){
              sheetRef = input.getInt( pos+1, 2 );
              firstRow = input.getInt( pos+3, 2 );
              lastRow = input.getInt( pos+5, 2 );
              firstCol = input.getInt( pos+7, 2 ) & 0x0FF ;
              lastCol = input.getInt( pos+9, 2 ) & 0x0FF ;
            }
            else{
              // Older layout: sheet at +11, rows at +15 and +17, one-byte columns at +19 and +20,
              // 21 bytes in all.
              sheetRef = input.getInt( pos+11, 2 );
              firstRow = input.getInt( pos+15, 2 );
              lastRow = input.getInt( pos+17, 2 );
              firstCol = input.getUnsignedByte( pos+19 );
              lastCol = input.getUnsignedByte( pos+20 );
            }
            // 0x29 entries also keep the operator and the 2 bytes read after 0x29 in a
            // TypedRecord.
            if( formulaKind == PTG_MEM_FUNC )
              formulaTokens.add( new TypedRecord( operator, sheetIdx, sheetRef, firstRow, firstCol, lastRow, lastCol ) );
            else
              formulaTokens.add( new RangeHeaderRecord( sheetRef, firstRow, firstCol, lastRow, lastCol ) );
            pos += workbook.isBiff8() ? 11 : 21 ;
            break ;
          case PTG_REF_3D:
            int refSheet ;
            int refRow ;
            int refCol ;
            // A reference cut short ends parsing at the record end.
            if( pos + ( workbook.isBiff8() ? 7 : 18 ) > input.size() ) {
              pos = input.size();
              break;
            }
            if( workbook.isBiff8() ){
              refSheet = input.getInt( pos+1, 2 );
              refRow = input.getInt( pos+3, 2 );
              refCol = input.getInt( pos+5, 2 ) & 0x0FF ;
              pos += 7 ;
            }
            else{
              // Older reference: sheet at +11, row at +15, column byte at +17; serialize pads the
              // same gaps with zero bytes.
              refSheet = input.getInt( pos+11, 2 );
              refRow = input.getInt( pos+15, 2 );
              refCol = input.getByte( pos+17 );
              pos += 18 ;
            }
            formulaTokens.add( new RangeHeaderRecord( refSheet, refRow, refCol, refRow, refCol ) );
            break ;
          default:
            break;
        }
      }
    }
    // The trailing strings follow the definition in order formulaText, customMenuText,
    // descriptionText, helpText, with lengths taken from header bytes 10..13.
    if( workbook.isBiff8() ){
      formulaText = CellValues.decodeString( input.getBuffer(), pos, formulaTextLength );
      pos += CellValues.stringByteLength( input.getBuffer(), pos, formulaTextLength );
      customMenuText = CellValues.decodeString( input.getBuffer(), pos, customMenuLength );
      pos += CellValues.stringByteLength( input.getBuffer(), pos, customMenuLength );
      descriptionText = CellValues.decodeString( input.getBuffer(), pos, descriptionLength );
      pos += CellValues.stringByteLength( input.getBuffer(), pos, descriptionLength );
      helpText = CellValues.decodeString( input.getBuffer(), pos, helpLength );
      pos += CellValues.stringByteLength( input.getBuffer(), pos, helpLength );
    }
    else{
      // Older formats store plain charset bytes, and the lengths count bytes.
      formulaText = StringCodec.decode( input.getBuffer(), pos, formulaTextLength, workbook.getCharsetName() );
      pos += formulaTextLength;
      customMenuText = StringCodec.decode( input.getBuffer(), pos, customMenuLength, workbook.getCharsetName() );
      pos += customMenuLength;
      descriptionText = StringCodec.decode( input.getBuffer(), pos, descriptionLength, workbook.getCharsetName() );
      pos += descriptionLength;
      helpText = StringCodec.decode( input.getBuffer(), pos, helpLength, workbook.getCharsetName() );
      pos += helpLength;
    }
  }

  protected byte[] serialize( BiffWorkbook workbook ){
    ByteArrayBuffer out = new ByteArrayBuffer(128);
    // The header is built in place: options, shortcut, padding to 6, sheetIndex at 6 and 8,
    // padding to 14; bytes 3, 4..5 and 10..13 are patched once the data they measure is written.
    out.writeShort( options );
    out.writeByte( keyboardShortcut );
    out.setSize(6);
    out.writeShort( sheetIndex );
    out.writeShort( sheetIndex );
    out.setSize(14) ;
    if( workbook.isBiff8() ){
      // BIFF8 stores the character count, the same count the constructor passes to decodeString.
      out.setShort( 0x003, nameText.length() );
      CellValues.writeString( out, nameText );
    }
    else{
      out.write( StringCodec.encode( nameText, workbook.getCharsetName() ) );
      // The older layout stores the encoded byte count: "Sales" in a one-byte charset gives 5
      // bytes, size 19, so byte 3 becomes 5.
      out.setByte( 0x003, (byte)( out.size() - 14 ) );
    }

    // check if the calculation class 0x3A / 0x3B / 0x29 was used
    if( formulaKind==PTG_MEM_FUNC || formulaKind==PTG_AREA_3D || formulaKind==PTG_REF_3D ){
      // saved sits before the kind byte, so the patched length includes it: a BIFF8 reference
      // gives 1 + 2 + 2 + 2 = 7, the length the constructor accepts.
      int saved = out.size();
      out.writeByte( formulaKind );
      for( int i=0 ; i<formulaTokens.size() ; i++ ) {
        RangeHeaderRecord curr = (RangeHeaderRecord)formulaTokens.get( i );
        switch( formulaKind ) {
          case PTG_AREA_3D:
          case PTG_MEM_FUNC:
            curr.writeData( out, workbook );
            break ;
          case PTG_REF_3D:
            if( workbook.isBiff8() ) {
              out.writeShort( curr.sheetIndex );
              out.writeShort( curr.firstRow );
              out.writeShort( curr.firstColumn );
            }
            else {
              // Older reference: kind byte, 10 zero bytes, sheet, 2 zero bytes, row, column byte;
              // 1+10+2+2+2+1 = 18 matches the constructor's offsets +11, +15 and +17.
              out.setSize( out.size() + 10 ); // PTG 空十个字节
              out.writeShort( curr.sheetIndex );
              out.setSize( out.size() + 2 );
              out.writeShort( curr.firstRow );
              out.writeByte( (byte)curr.firstColumn );
            }
            break ;
          default:
            break;
        }
      }
      out.setShort( 0x004, out.size()-saved );
    }
    else if( formulaBytes != null ){
      // Stored definitions go out unchanged with their byte count in 4..5; with neither tokens nor
      // bytes, no definition bytes follow the name.
      out.write( formulaBytes );
      out.setShort( 0x004, formulaBytes.length );
    }

    // Each trailing string's length is patched into 10..13: the character count in BIFF8, the
    // encoded size otherwise. The byte cast keeps only the low 8 bits.
    int saved = out.size();
    if( workbook.isBiff8() ){
      CellValues.writeString( out, formulaText );
    }
    else{
      out.write( StringCodec.encode( formulaText, workbook.getCharsetName() ) );
    }
    out.setByte( 0x00A, (byte)( workbook.isBiff8() ? formulaText.length() : out.size() - saved ) );

    saved = out.size();
    if( workbook.isBiff8() ){
      CellValues.writeString( out, customMenuText );
    }
    else{
      out.write( StringCodec.encode( customMenuText, workbook.getCharsetName() ) );
    }
    out.setByte( 0x00B, (byte)( workbook.isBiff8() ? customMenuText.length() : out.size() - saved ) );

    saved = out.size();
    if( workbook.isBiff8() ){
      CellValues.writeString( out, descriptionText );
    }
    else{
      out.write( StringCodec.encode( descriptionText, workbook.getCharsetName() ) );
    }
    out.setByte( 0x00C, (byte)( workbook.isBiff8() ? descriptionText.length() : out.size() - saved ) );

    saved = out.size();
    if( workbook.isBiff8() ){
      CellValues.writeString( out, helpText );
    }
    else{
      out.write( StringCodec.encode( helpText, workbook.getCharsetName() ) );
    }
    out.setByte( 0x00D, (byte)( workbook.isBiff8() ? helpText.length() : out.size() - saved ) );

    return out.toByteArray();
  }
}
