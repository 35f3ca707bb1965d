/*
 * Acts as the app's Application class, a thin NgnApplication subclass that logs its construction
 * in debug builds and exposes jpeg, mp3 and mp4 type strings.
 */
package com.ralvavel.doorbell;

import android.util.Log;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.utils.utils;

public class DoorbellApplication extends NgnApplication {
	private static final String TAG = DoorbellApplication.class
			.getCanonicalName();
	public static final String IMG_TYPE = "jpeg";
	public static final String AUDIO_TYPE = "mp3";
	public static final String VIDEO_TYPE = "mp4";
	public DoorbellApplication() {
		super();
		if (utils.DEBUG) {
			Log.d(TAG, "IMSDroid()");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
