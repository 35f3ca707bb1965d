/*
 * Owns the lifetime of one SIP stack and the registration state, and relays the stack's callbacks
 * to the app. The public methods run under the object lock; mSipStack is null while stopped, and
 * register() starts the stack on demand. Callbacks arriving on the stack's thread are posted to
 * the main looper before they touch state, and every broadcast is sent from that looper.
 */
package org.fenvavia.ngn.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSipPrefrences;
import org.fenvavia.ngn.sip.NgnSipSession.ConnectionState;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.utils.utils;

/**
 * Runs the SIP stack and the registration of the identity IDENTITY_IMPI in the realm NETWORK_REALM.
 * The stack's events are handled on the main thread: registration changes are broadcast as
 * NgnRegistrationEventArgs, MESSAGEs (received, sent, failed) as NgnMessagingEventArgs, and call
 * changes go to their NgnAVSession.
 */
public class NgnSipService implements INgnSipService, SipCallback {
	private final static String TAG = NgnSipService.class.getCanonicalName();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private NgnSipStack mSipStack;
	/**
	 * Moves from NONE to CONNECTING on register() and to TERMINATING on unRegister(), then to
	 * CONNECTED or TERMINATED when the stack reports; stop() forces TERMINATED.
	 */
	private ConnectionState mRegistrationState = ConnectionState.NONE;

	/** Starts the stack and records the local IP it runs on in SIPSTACK_LOCAL_IP. */
	@Override
	public synchronized boolean start() {
		if (mSipStack != null) {
			return true;
		}
		if (utils.DEBUG) Log.d(TAG, "start()");
		// NgnSipPrefrences as shown gives "ipv4", so an IPv4 address is picked; it is stored
		// before the stack is created and may be null, which NgnNetworkService returns when the
		// host has no address of that family.
		boolean ipv6 = NgnStringUtils.equals(new NgnSipPrefrences().getIPVersion(), "ipv6", true);
		NgnConfigurationEntry.SIPSTACK_LOCAL_IP = NgnEngine.getInstance().getNetworkService().getLocalIP(ipv6);
		mSipStack = new NgnSipStack(this);
		if (!mSipStack.start()) {
			// Dropping the failed stack keeps mSipStack null, so getSipStack() still reports not
			// started and the next start() or register() tries again.
			mSipStack = null;
			return false;
		}
		return true;
	}

	/** Stops the stack (its calls end); a registration in place ends with it. */
	@Override
	public synchronized boolean stop() {
		if (mSipStack == null) {
			return true;
		}
		if (utils.DEBUG) Log.d(TAG, "stop()");
		mSipStack.stop();
		mSipStack = null;
		// Only a registration that was pending, standing or ending gets a closing
		// UNREGISTRATION_OK with 200; from NONE or TERMINATED nothing is sent, so listeners never
		// see a second end.
		if (mRegistrationState != ConnectionState.NONE && mRegistrationState != ConnectionState.TERMINATED) {
			mRegistrationState = ConnectionState.TERMINATED;
			broadcastRegistration(NgnRegistrationEventArgs.Type.UNREGISTRATION_OK, (short) 200);
		}
		return true;
	}

	@Override
	public synchronized NgnSipStack getSipStack() {
		return mSipStack;
	}

	/** Starts the stack if needed and sends the REGISTER; the outcome is broadcast. */
	@Override
	public synchronized boolean register(Context context) {
		// start() is synchronized on the same object; the lock is reentrant, so this nested call
		// does not block.
		if (mSipStack == null && !start()) {
			return false;
		}
		INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
		String impi = config.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String realm = config.getString(NgnConfigurationEntry.NETWORK_REALM, NgnConfigurationEntry.DEFAULT_NETWORK_REALM);
		// If the REGISTER cannot be sent, the state stays as it was and nothing is broadcast.
		if (!mSipStack.register(impi, realm)) {
			return false;
		}
		mRegistrationState = ConnectionState.CONNECTING;
		// The callback runnables must take this lock before they post their outcome, and this post
		// happens while the lock is held, so listeners always get REGISTRATION_INPROGRESS before
		// the REGISTRATION_OK or NOK that answers it.
		broadcastRegistration(NgnRegistrationEventArgs.Type.REGISTRATION_INPROGRESS, (short) 0);
		return true;
	}

	@Override
	public synchronized boolean unRegister() {
		if (mSipStack == null || !mSipStack.unRegister()) {
			return false;
		}
		mRegistrationState = ConnectionState.TERMINATING;
		broadcastRegistration(NgnRegistrationEventArgs.Type.UNREGISTRATION_INPROGRESS, (short) 0);
		return true;
	}

	@Override
	public synchronized boolean isRegistered() {
		return mRegistrationState == ConnectionState.CONNECTED;
	}

	@Override
	public synchronized ConnectionState getRegistrationState() {
		return mRegistrationState;
	}

	private void broadcast(String action, NgnEventArgs args) {
		final Intent intent = new Intent(action);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, args);
		// Posting moves sendBroadcast onto the main thread and out of the lock held by callers,
		// and delivers events in the order they were posted.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				NgnApplication.getContext().sendBroadcast(intent);
			}
		});
	}

	private void broadcastRegistration(NgnRegistrationEventArgs.Type type, short code) {
		broadcast(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT, new NgnRegistrationEventArgs(type, code));
	}

	// SipCallback: called on the stack's thread

	@Override
	public void onRegistrationEvent(final short code) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (NgnSipService.this) {
					// Any code but 200 counts as a failure: 401 gives TERMINATED and a
					// REGISTRATION_NOK carrying 401.
					mRegistrationState = code == 200 ? ConnectionState.CONNECTED : ConnectionState.TERMINATED;
				}
				broadcastRegistration(code == 200 ? NgnRegistrationEventArgs.Type.REGISTRATION_OK : NgnRegistrationEventArgs.Type.REGISTRATION_NOK, code);
			}
		});
	}

	@Override
	public void onUnRegistrationEvent(final short code) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (NgnSipService.this) {
					mRegistrationState = ConnectionState.TERMINATED;
				}
				// Whatever the code, the unregistration counts as done.
				broadcastRegistration(NgnRegistrationEventArgs.Type.UNREGISTRATION_OK, code);
			}
		});
	}

	@Override
	public void onMessageSent(String toUri, String body, short code) {
		// Only 200 means SUCCESS; a 404 gives FAILURE with the target URI and the text that was
		// sent, and the code itself is not passed on.
		broadcast(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT, new NgnMessagingEventArgs(
				code == 200 ? NgnMessagingEventArgs.Type.SUCCESS : NgnMessagingEventArgs.Type.FAILURE, toUri, body));
	}

	@Override
	public void onMessageReceived(String fromUri, String body) {
		broadcast(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT, new NgnMessagingEventArgs(NgnMessagingEventArgs.Type.INCOMING, fromUri, body));
	}

	@Override
	public void onCallEvent(final long callId, final boolean connected, short code) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The lookup runs on the main thread; a call already terminated has left the
				// session list and is skipped, and once a session is terminating it accepts no
				// state but TERMINATED.
				NgnAVSession session = NgnAVSession.getSession(callId);
				if (session != null) {
					session.setConnectionState(connected ? ConnectionState.CONNECTED : ConnectionState.TERMINATED);
				}
			}
		});
	}
}
