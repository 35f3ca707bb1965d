/*
 * Handles the push SDK's service callbacks for the doorbell app, mainly to bring the SIP engine
 * back and to register the push client id with the server. Arriving data or notification messages
 * call reEnterApp only when the SIP service is missing or unregistered. reEnterApp sets static
 * NgnConfigurationEntry flags, then either broadcasts REFRESH_FOR_REGISTER or starts the engine on
 * a new thread. A new client id goes to doSendAndroidPushReq, which keeps the channel id, the
 * upload flag, SHOW_PUSH_ICON and PUSH_TYPE in the engine's configuration service and posts the id
 * over HTTP when needed. Command results and the other callbacks are only logged in debug builds.
 */
package com.ralvavel.doorbell;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ralvavel.doorbell.screen.DoorbellMain;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DemoIntentService extends GTIntentService {

	/**
	 * Broadcast action sent from reEnterApp when the engine is already started, instead of
	 * starting it again.
	 */
	public final static String REFRESH_FOR_REGISTER = "com.ralvavel.doorbell.refreshforregister";
	/**
	 * Broadcast action sent from doSendAndroidPushReq only when SHOW_PUSH_ICON flips from true to
	 * false without a new upload.
	 */
	public final static String ONLINE_STATE_CHANGE = "com.ralvavel.doorbell.onlinestatechange";
	private static int cnt;
	private static final String TAG = "GetuiSdkDemo";

	@Override
	public void onReceiveServicePid(Context context, int pid) {
		if (utils.DEBUG) {
			Log.i(TAG, "onReceiveServicePid -> " + pid);
		}
	}

	/**
	 * The message payload is never read; a delivery only triggers re-registration when the SIP
	 * service is null or not registered, and a registered service leaves everything unchanged.
	 */
	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
		DoorbellEigine config = (DoorbellEigine) DoorbellEigine.getInstance();
		if (config.getSipService() != null
				&& config.getSipService().isRegistered()) {
			if (utils.DEBUG) {
				Log.i(TAG, "reEnterApp alerady");
			}
		} else {
			reEnterApp(context);
		}
		if (utils.DEBUG) {
			Log.i(TAG,
					"----------------------------------------------------------------------------------------------");
		}

	}

	/**
	 * Can run many times, once for each message or notification that finds the SIP service
	 * unregistered; the four flag writes happen on both branches, before the started check.
	 */
	private void reEnterApp(Context context) {
		if (utils.DEBUG) {
			Log.i(TAG, "reEnterApp");
		}
		// 重新注册 记录信息 拉起service
		NgnConfigurationEntry.mDualPush = true;
		NgnConfigurationEntry.mBaiduPush = true;
		NgnConfigurationEntry.SHOW_PHONE_REGISTER = false;
		NgnConfigurationEntry.service_start_once=false;
		final DoorbellEigine engine = (DoorbellEigine) DoorbellEigine
				.getInstance();
		// isStart is read once here; the runnable tests this captured value, not the engine's
		// state when the thread runs, and on this branch it is false.
		final boolean isStart = engine.isStarted();
		if (isStart) {

			Intent intent = new Intent(REFRESH_FOR_REGISTER);
			NgnApplication
					.getContext().sendBroadcast(intent);
			if (utils.DEBUG) {
				Log.e(TAG, "system exist");
			}
		} else {
			NgnConfigurationEntry.mXiaoMiPush = true;
			@SuppressWarnings("unused")
			Intent intent = new Intent();
			// engine.start() runs on a separate thread at maximum priority, so the callback
			// returns without waiting for the engine to come up.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					if (!isStart) {
						if (utils.DEBUG) {
							Log.i(TAG,
									"Starts the engine from the splash screen");
						}
						engine.start();
					}
				}
			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();

			// Set right after the thread is launched, so it can be true before engine.start() has
			// returned.
			NgnConfigurationEntry.mPushLuanch = true;

		}
	}

	/**
	 * Every client id the SDK reports is passed on, including a repeat of the one already stored;
	 * doSendAndroidPushReq decides whether anything is sent.
	 */
	@Override
	public void onReceiveClientId(Context context, String clientid) {
		if (utils.DEBUG) {
			Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientid);
		}
		doSendAndroidPushReq(clientid);

	}

	private void doSendAndroidPushReq(String value) {
		// Only the host comes from configuration; the scheme, port 8080 and path are fixed.
		String uri = "http://"
				+ NgnConfigurationEntry.NPU_SERVER_DOMAIN
				+ ":8080/register/androidpushnew.jsp";
		RequestParams params = new RequestParams();
		String username = DoorbellEigine
				.getInstance()
				.getConfigurationService()
				.getString(NgnConfigurationEntry.IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

		// A username of four characters or fewer, e.g. "1234", skips all storage and network work,
		// so the client id is not even saved.
		if (username.length() > 4) {

			String mychannel = DoorbellEigine
					.getInstance()
					.getConfigurationService()
					.getString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL6, "");
			// An unset channel reads as "", so the first id always counts as changed; storing it
			// sets the upload flag and commits before that flag is read back below.
			if (!mychannel.equals(value)) {
				DoorbellEigine
						.getInstance()
						.getConfigurationService()
						.putString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL6,
								value);
				DoorbellEigine
						.getInstance()
						.getConfigurationService()
						.putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL6,
								true);
				DoorbellEigine.getInstance().getConfigurationService().commit();
			}
			// Defaults to true, so a missing flag also leads to an upload.
			boolean update = DoorbellEigine
					.getInstance()
					.getConfigurationService()
					.getBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL6,
							true);
			// A false upload flag means this id was already accepted. Only the icon flag and
			// PUSH_TYPE 6 are refreshed, and ONLINE_STATE_CHANGE is broadcast only when the icon
			// flag was still true.
			if (!update) {
				boolean mshowpush = DoorbellEigine
						.getInstance()
						.getConfigurationService()
						.getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
				if (mshowpush) {
					DoorbellEigine
							.getInstance()
							.getConfigurationService()
							.putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON,
									false);
					DoorbellEigine.getInstance().getConfigurationService()
							.putInt(NgnConfigurationEntry.PUSH_TYPE, 6);
					DoorbellEigine.getInstance().getConfigurationService()
							.commit();

					Intent intenta = new Intent(ONLINE_STATE_CHANGE);
					NgnApplication
					.getContext().sendBroadcast(intenta);

				} else {

					DoorbellEigine.getInstance().getConfigurationService()
							.putInt(NgnConfigurationEntry.PUSH_TYPE, 6);
					DoorbellEigine.getInstance().getConfigurationService()
							.commit();
				}
			} else {
				String packetname =NgnApplication
						.getContext().getPackageName();
				params.addQueryStringParameter("username", username);
				params.addQueryStringParameter("channelid", value);
				// The package name gets the suffix "@6", e.g. "com.example.app" becomes
				// "com.example.app@6", the same 6 that is stored as PUSH_TYPE on success.
				params.addQueryStringParameter("packetname", packetname
						+ "@6");
				HttpUtils http = new HttpUtils();
				// The request is asynchronous: stored values change only when a callback runs, and
				// until then the upload flag stays true.
				http.send(HttpRequest.HttpMethod.POST, uri, params,
						new RequestCallBack<String>() {
							@Override
							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								if (utils.DEBUG) {
									Log.i(TAG, "ZXS androidpush:"
											+ responseInfo.result);
								}
								// Clearing the upload flag is what stops later deliveries of the
								// same id from posting again; for username "12345" and new id
								// "abc", the next "abc" only sets PUSH_TYPE 6.
								DoorbellEigine
										.getInstance()
										.getConfigurationService()
										.putBoolean(
												NgnConfigurationEntry.UPDATE_PUSH_CHANNEL6,
												false);
								DoorbellEigine
										.getInstance()
										.getConfigurationService()
										.putBoolean(
												NgnConfigurationEntry.SHOW_PUSH_ICON,
												false);

								DoorbellEigine.getInstance()
										.getConfigurationService()
										.putInt(NgnConfigurationEntry.PUSH_TYPE, 6);
								DoorbellEigine.getInstance()
										.getConfigurationService().commit();
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								if (utils.DEBUG) {
									Log.i(TAG, "ZXS androidpush:error");
								}

								// Failure leaves UPDATE_PUSH_CHANNEL6 true, so the next client id
								// delivery posts again; meanwhile the icon flag is set and
								// PUSH_TYPE is reset to 0.
								DoorbellEigine
										.getInstance()
										.getConfigurationService()
										.putBoolean(
												NgnConfigurationEntry.SHOW_PUSH_ICON,
												true);
								DoorbellEigine.getInstance()
										.getConfigurationService()
										.putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
								DoorbellEigine.getInstance()
										.getConfigurationService().commit();
							}
						});
			}
		}
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		if (utils.DEBUG) {
			Log.i(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));

		}
	}

	/**
	 * Each cast relies on the action code matching the message type; codes other than the four
	 * listed are ignored.
	 */
	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
		if (utils.DEBUG) {
			Log.i(TAG, "onReceiveCommandResult -> " + cmdMessage);
		}

		int action = cmdMessage.getAction();

		// action codes: 10009 set tag, 10010 bind alias, 10011 unbind alias, 10006 feedback
		if (action == 10009) {
			setTagResult((SetTagCmdMessage) cmdMessage);
		} else if (action == 10010) {
			bindAliasResult((BindAliasCmdMessage) cmdMessage);
		} else if (action == 10011) {
			unbindAliasResult((UnBindAliasCmdMessage) cmdMessage);
		} else if ((action == 10006)) {
			feedbackResult((FeedbackCmdMessage) cmdMessage);
		}

	}

	/**
	 * Uses the same re-entry check as onReceiveMessageData; the notification fields are only
	 * logged and never drive the decision.
	 */
	@Override
	public void onNotificationMessageArrived(Context context,
			GTNotificationMessage message) {
		if (utils.DEBUG) {
			Log.i(TAG, "onNotificationMessageArrived -> " + "appid = "
					+ message.getAppid() + "\ntaskid = "
					+ message.getTaskId() + "\nmessageid = "
					+ message.getMessageId() + "\npkg = "
					+ message.getPkgName() + "\ncid = "
					+ message.getClientId() + "\ntitle = "
					+ message.getTitle() + "\ncontent = "
					+ message.getContent());
		}
		DoorbellEigine config = (DoorbellEigine) DoorbellEigine.getInstance();
		if (config.getSipService() != null
				&& config.getSipService().isRegistered()) {
			if (utils.DEBUG) {
				Log.i(TAG, "reEnterApp alerady");
			}
		} else {
			reEnterApp(context);
		}

	}

	/**
	 * Opens DoorbellMain from the application context, which needs FLAG_ACTIVITY_NEW_TASK because
	 * that context is not an activity.
	 */
	@Override
	public void onNotificationMessageClicked(Context context,
			GTNotificationMessage message) {
		if (utils.DEBUG) {
			Log.i(TAG, "onNotificationMessageClicked -> " + "appid = "
					+ message.getAppid() + "\ntaskid = "
					+ message.getTaskId() + "\nmessageid = "
					+ message.getMessageId() + "\npkg = "
					+ message.getPkgName() + "\ncid = "
					+ message.getClientId() + "\ntitle = "
					+ message.getTitle() + "\ncontent = "
					+ message.getContent());
		}
		Intent intent =new Intent();
		intent.setClass(context.getApplicationContext(), DoorbellMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
		// Title and content are joined with no separator, e.g. "Door" and "bell" give "Doorbell";
		// a null part is written as "null" by string concatenation.
		NgnConfigurationEntry.PUSH_CLICK=message.getTitle()+message.getContent();
	}

	/**
	 * This handler and the alias and feedback handlers below only read fields for debug logging;
	 * no state is kept and nothing is sent back.
	 */
	private void setTagResult(SetTagCmdMessage setTagCmdMsg) {
		String sn = setTagCmdMsg.getSn();
		String code = setTagCmdMsg.getCode();
		if (utils.DEBUG) {
			Log.i(TAG, "settag result sn = " + sn + ", code = " + code);
		}
		
	}

	private void bindAliasResult(BindAliasCmdMessage bindAliasCmdMessage) {
		String sn = bindAliasCmdMessage.getSn();
		String code = bindAliasCmdMessage.getCode();

		if (utils.DEBUG) {
			Log.i(TAG, "bindAlias result sn = " + sn + ", code = " + code);
		}
		
	}

	private void unbindAliasResult(UnBindAliasCmdMessage unBindAliasCmdMessage) {
		String sn = unBindAliasCmdMessage.getSn();
		String code = unBindAliasCmdMessage.getCode();
		if (utils.DEBUG) {
			Log.i(TAG, "unbindAlias result sn = " + sn + ", code = " + code);
		}

	}

	private void feedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
		String appid = feedbackCmdMsg.getAppid();
		String taskid = feedbackCmdMsg.getTaskId();
		String actionid = feedbackCmdMsg.getActionId();
		String result = feedbackCmdMsg.getResult();
		long timestamp = feedbackCmdMsg.getTimeStamp();
		String cid = feedbackCmdMsg.getClientId();
		if (utils.DEBUG) {
			Log.i(TAG, "onReceiveCommandResult -> " + "appid = " + appid
					+ "\ntaskid = " + taskid + "\nactionid = " + actionid
					+ "\nresult = " + result + "\ncid = " + cid
					+ "\ntimestamp = " + timestamp);
		}

	}

	private void sendMessage(String data, int what) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = data;

	}

}
