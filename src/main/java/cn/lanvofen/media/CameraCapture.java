/*
 * Shows the default camera's preview on one SurfaceHolder and takes JPEG pictures from it. start
 * releases any open camera, reopens it and applies the size set by setResolution, while stop and
 * reset release it. takePicture reaches the camera only between a start and a stop.
 */
package cn.lanvofen.media;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import org.fenvavia.utils.utils;

public class CameraCapture {
	private final static String TAG = "CameraCapture";
	private Camera mCamera;
	private SurfaceHolder mSurfaceHolder;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	public CameraCapture(Context context, SurfaceHolder holder) {
		mSurfaceHolder = holder;
		// The camera preview needs a push-buffer surface on Android versions that still read this
		// type.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private void openCamera(SurfaceHolder holder) throws IOException {
		if (mCamera == null) {
			// Camera.open() with no argument opens the first back-facing camera and returns null
			// when there is none, which becomes an IOException here.
			mCamera = Camera.open();
			if (mCamera == null) {
				throw new IOException();
			}
		}
		mCamera.setPreviewDisplay(holder);
		// Both sides must be positive, so a size takes effect only after setResolution and only on
		// the next start.
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPictureSize(mVideoWidth, mVideoHeight);
			mCamera.setParameters(parameters);
		}
		mCamera.startPreview();
	}

	public void setResolution(int w, int h) {
		mVideoWidth = w;
		mVideoHeight = h;
	}

	public void takePicture(Camera.PictureCallback jpeg) {
		if (jpeg == null) {
			return;
		}
		if (mCamera != null) {
			mCamera.takePicture(null, null, jpeg);
		} else {
			// With no open camera the callback still runs, with null data, so callers always get a
			// reply.
			jpeg.onPictureTaken(null, mCamera);
		}
	}

	public void printSupportPictureSize() {
		// Opens a separate camera instance, so Camera.open fails while this object or another app
		// holds the camera.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> previewSize = parameters.getSupportedPictureSizes();
		if (utils.DEBUG) {
			Log.e(CameraCapture.TAG, "========\u93c0\ue21b\u5bd4\u9428\u52eb\u578e\u6748\u3127\u5dfc(" + (null == previewSize ? 0 : previewSize.size()) + ") :");
		}
		for (Camera.Size size : previewSize) {
			String strSize = String.format("w:%d. h:%d", size.width, size.height);
			if (utils.DEBUG) {
				Log.e(CameraCapture.TAG, strSize);
			}
		}
		camera.release();
	}

	public void reset() {
		if (utils.DEBUG) {
			Log.i(TAG, "ZXS stop 2");
		}
		stop();
	}

	private void release() {
		try {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
			}
		} catch (Exception e) {
			if (utils.DEBUG) {
				Log.e(TAG, e.getMessage(), e);
			}
		} finally {
			// Cleared even when stopPreview or release throws, so the next openCamera opens a
			// fresh camera.
			mCamera = null;
		}
	}

	public void start() {
		if (utils.DEBUG) {
			Log.i(TAG, "ZXS stop 3");
		}
		stop();
		try {
			openCamera(mSurfaceHolder);
		} catch (Exception e) {
			if (utils.DEBUG) {
				Log.e(TAG, e.getMessage(), e);
			}
			// A camera left half-opened by the failure is released again.
			stop();
		}
	}

	public void stop() {
		if (utils.DEBUG) {
			Log.i(TAG, "ZXS stop 4");
		}
		release();
	}
}
