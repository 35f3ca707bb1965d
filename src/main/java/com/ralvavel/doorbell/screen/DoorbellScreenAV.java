package com.ralvavel.doorbell.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSipSession.ConnectionState;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.utils.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The call screen of one outgoing NgnAVSession (its id is the "flag" extra): the callee, the call
 * state, the video area and a hang-up button. It finishes when the session terminates.
 */
public class DoorbellScreenAV extends BaseScreen {
	private static final String TAG = DoorbellScreenAV.class.getCanonicalName();
	/** Time the doorbell gets, after the MQTT pushreq, before the INVITE is sent. */
	private static final long MQTT_CALL_DELAY = 1000;

	/** Top of the video area: Home stores the y of its own video background here. */
	public static int mvideoleft_y;

	private static final Map<Long, String> sRemoteUris = Collections.synchronizedMap(new HashMap<Long, String>());
	/** The open call screen; used on the main thread only. */
	private static DoorbellScreenAV sScreen;

	private NgnAVSession mAVSession;
	private TextView mTvStatus;
	private BroadcastReceiver mBroadCastRecv;

	public DoorbellScreenAV() {
		super(SCREEN_TYPE.DOORBELL_AV, TAG);
	}

	/** "501@ip:port" and "sip:id@domain" both give a SIP URI. */
	private static String validUri(String remoteUri) {
		return remoteUri.startsWith("sip:") ? remoteUri : "sip:" + remoteUri;
	}

	private static NgnAVSession createSession(String uri, NgnMediaType mediaType) {
		DoorbellEigine engine = (DoorbellEigine) DoorbellEigine.getInstance();
		NgnAVSession session = NgnAVSession.createOutgoingSession(engine.getSipService().getSipStack(), mediaType);
		sRemoteUris.put(session.getId(), uri);
		return session;
	}

	private static void showScreen(NgnAVSession session) {
		DoorbellEigine engine = (DoorbellEigine) DoorbellEigine.getInstance();
		engine.getScreenService().show(DoorbellScreenAV.class, null, String.valueOf(session.getId()));
	}

	/** Calls remoteUri and opens the call screen; the session id, or -1 when the call could not be placed. */
	public static long makeCall(String remoteUri, NgnMediaType mediaType) {
		String uri = validUri(remoteUri);
		NgnAVSession session = createSession(uri, mediaType);
		if (!session.makeCall(uri)) {
			if (utils.DEBUG) Log.e(TAG, "makeCall " + uri + " failed");
			sRemoteUris.remove(session.getId());
			return -1;
		}
		showScreen(session);
		return session.getId();
	}

	/**
	 * As makeCall, but the INVITE goes MQTT_CALL_DELAY later, once the doorbell woken by the
	 * pushreq is ready. The session and the screen exist at once.
	 */
	public static long makeCallMqttDelay(String remoteUri, NgnMediaType mediaType) {
		final String uri = validUri(remoteUri);
		final NgnAVSession session = createSession(uri, mediaType);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Hung up while waiting: the session is already terminated.
				if (session.getConnectionState() == ConnectionState.NONE && !session.makeCall(uri)) {
					if (utils.DEBUG) Log.e(TAG, "makeCallMqttDelay " + uri + " failed");
					sRemoteUris.remove(session.getId());
					if (sScreen != null && sScreen.mAVSession.getId() == session.getId()) {
						sScreen.finish();
					}
				}
			}
		}, MQTT_CALL_DELAY);
		showScreen(session);
		return session.getId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_av);

		String flag = getIntent().getStringExtra("flag");
		if (flag != null) {
			mAVSession = NgnAVSession.getSession(Long.parseLong(flag));
		}
		if (mAVSession == null || !sRemoteUris.containsKey(mAVSession.getId())) {
			// The call ended, or could not be placed, before the screen opened.
			finish();
			return;
		}
		sScreen = this;
		TextView tvRemote = (TextView) findViewById(R.id.view_call_incall_audio_textView_remote);
		tvRemote.setText(NgnUriUtils.getDisplayName(sRemoteUris.get(mAVSession.getId())));
		mTvStatus = (TextView) findViewById(R.id.view_call_incall_audio_textView_info);
		showState(mAVSession.getConnectionState());

		// The video area is W x (W/4)*3, at the height of Home's video background.
		mvideoleft_y = getEngine().getConfigurationService().getInt(NgnConfigurationEntry.SCREEN_AV_SIZE[1], mvideoleft_y);
		FrameLayout video = (FrameLayout) findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
		int width = getResources().getDisplayMetrics().widthPixels;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width / 4 * 3);
		params.topMargin = mvideoleft_y;
		video.setLayoutParams(params);

		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null || args.getSessionId() != mAVSession.getId()) {
					return;
				}
				if (utils.DEBUG) Log.d(TAG, "invite event " + args.getEventType());
				showState(mAVSession.getConnectionState());
				if (args.getEventType() == NgnInviteEventArgs.Type.TERMINATED) {
					finish();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastRecv, intentFilter);
		}
	}

	private void showState(ConnectionState state) {
		switch (state) {
			case CONNECTED:
				mTvStatus.setText(R.string.string_incall);
				break;
			case TERMINATING:
			case TERMINATED:
				mTvStatus.setText(R.string.string_call_terminated);
				break;
			default:
				mTvStatus.setText(R.string.string_call_outgoing);
				break;
		}
	}

	public void hanguplistener(View target) {
		mAVSession.hangUpCall();
	}

	@Override
	protected void onDestroy() {
		if (sScreen == this) {
			sScreen = null;
		}
		if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
		if (mAVSession != null && isFinishing()) {
			// Leaving the screen ends its call.
			mAVSession.hangUpCall();
			sRemoteUris.remove(mAVSession.getId());
		}
		super.onDestroy();
	}
}
