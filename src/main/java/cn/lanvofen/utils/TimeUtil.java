/*
 * Builds strings of the current local date and time from Calendar fields, with each field padded
 * to two digits and caller-chosen separators.
 */
package cn.lanvofen.utils;

import java.util.Calendar;

public class TimeUtil {

	public static String timeFormat(int time) {
		// Pads single digits, so 5 gives "05" and 12 stays "12".
		return time >= 10 ? ("" + time) : "0" + time;
	}
	
	public static String getCurrentTimeString(String rule_date, String rule_datetime, String rule_time, boolean with_time) {
		String curr_time = "";
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so +1 turns May (4) into "05".
		curr_time = c.get(Calendar.YEAR) + "" + rule_date + ""
				+ timeFormat(c.get(Calendar.MONTH) + 1) + "" + rule_date + ""
				+ timeFormat(c.get(Calendar.DAY_OF_MONTH));
		if (with_time) {
			String time = timeFormat(c.get(Calendar.HOUR_OF_DAY))
					+ rule_time + timeFormat(c.get(Calendar.MINUTE))
					+ rule_time + timeFormat(c.get(Calendar.SECOND));
			// rule_datetime joins the date and time parts, e.g. "2013_05_20" + " " + "18:54:18".
			curr_time += rule_datetime + time;
		}
		return curr_time;
	}

	/**格式：2013_05_20*/
	public static String getCurrentDateString() {
		return getCurrentTimeString("_", " ", ":", false);
	}

	/**格式：18_54_18*/
	public static String getCurrentTimeString() {
		String curr_time = "";
		String rule_time = "_";
		Calendar c = Calendar.getInstance();
		// Unlike the date-time form, this uses underscores between hour, minute and second.
		String time = timeFormat(c.get(Calendar.HOUR_OF_DAY))
			+ rule_time + timeFormat(c.get(Calendar.MINUTE))
			+ rule_time + timeFormat(c.get(Calendar.SECOND));
		curr_time += time;
		return curr_time;
	}
	
	/**格式：2013_05_20 18:54:18*/
	public static String getCurrentDateTimeString() {
		return getCurrentTimeString("_", " ", ":", true);
	}
}
