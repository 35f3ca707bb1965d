/*
 * Sets the camcorder audio source, the AAC encoder and a 44100 Hz sampling rate on construction.
 */
package cn.lanvofen.media.recorder.audio;

import android.media.MediaRecorder;

import java.io.IOException;

public class AACRecoder extends AudioRecoder {

	public AACRecoder() throws IOException {
		setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		setAudioEncoder(MediaRecorder.AudioEncoder.AAC);	
		setAudioSamplingRate(44100);
	}
}
