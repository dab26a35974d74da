/*
 * Rewrites a spreadsheet date pattern as a SimpleDateFormat pattern in one left-to-right pass,
 * tracking quotes and whether an hour was just seen so it can decide each run of m.
 */
package com.valsalia.global;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Makes date formats from spreadsheet date patterns. In such a pattern 'm' is the
 * month, unless it follows an hour or precedes seconds, where it is the minute;
 * 'd' and 'y' are the day and the year in either case. Quoted text stays as it is.
 */
public class DateFormatFactory {

	/**
	 * @throws IllegalArgumentException if the pattern is not a valid date pattern
	 */
	public static DateFormat create(String pattern) {
		StringBuilder sb = new StringBuilder(pattern.length());
		boolean quoted = false;
		boolean afterHour = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted) {
				char l = Character.toLowerCase(c);
				if (l == 'h') {
					afterHour = true;
				} else if (l == 'm') {
					int end = i;
					while (end < pattern.length() && Character.toLowerCase(pattern.charAt(end)) == 'm') {
						end++;
					}
					int next = end;
					while (next < pattern.length() && !Character.isLetter(pattern.charAt(next))) {
						next++;
					}
					// Separators between the run and the next letter are skipped, so mm:ss is read
					// as minutes; h:mm is minutes through afterHour, and mmm d becomes the month
					// MMM.
					boolean minute = afterHour || (next < pattern.length() && Character.toLowerCase(pattern.charAt(next)) == 's');
					for (; i < end; i++) {
						sb.append(minute ? 'm' : 'M');
					}
					// Steps back because the inner loop left i at the end of the run and the outer
					// loop adds one; continue skips the append below, since the run is already
					// written.
					i--;
					afterHour = false;
					continue;
				} else if (l == 'd' || l == 'y') {
					// Lower case matters, because SimpleDateFormat reads D as day in year and Y as
					// week year.
					c = l;
					afterHour = false;
				} else if (Character.isLetter(c) && l != 's') {
					afterHour = false;
				}
			}
			sb.append(c);
		}
		return new SimpleDateFormat(sb.toString());
	}
}
