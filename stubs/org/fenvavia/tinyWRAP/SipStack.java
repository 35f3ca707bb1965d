/*
 * Stand-in for the native SIP engine org.fenvavia.tinyWRAP (no such library can be had here).
 * It does no network SIP: REGISTER succeeds when an identity is set, and MESSAGE/INVITE reach the
 * SipPeer added for the target user (the part of the URI before '@') in this JVM; a user with no
 * peer answers 404. Requests run on the stack's own thread and their outcome goes to the SipCallback.
 * Media is not simulated.
 */
package org.fenvavia.tinyWRAP;

import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SipStack {
	private final static String TAG = SipStack.class.getCanonicalName();

	private static boolean sDebug;
	private static final Map<String, SipPeer> sPeers = new ConcurrentHashMap<String, SipPeer>();

	private final SipCallback mCallback;
	private final Set<Long> mCalls = new HashSet<Long>();
	private ExecutorService mWorker;
	private String mFromUri;

	public SipStack(SipCallback callback) {
		mCallback = callback;
	}

	public static void setdebugmode(boolean debug) {
		sDebug = debug;
	}

	public static void addPeer(String userId, SipPeer peer) {
		sPeers.put(userId, peer);
	}

	public static void removePeer(String userId) {
		sPeers.remove(userId);
	}

	private static String userOf(String uri) {
		String user = uri.startsWith("sip:") ? uri.substring(4) : uri;
		int at = user.indexOf('@');
		return at >= 0 ? user.substring(0, at) : user;
	}

	public synchronized boolean start() {
		if (mWorker == null) {
			mWorker = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "tinyWRAP");
				t.setDaemon(true);
				return t;
			});
		}
		return true;
	}

	/** Ends the open calls (events raised) and stops the thread. */
	public synchronized boolean stop() {
		if (mWorker == null) {
			return false;
		}
		for (final long id : mCalls) {
			mWorker.execute(() -> mCallback.onCallEvent(id, false, (short) 200));
		}
		mCalls.clear();
		mWorker.shutdown();
		mWorker = null;
		return true;
	}

	public synchronized boolean register(final String impi, String realm) {
		if (mWorker == null) {
			return false;
		}
		mFromUri = "sip:" + impi + "@" + realm;
		if (sDebug) Log.d(TAG, "REGISTER " + mFromUri);
		mWorker.execute(() -> mCallback.onRegistrationEvent(impi != null && impi.length() > 0 ? (short) 200 : (short) 403));
		return true;
	}

	public synchronized boolean unRegister() {
		if (mWorker == null) {
			return false;
		}
		mWorker.execute(() -> mCallback.onUnRegistrationEvent((short) 200));
		return true;
	}

	public synchronized boolean sendMessage(final String toUri, final String body) {
		if (mWorker == null) {
			return false;
		}
		if (sDebug) Log.d(TAG, "MESSAGE " + toUri + " " + body);
		final String from = mFromUri;
		mWorker.execute(() -> {
			SipPeer peer = sPeers.get(userOf(toUri));
			if (peer == null) {
				mCallback.onMessageSent(toUri, body, (short) 404);
				return;
			}
			String reply = peer.onMessage(from, body);
			mCallback.onMessageSent(toUri, body, (short) 200);
			if (reply != null) {
				for (String message : reply.split("\n")) {
					mCallback.onMessageReceived(toUri, message);
				}
			}
		});
		return true;
	}

	public synchronized boolean makeCall(final long callId, final String toUri) {
		if (mWorker == null) {
			return false;
		}
		if (sDebug) Log.d(TAG, "INVITE " + toUri);
		mCalls.add(callId);
		final String from = mFromUri;
		mWorker.execute(() -> {
			SipPeer peer = sPeers.get(userOf(toUri));
			boolean accepted = peer != null && peer.onInvite(from);
			synchronized (SipStack.this) {
				if (!mCalls.contains(callId)) {
					return;
				}
				if (!accepted) {
					mCalls.remove(callId);
				}
			}
			mCallback.onCallEvent(callId, accepted, peer == null ? (short) 404 : accepted ? (short) 200 : (short) 486);
		});
		return true;
	}

	public synchronized boolean hangUp(final long callId) {
		if (mWorker == null || !mCalls.remove(callId)) {
			return false;
		}
		if (sDebug) Log.d(TAG, "BYE " + callId);
		mWorker.execute(() -> mCallback.onCallEvent(callId, false, (short) 200));
		return true;
	}
}
