/*
 * Carries a call's session id and whether it connected or ended to broadcast receivers, flattened
 * into a Parcel and rebuilt through CREATOR.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of an audio/video call (NgnAVSession with that id), broadcast as ACTION_INVITE_EVENT.
 */
public class NgnInviteEventArgs extends NgnEventArgs {
	public static final String ACTION_INVITE_EVENT = NgnInviteEventArgs.class.getCanonicalName() + ".ACTION_INVITE_EVENT";

	public enum Type {
		CONNECTED,
		TERMINATED
	}

	private final long mSessionId;
	private final Type mType;

	public NgnInviteEventArgs(long sessionId, Type type) {
		mSessionId = sessionId;
		mType = type;
	}

	public long getSessionId() {
		return mSessionId;
	}

	public Type getEventType() {
		return mType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The reader in CREATOR takes the long first and then the type name, so both sides must
		// keep this order; the type must not be null, since name() is called on it.
		dest.writeLong(mSessionId);
		dest.writeString(mType.name());
	}

	public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
		public NgnInviteEventArgs createFromParcel(Parcel in) {
			// valueOf throws IllegalArgumentException for a name that is not a constant of Type.
			return new NgnInviteEventArgs(in.readLong(), Type.valueOf(in.readString()));
		}

		public NgnInviteEventArgs[] newArray(int size) {
			return new NgnInviteEventArgs[size];
		}
	};
}
