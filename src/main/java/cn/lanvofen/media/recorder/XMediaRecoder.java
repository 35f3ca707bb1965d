/*
 * Adapts an Android MediaRecorder to the Recorder lifecycle, for subclasses to configure. The
 * path, maximum duration and info listener setters only store values, and prepare applies them, so
 * they must be set before it. start then marks the recorder as streaming, stop ends and resets it,
 * and release stops before freeing the native recorder.
 */
package cn.lanvofen.media.recorder;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

import org.fenvavia.utils.utils;

public abstract class XMediaRecoder implements Recorder {

	protected static final String TAG = "MediaStream";
	
	private int mDurationSecond;
	
	private String mPath;

	protected boolean mStreaming = false; // 是否正在录制
	protected MediaRecorder mMediaRecorder;
	protected MediaRecorder.OnInfoListener mInfoLisener;

	public XMediaRecoder() {
		mMediaRecorder = new MediaRecorder();
	}

	/**
	 * 设置录制最大时长.
	 * @param seconds
	 */
	public void setRecordDuration(int seconds) {
		mDurationSecond = seconds;
	}
	
	public void setInfoListener(MediaRecorder.OnInfoListener listener) {
		mInfoLisener = listener;
	}
	
	/**
	 * 设置文件存储路径.
	 * @param path
	 */
	public void setPath(String path) {
		mPath = path;
	}
	
	public String getPath() {
		return mPath;
	}
	
	@Override
	public boolean isStreaming() {
		return mStreaming;
	}

	@Override
	public void prepare() throws IllegalStateException, IOException {
		mMediaRecorder.setOutputFile(mPath);
		if (mDurationSecond > 0) {
			// Seconds become milliseconds, e.g. 30 gives 30000; zero or negative applies no limit
			// here.
			mMediaRecorder.setMaxDuration(mDurationSecond * 1000);
		}
		if (mInfoLisener != null) {
			mMediaRecorder.setOnInfoListener(mInfoLisener);
		}
		mMediaRecorder.prepare();
	}

	@Override
	public void start() throws IllegalStateException {
		mMediaRecorder.start();
		mStreaming = true;
	}

	@Override
	public void stop() {
		// Stop errors are swallowed and the flag is cleared in finally, so isStreaming turns false
		// even if stopping fails.
		if (mStreaming) {
			try {
				mMediaRecorder.stop();
			} catch (Exception e) {
			} finally {
				mStreaming = false;
			}
		}
		try {
			mMediaRecorder.reset();
		} catch (Exception e) {
		}
	}

	@Override
	public void release() {
		if (utils.DEBUG){
			Log.i(TAG, "ZXS stop 23");
		}
		stop();
		mMediaRecorder.release();
	}
}
