/*
 * Plain stand-in for the OPPO (heytap) push SDK's com.heytap.mcssdk.PushManager (no network). Push
 * is supported when the OPPO push service (com.coloros.mcs or com.heytap.mcs) is on the phone;
 * register then hands the push callback a registration id made once per install (kept in the
 * SharedPreferences "pushstub"), on the main looper.
 */
package com.heytap.mcssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.heytap.mcssdk.callback.PushAdapter;

import java.util.UUID;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	private PushAdapter mPushCallback;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public static boolean isSupportPush(Context context) {
		PackageManager pm = context.getPackageManager();
		for (String pkg : new String[] { "com.coloros.mcs", "com.heytap.mcs" }) {
			try {
				pm.getPackageInfo(pkg, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// try the next one
			}
		}
		return false;
	}

	public void register(Context context, String appKey, String appSecret, PushAdapter callback) {
		mPushCallback = callback;
		int code = -1;
		String s = "push is not supported on this phone";
		if (isSupportPush(context)) {
			SharedPreferences prefs = context.getSharedPreferences("pushstub", Context.MODE_PRIVATE);
			s = prefs.getString("oppo", null);
			if (s == null) {
				s = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("oppo", s).commit();
			}
			code = 0;
		}
		final int resultCode = code;
		final String result = s;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (mPushCallback != null) {
				mPushCallback.onRegister(resultCode, result);
			}
		});
	}

	public void setPushCallback(PushAdapter callback) {
		mPushCallback = callback;
	}

	/** The vendor's notification-permission prompt; the stand-in has none to show. */
	public void requestNotificationPermission() {
	}
}
