/*
 * Reads the typed number and hands it to DoorbellScreenAV.makeCall as an audio-video call. That
 * method creates the session and opens the call screen, so this screen only collects the number.
 */
package com.ralvavel.doorbell.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calvetro.call.R;

import org.fenvavia.ngn.media.NgnMediaType;

/**
 * A number field and a button that places a video call to it.
 */
public class DoorbellScreenDialer extends BaseScreen {
	private static final String TAG = DoorbellScreenDialer.class.getCanonicalName();

	private EditText mEtNumber;

	public DoorbellScreenDialer() {
		super(SCREEN_TYPE.DOORBELL_DIALER, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_tab_dialer);
		mEtNumber = (EditText) findViewById(R.id.screen_tab_dialer_editText_number);
	}

	public void videocalllistener(View target) {
		// Trimmed, so a field holding only spaces places no call.
		String number = mEtNumber.getText().toString().trim();
		if (number.length() > 0) {
			DoorbellScreenAV.makeCall(number, NgnMediaType.AudioVideo);
		}
	}
}
