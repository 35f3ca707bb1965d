/*
 * Stand-in for the native SIP engine org.fenvavia.tinyWRAP (no such library can be had here).
 * A SIP user agent that lives in the same JVM (the test doorbells) and answers the SipStack.
 */
package org.fenvavia.tinyWRAP;

public interface SipPeer {
	/** A MESSAGE from fromUri; a non-null result is sent back to the sender, a MESSAGE for each line. */
	String onMessage(String fromUri, String body);

	/** An INVITE from fromUri; true accepts the call. */
	boolean onInvite(String fromUri);
}
