/*
 * Plain stand-in for the Huawei HMS SDK's com.huawei.hms.aaid.HmsInstanceId (no network):
 * getToken gives a token made once per install (kept in the SharedPreferences "pushstub"), or
 * throws ApiException when HMS Core (com.huawei.hwid) is not on the phone.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {

	private final Context mContext;

	private HmsInstanceId(Context context) {
		mContext = context.getApplicationContext();
	}

	public static HmsInstanceId getInstance(Context context) {
		return new HmsInstanceId(context);
	}

	public String getToken(String appId, String scope) throws ApiException {
		try {
			mContext.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new ApiException("HMS Core is not installed");
		}
		SharedPreferences prefs = mContext.getSharedPreferences("pushstub", Context.MODE_PRIVATE);
		String token = prefs.getString("huawei", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("huawei", token).commit();
		}
		return token;
	}
}
