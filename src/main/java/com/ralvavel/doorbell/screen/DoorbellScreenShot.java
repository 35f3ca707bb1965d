/*
 * Starts the camera app with a FileProvider URI for a new file and waits for its result. A media
 * scan is broadcast only when the photo was written, and the screen finishes either way. The
 * target file is held in mPhoto, which is saved across recreation so that a result arriving after
 * a rebuild still finds it.
 */
package com.ralvavel.doorbell.screen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.lanvofen.doorbell.DoorbellConfig;

import org.fenvavia.utils.utils;

/**
 * Takes a face photo with the system camera into the DoorBell folder as "<MMddHHmmss>.jpeg",
 * makes it known to the media store so that the add-face screen's picker lists it, and closes.
 */
public class DoorbellScreenShot extends BaseScreen {
	private final static String TAG = DoorbellScreenShot.class.getCanonicalName();

	private static final int RESULT_CAMERA_IMAGE = 102;

	private File mPhoto;

	public DoorbellScreenShot() {
		super(SCREEN_TYPE.DOORBELL_SHOT, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When restored, the capture is already under way; starting it again would open a second
		// camera with another file name.
		if (savedInstanceState != null) {
			mPhoto = (File) savedInstanceState.getSerializable("photo");
			return;
		}
		File dir = new File(DoorbellConfig.ROOT_PATH);
		dir.mkdirs();
		// The name is month, day, hour, minute and second at two digits each, ten digits in all.
		mPhoto = new File(dir, new SimpleDateFormat("MMddHHmmss").format(new Date()) + ".jpeg");
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", mPhoto));
		try {
			startActivityForResult(captureIntent, RESULT_CAMERA_IMAGE);
		} catch (ActivityNotFoundException e) {
			if (utils.DEBUG) Log.e(TAG, "no camera application");
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("photo", mPhoto);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The exists check covers a camera app that reports success without writing the file.
		if (requestCode == RESULT_CAMERA_IMAGE && resultCode == RESULT_OK && mPhoto.exists()) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			mediaScanIntent.setData(Uri.fromFile(mPhoto));
			sendBroadcast(mediaScanIntent);
		}
		finish();
	}
}
