/*
 * Reads the doorbell id and name stored at slot index flag, and this phone's IMPI. It encodes the
 * id and IMPI with encrypt and draws them as a QR bitmap three quarters of the screen wide. The
 * flag extra must parse as an int inside the DEFAULT_DOORBELL_ID array, or onCreate throws.
 */
package com.ralvavel.doorbell.screen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.call.R;
import com.google.zxing.WriterException;
import com.ralvavel.doorbell.BitmapUtil;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

/**
 * Shows the doorbell of slot "flag" as a QR code that another phone adds through the Guide's
 * scanner: the text "<doorbellId>,<own IMPI>", each character's code plus 27, joined with '%'.
 */
public class DoorbellScreenQRCreate extends BaseScreen {
	private final static String TAG = DoorbellScreenQRCreate.class.getCanonicalName();

	private final INgnConfigurationService mConfigurationService;

	public DoorbellScreenQRCreate() {
		super(SCREEN_TYPE.DOORBELL_QRCREATE, TAG);
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_qrcreate);

		int doorIndex = Integer.valueOf(getIntent().getStringExtra("flag"));
		// An empty slot gives an empty id, so the QR then carries only the comma and the IMPI.
		String doorbellId = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String myImpi = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
				NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

		((TextView) findViewById(R.id.screen_item_doorbell_title)).setText(
				mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[doorIndex], ""));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		try {
			// On a display 1080 pixels wide the code is 1080 * 3 / 4 = 810 pixels; if encoding
			// fails, the image view stays empty.
			Bitmap bitmap = BitmapUtil.createQRCode(encrypt(doorbellId + "," + myImpi), dm.widthPixels * 3 / 4);
			((ImageView) findViewById(R.id.iv_qr_image)).setImageBitmap(bitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		if (utils.DEBUG) Log.i(TAG, "QR for slot " + doorIndex);
	}

	/** The inverse of the Guide's decrypt: each character's code plus 27, each followed by '%'. */
	private static String encrypt(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			// charAt plus 27 is an int, so its decimal value is appended: 'A' (65) becomes "92%"
			// and '1' (49) becomes "76%".
			sb.append(value.charAt(i) + 27).append('%');
		}
		return sb.toString();
	}

	public void backbuttonlistener(View target) {
		super.back();
	}

	public void backtextlayoutlistener(View target) {
		super.back();
	}
}
