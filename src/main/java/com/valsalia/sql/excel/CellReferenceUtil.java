/*
 * Converts between zero-based row and column indexes and A1-style reference text. The append
 * methods build addresses into a caller's StringBuffer, optionally with $ markers or a sheet-name
 * prefix, and the string-returning methods wrap them. The parse methods go the other way.
 * findRowStart locates the first digit after any '!' prefix, and column, row and relative-row
 * parsing all split the reference at that point.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.StringUtil;

 class CellReferenceUtil
{
    private static final char ABS_MARKER = '$';
    private static final char SHEET_SEPARATOR = '!';
    
    // Converts column letters (e.g. "AB") to a zero-based column index, or -1 on a non-letter.
    protected static int parseColumnLetters(final String reference) {
        int column = -1;
        for (int i = 0; i < reference.length(); ++i) {
            int letter = reference.charAt(i);
            if (letter >= 65 && letter <= 90) {
                letter -= 65;
            }
            else {
                if (letter < 97 || letter > 122) {
                    return -1;
                }
                letter -= 97;
            }
            // For "AB": A gives (-1+1)*26+0 = 0, then B gives (0+1)*26+1 = 27. An empty string
            // returns -1, and lowercase letters count the same as uppercase.
            column = (column + 1) * 26 + letter;
        }
        return column;
    }
    
    private static void appendColumnLetters(final StringBuffer buffer, int column) {
        // Emits up to three letters. For column 27 there is no third letter; 27/26 = 1 gives A and
        // the remainder 1 gives B, so "AB". For column 702, (702-26)/676 = 1 gives A and leaves
        // 26, which gives "AA", so the result is "AAA".
        if ((column - 26) / 676 > 0) {
            buffer.append((char)(65 + ((column - 26) / 676 - 1)));
            column = (column - 26) % 676 + 26;
        }
        if (column / 26 > 0) {
            buffer.append((char)(65 + (column / 26 - 1)));
            column %= 26;
        }
        buffer.append((char)(65 + column));
    }
    
    static void appendCellAddress(final StringBuffer buffer, final int row, final int column) {
        appendColumnLetters(buffer, column);
        // Rows are stored zero-based but shown one-based, so row 0, column 0 becomes "A1".
        buffer.append(Integer.toString(row + 1));
    }
    
    static void appendAbsoluteCellAddress(final StringBuffer buffer, final int row, final boolean rowAbsolute, final int column, final boolean columnAbsolute) {
        // Row 4, column 2 with both flags true gives "$C$5". The column marker precedes the
        // letters and the row marker precedes the digits.
        if (columnAbsolute) {
            buffer.append('$');
        }
        appendColumnLetters(buffer, column);
        if (rowAbsolute) {
            buffer.append('$');
        }
        buffer.append(Integer.toString(row + 1));
    }
    
    static void appendSheetCellAddress(final StringBuffer buffer, final BiffWorkbook workbook, final int sheet, final int row, final int column) {
        // The sheet name has its single quotes doubled but, unlike in formatAreaReference, is not
        // wrapped in quotes.
        buffer.append(StringUtil.replace(workbook.getSheet(sheet).lookupString(workbook.getCharsetName()), "'", "''"));
        buffer.append('!');
        appendCellAddress(buffer, row, column);
    }
    
     static String columnToLetters(final int column) {
        final StringBuffer colLetters = new StringBuffer(4);
        appendColumnLetters(colLetters, column);
        return colLetters.toString();
    }
    
    static void appendSheetAbsoluteAddress(final StringBuffer buffer, final BiffWorkbook book, final int external1, final int firstRow, final boolean firstRowRel, final int lastRow, final boolean lastRowRel) {
        buffer.append(StringUtil.replace(book.getSheet(external1).lookupString(book.getCharsetName()), "'", "''"));
        buffer.append('!');
        // Arguments pass through in order: firstRow is the row, firstRowRel the row flag, lastRow
        // the column and lastRowRel the column flag.
        appendAbsoluteCellAddress(buffer, firstRow, firstRowRel, lastRow, lastRowRel);
    }
    
    static String sheetCellAddress(final BiffWorkbook workbook, final int sheet, final int row, final int column) {
        final StringBuffer buffer = new StringBuffer();
        appendSheetCellAddress(buffer, workbook, sheet, row, column);
        return buffer.toString();
    }
    
    static String cellAddress(final int row, final int column) {
        final StringBuffer buffer = new StringBuffer();
        appendCellAddress(buffer, row, column);
        return buffer.toString();
    }
    
    // Returns the index of the first digit after the sheet separator.
    private static int findRowStart(final String reference) {
        boolean done = false;
        // With no '!', lastIndexOf gives -1 and the scan starts at 0. If no digit follows, the
        // result is the string length.
        int i = reference.lastIndexOf('!') + 1;
        while (!done && i < reference.length()) {
            final char c = reference.charAt(i);
            if (c >= '0' && c <= '9') {
                done = true;
            }
            else {
                ++i;
            }
        }
        return i;
    }
    
    static int parseColumnOfRef(final String reference) {
        int column = 0;
        final int lastReferChar = findRowStart(reference);
        final String upperReference = reference.toUpperCase();
        // For "Sheet1!$AB$3" the letters run from the A after the first $ up to the $ before 3,
        // which gives 27. The upper-case copy lets lowercase letters parse the same way.
        int firstReferChar = reference.lastIndexOf('!') + 1;
        if (reference.charAt(firstReferChar) == '$') {
            ++firstReferChar;
        }
        int skipChar;
        if (reference.charAt(lastReferChar - 1) == '$') {
            skipChar = lastReferChar - 1;
        }
        else {
            skipChar = lastReferChar;
        }
        for (int i = firstReferChar; i < skipChar; ++i) {
            if (i != firstReferChar) {
                column = (column + 1) * 26;
            }
            column += upperReference.charAt(i) - 'A';
        }
        return column;
    }
    
    static int parseRowIndex(final String reference) {
        int row;
        try {
            // "B12" gives 11. A reference with no digits leaves an empty tail, which fails to
            // parse and yields 65535.
            row = Integer.parseInt(reference.substring(findRowStart(reference))) - 1;
        }
        catch (final NumberFormatException e) {
            row = 65535;
        }
        return row;
    }
    
    static boolean isRelativeColumn(final String reference) {
        // Only character 0 is tested, so the reference must not carry a sheet prefix. "$A1" is
        // absolute, while "Sheet!$A1" counts as relative.
        final char firstChar = reference.charAt(0);
        return firstChar != '$';
    }
    
    static boolean isRelativeRow(final String reference) {
        // "A$1" has '$' just before the digits, so it is not relative.
        final char charBeforeRow = reference.charAt(findRowStart(reference) - 1);
        return charBeforeRow != '$';
    }
    
    static String sheetNameOf(final String reference) {
        // 33 is the char code of '!'. Everything before the last one is the sheet name, and a
        // reference without one yields "".
        final int separatorIndex = reference.lastIndexOf(33);
        if (separatorIndex == -1) {
            return "";
        }
        return reference.substring(0, separatorIndex);
    }
    
    static String formatAreaReference(final String sheetName, final int firstRow, final int firstColumn, final int lastRow, final int lastColumn) {
        final StringBuffer sb = new StringBuffer();
        // A null sheet name omits the prefix. Otherwise the name is always quoted with inner
        // quotes doubled, so "it's" with 0, 0, 1, 1 gives "'it''s'!A1:B2".
        if (sheetName != null) {
            sb.append('\'');
            // 39 is the char code of a single quote, so names without one are appended unchanged.
            if (sheetName.indexOf(39) == -1) {
                sb.append(sheetName);
            }
            else {
                sb.append(StringUtil.replace(sheetName, "'", "''"));
            }
            sb.append('\'');
            sb.append('!');
        }
        appendCellAddress(sb, firstRow, firstColumn);
        sb.append(':');
        appendCellAddress(sb, lastRow, lastColumn);
        return sb.toString();
    }
}
