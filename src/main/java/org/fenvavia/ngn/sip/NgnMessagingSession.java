package org.fenvavia.ngn.sip;

/**
 * Sends SIP MESSAGEs to one remote party. The outcome of each send is broadcast by the SIP service
 * as an NgnMessagingEventArgs (SUCCESS or FAILURE).
 */
public class NgnMessagingSession extends NgnSipSession {
	private NgnMessagingSession(NgnSipStack sipStack, String remoteUri) {
		super(sipStack);
		mRemotePartyUri = remoteUri;
	}

	/** sipStack may be null (stack not started): sending then fails. */
	public static NgnMessagingSession createOutgoingSession(NgnSipStack sipStack, String remoteUri) {
		return new NgnMessagingSession(sipStack, remoteUri);
	}

	/** True when the MESSAGE was handed to the stack. */
	public boolean sendTextMessage(String text) {
		return mSipStack != null && mSipStack.sendMessage(mRemotePartyUri, text);
	}

	public static void releaseSession(NgnMessagingSession session) {
		if (session != null) {
			session.setConnectionState(ConnectionState.TERMINATED);
		}
	}
}
