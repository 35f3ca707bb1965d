/*
 * Plain stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: the
 * callbacks the app's service overrides (the stand-in SDK, having no network, delivers none).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onNewToken(String token) {
	}

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}
}
