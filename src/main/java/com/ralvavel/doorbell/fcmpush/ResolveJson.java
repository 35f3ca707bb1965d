/*
 * Reads the whole asset as UTF-8 text, then copies the project values and one client's app id and
 * API key into a string map. A missing asset gives an empty map, while other read errors and any
 * JSON error leave as IOException.
 */
package com.ralvavel.doorbell.fcmpush;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.fenvavia.utils.utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the Firebase settings from the app's asset "google-services.json" into the keys FcmPush
 * reads. Without that asset the map is empty and FcmPush starts nothing.
 */
public class ResolveJson {
	private static final String TAG = "ResolveJson";

	public static HashMap<String, String> resolve(Context ctx) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		String text;
		try {
			InputStream is = ctx.getAssets().open("google-services.json");
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = is.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				text = out.toString("UTF-8");
			} finally {
				is.close();
			}
		} catch (FileNotFoundException e) {
			if (utils.DEBUG) Log.i(TAG, "no google-services.json");
			return map;
		}
		try {
			JSONObject json = new JSONObject(text);
			JSONObject project = json.getJSONObject("project_info");
			// The client entry of this package, else the first one.
			JSONArray clients = json.getJSONArray("client");
			// Starting from entry 0 still gives values when no client names this package; an empty
			// client array throws and becomes an IOException.
			JSONObject client = clients.getJSONObject(0);
			for (int i = 0; i < clients.length(); i++) {
				JSONObject c = clients.getJSONObject(i);
				if (ctx.getPackageName().equals(c.getJSONObject("client_info")
						.getJSONObject("android_client_info").optString("package_name"))) {
					client = c;
					break;
				}
			}
			map.put("ProjectId", project.getString("project_id"));
			map.put("GcmSenderId", project.getString("project_number"));
			// optString with a null default puts null values in the map when these optional fields
			// are absent.
			map.put("DatabaseUrl", project.optString("firebase_url", null));
			map.put("StorageBucket", project.optString("storage_bucket", null));
			map.put("ApplicationId", client.getJSONObject("client_info").getString("mobilesdk_app_id"));
			// Only the first api_key entry is used.
			map.put("ApiKey", client.getJSONArray("api_key").getJSONObject(0).getString("current_key"));
		} catch (JSONException e) {
			// JSON errors are rethrown as IOException so callers handle one exception type; the
			// message keeps the JSON error text.
			throw new IOException("google-services.json: " + e.getMessage());
		}
		return map;
	}
}
