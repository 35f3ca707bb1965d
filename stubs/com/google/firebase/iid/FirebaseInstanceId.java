/*
 * Plain stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (no network): the token
 * is made once per install and kept in the SharedPreferences "pushstub" until deleted;
 * getInstanceId fails with MISSING_INSTANCEID_SERVICE when Google Play services
 * (com.google.android.gms) are not on the phone.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

	private final Context mContext;

	private FirebaseInstanceId(FirebaseApp app) {
		mContext = app.getApplicationContext();
	}

	public static FirebaseInstanceId getInstance() {
		return getInstance(FirebaseApp.getInstance());
	}

	public static FirebaseInstanceId getInstance(FirebaseApp app) {
		return new FirebaseInstanceId(app);
	}

	public Task<InstanceIdResult> getInstanceId() {
		try {
			mContext.getPackageManager().getPackageInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return new Task<InstanceIdResult>(null, new IOException("MISSING_INSTANCEID_SERVICE"));
		}
		String token = getToken();
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs().edit().putString("fcm", token).commit();
		}
		final String result = token;
		return new Task<InstanceIdResult>(() -> result, null);
	}

	/** The token made so far, or null. */
	public String getToken() {
		return prefs().getString("fcm", null);
	}

	public void deleteInstanceId() throws IOException {
		prefs().edit().remove("fcm").commit();
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException {
		prefs().edit().remove("fcm").commit();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("pushstub", Context.MODE_PRIVATE);
	}
}
