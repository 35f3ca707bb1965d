/*
 * The no-argument constructor uses camera 0; the id is passed to the superclass, then the H.264
 * video encoder is chosen.
 */
package cn.lanvofen.media.recorder.video;

import android.media.MediaRecorder;

import java.io.IOException;

public class H264Recoder extends VideoRecoder {

	public H264Recoder() throws IOException {
		this(0);
	}
	public H264Recoder(int cameraId) throws IOException {
		super(cameraId);
		setVideoEncoder(MediaRecorder.VideoEncoder.H264);
	}
}
