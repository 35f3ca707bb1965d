/*
 * Carries a registration step and the SIP code that came with it to broadcast receivers; the pair
 * is flattened into a Parcel and rebuilt by CREATOR in the same order.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change of the SIP registration, broadcast as ACTION_REGISTRATION_EVENT.
 */
public class NgnRegistrationEventArgs extends NgnEventArgs {
	public static final String ACTION_REGISTRATION_EVENT = NgnRegistrationEventArgs.class.getCanonicalName() + ".ACTION_REGISTRATION_EVENT";

	public enum Type {
		REGISTRATION_INPROGRESS,
		REGISTRATION_OK,
		REGISTRATION_NOK,
		UNREGISTRATION_INPROGRESS,
		UNREGISTRATION_OK
	}

	private final Type mType;
	private final short mSipCode;

	public NgnRegistrationEventArgs(Type type, short sipCode) {
		mType = type;
		mSipCode = sipCode;
	}

	public Type getEventType() {
		return mType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mType.name());
		// The short is widened to an int here and narrowed back in createFromParcel, so a code
		// such as 200 comes back unchanged.
		dest.writeInt(mSipCode);
	}

	public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			// The type name is read before the code, mirroring writeToParcel.
			return new NgnRegistrationEventArgs(Type.valueOf(in.readString()), (short) in.readInt());
		}

		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};
}
