/*
 * Parses and writes an object record made of subrecords, each a 2-byte type and 2-byte size header
 * followed by its body. The constructor keeps the 0x15 subrecord's values in named fields, skips
 * 0x13, and copies every other subrecord, header included, into extraData. serialize writes the
 * 0x15 subrecord from the fields, then extraData, then four zero bytes, except that pictures,
 * charts and list boxes are written from fixed templates. A second constructor builds a new object
 * with default field values and one fixed extra subrecord.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteUtils;
import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;

class ObjectRecord extends ContinuableRecord {
  protected static final int OBJ_TYPE_NOTE = 0x19 ;         // 25
  private static final int OBJ_TYPE_LINE =  1 ;              //line
  private static final int OBJ_TYPE_RECTANGLE =  2 ;         //rectangle
  protected static final int OBJ_TYPE_CHART =  5 ;           //chart
  private static final int OBJ_TYPE_TEXT_BOX =  6 ;          //text_ box
  protected static final int OBJ_TYPE_BUTTON =  7 ;          //button
  protected static final int OBJ_TYPE_PICTURE =  8 ;         //picture
  private static final int OBJ_TYPE_SCROLL_BAR =  14 ;        //scroll_bar
  private static final int OBJ_TYPE_CHECK_BOX =  12 ;         //check_box
  private static final int OBJ_TYPE_OPTION_BUTTON =  13 ;     //option_button
  private static final int OBJ_TYPE_COMBO_BOX = 14;           //combo_box
  private static final int OBJ_TYPE_GROUP_BOX =  15 ;         //group_box
  private static final int OBJ_TYPE_DROP_DOWN =  18 ;         //drop_down
  private static final int OBJ_TYPE_SPIN_BUTTON =  19 ;       //spin_button
  protected static final int OBJ_TYPE_LIST_BOX =  20 ;        //list_box
  private static final int OBJ_TYPE_EDIT_BOX =  30 ;          //edit_box
  /**
   * Body size given to a 0x13 subrecord while parsing, whatever size its header holds.
   */
  private static final int LBS_DATA_SIZE =  20 ;
  private static final int MASK_ALL_BYTES = 0xFF ;
  protected static final int SUBRECORD_TYPE_CMO =  0x15 ;
  private static final int OBJ_TYPE_GROUP =  0 ;              //group

  protected int position ;
  private int objectType ;
  protected int objectId ;
  private int fillColor ;
  private int lineStyle ;
  private int lineWeight ;
  private int textFlags ;
  private int zOrder ;
  private int optionFlags ;
  /**
   * Whole subrecords other than 0x15 and 0x13, header included, in input order; serialize writes
   * them back in that order.
   */
  com.valsalia.collection.ChunkList extraData= new com.valsalia.collection.ChunkList( 10);

  private static final int BLOCK_LENGTH =  22 ;
  private static final int FLAG_LOCKED =  6 ;
  private static final int TEXT_LINK_SIZE =  6 ;
  private static final int SHAPE_DATA_SIZE =  44 ;
  private static final int SUBRECORD_HEADER_SIZE =  4 ;

  protected int getObjectType() {
    return objectType ;
  }

  protected ObjectRecord( int recordId, ByteArrayBuffer input ) {
    super( recordId );
    int index = 0 ;
    int subType, subSize ;
    while( index<input.size() ) {
      // Fewer than 4 bytes left cannot hold a header, so parsing stops there.
      if( index + SUBRECORD_HEADER_SIZE > input.size() )
        break ;
      subType = input.getInt( index, 2 );
      subSize = input.getInt( index+2, 2 );
      switch( subType ) {
        case SUBRECORD_TYPE_CMO:
          // A 0x15 subrecord needs 4 + 18 = 22 bytes; a shorter one is skipped with its fields
          // left unset, while index still advances by subSize.
          if( index + SUBRECORD_HEADER_SIZE + 0x12 > input.size() )
            break ;
          objectType = input.getInt( index+4, 2 ) ;
          objectId = input.getInt( index+6, 2 ) ;
          fillColor = input.getInt( index+8, 2 ) ;
          lineStyle = input.getInt( index+10, 2 ) ;
          lineWeight = input.getInt( index+12, 2 ) ;
          textFlags = input.getInt( index+14, 2 ) ;
          zOrder = input.getInt( index+16, 2 ) ;
          // optionFlags is a 4-byte value ending at index+22.
          optionFlags = input.getInt( index+18, 4 ) ;
          break ;
        case 0x13:
          // The 0x13 subrecord is not stored, and index advances by 4 + 20 = 24 regardless of its
          // header.
          subSize = LBS_DATA_SIZE ;
          break ;
        default:
          // A size past the record end is cut to the bytes left: at index 30 in 40 bytes, a size
          // of 10 becomes 6.
          if( index + SUBRECORD_HEADER_SIZE + subSize > input.size() )
            subSize = input.size() - index - SUBRECORD_HEADER_SIZE ;
          extraData.add( ByteUtils.subArray( input.getBuffer(), index, SUBRECORD_HEADER_SIZE + subSize ) );
          break ;
      }
      // A zero-size subrecord still advances index by its 4 header bytes, so parsing moves
      // forward.
      index += SUBRECORD_HEADER_SIZE + subSize ;
    }
  }

  /**
   * Builds a new object with preset field values and one 0x0D subrecord of 4 header bytes plus the
   * 22 fixed bytes below.
   */
  protected ObjectRecord( int objectType, int objectId ) {
    super( 93 );
    this.objectType = objectType ;
    this.objectId = objectId ;
    fillColor = 0x4011 ;
    lineStyle = 0x5180 ;
    lineWeight = 0x019A ;
    textFlags = 0x072C ;
    zOrder = 0x0268 ;
    int type ;
    int subSize ;
    byte[] defaultBytes ;
    optionFlags = 0x0 ;
    type = 0x0D ;
    subSize = BLOCK_LENGTH ;
    defaultBytes = new byte[]{
          (byte)0xEF, (byte)0xD5, (byte)0x8A, 0x40,
          (byte)0xF5, (byte)0xE1, 0x04, 0x4D,
          (byte)0x80, (byte)0xEC, 0x5F, 0x53,
          0x72, 0x5F, (byte)0xD0, (byte)0xF6,
          0x00, 0x00, 0x10, 0x00,
          0x00, 0x00
      };
    ByteArrayBuffer sub = new ByteArrayBuffer( SUBRECORD_HEADER_SIZE + subSize );
    sub.writeShort( type );
    sub.writeShort( subSize );
    sub.write( defaultBytes );
    extraData.add( sub.toByteArray() );
  }

  protected byte[] serialize( BiffWorkbook workbook ) {
    ByteArrayBuffer out = new ByteArrayBuffer( 256 ) ;
    // The 0x15 subrecord comes first: 4 header bytes plus an 18-byte body built from the fields,
    // 22 bytes.
    out.writeShort( SUBRECORD_TYPE_CMO );
    out.writeShort( 0x12 );
    out.writeShort( objectType );
    out.writeShort( objectId );
    out.writeShort( fillColor );
    out.writeShort( lineStyle );
    out.writeShort( lineWeight );
    out.writeShort( textFlags );
    out.writeShort( zOrder );
    out.writeInt( optionFlags );
    for( int i = 0; i < extraData.size(); i++ ) {
      out.write( extraData.get( i ) );
    }
    if( this.objectType == OBJ_TYPE_NOTE ) {
      // A note ends with four zero bytes after extraData, as the other types in the last branch
      // do.
      out.writeShort( 0x00 );
      out.writeShort( 0x00 );
      return out.toByteArray();
    }
    else if( objectType== OBJ_TYPE_PICTURE || objectType== OBJ_TYPE_CHART ){
      return buildPictureData();
    }
    else if( objectType== OBJ_TYPE_LIST_BOX ){
      return buildListBoxData();
    }
    else {
      //Default padding
      out.writeShort( 0x00 );
      out.writeShort( 0x00 );
      return out.toByteArray();
    }
  }

  //Picture or chart object
  private byte[] buildPictureData(){
    // 38 bytes: a 22-byte 0x15 subrecord, two 6-byte subrecords at 22 and 28, and four zero bytes
    // at 34; 22 + 6 + 6 + 4 = 38.
    byte[] result = new byte[38] ;
    IntBytes.putInt( SUBRECORD_TYPE_CMO, result, 0, 2 );
    IntBytes.putInt( 0x12, result, 2, 2 );
    IntBytes.putInt( objectType, result, 4, 2 );
    IntBytes.putInt( objectId, result, 6, 2 );
    // Offset 8, where serialize puts fillColor, gets a fixed value; every other 0x15 field after
    // objectId stays zero.
    IntBytes.putInt( 0x6011, result, 8, 2 );
    int index = 22;
    IntBytes.putInt( 0x0007, result, index, 2 );
    IntBytes.putInt( 0x0002, result, index + 2, 2 );
    IntBytes.putInt( 0xFFFF, result, index + 4, 2 );
    index = 22 + 6;
    IntBytes.putInt( 0x0008, result, index, 2 );
    IntBytes.putInt( 0x0002, result, index + 2, 2 );
    IntBytes.putInt( 0x0001, result, index + 4, 2 );
    index = 22 + 6 + 6;
    IntBytes.putInt( 0x0000, result, index, 2 );
    IntBytes.putInt( 0x0000, result, index + 2, 2 );
    return result ;
  }

  private byte[] buildListBoxData() {
    // 70 bytes: the 22-byte 0x15 subrecord, a 0x000C subrecord starting at 22 whose fixed bytes
    // are set by offset from there, and four zero bytes at 66.
    byte[] result = new byte[70] ;
    IntBytes.putInt( SUBRECORD_TYPE_CMO, result, 0, 2 );
    IntBytes.putInt( 0x12, result, 2, 2 );
    IntBytes.putInt( objectType, result, 4, 2 );
    IntBytes.putInt( objectId, result, 6, 2 );
    IntBytes.putInt( 0x6011, result, 8, 2 );
    int index = 22;
    IntBytes.putInt( 0x000C, result, index, 2 );
    IntBytes.putInt( 0x0014, result, index + 2, 2 );
    result[index + 2 + 12] = 1;
    result[index + 2 + 12 + 2] = 4;
    result[index + 2 + 12 + 6] = 16;
    result[index + 2 + 12 + 10] = 19;
    result[index + 2 + 12 + 12] = -18;
    result[index + 2 + 12 + 13] = 31;
    result[index + 2 + 12 + 16] = 4;
    result[index + 2 + 12 + 20] = 1;
    result[index + 2 + 12 + 21] = 6;
    result[index + 2 + 12 + 24] = 2;
    result[index + 2 + 12 + 26] = 8;
    result[index + 2 + 12 + 28] = 64;
    // index moves from 22 to 66, so the last four bytes, 66..69, stay zero.
    index += 44 ;
    IntBytes.putInt( 0x0000, result, index, 2 );
    IntBytes.putInt( 0x0000, result, index + 2, 2 );
    return result;
  }
}
