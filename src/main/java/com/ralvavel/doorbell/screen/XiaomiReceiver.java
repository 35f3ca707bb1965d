/*
 * Handles MiPush callbacks to bring the doorbell engine back online and to report the push
 * registration id to the server. Pass-through and notification-arrival messages call reEnterApp
 * when the SIP service is missing or unregistered. reEnterApp either broadcasts to an engine that
 * is already started or starts the engine on a background thread. A successful register result
 * hands the id to doSendAndroidPushReq. That method keeps the stored channel, an upload-pending
 * flag, the push type and the push-icon flag in the engine's configuration service in line with
 * the server's answer, and broadcasts ONLINE_STATE_CHANGE after a confirmed or earlier upload.
 */
package com.ralvavel.doorbell.screen;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ralvavel.doorbell.DoorbellEigine;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

/**
 * 小米推送实现
 */
public class XiaomiReceiver extends PushMessageReceiver {
	private static String TAG = XiaomiReceiver.class.getCanonicalName();

	private String mRegId;
	private String mTopic;
	private String mAlias;
	private String mAccount;
	private String mStartTime;
	private String mEndTime;

	/**
	 * Broadcast actions sent through the application context. REFRESH_FOR_REGISTER is sent when
	 * the engine is already started.
	 */
	public static final String REFRESH_FOR_REGISTER = "com.ralvavel.doorbell.refreshforregister";
	public static final String ONLINE_STATE_CHANGE = "com.ralvavel.doorbell.onlinestatechange";
	public static final String PUSH_CLICK_ACTION = "com.ralvavel.doorbell.pushclick";
	// 穿透消息回调
	@Override
	public void onReceivePassThroughMessage(Context context,
			MiPushMessage message) {
		if (utils.DEBUG)
			Log.v(TAG, "onReceivePassThroughMessage is called. "
					+ message.toString());
		
		DoorbellEigine doorbell = (DoorbellEigine)DoorbellEigine.getInstance();
		 // Nothing is done when the SIP service exists and is registered; a missing service or a
		 // lost registration both lead to reEnterApp.
		 if((doorbell.getSipService() != null && doorbell.getSipService().isRegistered()))
         {
			 if (utils.DEBUG)
			 Log.i("xiaomi","reEnterApp alerady");
         }
		 else{
	        	reEnterApp(context);
		 }

	}
	private void reEnterApp(Context context){
		if (utils.DEBUG)
		Log.i("xiaomi","reEnterApp");
		
		// Sets the static push flags in NgnConfigurationEntry on every call, before choosing
		// between broadcasting to a started engine and starting it.
		NgnConfigurationEntry.mDualPush = true;
		NgnConfigurationEntry.mBaiduPush = true;
		NgnConfigurationEntry.SHOW_PHONE_REGISTER = false;
		NgnConfigurationEntry.service_start_once = false;
		final DoorbellEigine engine = (DoorbellEigine) DoorbellEigine.getInstance();
		// isStart is declared final because the anonymous Runnable below reads it.
		final boolean isStart = engine.isStarted();
		if (isStart) {
			Intent intent = new Intent(REFRESH_FOR_REGISTER);
			NgnApplication.getContext().sendBroadcast(intent);
			if (utils.DEBUG)
			Log.e("XiaomiReceiver", "system exist");
		} else {

			NgnConfigurationEntry.mXiaoMiPush = true;

			 Intent mIntent = new Intent();

			// engine.start() runs on its own maximum-priority thread so this callback returns
			// without waiting. mPushLuanch is set as soon as the thread starts, not when the
			// engine finishes starting.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					if (!isStart) {
						if (utils.DEBUG)
						Log.i("XiaomiReceiver", "Starts the engine from the splash screen");
						engine.start();
					}
				}
			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
			NgnConfigurationEntry.mPushLuanch = true;
		}
	}
	// 通知栏消息点击回调
	@Override
	public void onNotificationMessageClicked(Context context,
			MiPushMessage message) {
		if (utils.DEBUG)
			Log.i(TAG, "onNotificationMessageClicked is called. " + message.toString());
		Intent mIntent = new Intent();
		mIntent.setClass(context.getApplicationContext(), DoorbellMain.class);
		// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK,
		// because there is no calling activity's task to join.
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(mIntent);
		
		// The message text is kept in the static PUSH_CLICK after DoorbellMain is launched.
		NgnConfigurationEntry.PUSH_CLICK = message.toString();
	}

	// 通知栏消息接收回调
	@Override
	public void onNotificationMessageArrived(Context context,
			MiPushMessage message) {
		if (utils.DEBUG)
			Log.i(TAG, "onNotificationMessageArrived is called. " + message.toString());
		
		DoorbellEigine doorbell = (DoorbellEigine)DoorbellEigine.getInstance();
		 // Same check as in onReceivePassThroughMessage.
		 if((doorbell.getSipService() != null && doorbell.getSipService().isRegistered()))
         {
			 if (utils.DEBUG)
			 Log.i("xiaomi","reEnterApp alerady");
         }
		 else{
	        	reEnterApp(context);
		 }
	}

	// 各种事件的回调
	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		if (utils.DEBUG)
			Log.i(TAG, "onCommandResult is called. " + message.toString());
	}
	//注册的回调
	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		if (utils.DEBUG)
			Log.v(TAG, "onReceiveRegisterResult is called. " + message.toString());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// cmdArg1 is null when the result carries no arguments; for a register command it holds
		// the registration id.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		if ("register".equals(command)) {
			// Only result code 0 counts as success; any other code is at most logged.
			if (message.getResultCode() == 0) {
				mRegId = cmdArg1;
				if (utils.DEBUG)
					Log.v(TAG, "mRegId="+mRegId);
				doSendAndroidPushReq(mRegId);
			}
		}
	}

	/**
	 * 上传channelid和package信息
	 * @param channelid
	 */
	private void doSendAndroidPushReq(final String channelid){
    	// The endpoint is built from the configured NPU server domain on port 8080, and the
    	// parameters below go as query-string values of a POST.
    	String path = "http://"+NgnConfigurationEntry.NPU_SERVER_DOMAIN+":8080/register/androidpushnew.jsp";//服务器地址  
        RequestParams params = new RequestParams(); //请求参数  
        
        String username = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
        // Identities of four characters or fewer, such as "1234", skip the whole method; "12345"
        // proceeds.
        if(username.length() > 4)
        {
	        String mychannel = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL2, "");
	        
	        // A changed id is stored with the pending flag set, so a new id always forces an
	        // upload. A null channelid compares unequal and takes this path too.
	        if(!mychannel.equals(channelid)){
	        	DoorbellEigine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL2, channelid);
	        	DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL2, true);       
	        	DoorbellEigine.getInstance().getConfigurationService().commit();
	        }
	        
	        // The flag defaults to true, so an id with no recorded flag is uploaded. Only
	        // onSuccess below clears it.
	        boolean update = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL2, true);
	        if(!update){//channel value has not changed.
	        	// The id is already uploaded, so push type 2 is rewritten. The icon flag is
	        	// cleared and listeners are notified only while SHOW_PUSH_ICON is still true,
	        	// which is its default and the value a failed upload sets.
	        	boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	        	if(mshowpush){
	        		 DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON,false);
	        		 DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE,2);
	        		 DoorbellEigine.getInstance().getConfigurationService().commit();
	        		 //send broadcast to UI for online.
	        		 Intent intenta = new Intent(ONLINE_STATE_CHANGE);
	        		 NgnApplication.getContext().sendBroadcast(intenta);
	        	}else{
	        		DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE,2);
	        		DoorbellEigine.getInstance().getConfigurationService().commit();
	        	}
	        	
	        	return;
	        }
	        
	        
	        String packetname = NgnApplication.getContext().getPackageName();
	        params.addQueryStringParameter("username", username);
	        params.addQueryStringParameter("channelid", channelid);
	        params.addQueryStringParameter("packetname", packetname+"@2");
	        HttpUtils http = new HttpUtils();//xutils包提供的方法，实例化请求方法对象  
	        http.send(HttpRequest.HttpMethod.POST,
	                        path,
	                        params,
	                        new RequestCallBack<String>() {      
	           
	                        @Override  
	                        public void onSuccess(ResponseInfo<String> responseInfo) {  
	                          
	                        	if (utils.DEBUG) {                               //获取结果 
		                            Log.i(TAG, "ZXS androidpush:"+responseInfo.result);  
	                        	}
	                        	
	                            // Success clears the pending flag, so later register results with
	                            // the same id skip the request. It also hides the icon and sets
	                            // push type 2 before notifying listeners.
	                            DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL2, false);
	                            DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
	                            DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE,2);
	                            DoorbellEigine.getInstance().getConfigurationService().commit();
	                            //send broadcast to UI for online
	                            Intent intenta = new Intent(ONLINE_STATE_CHANGE);
	                            NgnApplication.getContext().sendBroadcast(intenta);	
	                        }  
	                          
	                        @Override  
	                        public void onFailure(HttpException error, String msg) { 
	                        	if (utils.DEBUG)
	                        	Log.i(TAG, "ZXS androidpush:error");  
	                        	// Failure leaves UPDATE_PUSH_CHANNEL2 true, so the next register
	                        	// result retries the upload. Meanwhile the icon flag is set and
	                        	// the push type is reset to 0.
	                        	DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	                        	DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE,0);
		                        DoorbellEigine.getInstance().getConfigurationService().commit();
	                        }  
	        }); 
        }
    }
}
