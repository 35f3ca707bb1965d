/*
 * Builds zero-padded strings of the current local date and time from a fresh Calendar on each
 * call, with separators chosen by the caller or fixed by the helpers.
 */
package org.fenvavia.utils;

import java.util.Calendar;

public class TimeUtil {
	/**
	 * Pads values under 10 with one zero: 7 gives "07", while 12 stays "12".
	 */
	public static String timeFormat(int time) {
		if (time >= 10) {
			return time + "";
		}
		return "0" + time;
	}
	
	public static String getCurrentTimeString(String dateSp,String sp, String timeSp, boolean hasTime) {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so March (2) prints as "03".
		String date = c.get(Calendar.YEAR) + dateSp + timeFormat(c.get(Calendar.MONTH) + 1) 
				+ dateSp + timeFormat(c.get(Calendar.DAY_OF_MONTH));
		if (hasTime) {
			String time = timeFormat(c.get(Calendar.HOUR_OF_DAY)) + timeSp
					+ timeFormat(c.get(Calendar.MINUTE)) + timeSp + timeFormat(c.get(Calendar.SECOND));
			date += sp + time;
		}
		return date;
	}
	
	public static String getCurrentDateString () {
		return getCurrentTimeString("_", " ", ":", false);
	}
	
	/**
	 * Unlike the four-argument overload, this returns only the time, joined by underscores, e.g.
	 * "09_05_30".
	 */
	public static String getCurrentTimeString () {
		Calendar c = Calendar.getInstance();
		String timeSp = "_";
		String time = timeFormat(c.get(Calendar.HOUR_OF_DAY)) + timeSp
				+ timeFormat(c.get(Calendar.MINUTE)) + timeSp + timeFormat(c.get(Calendar.SECOND));
		return time;
	}
	
	public static String getCurrentDateTimeString() {
		return getCurrentTimeString("_", " ", ":", true);
	}
}
