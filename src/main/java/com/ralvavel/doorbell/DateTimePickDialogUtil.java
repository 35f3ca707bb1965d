/*
 * Shows a date picker in an alert, starting at a given day or today. OK formats the chosen day,
 * stores it in DocumentActivity.search_date and passes it with the device ID to
 * NativeService.sendSearchVideo. Cancel only closes the alert.
 */
package com.ralvavel.doorbell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.calvetro.call.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import cn.lanvofen.doorbell.DocumentActivity;

import org.fenvavia.utils.utils;

/**
 * Asks for the day whose recordings the doorbell should list. OK stores the day as
 * DocumentActivity.search_date (yyyy_MM_dd) and sends the search to the doorbell.
 */
public class DateTimePickDialogUtil {
	private static final String TAG = DateTimePickDialogUtil.class.getCanonicalName();

	private final Activity activity;
	/**
	 * The day to show first, in yyyy_MM_dd form.
	 */
	private final String initDateTime;

	/** @param initDateTime the day shown first, as yyyy_MM_dd; empty for today */
	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public void dateTimePicKDialog(final String deviceId) {
		LinearLayout dateTimeLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
		final DatePicker datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		Calendar calendar = Calendar.getInstance();
		// Null or empty falls back to today.
		if (initDateTime != null && initDateTime.length() > 0) {
			try {
				// A string that fails to parse is logged, and the picker opens on today.
				calendar.setTime(new SimpleDateFormat("yyyy_MM_dd").parse(initDateTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// No change listener is set; the value is read only when OK is pressed.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

		new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.search_video_time_prompt))
				.setView(dateTimeLayout)
				.setPositiveButton(activity.getString(R.string.text_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// DatePicker months count from 0, so month index 2 is written as "03".
						// Locale.US keeps the digits ASCII.
						DocumentActivity.search_date = String.format(Locale.US, "%04d_%02d_%02d",
								datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
						if (utils.DEBUG) Log.i(TAG, "search " + deviceId + " " + DocumentActivity.search_date);
						// The same string just stored is sent as the search day.
						NativeService.sendSearchVideo(activity, deviceId, DocumentActivity.search_date);
					}
				}).setNegativeButton(activity.getString(R.string.text_cancel), null).show();
	}
}
