package org.fenvavia.ngn.services;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import org.fenvavia.ngn.NgnApplication;

/**
 * Ring tones through a MediaPlayer: the system's default ring tone or one given by URI ring until
 * stopped; a raw resource plays once or in a loop.
 */
public class NgnSoundService implements INgnSoundService {
	private MediaPlayer mRingTonePlayer;

	@Override
	public void startRingTone() {
		Context context = NgnApplication.getContext();
		startRingToneUri(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	@Override
	public synchronized void startRingToneUri(Uri uri) {
		stopRingTone();
		if (uri != null) {
			play(MediaPlayer.create(NgnApplication.getContext(), uri), true);
		}
	}

	@Override
	public synchronized void startRingToneid(int resId, boolean loop) {
		stopRingTone();
		play(MediaPlayer.create(NgnApplication.getContext(), resId), loop);
	}

	private void play(MediaPlayer player, boolean loop) {
		mRingTonePlayer = player;
		if (player != null) {
			player.setLooping(loop);
			player.start();
		}
	}

	@Override
	public synchronized void stopRingTone() {
		if (mRingTonePlayer != null) {
			mRingTonePlayer.stop();
			mRingTonePlayer.release();
			mRingTonePlayer = null;
		}
	}
}
