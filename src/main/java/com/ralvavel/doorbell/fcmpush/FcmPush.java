/*
 * Sets up Firebase from a settings map returned by ResolveJson.resolve, fetches the instance token
 * in the background and broadcasts it, and can later delete the instance ID and token. init must
 * run first. It stores the context in the static context field, which MyMessagingService.onCreate
 * reads. It also stores the project id that unRegister passes as the authorized entity. Listeners
 * receive the token through a broadcast whose action is GOOGLE_TOKEN, with the token under the
 * extra "flag". getToken reads the token directly instead, and returns "" when none is available
 * yet.
 */
package com.ralvavel.doorbell.fcmpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.HashMap;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.utils.utils;

public class FcmPush {
	private static final String TAG = "FcmPush";
	public static final String GOOGLE_TOKEN = "com.ralvavel.doorbell.google.token" ;
	public static Context context = null;
	
	//authorized_entity 字段字段 必须与json文件里 ProjectId值一致
	private static  String authorizedEntity ="";
	
	/**
	 * 
	 * 初始化并调用Firebase
	 * 
	 * @return void
	 *
	 */
	public static void init(Context ctx)  throws IOException{
		
		HashMap<String, String>PushBean= ResolveJson.resolve(ctx);
		
		// When ctx is null or the map has no entries, all setup is skipped, and context and
		// authorizedEntity keep their earlier values.
		if (ctx!=null&&!PushBean.isEmpty()) {
			if (utils.DEBUG) {
				Log.i(TAG, "FirebaseAPP google init a");
			}
			context = ctx;
			
			// Kept for unRegister, which passes it to deleteToken. A key absent from the map
			// yields null here and in the setters below.
			authorizedEntity=PushBean.get("ProjectId");
			FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
			builder.setApiKey(PushBean.get("ApiKey"));
			builder.setApplicationId(PushBean.get("ApplicationId"));
			builder.setDatabaseUrl(PushBean.get("DatabaseUrl"));
			builder.setGcmSenderId(PushBean.get("GcmSenderId"));
			builder.setProjectId(PushBean.get("ProjectId"));
			builder.setStorageBucket(PushBean.get("StorageBucket"));
			
			FirebaseOptions options = builder.build();
			
			if (utils.DEBUG) {
				Log.i(TAG, "FirebaseAPP google init 2");
			}
			FirebaseApp.initializeApp(ctx, options);

			//初始化firebaseAnalytics
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);

			if(firebaseAnalytics != null){
				if (utils.DEBUG) {
					Log.i(TAG, "FirebaseAnalytics google success");
				}
			} else {
				if (utils.DEBUG) {
					Log.i(TAG, "FirebaseAnalytics google fail");
				}
			}

			FirebaseInstanceId InstanceId = FirebaseInstanceId.getInstance();
			if(InstanceId == null){
				if (utils.DEBUG) {
					Log.e(TAG, "google InstanceId==null");
				}
			} else {
				// The token arrives later on a callback, after init has already returned.
				InstanceId.getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							if (utils.DEBUG) {
								Log.e(TAG, "google getInstanceId failed", task.getException());
							}
						} else {
							String token = task.getResult().getToken();
							String msg = "google token=" + token;
							if (utils.DEBUG) {
								Log.i(TAG, msg);
							}

							Intent intenta = new Intent(GOOGLE_TOKEN);
							intenta.putExtra("flag", token);

							// The broadcast goes through NgnApplication's context, not the ctx
							// passed to init.
							NgnApplication.getContext().sendBroadcast(intenta);
						}
					}
				});
			}
		}
	}
	
	/**
	 * 
	 * 注销
	 * 
	 * @return void
	 *
	 */
	public static void unRegister(){


		// Runs on a new thread because deleteInstanceId and deleteToken are blocking calls. The
		// instance ID is deleted before the token, and an IOException from either is only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FirebaseApp app = FirebaseApp.getInstance();
					FirebaseInstanceId.getInstance(app).deleteInstanceId();
					FirebaseInstanceId.getInstance(app).deleteToken(authorizedEntity,
							"GCM");
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	


	public static String getToken(){
		
		String token = FirebaseInstanceId.getInstance().getToken();
		
		// A null token is turned into "", so callers never receive null.
		if (token==null) {
			token="";
		}
		
		return token;
	}
}
