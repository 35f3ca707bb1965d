/*
 * Plain stand-in for Firebase's com.google.firebase.FirebaseApp: the default app of the process,
 * made by initializeApp.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp sDefault;

	private final Context mContext;

	private FirebaseApp(Context context) {
		mContext = context;
	}

	public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		// Ignores options and replaces any earlier default app, whereas Firebase throws
		// IllegalStateException when the default already exists.
		sDefault = new FirebaseApp(context.getApplicationContext());
		return sDefault;
	}

	public static synchronized FirebaseApp getInstance() {
		if (sDefault == null) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
		}
		return sDefault;
	}

	public Context getApplicationContext() {
		return mContext;
	}
}
