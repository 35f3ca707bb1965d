/*
 * Plain stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics (no network; it
 * records nothing).
 */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {

	private static FirebaseAnalytics sInstance;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}
}
