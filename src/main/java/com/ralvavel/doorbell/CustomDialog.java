/*
 * Builds an icon alert with two buttons and returns it unshown, so the caller must call show.
 */
package com.ralvavel.doorbell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A two-button alert with an icon.
 */
public class CustomDialog {

	public static AlertDialog create(Context context, int iconId, String title, String message,
			String positiveText, DialogInterface.OnClickListener positiveListener,
			String negativeText, DialogInterface.OnClickListener negativeListener) {
		// A button given a null listener only dismisses the alert.
		return new AlertDialog.Builder(context)
				.setIcon(iconId)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveText, positiveListener)
				.setNegativeButton(negativeText, negativeListener)
				.create();
	}
}
