/*
 * Plain stand-in for Huawei's com.huawei.agconnect.config.AGConnectServicesConfig: getString reads
 * a "/"-separated path (e.g. "client/app_id") from assets/agconnect-services.json, or gives null
 * when the file or the value is missing.
 */
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

public class AGConnectServicesConfig {

	private final Context mContext;

	private AGConnectServicesConfig(Context context) {
		mContext = context.getApplicationContext();
	}

	public static AGConnectServicesConfig fromContext(Context context) {
		return new AGConnectServicesConfig(context);
	}

	public String getString(String path) {
		try (InputStream in = mContext.getAssets().open("agconnect-services.json")) {
			JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			String[] keys = path.split("/");
			for (int i = 0; i < keys.length - 1; i++) {
				json = json.getJSONObject(keys[i]);
			}
			return json.optString(keys[keys.length - 1], null);
		} catch (IOException | JSONException e) {
			return null;
		}
	}
}
