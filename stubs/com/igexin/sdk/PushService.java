/*
 * Plain stand-in for the Getui push SDK's com.igexin.sdk.PushService (no network): the base of the
 * app's DemoPushService, a service that does nothing here.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
