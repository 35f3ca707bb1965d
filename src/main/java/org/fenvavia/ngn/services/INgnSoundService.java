package org.fenvavia.ngn.services;

import android.net.Uri;

/**
 * Plays one ring tone at a time; starting one stops the one playing.
 */
public interface INgnSoundService {
	void startRingTone();

	void startRingToneUri(Uri uri);

	void startRingToneid(int resId, boolean loop);

	void stopRingTone();
}
