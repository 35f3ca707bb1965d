package com.ralvavel.doorbell.Utils;

import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.utils.utils;

/**
 * Fetches the update server's version file off the main thread and broadcasts its text.
 */
public class NetworkTool {
	private static final String TAG = NetworkTool.class.getCanonicalName();

	public static final String SERVER_VERSION_DATA = "com.ralvavel.doorbell.serververdata";

	/**
	 * Broadcasts SERVER_VERSION_DATA with extra "serververrsp" = the body once the GET answered
	 * 200; on any failure it logs and broadcasts nothing.
	 */
	public static void getContent(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						if (utils.DEBUG) Log.e(TAG, "getContent " + url + " code " + conn.getResponseCode());
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					in.close();
					Intent intent = new Intent(SERVER_VERSION_DATA);
					intent.putExtra("serververrsp", out.toString("UTF-8"));
					NgnApplication.getContext().sendBroadcast(intent);
				} catch (Exception e) {
					if (utils.DEBUG) Log.e(TAG, "getContent " + url + " " + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
