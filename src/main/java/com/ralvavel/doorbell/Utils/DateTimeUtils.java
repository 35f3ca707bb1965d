/*
 * Formats a time as "today", "yesterday" or a full date, judged against the device's current day.
 */
package com.ralvavel.doorbell.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.calvetro.call.R;

import org.fenvavia.ngn.NgnApplication;

public class DateTimeUtils {

	/**
	 * "Today 14:05", "Yesterday 09:30", otherwise "2024-03-01 18:00".
	 */
	public static String getFriendlyDateString(Date date) {
		// Midnight bounds are built from now, for example now Wednesday 15:00 gives today
		// Wednesday 00:00, yesterday Tuesday 00:00 (add -1) and tomorrow Thursday 00:00 (add +2).
		// Times from tomorrow's midnight on, or before yesterday's, get the full format.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long today = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_MONTH, -1);
		long yesterday = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_MONTH, 2);
		long tomorrow = day.getTimeInMillis();

		long time = date.getTime();
		String hhmm = new SimpleDateFormat("HH:mm").format(date);
		if (time >= today && time < tomorrow) {
			return NgnApplication.getContext().getString(R.string.day_today) + " " + hhmm;
		} else if (time >= yesterday && time < today) {
			return NgnApplication.getContext().getString(R.string.day_yesterday) + " " + hhmm;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}
}
