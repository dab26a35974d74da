/*
 * Provides two static lookup tables for palette colours: colorRgb maps a palette index to a packed
 * RGB value, and namedColors maps an upper-case colour name to its index. Both tables are filled
 * once by the static initializer when the class loads, and callers then only read them. The index
 * constants are the shared vocabulary: the same number is the array slot in colorRgb and the value
 * stored under the name in namedColors.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.NameIntMap;

/**
 * Default colour palette indices, their RGB values and their names.
 */
class ColorPalette {

	/**
	 * Indexed by palette number 0 to 255, each entry packed as 0xRRGGBB; e.g. RED is index 10 and
	 * holds 0xFF0000, and any slot the initializer does not set reads as 0.
	 */
	static final int[] colorRgb = new int[256];

	static final int MAX_CUSTOM_COLOR=0x7FEE;
	//special colors
	static final int COLOR_BLACK=0x7FFF;
	/**
	 * Indices 8 to 63 form one contiguous block with an RGB each; index 0 and 0xC0 (192) are
	 * separate slots that, like WHITE, resolve to 0xFFFFFF.
	 */
	static final int COLOR_WHITE=9;
	static final int COLOR_DEFAULT_BACKGROUND1=0;
	static final int COLOR_DEFAULT_BACKGROUND=0xC0;
	/**
	 * XfRecord stores this index in place of COLOR_BLACK whenever a border colour is set; its RGB
	 * entry below is 0x010000 rather than 0x000000.
	 */
	static final int COLOR_PALETTE_BLACK=8;
	static final int RED=10;
	static final int BRIGHT_GREEN=11;
	static final int BLUE=12;
	static final int YELLOW=13;
	static final int PINK=14;
	static final int TURQUOISE=15;
	static final int DARK_RED=16;
	static final int GREEN=17;
	static final int DARK_BLUE=18;
	static final int DARK_YELLOW=19;
	static final int VIOLET=20;
	static final int TEAL=21;
	static final int GREY_25_PERCENT=22;
	static final int GREY_50_PERCENT=23;
	static final int PERIWINKLE=24;
	/**
	 * Several later indices repeat an earlier RGB, e.g. PLUM2 and PLUM are both 0x993366 and
	 * DARK_BLUE2 and DARK_BLUE are both 0x000080, so going back from an RGB value to one index is
	 * not unique.
	 */
	static final int PLUM2=25;
	static final int IVORY=26;
	static final int LIGHT_TURQUOISE2=27;
	static final int DARK_PURPLE=28;
	static final int CORAL=29;
	static final int OCEAN_BLUE=30;
	static final int ICE_BLUE=31;
	static final int DARK_BLUE2=32;
	static final int PINK2=33;
	static final int YELLOW2=34;
	static final int TURQOISE2=35;
	static final int VIOLET2=36;
	static final int DARK_RED2=37;
	static final int TEAL2=38;
	static final int BLUE2=39;
	static final int SKY_BLUE=40;
	static final int LIGHT_TURQUOISE=41;
	static final int LIGHT_GREEN=42;
	static final int VERY_LIGHT_YELLOW=43;
	static final int PALE_BLUE=44;
	static final int ROSE=45;
	static final int LAVENDER=46;
	static final int TAN=47;
	static final int LIGHT_BLUE=48;
	static final int AQUA=49;
	static final int LIME=50;
	static final int GOLD=51;
	static final int LIGHT_ORANGE=52;
	static final int ORANGE=53;//FF6600
	static final int BLUE_GREY=54;
	static final int GREY_40_PERCENT=55;
	static final int DARK_TEAL=56;
	static final int SEA_GREEN=57;
	static final int DARK_GREEN=58;
	static final int OLIVE_GREEN=59;
	static final int BROWN=60;
	static final int PLUM=61;
	static final int INDIGO=62;
	static final int GREY_80_PERCENT=63;
	/**
	 * AUTOMATIC (64) resolves to white in colorRgb; COLOR_LAST (65) is one past it and is put in
	 * neither table.
	 */
	static final int AUTOMATIC=64;
	static final int COLOR_LAST=65;
	static final NameIntMap namedColors;
	static{
		// The slots outside the 8 to 63 block are set first, all to white except palette black.
		colorRgb[COLOR_WHITE]=0xFFFFFF;
		colorRgb[COLOR_DEFAULT_BACKGROUND1]=0xFFFFFF;
		colorRgb[COLOR_DEFAULT_BACKGROUND]=0xFFFFFF;
		colorRgb[COLOR_PALETTE_BLACK]=0x010000;
		
		colorRgb[RED]=0xFF0000;
		colorRgb[BRIGHT_GREEN]=0x00FF00;
		colorRgb[BLUE]=0x0000FF;
		colorRgb[YELLOW]=0xFFFF00;
		colorRgb[PINK]=0xFF00FF;
		colorRgb[TURQUOISE]=0x00FFFF;
		colorRgb[DARK_RED]=0x800000;
		colorRgb[GREEN]=0x008000;
		colorRgb[DARK_BLUE]=0x000080;
		colorRgb[DARK_YELLOW]=0x808000;	
		colorRgb[VIOLET]=0x800080;
		colorRgb[TEAL]=0x008080;
		colorRgb[GREY_25_PERCENT]=0xC0C0C0;
		colorRgb[GREY_50_PERCENT]=0x808080;
		colorRgb[PERIWINKLE]=0x9999FF;
		colorRgb[PLUM2]=0x993366;
		colorRgb[IVORY]=0xFFFFCC;
		colorRgb[LIGHT_TURQUOISE2]=0xCCFFFF;
		colorRgb[DARK_PURPLE]=0x660066;
		colorRgb[CORAL]=0xFF8080;
		colorRgb[OCEAN_BLUE]=0x0066CC;
		colorRgb[ICE_BLUE]=0xCCCCFF;
		colorRgb[DARK_BLUE2]=0x000080;
		colorRgb[PINK2]=0xFF00FF;
		colorRgb[YELLOW2]=0xFFFF00;
		colorRgb[TURQOISE2]=0x00FFFF;
		colorRgb[VIOLET2]=0x800080;
		colorRgb[DARK_RED2]=0x800000;
		colorRgb[TEAL2]=0x008080;
		colorRgb[BLUE2]=0x0000FF;
		colorRgb[SKY_BLUE]=0x00CCFF;
		colorRgb[LIGHT_TURQUOISE]=0xCCFFFF;
		colorRgb[LIGHT_GREEN]=0xCCFFCC;
		colorRgb[VERY_LIGHT_YELLOW]=0xFFFF99;
		colorRgb[PALE_BLUE]=0x99CCFF;
		colorRgb[ROSE]=0xFF99CC;
		colorRgb[LAVENDER]=0xCC99FF;
		colorRgb[TAN]=0xFFCC99;
		colorRgb[LIGHT_BLUE]=0x3366FF;
		colorRgb[AQUA]=0x33CCCC;
		colorRgb[LIME]=0x99CC00;
		colorRgb[GOLD]=0xFFCC00;
		colorRgb[LIGHT_ORANGE]=0xFF9900;
		colorRgb[ORANGE]=0xFF6600;
		colorRgb[BLUE_GREY]=0x666699;
		colorRgb[GREY_40_PERCENT]=0x969696;
		colorRgb[DARK_TEAL]=0x003366;
		colorRgb[SEA_GREEN]=0x339966;
		colorRgb[DARK_GREEN]=0x003300;
		colorRgb[OLIVE_GREEN]=0x333300;
		colorRgb[BROWN]=0x993300;
		colorRgb[PLUM]=0x993366;
		colorRgb[INDIGO]=0x333399;
		colorRgb[GREY_80_PERCENT]=0x333333;
		colorRgb[AUTOMATIC]=0xFFFFFF;
		
		// Initial capacity 100 covers the 60 names put below; each name maps to the constant used
		// above, so looking up RED yields 10 and colorRgb[10] is 0xFF0000.
		namedColors = new NameIntMap(100);
		// BLACK maps to 0x7FFF, which lies past the 256 slots of colorRgb, so it is reachable by
		// name and not by an RGB lookup.
		namedColors.put("BLACK", COLOR_BLACK);
		namedColors.put("WHITE", COLOR_WHITE);
		namedColors.put("DEFAULT_BACKGROUND1", COLOR_DEFAULT_BACKGROUND1);
		namedColors.put("DEFAULT_BACKGROUND", COLOR_DEFAULT_BACKGROUND);
		namedColors.put("PALETTE_BLACK", COLOR_PALETTE_BLACK);
		namedColors.put("RED",RED);
		namedColors.put("BRIGHT_GREEN",BRIGHT_GREEN);
		namedColors.put("BLUE",BLUE);
		namedColors.put("YELLOW",YELLOW);
		namedColors.put("PINK",PINK);
		namedColors.put("TURQUOISE",TURQUOISE);
		namedColors.put("DARK_RED",DARK_RED);
		namedColors.put("GREEN",GREEN);
		namedColors.put("DARK_BLUE",DARK_BLUE);
		namedColors.put("DARK_YELLOW",DARK_YELLOW);
		namedColors.put("VIOLET",VIOLET);
		namedColors.put("TEAL",TEAL);
		namedColors.put("GREY_25_PERCENT",GREY_25_PERCENT);
		namedColors.put("GREY_50_PERCENT",GREY_50_PERCENT);
		namedColors.put("PERIWINKLE",PERIWINKLE);
		namedColors.put("PLUM2",PLUM2);
		namedColors.put("IVORY",IVORY);
		namedColors.put("LIGHT_TURQUOISE2",LIGHT_TURQUOISE2);
		namedColors.put("DARK_PURPLE",DARK_PURPLE);
		namedColors.put("CORAL",CORAL);
		namedColors.put("OCEAN_BLUE",OCEAN_BLUE);
		namedColors.put("ICE_BLUE",ICE_BLUE);
		namedColors.put("DARK_BLUE2",DARK_BLUE2);
		namedColors.put("PINK2",PINK2);
		namedColors.put("YELLOW2",YELLOW2);
		namedColors.put("TURQOISE2",TURQOISE2);
		namedColors.put("VIOLET2",VIOLET2);
		namedColors.put("DARK_RED2",DARK_RED2);
		namedColors.put("TEAL2",TEAL2);
		namedColors.put("BLUE2",BLUE2);
		namedColors.put("SKY_BLUE",SKY_BLUE);
		namedColors.put("LIGHT_TURQUOISE",LIGHT_TURQUOISE);
		namedColors.put("LIGHT_GREEN",LIGHT_GREEN);
		namedColors.put("VERY_LIGHT_YELLOW",VERY_LIGHT_YELLOW);
		namedColors.put("PALE_BLUE",PALE_BLUE);
		namedColors.put("ROSE",ROSE);
		namedColors.put("LAVENDER",LAVENDER);
		namedColors.put("TAN",TAN);
		namedColors.put("LIGHT_BLUE",LIGHT_BLUE);
		namedColors.put("AQUA",AQUA);
		namedColors.put("LIME",LIME);
		namedColors.put("GOLD",GOLD);
		namedColors.put("LIGHT_ORANGE",LIGHT_ORANGE);
		namedColors.put("ORANGE",ORANGE);
		namedColors.put("BLUE_GREY",BLUE_GREY);
		namedColors.put("GREY_40_PERCENT",GREY_40_PERCENT);
		namedColors.put("DARK_TEAL",DARK_TEAL);
		namedColors.put("SEA_GREEN",SEA_GREEN);
		namedColors.put("DARK_GREEN",DARK_GREEN);
		namedColors.put("OLIVE_GREEN",OLIVE_GREEN);
		namedColors.put("BROWN",BROWN);
		namedColors.put("PLUM",PLUM);
		namedColors.put("INDIGO",INDIGO);
		namedColors.put("GREY_80_PERCENT",GREY_80_PERCENT);
		namedColors.put("AUTOMATIC",AUTOMATIC);
	}
}
