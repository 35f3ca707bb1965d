/*
 * Plain stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient (no network).
 * registerPush hands a "register" result with a registration id made once per install (kept in
 * the SharedPreferences "pushstub") to onReceiveRegisterResult of the app's PushMessageReceiver
 * subclass, found among the app's manifest receivers, on the main looper.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

	public static void registerPush(Context context, String appID, String appKey) {
		final Context app = context.getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences("pushstub", Context.MODE_PRIVATE);
		String regId = prefs.getString("xiaomi", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("xiaomi", regId).commit();
		}
		final MiPushCommandMessage message = new MiPushCommandMessage("register", Collections.singletonList(regId), 0);
		try {
			ActivityInfo[] receivers = app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
			for (ActivityInfo info : receivers != null ? receivers : new ActivityInfo[0]) {
				final Class<?> cls = Class.forName(info.name);
				if (PushMessageReceiver.class.isAssignableFrom(cls)) {
					final PushMessageReceiver receiver = (PushMessageReceiver) cls.getDeclaredConstructor().newInstance();
					new Handler(Looper.getMainLooper()).post(() -> receiver.onReceiveRegisterResult(app, message));
					return;
				}
			}
		} catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
			Log.e("MiPushClient", "no receiver for the register result", e);
		}
	}
}
