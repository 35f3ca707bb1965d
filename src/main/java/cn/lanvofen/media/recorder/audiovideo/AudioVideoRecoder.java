/*
 * Records camera video with microphone sound into MPEG-4 by replacing the configure step of
 * VideoRecoder. Its prepare opens and attaches the camera, calls configure, and only then prepares
 * the recorder. The audio settings are kept in fields and applied again on each prepare.
 */
package cn.lanvofen.media.recorder.audiovideo;

import android.media.MediaRecorder;

import java.io.IOException;

import cn.lanvofen.media.recorder.video.VideoRecoder;

/**
 * Records a camera's picture with sound to MPEG-4.
 */
public abstract class AudioVideoRecoder extends VideoRecoder {
	private int mAudioSource = MediaRecorder.AudioSource.MIC;
	private int mAudioEncoder = MediaRecorder.AudioEncoder.AAC;
	private int mSamplingRate = 16000;

	public AudioVideoRecoder(int cameraId) throws IOException {
		super(cameraId);
	}

	public void setAudioSource(int source) {
		mAudioSource = source;
	}

	public void setAudioEncoder(int encoder) {
		mAudioEncoder = encoder;
	}

	public void setAudioSamplingRate(int rate) {
		mSamplingRate = rate;
	}

	@Override
	protected void configure() {
		// MediaRecorder needs both sources set before the output format, and the encoders and rate
		// after it; this order keeps that.
		mMediaRecorder.setAudioSource(mAudioSource);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioEncoder(mAudioEncoder);
		mMediaRecorder.setAudioSamplingRate(mSamplingRate);
		mMediaRecorder.setVideoEncoder(mVideoEncoder);
	}
}
