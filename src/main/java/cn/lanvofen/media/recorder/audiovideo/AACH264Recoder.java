/*
 * The no-argument constructor uses camera 0. Either constructor passes the camera id up, then sets
 * the microphone source, AAC at 16000 Hz and the H.264 video encoder.
 */
package cn.lanvofen.media.recorder.audiovideo;

import android.media.MediaRecorder;

import java.io.IOException;

public class AACH264Recoder extends AudioVideoRecoder {

	public AACH264Recoder() throws IOException {
		this(0);
	}

	public AACH264Recoder(int cameraId) throws IOException {
		super(cameraId);
		setAudioSource(MediaRecorder.AudioSource.MIC);
		setAudioEncoder(MediaRecorder.AudioEncoder.AAC);	
		setAudioSamplingRate(16000);
		setVideoEncoder(MediaRecorder.VideoEncoder.H264);
	}
}
