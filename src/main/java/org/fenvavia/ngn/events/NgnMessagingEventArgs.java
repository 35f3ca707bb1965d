package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A SIP MESSAGE, broadcast as ACTION_MESSAGING_EVENT: one received (INCOMING), or the outcome of
 * one sent (SUCCESS, FAILURE). The remote party is the sender or the target URI; the payload is the
 * received text or the text that was sent.
 */
public class NgnMessagingEventArgs extends NgnEventArgs {
	public static final String ACTION_MESSAGING_EVENT = NgnMessagingEventArgs.class.getCanonicalName() + ".ACTION_MESSAGING_EVENT";

	public enum Type {
		INCOMING,
		SUCCESS,
		FAILURE
	}

	private final Type mType;
	private final String mRemoteParty;
	private final String mPayload;

	public NgnMessagingEventArgs(Type type, String remoteParty, String payload) {
		mType = type;
		mRemoteParty = remoteParty;
		mPayload = payload;
	}

	public Type getEventType() {
		return mType;
	}

	public String getRemoteParty() {
		return mRemoteParty;
	}

	public String getPayload() {
		return mPayload;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mType.name());
		dest.writeString(mRemoteParty);
		dest.writeString(mPayload);
	}

	public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
		public NgnMessagingEventArgs createFromParcel(Parcel in) {
			return new NgnMessagingEventArgs(Type.valueOf(in.readString()), in.readString(), in.readString());
		}

		public NgnMessagingEventArgs[] newArray(int size) {
			return new NgnMessagingEventArgs[size];
		}
	};
}
