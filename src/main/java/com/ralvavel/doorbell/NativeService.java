/*
 * Runs as the app's background SIP service. On create it makes sure a twelve-digit identity
 * exists, points every server host at the chosen region, and registers a receiver; it then
 * registers to SIP and opens the MQTT connection. Commands go to doorbells as SIP text messages
 * addressed by doorbellUri. Replies come back either as SIP messaging events or as MQTT
 * broadcasts, and both reach onDoorbellMessage, which dispatches on the text before the first
 * colon. The MQTT client is one static instance built from the current register host and identity,
 * so both must be set before it is started.
 */
package com.ralvavel.doorbell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.calvetro.call.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ralvavel.doorbell.Utils.UpdateConfig;
import com.ralvavel.doorbell.fcmpush.FcmPush;
import com.ralvavel.doorbell.mqtt.callback.ConnectCallBackHandler;
import com.ralvavel.doorbell.mqtt.callback.MqttCallbackHandler;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;
import com.ralvavel.doorbell.screen.DoorbellScreenIdle;
import com.ralvavel.doorbell.screen.DoorbellScreenServer;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnNativeService;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

import java.security.SecureRandom;
import java.util.Locale;

import cn.lanvofen.doorbell.DoorbellConfig;

/**
 * The app's background service: it provisions the phone's identity, registers to SIP, keeps the
 * MQTT connection, sends the text commands to doorbells and turns their replies into the app's
 * broadcasts.
 */
public class NativeService extends NgnNativeService {
	private final static String TAG = NativeService.class.getCanonicalName();
	/**
	 * Carries the boolean extra "started": true at the end of onCreate and false in onDestroy.
	 */
	public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

	/**
	 * The first four actions come from onDoorbellMessage; the last two carry the remote party of a
	 * SIP text message that succeeded or failed.
	 */
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	private static final String BINDING_DOORBELL_RESPONCE = "com.ralvavel.doorbell.bindingdoorbellrsp";
	private static final String CHANGEPWD_DOORBELL_RESPONCE = "com.ralvavel.doorbell.changepwdrsp";
	private static final String SEARCH_VIDEO_RSP = "com.ralvavel.doorbell.searchvideorsp";
	private static final String SEND_MSG_SUCCESS_RSP = "com.ralvavel.doorbell.sendmsgsuccessrsq";
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	/**
	 * The MQTT broker is reached on the same host as SIP registration, REGISTER_SERVER_DOMAIN.
	 */
	private static final int MQTT_PORT = 1883;

	/**
	 * One client is shared by all static callers; it is null before the first start and again
	 * after closeMqtt.
	 */
	private static MqttAndroidClient sMqttClient;
	private BroadcastReceiver mBroadcastReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		final INgnConfigurationService config = getConfigurationService();
		// Any stored identity shorter than twelve characters, the default included, is replaced
		// and committed before SIP or MQTT read it.
		if (config.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI).length() < 12) {
			config.putString(NgnConfigurationEntry.IDENTITY_IMPI, newIdentity());
			config.commit();
		}
		// With auto select on, the region follows the locale on every start; otherwise the stored
		// region is used, with the locale's region as the fallback when none is stored.
		if (config.getBoolean(NgnConfigurationEntry.AUTO_SELECT_SERVER, true)) {
			setRegion(localRegion());
		} else {
			setRegion(config.getString(NgnConfigurationEntry.SERVER_REGION, localRegion()));
		}
		DoorbellSearchResultMgr.createInstance(this);

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {
					NgnMessagingEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					// A messaging event without its embedded arguments is ignored.
					if (args == null) {
						return;
					}
					switch (args.getEventType()) {
						case SUCCESS:
							sendBroadcast(new Intent(SEND_MSG_SUCCESS_RSP).putExtra("smssuccess", args.getRemoteParty()));
							break;
						case FAILURE:
							sendBroadcast(new Intent(SEND_MSG_FAIL_RSP).putExtra("smsfail", args.getRemoteParty()));
							break;
						case INCOMING:
							// The incoming payload is already "type:..." text, so it goes to
							// onDoorbellMessage unchanged.
							onDoorbellMessage(args.getRemoteParty(), args.getPayload());
							break;
					}
				} else if (DoorbellScreenHome.REFRESH_FOR_REGISTER.equals(action)) {
					// SIP registers only when it is not registered, and strartConnectMqttServer
					// does nothing on a connected client, so a refresh on a live service changes
					// nothing.
					if (!DoorbellEigine.getInstance().getSipService().isRegistered()) {
						DoorbellEigine.getInstance().getSipService().register(NativeService.this);
					}
					strartConnectMqttServer();
				} else if (DoorbellScreenServer.SELECT_SEVER_ACTION.equals(action)) {
					// The "data" extra is a region code, or "getregion" to go back to the locale's
					// region.
					String region = intent.getStringExtra("data");
					setRegion("getregion".equals(region) ? localRegion() : region);
					// MQTT is closed rather than only reconnected: a live client keeps its old
					// host, and strartConnectMqttServer builds a new one on the new host only when
					// none is left. SIP is then unregistered and registered again after setRegion
					// has changed the hosts.
					closeMqtt();
					DoorbellEigine.getInstance().getSipService().unRegister();
					DoorbellEigine.getInstance().getSipService().register(NativeService.this);
					strartConnectMqttServer();
				} else if (MqttCallbackHandler.MQTT_MSG_REQ.equals(action)) {
					// Rebuilds the "type:msg" form so that MQTT replies parse the same way as SIP
					// payloads.
					onDoorbellMessage(intent.getStringExtra("from"), intent.getStringExtra("type") + ":" + intent.getStringExtra("msg"));
				} else if (FcmPush.GOOGLE_TOKEN.equals(action)) {
					// The "flag" extra holds the Firebase token.
					sendGoogleToken(intent.getStringExtra("flag"));
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
		filter.addAction(DoorbellScreenHome.REFRESH_FOR_REGISTER);
		filter.addAction(DoorbellScreenServer.SELECT_SEVER_ACTION);
		filter.addAction(MqttCallbackHandler.MQTT_MSG_REQ);
		filter.addAction(FcmPush.GOOGLE_TOKEN);
		// From Android 13 on, registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED limits
		// this receiver to broadcasts sent from inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, filter);
		}

		// Registration and MQTT start only after the receiver is registered, so messaging events
		// that follow reach it.
		DoorbellEigine.getInstance().getSipService().register(this);
		strartConnectMqttServer();
		sendBroadcast(new Intent(ACTION_STATE_EVENT).putExtra("started", true));
	}

	@Override
	public void onDestroy() {
		// The static client is released here as well, so a later onCreate builds a fresh one.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		closeMqtt();
		sendBroadcast(new Intent(ACTION_STATE_EVENT).putExtra("started", false));
		super.onDestroy();
	}

	private static INgnConfigurationService getConfigurationService() {
		return DoorbellEigine.getInstance().getConfigurationService();
	}

	/** The phone's SIP and MQTT identity: twelve random digits, made once per install. */
	private static String newIdentity() {
		// The first digit is 1 to 9 (nextInt(9) gives 0 to 8, plus 1) and the other eleven are 0
		// to 9. The id never starts with 0 and is always twelve digits long, which passes the
		// length check in onCreate.
		SecureRandom random = new SecureRandom();
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			id.append(i == 0 ? 1 + random.nextInt(9) : random.nextInt(10));
		}
		return id.toString();
	}

	private static String localRegion() {
		// Country "CN" gives region "ch"; every other country, an empty one included, gives "us".
		return "CN".equals(Locale.getDefault().getCountry()) ? "ch" : "us";
	}

	/** Points every server address at the host of the region, and keeps the region for the next start. */
	private static void setRegion(String region) {
		// These are static fields, so the change reaches every later reader in the process. The
		// region is also committed so that, with auto select off, the next onCreate reads it back.
		NgnConfigurationEntry.DEVICE_IP_REGION = region;
		getConfigurationService().putString(NgnConfigurationEntry.SERVER_REGION, region);
		getConfigurationService().commit();
		// One host from regionHost serves as the SIP domain, the registration host, the HTTP host,
		// the NPU push host and the realm.
		String host = NgnConfigurationEntry.regionHost(region);
		NgnConfigurationEntry.DEFAULT_DOMAIN = host;
		NgnConfigurationEntry.REGISTER_SERVER_DOMAIN = host;
		NgnConfigurationEntry.HTTP_SERVER_DOMAIN = host;
		NgnConfigurationEntry.NPU_SERVER_DOMAIN = host;
		NgnConfigurationEntry.DEFAULT_NETWORK_REALM = host;
		// Overwrites the value UpdateConfig took from HTTP_SERVER_DOMAIN when it was first loaded,
		// so update checks follow the region too.
		UpdateConfig.UPDATE_SERVER = "http://" + host + ":8080/update/";
	}

	/** True when the phone is set to Chinese: the help pages are then the Chinese ones. */
	public static boolean isLunarSetting() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}

	public static MqttAndroidClient getMqttAndroidClientInstace() {
		return sMqttClient;
	}

	/** Makes the MQTT client when there is none and connects it when it is not connected. */
	public static synchronized void strartConnectMqttServer() {
		Context context = NgnApplication.getContext();
		String impi = getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		if (sMqttClient == null || sMqttClient.isClosed()) {
			sMqttClient = new MqttAndroidClient(context, "tcp://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":" + MQTT_PORT, impi);
			sMqttClient.setCallback(new MqttCallbackHandler(context, impi));
		}
		// connect is asynchronous and its result reaches ConnectCallBackHandler. With automatic
		// reconnect, Paho restores a dropped link without another call here; a clean session keeps
		// no broker state between connections.
		if (!sMqttClient.isConnected()) {
			MqttConnectOptions options = new MqttConnectOptions();
			options.setAutomaticReconnect(true);
			options.setCleanSession(true);
			try {
				sMqttClient.connect(options, null, new ConnectCallBackHandler(context));
			} catch (MqttException e) {
				// The error is only logged; the client stays set but unconnected, so the next call
				// tries connect again.
				if (utils.DEBUG) Log.e(TAG, "mqtt connect: " + e.getMessage());
			}
		}
	}

	private static synchronized void closeMqtt() {
		if (sMqttClient != null) {
			try {
				// Disconnect comes before close. The reference is cleared even when either call
				// throws, so the next start always builds a new client.
				sMqttClient.disconnect();
				sMqttClient.close();
			} catch (MqttException e) {
				if (utils.DEBUG) Log.e(TAG, "mqtt close: " + e.getMessage());
			}
			sMqttClient = null;
		}
	}

	/** The SIP address of a doorbell: its stored domain when it has one, else the default. */
	private static String doorbellUri(String id) {
		String domain = NgnConfigurationEntry.DEFAULT_DOMAIN;
		// Scans the four stored doorbell slots. The first slot whose id matches supplies its
		// stored domain, and a slot without a domain keeps DEFAULT_DOMAIN. An id found in no slot
		// gives "sip:" + id + "@" + DEFAULT_DOMAIN.
		for (int i = 0; i < 4; i++) {
			if (id.equals(getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], ""))) {
				domain = getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], domain);
				break;
			}
		}
		return "sip:" + id + "@" + domain;
	}

	/** Sends a text command as a SIP MESSAGE; its outcome comes back as SEND_MSG_SUCCESS_RSP or SEND_MSG_FAIL_RSP. */
	private static void sendMessage(Context context, String uri, String text) {
		if (utils.DEBUG) Log.i(TAG, "send " + text + " to " + uri);
		NgnMessagingSession session = NgnMessagingSession.createOutgoingSession(
				DoorbellEigine.getInstance().getSipService().getSipStack(), uri);
		// The session is released right after the send. A false return is reported at once as
		// SEND_MSG_FAIL_RSP with the uri; later delivery outcomes arrive through the receiver's
		// SUCCESS and FAILURE events.
		boolean sent = session.sendTextMessage(text);
		NgnMessagingSession.releaseSession(session);
		if (!sent) {
			context.sendBroadcast(new Intent(SEND_MSG_FAIL_RSP).putExtra("smsfail", uri));
		}
	}

	/** Sends the command "action" (e.g. "deldb:0", "wifis:0:adm#model") to the doorbell toid. */
	public static void sendDoorBellAction(Context context, String nativeid, String toid, String action) {
		// nativeid takes no part in the address or the text; the action string goes out unchanged.
		sendMessage(context, doorbellUri(toid), action);
	}

	public static void sendBindingDoorBell(Context context, String nativeid, String id, String pwd) {
		// Binding is addressed straight to DEFAULT_DOMAIN rather than through doorbellUri, with
		// the text "binding:<nativeid>:<pwd>"; the reply comes back as bindrsp.
		sendMessage(context, "sip:" + id + "@" + NgnConfigurationEntry.DEFAULT_DOMAIN, "binding:" + nativeid + ":" + pwd);
	}

	public static void changeDoorBellPwd(Context context, String nativeid, String toid, String oldpwd, String newpwd) {
		// The reply comes back as pwdrsp and is broadcast as CHANGEPWD_DOORBELL_RESPONCE.
		sendMessage(context, doorbellUri(toid), "changepwd:" + nativeid + ":" + oldpwd + ":" + newpwd);
	}

	/** Asks the doorbell for the recordings of one day (date as yyyy_MM_dd). */
	public static void sendSearchVideo(Context context, String deviceId, String date) {
		sendMessage(context, doorbellUri(deviceId), "searchvideo:" + date);
	}

	/** Asks the doorbell to upload the named recordings ("a:b:") of that day. */
	public static void sendDownloadSearchVideo(Context context, String deviceId, String date, String files) {
		sendMessage(context, doorbellUri(deviceId), "downloadvideo:" + date + ":" + files);
	}

	/** Asks the selected doorbell for its Wi-Fi signal. */
	public static void sendWifiSingalMsg(Context context) {
		int index = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
		// A negative selection index sends nothing. Otherwise the slot's id, which is empty if
		// unset, is addressed, and the text ends with the phone's model.
		if (index >= 0) {
			String id = getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[index], "");
			sendMessage(context, doorbellUri(id), "wifis:0:adm#" + Build.MODEL);
		}
	}

	/**
	 * A message from a doorbell: a reply to a command becomes the broadcast its screen waits for;
	 * a recording it has uploaded becomes a notification that wakes the screen.
	 */
	private void onDoorbellMessage(String from, String body) {
		if (utils.DEBUG) Log.i(TAG, "message from " + from + ": " + body);
		// The MQTT path always builds a non-null "type:msg" body.
		if (body == null) {
			return;
		}
		// The type is the text before the first colon; a body with no colon is its own type.
		String type = body.split(":")[0];
		if (type.equals("bindrsp")) {
			sendBroadcast(new Intent(BINDING_DOORBELL_RESPONCE).putExtra("bindrsp", body));
		} else if (type.equals("pwdrsp")) {
			sendBroadcast(new Intent(CHANGEPWD_DOORBELL_RESPONCE).putExtra("pwdrsp", body));
		} else if (type.equals("searchrsp")) {
			// Strips the type and its colon, for example "searchrsp:a:b" broadcasts "a:b".
			sendBroadcast(new Intent(SEARCH_VIDEO_RSP).putExtra("searchrsp", body.substring(type.length() + 1)));
		} else if (type.equals("pirvideo")) {
			((DoorbellEigine) DoorbellEigine.getInstance()).showAppNotifVideo(R.drawable.visitor_record,
					getString(R.string.title_pirvideo), DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR + ":" + body,
					getString(R.string.content_pirvideo));
			// Home shows the count on Photos until the recordings are opened.
			getConfigurationService().putInt(NgnConfigurationEntry.VICTORY_NEWS, getConfigurationService().getInt(NgnConfigurationEntry.VICTORY_NEWS, 0) + 1);
			getConfigurationService().commit();
			// A service has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK.
			startActivity(new Intent(this, DoorbellScreenIdle.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			// Every other type, unknown ones included, goes out as DELETE_DOORBELL_RESPONCE with
			// the whole body.
			sendBroadcast(new Intent(DELETE_DOORBELL_RESPONCE).putExtra("delrsp", body));
		}
	}

	/** Hands the Firebase token to the push server, as the screens do for the other vendors. */
	private void sendGoogleToken(String token) {
		final INgnConfigurationService config = getConfigurationService();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("username", config.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI));
		params.addQueryStringParameter("channelid", token);
		// The "@8" suffix here and the PUSH_TYPE 8 stored on success use the same number.
		params.addQueryStringParameter("packetname", getPackageName() + "@8");
		new HttpUtils().send(HttpRequest.HttpMethod.POST,
				"http://" + NgnConfigurationEntry.NPU_SERVER_DOMAIN + ":8080/register/androidpushnew.jsp", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Only a successful POST changes settings: it clears the push icon flag,
						// sets PUSH_TYPE and sends the online-state broadcast. A failure is only
						// logged, and nothing retries it.
						config.putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
						config.putInt(NgnConfigurationEntry.PUSH_TYPE, 8);
						config.commit();
						sendBroadcast(new Intent("com.ralvavel.doorbell.onlinestatechange"));
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (utils.DEBUG) Log.e(TAG, "google token: " + msg);
					}
				});
	}
}
