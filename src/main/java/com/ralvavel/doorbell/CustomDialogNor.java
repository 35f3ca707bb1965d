/*
 * Builds the app's own dialog from a layout. The Builder collects the texts and listeners, and
 * create inflates the layout, fills or hides each part and wires the buttons. The dialog is
 * returned unshown.
 */
package com.ralvavel.doorbell;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvetro.call.R;

/**
 * The app's plain dialog: a title, a message and up to two buttons. A button hands the dialog to
 * its listener, which closes it (a button without a listener closes it itself); a button without
 * text is not shown.
 */
public class CustomDialogNor extends Dialog {

	public CustomDialogNor(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private final Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveText;
		private String mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public CustomDialogNor create() {
			// R.style.Dialog gives the look, and the content is the inflated layout rather than
			// the platform alert frame.
			final CustomDialogNor dialog = new CustomDialogNor(mContext, R.style.Dialog);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_normal_layout, null);
			dialog.setContentView(layout);

			TextView title = (TextView) layout.findViewById(R.id.title);
			// A null title hides its view; an empty string is still shown.
			if (mTitle != null) {
				title.setText(mTitle);
			} else {
				title.setVisibility(View.GONE);
			}
			TextView message = (TextView) layout.findViewById(R.id.message);
			if (mMessage != null) {
				message.setText(mMessage);
			} else {
				message.setVisibility(View.GONE);
			}
			// Each button reports the standard BUTTON_POSITIVE or BUTTON_NEGATIVE code, as an
			// AlertDialog button would.
			setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), mPositiveText,
					mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), mNegativeText,
					mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private static void setButton(final CustomDialogNor dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Only null text hides a button, and that button then gets no click handler.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog stays open after a listener runs, unless the listener dismisses
					// it.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
