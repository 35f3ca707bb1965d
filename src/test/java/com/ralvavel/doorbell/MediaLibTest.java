/*
 * Drives the device-side media classes through their public calls and checks what Robolectric's
 * shadow camera, recorder, window manager and player record. The first test covers still capture
 * after setResolution and start, the asynchronous open, parameters and preview sequence whose
 * completions arrive as main-looper messages, saved camera settings, and the tick-picture flow
 * that returns to idle after its timeout. The second checks the settings each of the three
 * recorders applies in prepare, and how stop and release change the recorder state. The third
 * plays files in sequence from completion listeners and calls stop and release while another file
 * is still being opened.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import cn.lanvofen.doorbell.CameraConfig;
import cn.lanvofen.media.CameraCapture;
import cn.lanvofen.media.CameraDevice;
import cn.lanvofen.media.CameraManager;
import cn.lanvofen.media.CameraState;
import cn.lanvofen.media.MediaPlayerUtil;
import cn.lanvofen.media.recorder.audio.AACRecoder;
import cn.lanvofen.media.recorder.audiovideo.AACH264Recoder;
import cn.lanvofen.media.recorder.video.H264Recoder;

/** The device-side camera, recorder and player classes, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibTest {
	@Test
	public void capturesStillsAndRunsTheCameraFlow() throws Exception {
		Context ctx = App.app();
		CameraCapture capture = new CameraCapture(ctx, new SurfaceView(ctx).getHolder());
		capture.setResolution(640, 480);
		capture.start();
		// One-element arrays let the lambda hand the callback's data and camera back to the test,
		// since captured locals must be effectively final.
		Camera[] cam = new Camera[1];
		byte[][] jpeg = new byte[1][];
		capture.takePicture((data, camera) -> {
			jpeg[0] = data;
			cam[0] = camera;
		});
		// The assertion runs right after takePicture returns, so the callback has already run; the
		// shadow camera delivers an empty byte array, giving length 0.
		assertEquals(0, jpeg[0].length);
		assertTrue(shadowOf(cam[0]).isPreviewing());
		// The 640 passed to setResolution shows up as the picture width, so start applied the
		// resolution to the camera parameters.
		assertEquals(640, cam[0].getParameters().getPictureSize().width);
		capture.stop();
		assertTrue(shadowOf(cam[0]).isReleased());
		// After stop the callback still runs, but with null data: it overwrites the empty array
		// from the first picture, which is what assertNull checks.
		capture.takePicture((data, camera) -> jpeg[0] = data);
		assertNull(jpeg[0]);

		List<Integer> done = new ArrayList<>();
		CameraDevice device = new CameraDevice(ctx);
		device.init(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message is stored as what * 10 + arg1, so a completion with arg1 0 reads as
				// the constant times ten, and a nonzero arg1 would not match the waits below.
				done.add(msg.what * 10 + msg.arg1);
			}
		});
		device.openCameraAsync(1);
		assertTrue(App.waitFor(() -> done.contains(CameraDevice.OPEN_CAMERA_DONE * 10), 2000));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The cached parameters are written back between the completed open and startPreviewAsync,
		// keeping the order open, then parameters, then preview.
		device.setParametersAsync(device.getParametersCache());
		device.startPreviewAsync();
		assertTrue(App.waitFor(() -> done.contains(CameraDevice.START_PREVIEW_DONE * 10), 2000));
		device.release();

		CameraConfig config = new CameraConfig(ctx);
		config.mAlarmTime = 45;
		config.mSensitive = 2;
		config.saveConfig();
		CameraConfig loaded = new CameraConfig(ctx);
		// saveConfig persists mAlarmTime 45 and mSensitive 2, and a newly constructed CameraConfig
		// reads them back.
		assertEquals(List.of(45, 2), List.of(loaded.mAlarmTime, loaded.mSensitive));

		CameraManager manager = new CameraManager(ctx, null, CameraConfig.getInstance());
		manager.init();
		// A doorbell-press tick picture starts the flow asynchronously: the state reaches preview
		// and exactly one view is added to the window manager.
		manager.doTickPicture(CameraManager.TickPicMode.TK_PIC_PRESS_DOORBELL);
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		assertTrue(App.waitFor(() -> manager.getCurState() == CameraState.CAMERA_STATE_PREVIEW, 2000));
		assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
		// A detect request while a flow is running leaves the state at preview.
		manager.doTickPicture(CameraManager.TickPicMode.TK_PIC_DETECT);
		assertEquals(CameraState.CAMERA_STATE_PREVIEW, manager.getCurState());
		App.idle(100);
		// Advancing the main looper by the flow timeout ends the flow, returning the state to idle
		// and removing the added view.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(CameraManager.TICK_PICTURE_FLOW_TIME_OUT));
		assertEquals(CameraState.CAMERA_STATE_IDLE, manager.getCurState());
		assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
		manager.release();
	}

	@Test
	public void recordsAudioVideoAndBoth() throws Exception {
		// The anonymous subclasses reach the recorder's mMediaRecorder field so the test can read
		// its shadow.
		var audio = new AACRecoder() {
			ShadowMediaRecorder shadow() {
				return shadowOf(mMediaRecorder);
			}
		};
		audio.setPath("/sdcard/a.aac");
		// A duration of 30 becomes a max duration of 30000 below, so it is taken in seconds and
		// passed on in milliseconds.
		audio.setRecordDuration(30);
		// Two rounds show that stop returns the recorder to the initial state, from which prepare
		// can configure it again.
		for (int i = 0; i < 2; i++) {
			audio.prepare();
			ShadowMediaRecorder r = audio.shadow();
			assertEquals(List.of(MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.OutputFormat.AAC_ADTS, MediaRecorder.AudioEncoder.AAC, 44100,
					"/sdcard/a.aac", 30000), List.of(r.getAudioSource(), r.getOutputFormat(), r.getAudioEncoder(), r.getAudioSamplingRate(),
					r.getOutputPath(), r.getMaxDuration()));
			audio.start();
			assertTrue(audio.isStreaming());
			audio.stop();
			assertFalse(audio.isStreaming());
			assertEquals(ShadowMediaRecorder.STATE_INITIAL, r.getState());
		}
		audio.release();
		// Only release moves the recorder to the released state.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, audio.shadow().getState());

		var video = new H264Recoder(1) {
			ShadowMediaRecorder shadow() {
				return shadowOf(mMediaRecorder);
			}
		};
		video.setPath("/sdcard/v.mp4");
		video.prepare();
		Camera camera = video.shadow().getCamera();
		// The constructor argument 1 is the camera id that prepare opens.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(List.of(MediaRecorder.VideoSource.CAMERA, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264),
				List.of(video.shadow().getVideoSource(), video.shadow().getOutputFormat(), video.shadow().getVideoEncoder()));
		video.start();
		video.stop();
		// Stopping the video recorder also releases the camera it opened.
		assertTrue(shadowOf(camera).isReleased());

		var both = new AACH264Recoder() {
			ShadowMediaRecorder shadow() {
				return shadowOf(mMediaRecorder);
			}
		};
		both.setPath("/sdcard/b.mp4");
		both.prepare();
		ShadowMediaRecorder r = both.shadow();
		assertEquals(List.of(MediaRecorder.AudioSource.MIC, MediaRecorder.VideoSource.CAMERA, MediaRecorder.OutputFormat.MPEG_4,
				MediaRecorder.AudioEncoder.AAC, 16000, MediaRecorder.VideoEncoder.H264), List.of(r.getAudioSource(), r.getVideoSource(),
				r.getOutputFormat(), r.getAudioEncoder(), r.getAudioSamplingRate(), r.getVideoEncoder()));
		// The combined recorder opens camera 0 and records MIC audio at 16000 Hz, unlike the
		// audio-only recorder's CAMCORDER source at 44100 Hz.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		both.release();
	}

	@Test
	public void playsFilesOneAfterAnother() throws Exception {
		// Every file reports a 1000 ms duration; only slow.mp3 takes an extra 300 ms to open,
		// which keeps the player thread busy during the calls that follow it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			if (source.equals(DataSource.toDataSource("/sdcard/slow.mp3"))) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		// EMULATE makes each shadow player react to calls in an invalid state as a real player
		// would, instead of ignoring them.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		MediaPlayerUtil player = new MediaPlayerUtil();
		player.createMediaPlayer();
		List<DataSource> played = new ArrayList<>();
		MediaPlayer[] mp = new MediaPlayer[1];
		MediaPlayer.OnCompletionListener last = p -> played.add(shadowOf(p).getDataSource());
		// The completion listener of a.mp3 keeps the player and starts b.mp3 from inside that
		// callback, so the two files play one after the other and played records them in that
		// order.
		player.startPlayFile("/sdcard/a.mp3", p -> {
			mp[0] = p;
			played.add(shadowOf(p).getDataSource());
			player.startPlayFile("/sdcard/b.mp3", last, false);
		}, false);
		assertTrue(App.waitFor(() -> played.size() == 2, 5000));
		assertEquals(List.of(DataSource.toDataSource("/sdcard/a.mp3"), DataSource.toDataSource("/sdcard/b.mp3")), played);
		// a file started without a listener fires no earlier call's listener when it ends
		player.startPlayFile("/sdcard/c.mp3", null, false);
		// c.mp3 is loaded into the same player captured from a.mp3, and the wait lasts until it
		// has finished playing.
		assertTrue(App.waitFor(() -> DataSource.toDataSource("/sdcard/c.mp3").equals(shadowOf(mp[0]).getDataSource()) && !mp[0].isPlaying(), 5000));
		App.idle(200);
		assertEquals(2, played.size());

		// asked while the player thread still opens another file
		player.startPlayFile("/sdcard/slow.mp3", null, false);
		// The ring.mp3 request with true and the following stopPlayFile both arrive during
		// slow.mp3's 300 ms open; after 500 ms nothing is left playing.
		player.startPlayFile("/sdcard/ring.mp3", null, true);
		player.stopPlayFile();
		App.idle(500);
		assertFalse(mp[0].isPlaying());

		// released while the player thread still opens a file: that thread is done with the player first
		player.startPlayFile("/sdcard/slow.mp3", null, false);
		// 150 ms lands inside the 300 ms open, so releaseMediaPlayer is called mid-open, yet the
		// player is already in END when it returns.
		Thread.sleep(150);
		player.releaseMediaPlayer();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp[0]).getState());
	}
}
