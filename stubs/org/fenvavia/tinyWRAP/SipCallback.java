/*
 * Stand-in for the native SIP engine org.fenvavia.tinyWRAP (no such library can be had here).
 * The events a SipStack raises, on its own thread. Codes are SIP status codes.
 */
package org.fenvavia.tinyWRAP;

public interface SipCallback {
	void onRegistrationEvent(short code);

	void onUnRegistrationEvent(short code);

	void onMessageSent(String toUri, String body, short code);

	void onMessageReceived(String fromUri, String body);

	/** connected: the call was answered; otherwise it ended (code says why). */
	void onCallEvent(long callId, boolean connected, short code);
}
