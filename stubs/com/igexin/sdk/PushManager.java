/*
 * Plain stand-in for the Getui push SDK's com.igexin.sdk.PushManager (no network). Once both
 * initialize and registerPushIntentService have run, the client id (made once per install and
 * kept in the SharedPreferences "pushstub") goes to onReceiveClientId of the registered
 * GTIntentService class, on the main looper.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	private Context mContext;
	private Class<? extends GTIntentService> mIntentService;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context, Class<? extends PushService> userServiceClass) {
		mContext = context.getApplicationContext();
		deliverClientId();
	}

	public void registerPushIntentService(Context context, Class<? extends GTIntentService> userIntentService) {
		mContext = context.getApplicationContext();
		mIntentService = userIntentService;
		deliverClientId();
	}

	private void deliverClientId() {
		if (mContext == null || mIntentService == null) {
			return;
		}
		SharedPreferences prefs = mContext.getSharedPreferences("pushstub", Context.MODE_PRIVATE);
		String cid = prefs.getString("getui", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("getui", cid).commit();
		}
		final String clientId = cid;
		final Context context = mContext;
		final Class<? extends GTIntentService> service = mIntentService;
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				service.getDeclaredConstructor().newInstance().onReceiveClientId(context, clientId);
			} catch (ReflectiveOperationException e) {
				Log.e("PushManager", "cannot reach " + service, e);
			}
		});
	}
}
