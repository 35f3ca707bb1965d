package com.ralvavel.doorbell.screen;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;

import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.utils.utils;

/**
 * Types a text and sends it as a SIP MESSAGE to the remote party (the "flag" extra). The stack
 * has no MSRP, so chat and pager mode both send MESSAGEs.
 */
public class DoorbellScreenChat extends BaseScreen {
	private static final String TAG = DoorbellScreenChat.class.getCanonicalName();

	private String mRemoteUri;
	private EditText mEtCompose;

	public DoorbellScreenChat() {
		super(SCREEN_TYPE.DOORBELL_CHAT, TAG);
	}

	/** Opens the chat screen for remoteUri; bIsPagerMode: SMS (MESSAGE) rather than chat. */
	public static boolean startChat(String remoteUri, boolean bIsPagerMode) {
		if (utils.DEBUG) Log.d(TAG, "startChat " + remoteUri + " pager=" + bIsPagerMode);
		DoorbellEigine engine = (DoorbellEigine) DoorbellEigine.getInstance();
		return engine.getScreenService().show(DoorbellScreenChat.class, null, remoteUri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_chat);
		mRemoteUri = getIntent().getStringExtra("flag");
		setTitle(NgnUriUtils.getDisplayName(mRemoteUri));
		mEtCompose = (EditText) findViewById(R.id.screen_chat_editText_compose);
	}

	public void sendlistener(View target) {
		String text = mEtCompose.getText().toString();
		if (text.length() == 0) {
			return;
		}
		NgnMessagingSession session = NgnMessagingSession.createOutgoingSession(getEngine().getSipService().getSipStack(), mRemoteUri);
		if (session.sendTextMessage(text)) {
			mEtCompose.setText("");
		} else {
			Toast.makeText(this, R.string.string_toast_no_register, Toast.LENGTH_SHORT).show();
		}
		NgnMessagingSession.releaseSession(session);
	}
}
