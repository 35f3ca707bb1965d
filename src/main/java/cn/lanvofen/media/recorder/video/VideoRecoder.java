package cn.lanvofen.media.recorder.video;

import android.hardware.Camera;
import android.media.MediaRecorder;

import java.io.IOException;

import cn.lanvofen.media.recorder.XMediaRecoder;

/**
 * Records one camera's picture to MPEG-4. The camera is opened on prepare and given back on
 * stop; the settings are applied on every prepare, since stop resets the MediaRecorder.
 */
public abstract class VideoRecoder extends XMediaRecoder {
	private final int mCameraId;
	private Camera mCamera;
	protected int mVideoEncoder = MediaRecorder.VideoEncoder.H264;

	public VideoRecoder(int cameraId) throws IOException {
		mCameraId = cameraId;
	}

	public void setVideoEncoder(int encoder) {
		mVideoEncoder = encoder;
	}

	/** Sets the sources, the output format and the encoders; the camera is already attached. */
	protected void configure() {
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setVideoEncoder(mVideoEncoder);
	}

	@Override
	public void prepare() throws IllegalStateException, IOException {
		mCamera = Camera.open(mCameraId);
		boolean prepared = false;
		try {
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
			configure();
			super.prepare();
			prepared = true;
		} finally {
			if (!prepared) {
				mMediaRecorder.reset();
				mCamera.release();
				mCamera = null;
			}
		}
	}

	@Override
	public void stop() {
		super.stop();
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}
}
