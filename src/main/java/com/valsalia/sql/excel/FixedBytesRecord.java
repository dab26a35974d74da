/*
 * A record whose body is always GlobalConstants.DEFAULT_BYTES, whatever the workbook; only its
 * type comes from the caller.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.GlobalConstants;

public class FixedBytesRecord extends ContinuableRecord
{
  protected FixedBytesRecord(int type)
  {
    super(type);
  }
  
  protected byte[] serialize(BiffWorkbook workbook)
  {
    return GlobalConstants.DEFAULT_BYTES;
  }
}
