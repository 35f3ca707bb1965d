package org.fenvavia.ngn.sip;

import android.content.Intent;
import android.util.Log;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryAVCallEvent;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.utils.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An outgoing audio or audio/video call. The session is listed from its creation until it is
 * terminated; then its history event (Outgoing if it connected, Failed if not) is added to the
 * history service. Each CONNECTED and TERMINATED state is broadcast as an NgnInviteEventArgs.
 */
public class NgnAVSession extends NgnSipSession {
	private final static String TAG = NgnAVSession.class.getCanonicalName();

	private static final Map<Long, NgnAVSession> sSessions = new LinkedHashMap<Long, NgnAVSession>();

	private final NgnMediaType mMediaType;
	private long mStartTime;
	private String mCallid = "";
	private boolean mConnected;

	private NgnAVSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		super(sipStack);
		mMediaType = mediaType;
	}

	/** sipStack may be null (stack not started): the call then fails. */
	public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		NgnAVSession session = new NgnAVSession(sipStack, mediaType);
		synchronized (sSessions) {
			sSessions.put(session.getId(), session);
		}
		return session;
	}

	public static NgnAVSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	public static int getSize() {
		synchronized (sSessions) {
			return sSessions.size();
		}
	}

	private static List<NgnAVSession> sessions() {
		synchronized (sSessions) {
			return new ArrayList<NgnAVSession>(sSessions.values());
		}
	}

	private boolean isActive() {
		return mConnectionState == ConnectionState.CONNECTING || mConnectionState == ConnectionState.CONNECTED;
	}

	public static boolean hasActiveSession() {
		for (NgnAVSession session : sessions()) {
			if (session.isActive()) {
				return true;
			}
		}
		return false;
	}

	/** The first active call whose id is not the given one, or null. */
	public static NgnAVSession getFirstActiveCallAndNot(long id) {
		for (NgnAVSession session : sessions()) {
			if (session.getId() != id && session.isActive()) {
				return session;
			}
		}
		return null;
	}

	public static void hangupAllSessions() {
		for (NgnAVSession session : sessions()) {
			session.hangUpCall();
		}
	}

	/** Sends the INVITE; false (and the session terminated) when the stack cannot. */
	public boolean makeCall(String remoteUri) {
		if (utils.DEBUG) Log.d(TAG, "makeCall " + remoteUri);
		mRemotePartyUri = remoteUri;
		mStartTime = System.currentTimeMillis();
		mCallid = NgnSipStack.takecapturename();
		setConnectionState(ConnectionState.CONNECTING);
		if (mSipStack == null || !mSipStack.makeCall(getId(), remoteUri)) {
			setConnectionState(ConnectionState.TERMINATED);
			return false;
		}
		return true;
	}

	/** Ends the call: TERMINATING until the stack reports the end, or TERMINATED at once when the stack has no such call. */
	public boolean hangUpCall() {
		if (mConnectionState == ConnectionState.TERMINATING || mConnectionState == ConnectionState.TERMINATED) {
			return false;
		}
		if (mConnectionState == ConnectionState.NONE) {
			setConnectionState(ConnectionState.TERMINATED);
			return true;
		}
		setConnectionState(ConnectionState.TERMINATING);
		if (mSipStack == null || !mSipStack.hangUp(getId())) {
			setConnectionState(ConnectionState.TERMINATED);
		}
		return true;
	}

	/** Once terminating, only TERMINATED is taken; a terminated session stays so. */
	@Override
	public synchronized void setConnectionState(ConnectionState state) {
		if (mConnectionState == ConnectionState.TERMINATED
				|| (mConnectionState == ConnectionState.TERMINATING && state != ConnectionState.TERMINATED)) {
			return;
		}
		super.setConnectionState(state);
		if (state == ConnectionState.CONNECTED) {
			mConnected = true;
			broadcast(NgnInviteEventArgs.Type.CONNECTED);
		} else if (state == ConnectionState.TERMINATED) {
			synchronized (sSessions) {
				sSessions.remove(getId());
			}
			if (mStartTime != 0) {
				NgnEngine.getInstance().getHistoryService().addEvent(new NgnHistoryAVCallEvent(mMediaType, mRemotePartyUri,
						mStartTime, mConnected ? NgnHistoryEvent.StatusType.Outgoing : NgnHistoryEvent.StatusType.Failed, mCallid));
			}
			broadcast(NgnInviteEventArgs.Type.TERMINATED);
		}
	}

	private void broadcast(NgnInviteEventArgs.Type type) {
		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(getId(), type));
		NgnApplication.getContext().sendBroadcast(intent);
	}
}
