/*
 * Reads and writes a 34-byte page setup record at fixed offsets: paper size, scale, start page,
 * fit sizes, option bits, two resolutions, two 8-byte margins and copies. Orientation comes from
 * option bit 0x2 on read, and serialize derives more option bits from the fields. A second
 * constructor sets defaults that differ between BIFF8 and other layouts.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;

class PageSetupRecord extends ContinuableRecord {
  private int paperSize;
  private int printScale;
  private int orientation;
  private int startPageNumber;

  private int fitWidth;
  private int fitHeight;
  private int options;                          // bit-mask
  private int horizontalResolution;
  private int verticalResolution;
  private double headerMargin;
  private double footerMargin;
  private int copies;

  protected PageSetupRecord( int recordId, ByteArrayBuffer input, BiffWorkbook workbook ){
    super( recordId );
    paperSize = input.getInt( 0, 2 );
    printScale = input.getInt( 2, 2 );
    startPageNumber = input.getInt( 4, 2 );
    fitWidth = input.getInt( 6, 2 );
    fitHeight = input.getInt( 8, 2 );
    options = input.getInt( 10, 2 );
    // Only bit 0x2 is looked at, so orientation is always 0 or 2.
    if( ( options&0x2 ) != 0 )
      orientation = 0x2 ;
    else
      orientation = 0x0 ;
    horizontalResolution = input.getInt( 12, 2 );
    verticalResolution = input.getInt( 14, 2 );
    // Each margin is stored as the bit pattern of an IEEE 754 double.
    headerMargin = Double.longBitsToDouble( input.getLong( 16, 8 ) );
    footerMargin = Double.longBitsToDouble( input.getLong(24, 8 ) );
    copies = input.getInt( 32, 2 );
  }

  protected PageSetupRecord( BiffWorkbook workbook ) {
    super( 161 );
    // Each default depends on isBiff8(): a new BIFF8 record starts with orientation 0, resolution
    // 0 and copies 0.
    if( workbook.isBiff8() )
      orientation = 0x0 ;
    else
      orientation = 0x2 ;
    headerMargin = 0.5d ;
    footerMargin = 0.5d ;
    paperSize = 0x0 ;
    if( workbook.isBiff8() )
      horizontalResolution = 0 ;
    else
      horizontalResolution = 0x0020 ;
    verticalResolution = 0 ;
    fitWidth = 1 ;
    fitHeight = 1 ;
    startPageNumber = 1 ;
    if( workbook.isBiff8() )
      printScale = 0x11D ;
    else
      printScale = 0x56 ;
    if( workbook.isBiff8() )
      copies = 0 ;
    else
      copies = 0x03A8 ;
  }


  protected byte[] serialize( BiffWorkbook workbook ){
    byte[] data = new byte[34] ;
    IntBytes.putInt( paperSize, data, 0, 2 );
    IntBytes.putInt( printScale, data, 2, 2 );
    IntBytes.putInt( startPageNumber, data, 4, 2 );
    IntBytes.putInt( fitWidth, data, 6, 2 );
    IntBytes.putInt( fitHeight, data, 8, 2 );
    // Bits are only ORed into options, never cleared, so bits read from input survive; a default
    // non-BIFF8 record with orientation 2 and paper 0 gets 2|4 = 6, or 0x46 when isBiff5() holds.
    if( orientation == 0x2 ) options |= 2 ;
    if( paperSize == 0 ) options |= 4 ;
    if( workbook.isBiff5() && paperSize == 0 ) options |= 0x40 ;
    // 0x80 is set only when the start page is above 1.
    if( startPageNumber > 1 ) options |= 0x80 ;
    IntBytes.putInt( options, data, 10, 2 );
    IntBytes.putInt( horizontalResolution, data, 12, 2 );
    IntBytes.putInt( verticalResolution, data, 14, 2 );
    IntBytes.putLong( Double.doubleToLongBits( headerMargin ), data, 16, 8 );
    IntBytes.putLong( Double.doubleToLongBits( footerMargin ), data, 24, 8 );
    IntBytes.putInt( copies, data, 32, 2 );
    return data ;
  }
}
