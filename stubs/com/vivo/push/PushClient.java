/*
 * Plain stand-in for the vivo push SDK's com.vivo.push.PushClient (no network). Push is supported
 * when vivo's push service (com.vivo.pushservice) is on the phone; turnOnPush then makes the
 * registration id once per install (kept in the SharedPreferences "pushstub") and reports state
 * 0 on the main looper, otherwise state 101 (not supported). getRegId gives null until then.
 */
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushClient {

	private final Context mContext;

	private PushClient(Context context) {
		mContext = context;
	}

	/** Its state lives in the preferences, so every call may give a new client. */
	public static PushClient getInstance(Context context) {
		return new PushClient(context.getApplicationContext());
	}

	/** The stand-in has nothing to set up. */
	public void initialize() {
	}

	public boolean isSupport() {
		try {
			mContext.getPackageManager().getPackageInfo("com.vivo.pushservice", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void turnOnPush(final IPushActionListener listener) {
		int state = 101;
		if (isSupport()) {
			if (getRegId() == null) {
				prefs().edit().putString("vivo", UUID.randomUUID().toString().replace("-", "")).commit();
			}
			state = 0;
		}
		final int result = state;
		new Handler(Looper.getMainLooper()).post(() -> listener.onStateChanged(result));
	}

	public String getRegId() {
		return prefs().getString("vivo", null);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("pushstub", Context.MODE_PRIVATE);
	}
}
