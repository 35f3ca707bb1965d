package org.fenvavia.ngn.events;

import android.os.Parcelable;

/**
 * Base of the event arguments the engine broadcasts; the arguments ride in the intent under
 * EXTRA_EMBEDDED.
 */
public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = NgnEventArgs.class.getCanonicalName() + ".EXTRA_EMBEDDED";

	@Override
	public int describeContents() {
		return 0;
	}
}
