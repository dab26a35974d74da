/*
 * A record of fixed type 211 whose body is always four zero bytes.
 */
package com.valsalia.sql.excel;

class PlaceholderRecord
  extends ContinuableRecord
{
  protected PlaceholderRecord()
  {
    super(211);
  }
  
  protected byte[] serialize(BiffWorkbook workbook) {
    return new byte[4];
  }
}
