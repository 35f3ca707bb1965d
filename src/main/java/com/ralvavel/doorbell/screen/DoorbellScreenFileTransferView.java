package com.ralvavel.doorbell.screen;

import android.util.Log;
import android.widget.Toast;

import com.calvetro.call.R;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.utils.utils;

/**
 * File transfer (MSRP). The SIP stack offers no MSRP, so no transfer can start.
 */
public class DoorbellScreenFileTransferView extends BaseScreen {
	private static final String TAG = DoorbellScreenFileTransferView.class.getCanonicalName();

	public DoorbellScreenFileTransferView() {
		super(SCREEN_TYPE.DOORBELL_FILETRANSFER, TAG);
	}

	/** Always false: tells the user that file transfer is not available. */
	public static boolean sendFile(String remoteUri, String path) {
		if (utils.DEBUG) Log.d(TAG, "sendFile " + path + " to " + remoteUri + ": not supported");
		Toast.makeText(NgnApplication.getContext(), R.string.not_support, Toast.LENGTH_SHORT).show();
		return false;
	}
}
