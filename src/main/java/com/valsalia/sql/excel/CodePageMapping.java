/*
 * Maps a numeric code page to the name of a Java character encoding with a single switch. Several
 * codes share one encoding, either through fall-through cases or through repeated return values.
 * Any code without a case yields null, so callers must check the result before using it as an
 * encoding name.
 */
package com.valsalia.sql.excel;

/** Defines a mapping from a code page to a java encoding. */
class CodePageMapping {

	// Constants.
	protected static final int latin1CodePage = 1;
	protected static final int cp285CodePage = 44;
	protected static final int gbkCodePage = 86;

	protected static String getEncodingName(int codePage) {
		switch (codePage) {
		case latin1CodePage:
			return "ISO8859_1";
		case 2:
			return "ISO8859_1";
		case 7:
			return "Cp866";
		case 20:
			return "ISO8859_1";
		case 27:
			return "Cp437";
		case 30:
			return "Cp1253";
		case 31:
			return "ISO8859_1";
		case 32:
			return "ISO8859_1";
		case 33:
			return "Cp297";
		case 34:
			return "Cp284";
		case 36:
			return "ISO8859_1";
		case 39:
			return "Cp280";
		case 40:
			return "MacRomania";
		case 41:
			return "ISO8859_1";
		// These two cases fall through to the same return, so both codes give the same encoding;
		// 45 and 47 below work the same way.
		case 43 : 
		case 49 :
			return "Cp273";
		case cp285CodePage :
			return "Cp285";
		case 45 :
		case 47 :
			return "Cp277";
		case 46 :
			return "Cp278";
		case 48:
			return "ISO8859_1";
		case 51:
			return "ISO8859_1";
		case 52:
			return "ISO8859_1";
		case 53:
			return "ISO8859_1";
		case 63:
			return "ISO8859_1";
		case gbkCodePage:
			return "GBK";
		case 91:
			return "ISO8859_1";
		// Null is the only signal that a code page is not supported here.
		default:
			return null;
		}
	} // getEncodingName
	
} // CodePageMapping
