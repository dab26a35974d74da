/*
 * Classifies a spreadsheet number-format code as date or numeric, then turns it on demand into a
 * java.text Format. getNumberFormat and getDateFormat each rewrite the code into Java pattern
 * syntax and cache the result in one shared field. Each falls back to a fixed pattern when the
 * rewritten code is rejected.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.DateFormatFactory;
import com.valsalia.global.StringUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;

final class CellFormat {
    /**
     * Shared by both getters. Calling the other getter replaces the cached formatter of the first
     * kind.
     */
    private Format formatter;
    protected String formatCode;
    protected boolean isDate;
    protected boolean isNumeric;
    /**
     * Set only by getNumberFormat.
     */
    protected boolean roundTrips;//1.2不会变成1.2000000000

    protected CellFormat(String code) {
        this.formatCode = code;
        String upperCode = code.toUpperCase();
        // The test runs on the upper-cased code, so "mm", "yy" or "m/" also mark a date. A code
        // with "MM" for minutes counts as a date as well.
        if ((upperCode.indexOf("DD") != -1) || (upperCode.indexOf("MM") != -1)
                || (upperCode.indexOf("YY") != -1)
                || (upperCode.indexOf("HH") != -1)
                || (upperCode.indexOf("SS") != -1)
                || (upperCode.indexOf("M/") != -1)
                || (upperCode.indexOf("/D") != -1)) {
            isDate = true;
        } else if ((code.indexOf('#') != -1) || (code.indexOf('0') != -1)) {
            isNumeric = true;
        }
    }

    protected NumberFormat getNumberFormat() {
        if (formatter != null && formatter instanceof NumberFormat) {
            return (NumberFormat) formatter;
        }
        try {
            String fmt = formatCode;
            int posSemiColon = fmt.indexOf(';');
            // Keeps only the first ';'-separated section. A code that starts with ';' is left
            // whole because the position must be above 0.
            if (posSemiColon > 0) {
                fmt = fmt.substring(0, posSemiColon);
            }
            // Strips tokens that DecimalFormat does not accept: padding marks, color tags,
            // escapes, quotes and bracketed currency prefixes. "[$€-407]#,##0" becomes
            // "€-407#,##0".
            fmt = StringUtil.replace(fmt, "E+", "E");
            fmt = StringUtil.replace(fmt, "_)", "");
            fmt = StringUtil.replace(fmt, "_", "");
            fmt = StringUtil.replace(fmt, "[Red]", "");
            fmt = StringUtil.replace(fmt, "\\", "");
            fmt = StringUtil.replace(fmt, "\"", "");
            fmt = StringUtil.replace(fmt, "[$", "");
            fmt = StringUtil.replace(fmt, "[", "");
            fmt = StringUtil.replace(fmt, "]", "");
            formatter = new DecimalFormat(fmt);
            try {
                // Formats 1.2 and parses the text back. With "0.00" this gives "1.20" and then
                // 1.2, so roundTrips is true. With "0" it gives "1" and then 1, so roundTrips is
                // false.
                Number nbr = ((DecimalFormat) formatter).parse(((DecimalFormat) formatter).format(1.2));
                roundTrips = nbr != null && nbr.doubleValue() == 1.2;
            } catch (ParseException pex) {
                //do nothing
            }
        } catch (IllegalArgumentException ex) {
            //do not interrupt the process
            formatter = new DecimalFormat("#.###");
        }
        return (NumberFormat) formatter;
    }

    protected DateFormat getDateFormat() {
        if (formatter != null && formatter instanceof DateFormat) {
            return (DateFormat) formatter;
        }
        String result = StringUtil.replace(formatCode, "AM/PM", "a");
        int lenDot=0;
        // Repeats the replacement until the length stops shrinking. "ss.000" becomes "ss.00" and
        // then "ss.0", and the following line turns that into "ss.SSS".
        do {
            lenDot = result.length();
            result = StringUtil.replace(result, "ss.00", "ss.0");
        } while (result.length() < lenDot);
        result = StringUtil.replace(result, "ss.0", "ss.SSS");
        result = StringUtil.replace(result, "\\", "");
        // When the code starts with '[', the text up to and including the first ']' is dropped.
        if (result.charAt(0) == '[') {
            int posEnding = result.indexOf(']');
            if (posEnding != -1) {
                result = result.substring(posEnding + 1);
            }
        }
        result = StringUtil.replace(result, ";@", "");
        try {
            formatter = DateFormatFactory.create(result);
        } catch (IllegalArgumentException ex) {
            //do not interrupt the process
            formatter = DateFormatFactory.create("dd MM yyyy hh:mm:ss");
        }
        return (DateFormat) formatter;
    }
}
