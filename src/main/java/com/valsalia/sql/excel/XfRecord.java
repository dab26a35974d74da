/*
 * Models an extended-format record: font and format references, protection, wrap and rotation
 * flags, alignment, four border styles with colours, and a font index word. The first constructor
 * parses stored bytes with one bit layout for BIFF8 and another for earlier versions, the second
 * builds a record from arguments with empty borders, and the copy constructor duplicates one and
 * marks it copied. serialize writes the fields back in the layout the workbook selects. equals and
 * hashCode use the same attribute fields, so records read from a file and records built in code
 * compare equal when their attributes match.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

/**
 * Extended format (XF) record holding the style attributes of a cell.
 */
class XfRecord extends ContinuableRecord {
	/**
	 * Holds the font and format references, their resolved forms and usedFlags; the workbook's
	 * resolveFormat is given this object once both references are set.
	 */
	protected CellRefRecord indexes = new CellRefRecord();
	private boolean locked;
	private boolean hidden;
	/**
	 * wrapFlag is only ever assigned one of these two values, taken from bit 2 of the property
	 * word.
	 */
	protected static final int FLAG_NONE = 0x0000;
	private static final int FLAG_CELL = 0x0001;

	protected int wrapFlag;
	/**
	 * Upper 12 bits of the property word; 0xFFF with no wrap flag is read back as 0.
	 */
	protected int rotation;
	/** Made by the driver for a date value, not read from the file. */
	protected boolean generated;

	private byte attributes;// bits 0-2 type, bit 3 locked, bits 4-6 level
	private byte format;
	private byte protection;
	private byte alignment;
	private int borderLeft;
	private int borderRight;
	private int borderTop;
	private int borderBottom;
	
	private int leftBorderColor;
	private int rightBorderColor;
	private int topBorderColor;
	private int bottomBorderColor;
	private int fontIndex;

	/**
	 * The seven bits above fontIndex in its word, kept so they are written back as read.
	 */
	private int extraBits;
	
	/**
	 * Set only by the copy constructor; equals and hashCode ignore it, as they do generated.
	 */
	protected boolean copied;
	/**
	 * Reads bit 3 of attributes, which is separate from the locked field taken from the property
	 * word; equals compares both.
	 */
	private boolean isLocked() {
		return (attributes & 0x00000008) != 0;
	}

	/**
	 * Type is bits 0-2 of attributes and level bits 4-6; the setters mask the new value so
	 * neighbouring bits survive, e.g. setLevel(3) on 0x29 gives 0x39.
	 */
	protected int getType() {
		return attributes & 0x00000007;

	}

	protected void setType(byte type) {
		attributes &= ~0x00000007;
		attributes |= (byte) (type & 0x00000007);
	}

	protected int getLevel() {
		return (attributes >> 4) & 0x00000007;
	}

	protected void setLevel(byte level) {
		attributes &= ~0x00000070;
		attributes |= (byte) (level << 4) & 0x00000070;
	}

	/**
	 * BIFF8 keeps the byte as given; earlier versions store it after
	 * TextRotation.angleToOrientation, as the second constructor also does.
	 */
	protected void setFormat(byte format, BiffWorkbook book) {
		if (book.isBiff8()) {
			this.format = format;
		} else {
			this.format = TextRotation.angleToOrientation(format);
		}
	}

	/**
	 * Low four bits of protection; bit 4 is the wrap bit read by isWrapped and set by setWrapped.
	 */
	private byte getProtectionBits() {
		return (byte) (this.protection & 0x0F);
	}

	private boolean isWrapped() {
		return (this.protection & 0x10) != 0;
	}

	protected void setWrapped(boolean b) {
		if (b) {
			this.protection |= 0x10;
		} else {
			// Masking with 0xEF clears only bit 4 and leaves the protection bits.
			this.protection &= 0xEF;
		}

	}

	protected int getFontIndex() {
		return fontIndex;
	}

	/**
	 * Any index other than 0x40, which the constructors mark as the default, also sets usedFlags
	 * to 1, replacing the flags read before; 0x40 leaves them unchanged.
	 */
	protected void setFontIndex(int n) {
		fontIndex = n;
		if(n!=0x40){
			this.indexes.usedFlags=1;
		}
	}

	
	/**
	 * Parses stored bytes: offsets 0-1 font reference, 2-3 format reference, 4-5 property word and
	 * 6 attributes, with the rest laid out by workbook version.
	 */
	protected XfRecord(int recordType,ByteArrayBuffer bytes, BiffWorkbook book) {
		super(recordType);
		indexes.fontRef = bytes.getInt(0, 2);
		indexes.formatRef=bytes.getInt(2, 2);
		book.resolveFormat(indexes);
		int xfProps = bytes.getInt(4, 2);// 1: locked, 2: hidden
		locked = (xfProps & 0x0001) != 0;
		hidden = (xfProps & 0x0002) != 0;
		// E.g. property word 0xFFF4 gives FLAG_CELL with rotation 0xFFF, while 0xFFF0 gives
		// FLAG_NONE and the rotation is reset to 0.
		wrapFlag = ((xfProps & 0x0004) == 0) ? FLAG_NONE : FLAG_CELL;

		rotation = (xfProps & 0xFFF0) >> 4;
		if ((wrapFlag == FLAG_NONE) && rotation == 0xFFF) {
			rotation = 0;
		}
		
		attributes=bytes.getByte(6);
		
		if(book.isBiff8()){
			format=bytes.getByte(7);
			protection=bytes.getByte(8);
			alignment=bytes.getByte(9);
			
			// Each 16-bit border word holds four 3-bit styles at bits 0, 4, 8 and 12, e.g. 0x1021
			// gives left 1, right 2, top 0, bottom 1.
			int border=bytes.getInt(10, 2);
			borderLeft=border & 0x0007;
			borderRight=(border >> 4) & 0x0007;
			borderTop=(border >> 8) & 0x0007;
			borderBottom=(border >> 12) & 0x0007;
			
			border=bytes.getInt(12, 2);
			// Two 7-bit colour indices share the word; 0x0408 gives left 8 and right 8.
			leftBorderColor=border & 0x007F;
			rightBorderColor=(border & 0x3F80) >> 7;
			
			border=bytes.getInt(14, 2);
			topBorderColor=border & 0x007F;
			bottomBorderColor=(border & 0x3F80) >> 7;
			
			// usedFlags are the top six bits of the word at 16; the word at 18 splits into a 7-bit
			// font index and 7 extra bits like the colour words.
			indexes.usedFlags = (bytes.getInt(16, 2) & 0xFC00) >> 10;
			
			border=bytes.getInt(18, 2);
			fontIndex=border & 0x007F;
			extraBits=(border & 0x3F80) >> 7;
		}else{
			// Earlier versions pack format into the low two bits of byte 7 and alignment into the
			// rest, then use two 32-bit words for font index, usedFlags and all four borders.
			format = (byte) (bytes.getByte(7) & 0x03);// low 2 bits
			alignment = (byte) (bytes.getByte(7) >> 2);
			// Word at 8: bits 0-6 font index, 7-13 extraBits, 16-21 usedFlags, 22-24 bottom style
			// and 25-31 bottom colour, the unsigned shift keeping that colour non-negative.
			int value = bytes.getInt(8, 4);
			fontIndex = value & 0x007F;
			extraBits = (value & 0x3F80) >> 7;
			indexes.usedFlags = (value & 0x3F0000) >> 16;
			borderBottom=(value & 0x1C00000) >> 22;
			bottomBorderColor=(value & 0xFE000000) >>> 25;
			
			// Word at 12: top, left and right styles in 3-bit fields from bits 0, 3 and 6, then
			// top, left and right colours in 7-bit fields from bits 9, 16 and 23.
			value=bytes.getInt(12, 4);
			borderTop=value & 0x0007;
			borderLeft = (value & 0x0038) >> 3;
			borderRight = (value & 0x01C0) >> 6;
			topBorderColor=(value & 0x0FE00) >> 9;
			leftBorderColor=(value & 0x7F0000) >> 16;
			rightBorderColor=(value & 0x3F800000) >> 23;
		}
	}

	/**
	 * Builds a record from arguments; the property word is decoded as in the parsing constructor,
	 * all borders and their colours start at 0, and the font index is taken as given.
	 */
	protected XfRecord(int fontRef, int formatIndex, int typePropGrbit,
			boolean locked, byte format, byte alignment, int fontIndex,BiffWorkbook book) {
		super(224);
		indexes.fontRef = fontRef;
		indexes.formatRef=formatIndex;
		book.resolveFormat(indexes);
				
		this.locked = (typePropGrbit & 0x0001) != 0;
		this.hidden = (typePropGrbit & 0x0002) != 0;
		this.wrapFlag = ((typePropGrbit & 0x0004) == 0) ? FLAG_NONE : FLAG_CELL;

		this.rotation = (typePropGrbit & 0xFFF0) >> 4;
		if ((this.wrapFlag == FLAG_NONE) && this.rotation == 0xFFF) {
			this.rotation = 0;
		}		
		
		// Starting from bit 5 alone, plus bit 3 when locked, getType reads 0 and getLevel reads 2.
		this.attributes = (byte) (1 << 5);// 0x20
		if (locked) {
			this.attributes |= (byte) (1 << 3);// 0x08
		}
		
		if (book.isBiff8()) {
			this.format = format;
			this.protection = 0;
			this.alignment = alignment;
			int value = 0;
			borderLeft = value & 0x0007;
			borderRight = (value & 0x0070) >> 4;
			borderTop = (value & 0x0700) >> 8;
			borderBottom = (value & 0x7000) >> 12;

			value = 0;
			leftBorderColor = value & 0x007F;
			rightBorderColor = (value & 0x3F80) >> 7;
			value =0;
			topBorderColor=value & 0x007F;
			bottomBorderColor =(value & 0x3F80) >> 7;
			
			int acTextOption=0;
			indexes.usedFlags = (acTextOption & 0xFC00) >> 10;

			// From 0x20c0 only extraBits is taken: (0x20c0 & 0x3F80) >> 7 gives 65.
			value = 0x20c0;
			this.fontIndex = fontIndex;
			if(fontIndex!=0x40){//not default
				 indexes.usedFlags=1;
			}
			extraBits = (value & 0x3F80) >> 7;
		} else {
			this.format=TextRotation.angleToOrientation(format);
			this.alignment=alignment;
			// The same constant gives extraBits 65 and 0 for usedFlags, bottom style and bottom
			// colour, before the font index check may set usedFlags to 1.
			int value = 0x20c0;
			this.fontIndex = fontIndex;
			this.extraBits = (value & 0x3F80) >> 7;
			indexes.usedFlags = (value & 0x3F0000) >> 16;
			if(fontIndex!=0x40){//not default
				 indexes.usedFlags=1;
			}
			borderBottom=(value & 0x1C00000) >> 22;
			bottomBorderColor=(value & 0xFE000000) >> 25;
			
			value=0;
			borderTop=value & 0x0007;
			borderLeft = (value & 0x0038) >> 3;
			borderRight = (value & 0x01C0) >> 6;
			topBorderColor=(value & 0x0FE00) >> 9;
			leftBorderColor=(value & 0x7F0000) >> 16;
			rightBorderColor=(value & 0x3F800000) >> 23;
		}

	}
	
	protected XfRecord(XfRecord source){
		super(224);
		// Copies the resolved font and format along with the references, so resolveFormat is not
		// called again; generated is not copied.
		this.indexes.fontRef=source.indexes.fontRef;this.indexes.formatRef=source.indexes.formatRef;this.indexes.resolvedFont=source.indexes.resolvedFont;this.indexes.resolvedFormat=source.indexes.resolvedFormat;
		this.locked=source.locked;this.hidden=source.hidden;this.wrapFlag=source.wrapFlag;this.rotation=source.rotation;
		this.attributes=source.attributes;this.format=source.format;this.protection=source.protection;this.alignment=source.alignment;

		this.borderLeft = source.borderLeft;
		this.borderRight = source.borderRight;
		this.borderTop = source.borderTop;
		this.borderBottom = source.borderBottom;
		
		this.leftBorderColor = source.leftBorderColor;
		this.rightBorderColor = source.rightBorderColor;
		this.topBorderColor=source.topBorderColor;
		this.bottomBorderColor =source.bottomBorderColor;
			
		this.indexes.usedFlags = source.indexes.usedFlags;
		this.fontIndex = source.fontIndex;
		this.extraBits = source.extraBits;
		
		this.copied=true;
	}

	protected byte[] serialize(BiffWorkbook book) {
		ByteArrayBuffer bytes = new ByteArrayBuffer(20);
		bytes.setShort(0, indexes.fontRef);
		bytes.setShort(2,indexes.formatRef);
		// Rebuilds the property word from locked, hidden, wrapFlag and rotation, the reverse of
		// the decoding in the constructors.
		int flags=0;
		if (this.locked) {
			flags |= 1;
		}
		if (this.hidden) {
			flags |= (1 << 1);
		}
		if (this.wrapFlag == FLAG_CELL) {
			flags |= (1 << 2);
			// With the wrap flag set, 0xFFF is written in place of rotation; the field keeps its value.
			flags |= 0xFFF0;
		}
		flags|= (this.rotation<<4);
		bytes.setShort(4, flags);
		bytes.setByte(6, this.attributes);
		if(book.isBiff8()){
			bytes.setByte(7, this.format);
			bytes.setByte(8, this.protection);
			bytes.setByte(9, this.alignment);
			int border=borderLeft|(borderRight<<4)|(borderTop<<8)|(borderBottom<<12);
			bytes.setShort(10, border);
			// Border colours are only set when some border style is nonzero; otherwise offsets
			// 12-15 are not written here.
			if(border!=0){
				byte left=(byte)leftBorderColor;
				byte right=(byte)rightBorderColor;
				byte top=(byte)topBorderColor;
				byte bottom=(byte)bottomBorderColor;
				// Each colour is cut to 7 bits; left 10 and right 9 give 10 | (9 << 7) = 0x048A.
				int binding1= (left&0x7f)| ((right&0x7f)<<7);
				int binding2= (top&0x7f)| ((bottom&0x7f)<<7);
				bytes.setShort(12, binding1);
				bytes.setShort(14, binding2);
			}
			// usedFlags go back into the top six bits of the word at 16, and font index with
			// extraBits into the word at 18, mirroring the parse.
			bytes.setShort(16, (this.indexes.usedFlags<<10));
			bytes.setShort(18, (this.fontIndex)|(this.extraBits<<7));
			bytes.setSize(20);
		}else{
			// Earlier versions put every field back at the bit position the parsing constructor
			// read it from, giving 16 bytes in all.
			bytes.setByte(7, (byte)(this.format|(this.alignment<<2)));
			bytes.setInt(8, this.fontIndex|(this.extraBits<<7)|(this.indexes.usedFlags<<16)|(this.borderBottom<<22)|(this.bottomBorderColor<<25));
			bytes.setInt(12, this.borderTop|(this.borderLeft<<3)|(this.borderRight<<6)|(this.topBorderColor<<9)|(this.leftBorderColor<<16)|(this.rightBorderColor<<23));
			bytes.setSize(16);
		}
		return bytes.toByteArray();
	}

	// directions: 2 left, 3 right, 0 top, 1 bottom
	private void setBorderEdge(int direction, int borderType, int color){
		
		// A COLOR_BLACK argument is stored as COLOR_PALETTE_BLACK (8); a direction outside 0 to 3
		// changes nothing.
		if(color==ColorPalette.COLOR_BLACK){
			color=ColorPalette.COLOR_PALETTE_BLACK;
		}
		
		if(direction==2){
			this.borderLeft=borderType;
			this.leftBorderColor=color;
		}else if(direction==3){
			this.borderRight=borderType;
			this.rightBorderColor=color;
		}else if(direction==0){
			this.borderTop=borderType;
			this.topBorderColor=color;
		}else if(direction==1){
			this.borderBottom=borderType;
			this.bottomBorderColor=color;
		}
		
	}
	
	// 6 sets every edge, 5 clears every edge
	protected void setBorder(int dir, int borderType, int color){
		// Direction 6 gives all four edges the same style and colour; 5 sets every style to 0 and
		// every colour to palette black through the swap in setBorderEdge; any other value is
		// passed to one edge.
		if(dir==6){
			setBorderEdge(2,borderType,color);
			setBorderEdge(3,borderType,color);
			setBorderEdge(0,borderType,color);
			setBorderEdge(1,borderType,color);
		}else if(dir==5){
			setBorderEdge(2,0,ColorPalette.COLOR_BLACK);
			setBorderEdge(3, 0, ColorPalette.COLOR_BLACK);
			setBorderEdge(0, 0, ColorPalette.COLOR_BLACK);
			setBorderEdge(1, 0, ColorPalette.COLOR_BLACK);
		}else{
			setBorderEdge(dir,borderType,color);
		}
	}
	
	/**
	 * Returns 0 for 5, 6 or any direction outside 0 to 3.
	 */
	protected int getBorderStyle(int dir){
		int value = 0;
		
		if(dir!=5 && dir!=6){
			if(dir==2){
				value =borderLeft;
			}else if(dir==3){
				value=borderRight;
			}else if(dir==0){
				value=borderTop;
			}else if(dir==1){
				value=borderBottom;
			}
		}
		
		return value;
	}
	
	/**
	 * A direction outside 0 to 6 keeps COLOR_BLACK, while 5 and 6 return COLOR_PALETTE_BLACK.
	 */
	protected int getBorderColor(int dir){
		int value = ColorPalette.COLOR_BLACK;
		// none/all report the palette black
		if(dir!=5 && dir!=6){
			if(dir==2){
				value =leftBorderColor;
			}else if(dir==3){
				value=rightBorderColor;
			}else if(dir==0){
				value=topBorderColor;
			}else if(dir==1){
				value=bottomBorderColor;
			}
		}else{
			value=ColorPalette.COLOR_PALETTE_BLACK;
		}
		
		return value;
	}
	
	protected final boolean hasBorder(){
		return !(borderLeft==0 && borderRight==0 && borderTop==0 && borderBottom==0);
	}
	
	/**
	 * Mixes, with multiplier 31, exactly the fields equals compares, so equal records hash alike;
	 * wrapFlag adds 1 for FLAG_NONE and 2 for FLAG_CELL.
	 */
	public int hashCode(){
		final int prime = 31;
		int result = 0;
		
		result = prime * result + indexes.fontRef;
		result = prime * result + indexes.formatRef; 
		result = prime * result + rotation;
		result = prime * result + (locked ? 1 : 0);
		result = prime * result + (hidden ? 1 : 0);
		if(wrapFlag==XfRecord.FLAG_NONE){
			result = prime * result + 1;
		}else if(wrapFlag==XfRecord.FLAG_CELL){
			result = prime * result + 2;
		}

		result = prime*result + (isLocked() ? 1 : 0);
		result = prime*result + 1+getType();
		result = prime*result + 1+getLevel();
		result = prime*result + format;
		result = prime*result + getProtectionBits();
		result = prime*result + (isWrapped() ? 1 : 0);
		result = prime*result + alignment;

		result = prime*result + borderLeft;
		result = prime*result + borderRight;
		result = prime*result + borderTop;
		result = prime*result + borderBottom;
		result = prime*result + leftBorderColor;
		result = prime*result + rightBorderColor;
		result = prime*result + topBorderColor;
		result = prime*result + bottomBorderColor;
			
		result = prime*result + 1+indexes.usedFlags;
		result = prime*result + fontIndex;
		result = prime*result + extraBits;
		
		return result;
	}
	
	/**
	 * Compares field values only; the resolved font and format objects, copied and generated are
	 * not compared.
	 */
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}

		if (!(other instanceof XfRecord)) {
			return false;
		}

		final XfRecord that = (XfRecord) other;
		
		if (this.wrapFlag!=that.wrapFlag || this.rotation!= that.rotation || this.locked!=that.locked || this.hidden!=that.hidden ||
				this.alignment!=that.alignment) {
			return false;
		}

		if (this.getType()!=that.getType() || this.getLevel()!=that.getLevel() || this.format!=that.format || this.isLocked()!=that.isLocked() ||
				this.isWrapped()!=that.isWrapped() || this.getProtectionBits()!=that.getProtectionBits()) {
			return false;
		}

		if (this.borderLeft!=that.borderLeft || this.borderRight!=that.borderRight || this.borderTop!=that.borderTop ||
				this.borderBottom !=that.borderBottom) {
			return false;
		}

		if (this.leftBorderColor != that.leftBorderColor || this.rightBorderColor !=that.rightBorderColor
			|| this.topBorderColor !=that.topBorderColor || this.bottomBorderColor !=that.bottomBorderColor) {
			return false;
		}
		
		if (this.fontIndex!=that.fontIndex || this.extraBits!=that.extraBits || this.indexes.usedFlags!=that.indexes.usedFlags) {
			return false;
		}
		
		if(this.indexes.fontRef !=that.indexes.fontRef ||  this.indexes.formatRef!=that.indexes.formatRef) {
			return false;
		}
		
		return true;
	}
	
}
