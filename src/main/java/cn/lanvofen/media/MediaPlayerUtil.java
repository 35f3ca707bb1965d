/*
 * Plays one media file at a time on a dedicated HandlerThread, so reset, setDataSource and the
 * blocking prepare never run on the caller's thread. startPlayFile and stopPlayFile only post
 * messages. The set-source step posts prepare, which posts start, so the three run in order on
 * that thread. createMediaPlayer must be called first, since every public call uses
 * mPlayerHandler, and releaseMediaPlayer ends the thread before freeing the player.
 */
package cn.lanvofen.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;

import org.fenvavia.utils.utils;

public class MediaPlayerUtil {
	/**
	 * common variable
	 */
	private static final String TAG = "MediaPlayerUtil";
	/**
	 * set the data source
	 */
	private static final int MSG_SET_DATE_SOURCE = 1;
	/**
	 * prepare
	 */
	private static final int MSG_PREPARE = 2;
	/**
	 * start to play
	 */
	private static final int MSG_START = 3;
	/**
	 * stop to play
	 */
	private static final int MSG_STOP = 4;
	/**
	 * the user player
	 */
	private MediaPlayer mPlayer;
	private HandlerThread mPlayerHandlerThread;
	private PlayerHandler mPlayerHandler;
	private ArrayList<FileInputStream> mPlayList = new ArrayList<FileInputStream>();

	/**
	 * create the mediaplayer
	 */
	public void createMediaPlayer() {
		if (utils.DEBUG) {
			Log.i(TAG, "createMediaPlayer+++++");
		}
		if (mPlayer == null) {

			mPlayer = new MediaPlayer();
		}
		mPlayer.reset();
		if (mPlayerHandlerThread == null) {

			mPlayerHandlerThread = new HandlerThread("Camera Handler Thread");

			mPlayerHandlerThread.start();
		}
		mPlayerHandler = new PlayerHandler(mPlayerHandlerThread.getLooper());
	}

	/**
	 * release the player
	 */
	public void releaseMediaPlayer() {
		// Quitting the looper drops queued messages, and join waits for the thread to end, so the
		// player is released only once no step on the player thread can still use it.
		if (utils.DEBUG) {
			Log.i(TAG, "releaseMediaPlayer+++++");
		}
		/**
		 * release the handler
		 */
		mPlayerHandler.getLooper().quit();
		if (mPlayerHandlerThread != null) {
			try {
				mPlayerHandlerThread.join();
			} catch (Exception e) {
			}
			mPlayerHandlerThread = null;
		}
		mPlayerHandler = null;
		if (mPlayer != null) {
			// Stop and release sit in separate try blocks, so a failing stop still lets release
			// run.
			try {
				if (mPlayer.isPlaying()) {
					if (utils.DEBUG) {
						Log.i(TAG, "ZXS stop 10");
					}
					mPlayer.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mPlayer = null;
		}
	}

	/**
	 * close the opened FileInputStream
	 */
	private void closePlayFile() {
		for (int i = 0; i < mPlayList.size(); i++) {
			try {
				if (mPlayList.get(i) != null) {
					mPlayList.get(i).close();
				}
			} catch (Exception e) {
			}
		}
		mPlayList.clear();
	}

	private void doStopPlay(HandParam param) {
		if (utils.DEBUG) {
			Log.i(TAG, "doStopPlay+++++");
		}
		if (mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					if (utils.DEBUG) {
						Log.i(TAG, "ZXS stop 12");
					}
					mPlayer.stop();
				}
				// Reset after stop returns the player to the idle state, the only state in which
				// the next setDataSource is accepted.
				mPlayer.reset();
				SystemClock.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
				mPlayer.reset();
				SystemClock.sleep(50);
			}
		}
	}

	private void doStartPlay(HandParam param) {
		if (utils.DEBUG) {
			Log.i(TAG, "doStartPlay+++++");
		}
		if (mPlayer != null) {
			try {
				mPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				mPlayer.reset();
				SystemClock.sleep(50);
			}
		}
	}

	private void doPrepare(HandParam param) {
		if (utils.DEBUG) {
			Log.i(TAG, "doPrepare+++++");
		}
		if (mPlayer != null) {
			try {
				// prepare blocks until the source is ready, and this runs on the player thread, so
				// the caller never waits.
				mPlayer.prepare();
				// Every call sets the completion listener: its own, or none when it gives none or
				// loops (a looping player never completes), so no earlier call's listener fires.
				mPlayer.setOnCompletionListener(param.isloop ? null : param.listener);
				mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(
						MSG_START, param));
			} catch (Exception e) {
				e.printStackTrace();
				mPlayer.reset();
				SystemClock.sleep(50);
			}
		}
	}

	private void doSetDateSource(HandParam param) {
		if (utils.DEBUG) {
			Log.i(TAG, "doSetDateSource+++++");
		}
		// Dropping queued prepare and start messages cancels an earlier request. With
		// startPlayFile(A) then startPlayFile(B), set-A runs and queues prepare-A behind set-B,
		// and set-B removes prepare-A before it runs.
		mPlayerHandler.removeMessages(MSG_PREPARE);
		mPlayerHandler.removeMessages(MSG_START);
		if (mPlayer != null) {
			try {
				if (utils.DEBUG) {
					Log.i(TAG, "doSetDateSource path:" + param.path);
				}
				mPlayer.reset();
				SystemClock.sleep(50);
				mPlayer.setLooping(param.isloop);
				mPlayer.setDataSource(param.path);
				mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(
						MSG_PREPARE, param));
			} catch (Exception e) {
				e.printStackTrace();
				mPlayer.reset();
				SystemClock.sleep(50);
			}
		}
	}

	public void startPlayFile(String path,
			MediaPlayer.OnCompletionListener completelistener, boolean isloop) {
		HandParam param = new HandParam();
		param.path = path;
		param.isloop = isloop;
		param.listener = completelistener;
		// Returns before playback begins and needs createMediaPlayer to have run, since
		// mPlayerHandler is null until then.
		mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(
				MSG_SET_DATE_SOURCE, param));
	}

	public void stopPlayFile() {
		HandParam param = new HandParam();
		// doStopPlay never reads the empty param.
		mPlayerHandler.sendMessage(mPlayerHandler.obtainMessage(
				MSG_STOP, param));
	}

	public class HandParam {
		String path;
		boolean isloop;
		MediaPlayer.OnCompletionListener listener;
	};

	/**
	 * Bound to the player thread's looper, so every do-step runs there, one at a time, in posting
	 * order.
	 */
	public class PlayerHandler extends Handler {
		PlayerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			HandParam param = (HandParam) (msg.obj);
			switch (msg.what) {
			case MSG_SET_DATE_SOURCE:
				doSetDateSource(param);
				break;
			case MSG_PREPARE:
				doPrepare(param);
				break;
			case MSG_START:
				doStartPlay(param);
				break;
			case MSG_STOP:
				doStopPlay(param);
				break;
			default:
				break;
			}
		}

	}
}
