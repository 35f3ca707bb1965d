package org.fenvavia.ngn.services;

import android.content.Context;

import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.sip.NgnSipStack;

/**
 * The SIP stack and the phone's registration.
 */
public interface INgnSipService {
	boolean start();

	boolean stop();

	/** null while the stack is not started. */
	NgnSipStack getSipStack();

	boolean register(Context context);

	boolean unRegister();

	boolean isRegistered();

	NgnSipSession.ConnectionState getRegistrationState();
}
