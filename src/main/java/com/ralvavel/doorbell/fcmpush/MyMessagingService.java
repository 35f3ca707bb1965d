/*
 * Handles Firebase Cloud Messaging callbacks: it logs refreshed tokens and, when debug logging is
 * on, logs the sender, data payload and notification body of each incoming message. notifyMessage
 * builds a system notification from the "Title" and "Content" data entries. It uses the context
 * copied from FcmPush.context in onCreate, so it depends on FcmPush.init having run first. Each
 * call posts under a new id from a static counter, so earlier notifications are not replaced.
 */
package com.ralvavel.doorbell.fcmpush;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvetro.call.R;

import org.fenvavia.utils.utils;

@SuppressLint("NewApi")
public class MyMessagingService extends FirebaseMessagingService {
	private static final String TAG = "MyMessagingService";
	/**
	 * Copied from FcmPush.context in onCreate; it stays null until FcmPush.init has set that
	 * field.
	 */
	private static Context context=null;

	/**
	 * Notification id, increased after each post and shared by all instances because it is static.
	 */
	private static int status_code=0;
	NotificationManager notificationManager;
	String notificationId = "channelId";
	String notificationName = "channelName";


	@Override
	public void onCreate() {
		super.onCreate();

		context = FcmPush.context;
		if (utils.DEBUG) {
			Log.i(TAG, "MyMessagingService google onCreate" );
		}


	}
	@Override
	public void onNewToken(String token) {

		if (utils.DEBUG) {
			Log.i(TAG, "google Refreshed token: " + token );
		}
	}
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		if (utils.DEBUG) {
			Log.i(TAG, "google From: " + remoteMessage.getFrom() );
		}
		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			if (utils.DEBUG) {
				Log.i(TAG, "google Message data payload: " + remoteMessage.getData() );
			}
		}
		
		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			if (utils.DEBUG) {
				Log.i(TAG, "google Message Notification Body: " + remoteMessage.getNotification().getBody() );
			}
		}
	}

	private void notifyMessage( RemoteMessage msg ) {
		
		if (utils.DEBUG) {
			Log.i(TAG, "google notifyMessage" );
		}




		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(context);
//Android 8.0消息通知适配
		if (Build.VERSION.SDK_INT >= 26) {

			// From Android 8.0 on, a notification must name a channel.
			builder.setChannelId("com.tianxin.mapclient.liteapp");
		}

		Intent intent = new Intent(context, context.getClass());

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
		// PendingIntent, which targets the class of the stored context.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent
				.FLAG_UPDATE_CURRENT);
		builder.setTicker( msg.getData().get("Title") );
		builder.setContentTitle( msg.getData().get("Title") );
		builder.setContentText( msg.getData().get("Content") );
		builder.setSmallIcon(R.drawable.visitor_record);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.visitor_record));
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setContentIntent(pendingIntent);

		// For example, the first message is posted with id 0 and the second with id 1.
		manager.notify(status_code, builder.getNotification());

		status_code++;

	}
}
