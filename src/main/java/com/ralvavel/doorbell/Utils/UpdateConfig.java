package com.ralvavel.doorbell.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

/**
 * Where the app's updates are (ver.json, villa.apk) and the installed version.
 */
public class UpdateConfig {
	private static final String TAG = UpdateConfig.class.getCanonicalName();

	public static String UPDATE_SERVER = "http://" + NgnConfigurationEntry.HTTP_SERVER_DOMAIN + ":8080/update/";

	/** The installed versionCode, -1 if the package can't be read. */
	public static int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			if (utils.DEBUG) Log.e(TAG, e.getMessage());
		}
		return verCode;
	}

	/** The installed versionName, "" if the package can't be read. */
	public static String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			if (utils.DEBUG) Log.e(TAG, e.getMessage());
		}
		return verName;
	}
}
