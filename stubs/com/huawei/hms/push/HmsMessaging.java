/*
 * Plain stand-in for the Huawei HMS SDK's com.huawei.hms.push.HmsMessaging (no network): turning
 * push notifications on or off succeeds when HMS Core (com.huawei.hwid) is on the phone.
 */
package com.huawei.hms.push;

import android.content.Context;
import android.content.pm.PackageManager;

import com.huawei.hmf.tasks.Task;

public class HmsMessaging {

	private final Context mContext;

	private HmsMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static HmsMessaging getInstance(Context context) {
		return new HmsMessaging(context);
	}

	public Task<Void> turnOnPush() {
		return hmsCoreTask();
	}

	public Task<Void> turnOffPush() {
		return hmsCoreTask();
	}

	private Task<Void> hmsCoreTask() {
		try {
			mContext.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
			return new Task<Void>(null);
		} catch (PackageManager.NameNotFoundException e) {
			return new Task<Void>(new Exception("HMS Core is not installed"));
		}
	}
}
