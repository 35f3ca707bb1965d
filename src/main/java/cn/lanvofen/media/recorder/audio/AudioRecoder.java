package cn.lanvofen.media.recorder.audio;

import android.media.MediaRecorder;

import java.io.IOException;

import cn.lanvofen.media.recorder.XMediaRecoder;

/**
 * Records sound only, to an ADTS AAC stream. Source, encoder and rate are applied on every
 * prepare, since stop resets the MediaRecorder.
 */
public abstract class AudioRecoder extends XMediaRecoder {
	private int mAudioSource = MediaRecorder.AudioSource.MIC;
	private int mAudioEncoder = MediaRecorder.AudioEncoder.AAC;
	private int mSamplingRate = 44100;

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
	public void prepare() throws IllegalStateException, IOException {
		mMediaRecorder.setAudioSource(mAudioSource);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		mMediaRecorder.setAudioEncoder(mAudioEncoder);
		mMediaRecorder.setAudioSamplingRate(mSamplingRate);
		super.prepare();
	}
}
