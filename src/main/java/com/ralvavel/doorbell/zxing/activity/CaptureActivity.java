/*
 * Opens the camera once the preview surface exists and asks for one frame at a time. Each frame
 * that fails to decode schedules the next request FRAME_INTERVAL_MS later through mHandler, and
 * the first success ends the loop. mDone stops decoding after finish, and releaseCamera both
 * cancels the pending request and frees the camera when the surface goes away.
 */
package com.ralvavel.doorbell.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.fenvavia.utils.utils;

/**
 * Shows the camera preview and decodes its frames until one holds a QR code, then finishes with
 * RESULT_OK and the code's text as extra "result". Back cancels.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = CaptureActivity.class.getCanonicalName();
	private static final int FRAME_INTERVAL_MS = 150;

	private final QRCodeReader mReader = new QRCodeReader();
	private final Handler mHandler = new Handler();
	private Camera mCamera;
	private boolean mDone;

	private final Runnable mRequestFrame = new Runnable() {
		@Override
		public void run() {
			if (mCamera != null) {
				mCamera.setOneShotPreviewCallback(CaptureActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			Camera.Parameters parameters = mCamera.getParameters();
			// Continuous focus is set only where the camera supports it; otherwise the default
			// focus mode stays.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(parameters);
			}
			// Rotates only the shown preview for portrait; the frame bytes passed to decode keep
			// the sensor's orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			if (utils.DEBUG) Log.e(TAG, "camera " + e);
			// On any failure, such as a camera held by another app, the camera is released and no
			// frames are requested.
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		if (decode(data, size.width, size.height) == null) {
			// A one-shot callback fires once, so each miss must request the next frame; the 150 ms
			// wait limits how often frames are decoded.
			mHandler.postDelayed(mRequestFrame, FRAME_INTERVAL_MS);
		}
	}

	/**
	 * Decodes one NV21 preview frame. When it holds a QR code this activity finishes with the
	 * text, which is also returned; otherwise null.
	 */
	public String decode(byte[] yuv, int width, int height) {
		if (mDone) {
			return null;
		}
		Result result;
		try {
			result = mReader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false))));
		} catch (ReaderException e) {
			return null;
		} finally {
			// reset runs on success and failure alike, clearing reader state before the next
			// frame.
			mReader.reset();
		}
		mDone = true;
		String text = result.getText();
		if (utils.DEBUG) Log.i(TAG, "decoded " + text);
		Intent intent = new Intent();
		intent.putExtra("result", text);
		setResult(RESULT_OK, intent);
		finish();
		return text;
	}

	private void releaseCamera() {
		mHandler.removeCallbacks(mRequestFrame);
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
