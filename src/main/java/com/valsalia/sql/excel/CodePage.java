/*
 * Maps a numeric code page to a Java charset name; unknown code pages fall back to ISO8859_1, the
 * same name returned for CODE_PAGE_ASCII.
 */
package com.valsalia.sql.excel;

class CodePage
{
  static final short CODE_PAGE_ASCII = 367;
  static final short CODE_PAGE_1252 = 1252;
  static final short CODE_PAGE_GBK = 936;
  static final short CODE_PAGE_UTF16 = 1200;
  
  protected static String charsetName(short codePage)
  {
    switch (codePage) {
    case CODE_PAGE_ASCII: 
      return "ISO8859_1";
    case CODE_PAGE_GBK: 
      return "GBK";
    case CODE_PAGE_UTF16: 
      return "UTF-16";
    case CODE_PAGE_1252: 
      return "Cp1252";
    }
    return "ISO8859_1";
  }
}
