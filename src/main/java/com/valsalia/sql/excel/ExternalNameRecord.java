/*
 * Parses and writes a record holding an external name and a list of row and column pairs, in two
 * layouts chosen by workbook.isBiff8(). The constructor reads the name length at offset 6, then
 * the name, then the pairs; serialize writes them back after the fields from writeFields.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.StringCodec;

class ExternalNameRecord extends RowRangeRecord {
  private String name ;
  private int[] refRow ;
  private int[] refCol ;
  public Object getValue(){
    return name ;
  }

  public int getValueType() {
    return 12 ;
  }

  protected ExternalNameRecord( int recordId, ByteArrayBuffer input, BiffWorkbook workbook ){
    super( recordId, input );
    // In BIFF8 the byte span of the name comes from stringByteLength; the older path uses this
    // length directly as the byte count.
    int nameLength = input.getInt( 6, 2 );
    if( workbook.isBiff8() ){
      name = CellValues.decodeString( input.getBuffer(), 8, nameLength );
      int offset = 8 + CellValues.stringByteLength( input.getBuffer(), 8, nameLength );
      int count = offset + 2 <= input.size() ? input.getInt( offset, 2 ) : 0;
      offset += 2 ;
      // The count is clamped to the whole 4-byte pairs left, so a short record yields fewer pairs
      // instead of reading past its end: 30 bytes with offset 22 allow 2.
      count = Math.max( 0, Math.min( count, ( input.size() - offset ) / 4 ) );
      refRow = new int[count];
      refCol = new int[count];
      for( int i=0 ; i<count ; i++ ){
        refRow[i] = input.getInt( offset, 2 );
        offset += 2 ;
        refCol[i] = input.getInt( offset, 2 );
        offset += 2 ;
      }
    }
    else{
      name = StringCodec.decode( input.getBuffer(), 8, nameLength, workbook.getCharsetName() );
      int offset = 8 + nameLength;
      int count = offset < input.size() ? input.getUnsignedByte(offset) : 0;
      offset++ ;
      // Same clamp with 1-byte rows and columns, 2 bytes per pair.
      count = Math.max( 0, Math.min( count, ( input.size() - offset ) / 2 ) );
      refRow = new int[count];
      refCol = new int[count];
      for( int i=0 ; i<count ; i++ ){
        refRow[i] = input.getUnsignedByte(offset);
        offset++ ;
        refCol[i] = input.getUnsignedByte(offset);
        offset++ ;
      }
    }
  }

  protected byte[] serialize( BiffWorkbook workbook ){
    ByteArrayBuffer out = new ByteArrayBuffer(60);
    writeFields( out );
    if( workbook.isBiff8() ){
      out.writeShort( name.length() );
      CellValues.writeString( out, name );
      out.writeShort( refRow.length );
      for( int i=0 ; i<refRow.length ; i++ ){
        out.writeShort( refRow[i] );
        out.writeShort( refCol[i] );
      }
    }
    else{
      // Pads to offset 8, writes the encoded name, then patches its encoded byte count into offset
      // 6.
      out.setSize( 8 ) ;
      out.write( StringCodec.encode( name, workbook.getCharsetName() ) );
      out.setShort( 0x0006, out.size() - 8 );
      // The byte casts keep only the low 8 bits of the count, rows and columns.
      out.writeByte( (byte)refRow.length );
      for( int i=0 ; i<refRow.length ; i++ ){
        out.writeByte( (byte)refRow[i] );
        out.writeByte( (byte)refCol[i] );
      }
    }
    return out.toByteArray();
  }
}
