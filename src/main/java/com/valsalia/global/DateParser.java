/*
 * Turns field values and JDBC text into java.sql dates and times through one shared
 * GregorianCalendar in the default time zone, locking it around each use because a Calendar holds
 * mutable state.
 */
package com.valsalia.global;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Builds dates and times from their fields. Fields past their range roll over, so
 * day 60 of January is the first of March.
 */
public class DateParser {
	private static final Calendar CALENDAR = new GregorianCalendar();

	/** The shared calendar; users lock it while they set and read it. */
	public static Calendar getCalendar() {
		return CALENDAR;
	}

	public static java.sql.Date toDate(int year, int month, int day) {
		return new java.sql.Date(millis(year, month, day, 0, 0, 0));
	}

	public static Time toTime(int hour, int minute, int second) {
		// A time is set on the epoch day, so only its time of day carries meaning.
		return new Time(millis(1970, 1, 1, hour, minute, second));
	}

	public static Timestamp toTimestamp(int year, int month, int day, int hour, int minute, int second) {
		return new Timestamp(millis(year, month, day, hour, minute, second));
	}

	/**
	 * The date, time or timestamp that text spells in the JDBC forms yyyy-mm-dd, hh:mm:ss and
	 * yyyy-mm-dd hh:mm:ss[.f...].
	 */
	public static java.util.Date parse(String text) throws SQLException {
		String s = text.trim();
		try {
			// Only a timestamp has a space between its date and time; failing that, a colon marks
			// a time, and anything else is tried as a date.
			if (s.indexOf(' ') > 0) {
				return Timestamp.valueOf(s);
			}
			return s.indexOf(':') > 0 ? Time.valueOf(s) : java.sql.Date.valueOf(s);
		} catch (IllegalArgumentException e) {
			// valueOf rejects malformed text with IllegalArgumentException, which is turned into
			// an SQLException here.
			throw SQLState.SQLException("Not a date or time: " + text, 139264);
		}
	}

	private static long millis(int year, int month, int day, int hour, int minute, int second) {
		synchronized (CALENDAR) {
			// clear resets every field, milliseconds included, which set does not touch; without
			// it the result would carry values left over from the previous use.
			CALENDAR.clear();
			// Calendar months count from 0, so month 1 becomes 0.
			CALENDAR.set(year, month - 1, day, hour, minute, second);
			return CALENDAR.getTimeInMillis();
		}
	}
}
