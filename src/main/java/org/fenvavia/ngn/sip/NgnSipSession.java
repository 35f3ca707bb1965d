/*
 * Gives each session a unique id, a stack reference and a connection state that subclasses read
 * and change.
 */
package org.fenvavia.ngn.sip;

/**
 * A SIP dialog with one remote party, numbered by the engine.
 */
public abstract class NgnSipSession {
	public enum ConnectionState {
		NONE,
		CONNECTING,
		CONNECTED,
		TERMINATING,
		TERMINATED
	}

	private static long sLastId;

	private final long mId;
	protected final NgnSipStack mSipStack;
	protected String mRemotePartyUri;
	protected ConnectionState mConnectionState = ConnectionState.NONE;

	protected NgnSipSession(NgnSipStack sipStack) {
		synchronized (NgnSipSession.class) {
			// Ids start at 1 and grow by one; the class lock keeps two sessions built at the same
			// time from sharing an id.
			mId = ++sLastId;
		}
		mSipStack = sipStack;
	}

	public long getId() {
		return mId;
	}

	public ConnectionState getConnectionState() {
		return mConnectionState;
	}

	public void setConnectionState(ConnectionState state) {
		mConnectionState = state;
	}
}
