package com.valsalia.sql;

import com.valsalia.global.ShortTableDecoder;

class SqlTypeTables
{
  // Tables are decoded once, when the class is initialized
  protected static final short[] codeTable = ShortTableDecoder.decodeShortTables("")[0];
  
  protected static final short[] indexTable = ShortTableDecoder.decodeShortTables("")[0];
  
  protected static final short[][] codeTables = ShortTableDecoder.decodeShortTables("");
}
