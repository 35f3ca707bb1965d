/*
 * Takes one JPEG still from the back-facing camera through an asynchronous chain: doTickPicture
 * opens the camera, and each reply from mCameraDevice arrives on mHandler, which starts the next
 * step and advances mCurCameraState. The chain runs open, fetch and apply parameters, add a small
 * overlay window whose surface hosts the preview, start preview, focus, shoot and save. A failed
 * open, parameter apply, preview display or preview start ends the flow. So does the 20-second
 * timeout posted at the start, or the same message sent right after saving: it releases the
 * camera, removes the overlay, returns to idle and frees the wake lock. Only one capture runs at a
 * time, because doTickPicture acts only from the idle state.
 */
package cn.lanvofen.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import cn.lanvofen.doorbell.CameraConfig;
import cn.lanvofen.doorbell.DoorbellConfig;
import cn.lanvofen.utils.TimeUtil;
import cn.lanvofen.utils.Tools;

import java.io.File;
import java.util.List;

import org.fenvavia.utils.utils;

public class CameraManager {

	private static final String TAG = "CameraManager";

	/**
	 * Both wake-lock messages only release the lock; the two picture-flow messages start the focus
	 * step and end the capture.
	 */
	public static final int MSG_WAKE_LOCK_TIMEOUT = 1001;
	public static final int MSG_FULL_WAKE_LOCK_TIMEOUT = 1002;
	public static final int MSG_CAMERA_START_TAKE_PIC_FLOW = 1006;
	public static final int MSG_CAMERA_TICK_PIC_FLOW_TIMEOUT = 1007;

	/**
	 * Milliseconds a whole capture may take before doTickPictureFlowTimeout ends it;
	 * TAKE_PIC_DELAY is the pause in milliseconds between the preview-started reply and the focus
	 * step.
	 */
	public static final int TICK_PICTURE_FLOW_TIME_OUT = 20 * 1000;
	private static final int TAKE_PIC_DELAY = 10;

	private PowerManager.WakeLock mWorkWakeLock = null;
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs this CameraManager, and every step it dispatches runs on that thread in posting
	 * order.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (utils.DEBUG) {
				Log.i(TAG, "handmsg :" + msg.what + "+++++++++++");
			}
			switch (msg.what) {
			// The numeric cases are replies from mCameraDevice, which receives this handler in
			// init. A nonzero arg1 marks a failed step and goes straight to the same teardown as
			// the timeout.
			case 2: // camera opened
				if (msg.arg1 != 0) {
					if (utils.DEBUG) {
						Log.e(TAG, "OPEN_CAMERA_DONE error++++");
					}
					doTickPictureFlowTimeout();
				} else {
					doOpenCameraDone();
				}
				break;
			case 4: // parameters fetched
				doGetParametersDone((Camera.Parameters) msg.obj);
				break;
			case 6: // parameters applied
				if (msg.arg1 != 0) {
					if (utils.DEBUG) {
						Log.e(TAG, "SET_PARAMS_DONE error++++");
					}
					doTickPictureFlowTimeout();
				} else {
					doSetParametersDone();
				}
				break;
			case 14: // camera released
				doReleaseCameraDone();
				break;
			case 8: // preview display set
				if (msg.arg1 != 0) {
					if (utils.DEBUG) {
						Log.e(TAG, "SET_SURFACE_HOLDER_DONE error++++");
					}
					doTickPictureFlowTimeout();
				} else {
					doSetSurfaceHolderDone();
				}
				break;
			case 10: // preview started
				if (msg.arg1 != 0) {
					if (utils.DEBUG) {
						Log.e(TAG, "START_PREVIEW_DONE error++++");
					}
					doTickPictureFlowTimeout();
				} else {
					doPreviewDone();
				}
				break;
			case MSG_WAKE_LOCK_TIMEOUT:
				unlockWakeLock();
				break;
			case MSG_FULL_WAKE_LOCK_TIMEOUT:
				unlockWakeLock();
				break;
			case MSG_CAMERA_START_TAKE_PIC_FLOW:
				doStartTakeFlow();
				break;
			case MSG_CAMERA_TICK_PIC_FLOW_TIMEOUT:// timeout
				doTickPictureFlowTimeout();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Idle before and after a capture; between those it steps through open, configure, preview,
	 * focus, taking and saving, and doTickPicture starts only from idle.
	 */
	protected CameraState mCurCameraState = CameraState.CAMERA_STATE_IDLE;
	private Context mContext;
	private DoorbellConfig mDoorbellConfig;
	private CameraConfig mCameraConfig;
	/**
	 * Target JPEG size: doGetParametersDone applies it only when the camera lists exactly this
	 * size.
	 */
	private int mVideoWidth = 1280;
	private int mVideoHeight = 720;
	/**
	 * When false, the focus step is skipped and the picture is taken at once.
	 */
	private boolean mIsAutoFocus = true;
	private TickPicMode mCurPicMode;
	private CameraDevice mCameraDevice;
	/**
	 * Path returned by the last save; it keeps the previous value when a shot returns no data.
	 */
	private String mCurPicturePath;

	public CameraManager(Context c, DoorbellConfig doorbellconfig,
			CameraConfig cameraconfig) {
		mContext = c;

		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		mWorkWakeLock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);

		mWndMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		mDoorbellConfig = doorbellconfig;
		mCameraConfig = cameraconfig;
		mCameraDevice = new CameraDevice(mContext);
	}

	/**
	 * Must run before doTickPicture, because it hands mHandler to the device so its replies reach
	 * the switch above.
	 */
	public void init() {
		mCameraDevice.init(mHandler);
	}

	public void release() {
		forceToIdle();
		mCameraDevice.release();
	}

	/**
	 * Stores the light state in the camera config and saves it; a capture already running is not
	 * touched.
	 */
	public void processLightChange(int state) {
		if (utils.DEBUG) {
			Log.i(TAG, "processLightChange state:" + state);
		}
		mCameraConfig.mDarkOrDay = state;
		mCameraConfig.saveConfig();
	}

	/**
	 * Checks isHeld first because Android wake locks are reference-counted by default. Without the
	 * check, a second acquire would need a second release, and the single release in
	 * unlockWakeLock would leave the lock held.
	 */
	private void lockWakeLock() {
		if (!mWorkWakeLock.isHeld()) {
			if (utils.DEBUG) {
				Log.i(TAG, "lockWakeLock----------");
			}
			mWorkWakeLock.acquire();
		}
	}

	private void unlockWakeLock() {
		if (mWorkWakeLock.isHeld()) {
			if (utils.DEBUG) {
				Log.i(TAG, "unlockWakeLock----------");
			}
			mWorkWakeLock.release();
		}
	}

	public CameraState getCurState() {
		return mCurCameraState;
	}

	public void doTickPicture(TickPicMode tickMode) {
		if (utils.DEBUG) {
			Log.i(TAG, "doTickPicture+++++++++");
		}
		// A call made during a capture is dropped rather than queued, so a second trigger does
		// nothing.
		if (mCurCameraState == CameraState.CAMERA_STATE_IDLE) {
			mCurPicMode = tickMode;
			lockWakeLock();
			mCameraConfig.setCameraConfigToKernel();
			mCurCameraState = CameraState.CAMERA_STATE_OPENCAMERA;
			// Uses the first back-facing camera, else camera 0. With cameras [front, back] it
			// opens 1; with only a front camera it opens 0.
			int cameraid = 0;
			int cameraCount = android.hardware.Camera.getNumberOfCameras();
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
				android.hardware.Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraid = camIdx;
					break;
				}
			}
			if (utils.DEBUG) {
				Log.i(TAG, "openCamera cameraId:" + cameraid);
			}
			mCameraDevice.openCameraAsync(cameraid);
			// Removing first keeps one pending timeout, timed from this open; the picture callback
			// cuts it short.
			mHandler.removeMessages(MSG_CAMERA_TICK_PIC_FLOW_TIMEOUT);
			Message msg = mHandler
					.obtainMessage(MSG_CAMERA_TICK_PIC_FLOW_TIMEOUT);
			mHandler.sendMessageDelayed(msg, TICK_PICTURE_FLOW_TIME_OUT);
		} else {
			if (utils.DEBUG) {
				Log.e(TAG, "doTickPicture is busy>>>>>>");
			}
			return;
		}
	}
	
	/**
	 * Stops any capture at once and returns to idle; unlike the timeout path, it does not call
	 * setConfigToKernel. release() uses it before freeing the device.
	 */
	public void forceToIdle() {
		mCameraDevice.releaseCamera();
		destroyRecordView();
		mCurCameraState = CameraState.CAMERA_STATE_IDLE;
		unlockWakeLock();
	}

	/**
	 * Shared end of every capture, whether it failed, timed out or saved. It calls
	 * setConfigToKernel after doTickPicture had called setCameraConfigToKernel, and releases the
	 * wake lock last.
	 */
	private void doTickPictureFlowTimeout() {
		if (utils.DEBUG) {
			Log.i(TAG, "doTickPictureFlowTimeout+++++++++");
		}
		mCameraDevice.releaseCamera();
		destroyRecordView();
		mCameraConfig.setConfigToKernel();
		mCurCameraState = CameraState.CAMERA_STATE_IDLE;
		if (utils.DEBUG) {
			Log.i(TAG, "doTickPictureFlowTimeout path:" + mCurPicturePath);
		}
		unlockWakeLock();
	}

	private void doOpenCameraDone() {
		if (utils.DEBUG) {
			Log.i(TAG, "doOpenCameraDone+++++++");
		}
		mCurCameraState = CameraState.CAMERA_STATE_CONFIG_PARAMETER;
		// A cached parameter set skips the asynchronous fetch and goes straight to configuring.
		if (mCameraDevice.getParametersCache() != null) {
			doGetParametersDone(mCameraDevice.getParametersCache());
		} else {
			mCameraDevice.getParametersAsync();
		}
	}

	/**
	 * Sets JPEG output and rotation 0, plus the target picture size when it is listed, then sends
	 * the parameters back to the device; its applied reply moves the flow to preview.
	 */
	@SuppressLint("NewApi")
	private void doGetParametersDone(Camera.Parameters msg) {
		if (utils.DEBUG) {
			Log.i(TAG, "doGetParametersDone+++++++");
		}
		Camera.Parameters dcp = msg;

		// set pict format
		List<Integer> pictFormatList = dcp.getSupportedPictureFormats();
		for (int i = 0; i < pictFormatList.size(); i++) {
			if (utils.DEBUG) {
				Log.i(TAG,
						"support format:"
								+ String.valueOf(pictFormatList.get(i)));
			}
		}
		
		if (utils.DEBUG) {
			Log.i(TAG, "format ImageFormat.JPEG:" + ImageFormat.JPEG);
		}
		dcp.setPictureFormat(ImageFormat.JPEG);

		// list focus modes
		List<String> fmodelist = dcp.getSupportedFocusModes();
		for (String fmode : fmodelist) {
			if (utils.DEBUG) {
				Log.i(TAG, "support focusmode:" + fmode);
			}
			if (fmode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
			}
		}
		dcp.setRotation(0);
		
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			// pick the picture size matching the video size
			List<android.hardware.Camera.Size> picSizeList = dcp
					.getSupportedPictureSizes();
			for (android.hardware.Camera.Size size : picSizeList) {
				if (utils.DEBUG) {
					Log.i(TAG, "support pic size:" + size.width + "X"
							+ size.height);
				}
				// Example: a list of 640x480, 1280x720 and 1920x1080 sets 1280x720; a list without
				// that size leaves the camera's current picture size.
				if (size.width == mVideoWidth && size.height == mVideoHeight) {
					dcp.setPictureSize(mVideoWidth, mVideoHeight);
				}
			}
		}
		boolean bcp = dcp.isAutoWhiteBalanceLockSupported();
		List<String> seclist = dcp.getSupportedSceneModes();
		// getSupportedSceneModes can return null, and the empty list makes the loop run zero times
		// in that case.
		for (String secmode : seclist != null ? seclist : java.util.Collections.<String>emptyList()) {
			if (utils.DEBUG) {
				Log.i(TAG, "support scene:" + secmode);
			}
			if (secmode.equals(Camera.Parameters.SCENE_MODE_AUTO)) {
			}
		}

		mCameraDevice.setParametersAsync(dcp);
	}

	private void doSetParametersDone() {
		if (utils.DEBUG) {
			Log.i(TAG, "doSetParametersDone+++++++");
		}
		// Parameters are applied, but preview cannot start until the overlay's surface exists;
		// surfaceChanged requests it.
		mCurCameraState = CameraState.CAMERA_STATE_PREVIEW;
		
		createRecordView();
	}

	private void doSetSurfaceHolderDone() {
	}

	private void doPreviewDone() {
		if (utils.DEBUG) {
			Log.i(TAG, "doPreviewDone+++++++");
		}
		// Posted rather than called, so the focus step begins 10 ms after the preview-started
		// reply, as a separate message.
		mHandler.sendEmptyMessageDelayed(MSG_CAMERA_START_TAKE_PIC_FLOW,
				TAKE_PIC_DELAY);
	}

	private void doStartTakeFlow() {
		if (utils.DEBUG) {
			Log.i(TAG, "doStartTakeFlow AutoFocus+++++++");
		}
		if (mIsAutoFocus) {
			mCurCameraState = CameraState.CAMERA_STATE_FOCUS;
			mCameraDevice.autoFocusAsync(mCameraAutoFocusCallback);
		} else {
			// Calling the focus callback directly reuses its take-picture step; the callback reads
			// ret only for logging and never reads camera, so the nulls change nothing.
			mCameraAutoFocusCallback.onAutoFocus(true, null);
		}
	}

	private void doReleaseCameraDone() {
	}

	/**
	 * Runs after focus whether or not it succeeded: ret is only logged, so a failed focus still
	 * takes the picture.
	 */
	private android.hardware.Camera.AutoFocusCallback mCameraAutoFocusCallback = new android.hardware.Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean ret, Camera camera) {
			if (utils.DEBUG) {
				Log.i(TAG, "onAutoFocus ret:" + ret);
			}

			if (utils.DEBUG) {
				Log.i(TAG, "takePictureAsync++++");
			}
			mCurCameraState = CameraState.CAMERA_TICKING_PIC;
			mCameraDevice.takePictureAsync(null, null, null, mPictureCallback);
		}
	};

	/**
	 * Saves the JPEG bytes, then sends the timeout message at once so teardown runs now instead of
	 * after 20 s. Removing the queued message first stops teardown from running a second time
	 * later.
	 */
	private android.hardware.Camera.PictureCallback mPictureCallback = new android.hardware.Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (utils.DEBUG) {
				Log.i(TAG, "onPictureTaken+++++++++");
			}
			mCurCameraState = CameraState.CAMERA_SAVE_FILE;
			if (data == null) {
				if (utils.DEBUG) {
					Log.e(TAG, "take pic data is null+++++");
				}
			} else {
				mCurPicturePath = Tools.saveFile(data, getOutputMediaFile());
			}
			mHandler.removeMessages(MSG_CAMERA_TICK_PIC_FLOW_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_CAMERA_TICK_PIC_FLOW_TIMEOUT);
		}
	};

	/**
	 * Picks the folder by capture mode, nests a folder named by the current date string, and
	 * creates an empty file named by the time string plus ".jpeg"; any exception makes it return
	 * null.
	 */
	protected File getOutputMediaFile() {
		String base = "/mnt/sdcard";
		switch (mCurPicMode) {
		case TK_PIC_DETECT:
			base = DoorbellConfig.CAMERA_AUTO_DETECT_SAVEDIR;
			break;
		case TK_PIC_PRESS_DOORBELL:
			base = DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR;
			break;
		default:
			break;
		}
		File mediaStorageDir = new File(base + File.separator + TimeUtil.getCurrentDateString());
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdirs();
		}
		File mediaFile = null;
		try {
			mediaFile = new File(mediaStorageDir, TimeUtil.getCurrentTimeString()
					+ "." + "jpeg");
			// A file that already has this name is returned as is, not recreated.
			if (!mediaFile.exists()) {
				mediaFile.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mediaFile = null;
		}
		return mediaFile;
	}


	//camera preview
	private WindowManager mWndMgr = null;
	private SurfaceView mPreviewView;
	private WindowManager.LayoutParams mPreviewLayoutParams;
	private SurfaceHolder mSurfaceHoler;
	/**
	 * Overlay size in pixels; the window only hosts the preview surface.
	 */
	private int mCameraPrevW = 100;
	private int mCameraPrevH = 100;

	/**
	 * surfaceCreated stores the holder and surfaceChanged uses it, so the preview display and
	 * preview start are requested only once the window's surface exists and has a size.
	 */
	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        	if (utils.DEBUG) {
        		Log.i(TAG, "surfaceDestroyed+++++++");
        	}
			mSurfaceHoler = null;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        	if (utils.DEBUG) {
        		Log.i(TAG, "surfaceCreated+++++++++++");
        	}
			mSurfaceHoler = holder;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        	if (utils.DEBUG) {
        		Log.i(TAG, "surfaceChanged+++++++");
        	}
            if (mSurfaceHoler.getSurface() != null) {
            	mCameraDevice.setPreviewDisplayAsync(mSurfaceHoler);
            	mCameraDevice.startPreviewAsync();
            }
        }
	};

	// preview surface that draws nothing itself
	private class CameraPreview extends SurfaceView {
		public CameraPreview(Context context) {
			super(context);
		}

		/**
		 * Both draw overrides are empty, so the view paints nothing of its own over its surface.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
		}

		@Override
		public void draw(Canvas canvas) {
		}
		
	}

    /**
     * Builds the overlay once and reuses it. TYPE_SYSTEM_ALERT lets it appear from a non-activity
     * context, and the flags keep it from taking focus or blocking touches outside it.
     */
    private void createRecordView() {
    	if (utils.DEBUG) {
    		Log.i(TAG, "createRecordView ++++++++");
        }
    	if (mPreviewView == null) {
    		mPreviewView = new CameraPreview(mContext);
            mPreviewLayoutParams = new WindowManager.LayoutParams(mCameraPrevW, mCameraPrevH,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.OPAQUE);
        	mPreviewLayoutParams.dimAmount = 1.0f;
        	mPreviewLayoutParams.gravity = Gravity.LEFT|Gravity.TOP;
        	mPreviewLayoutParams.alpha = 1.0f;
    	}
    	
    	SurfaceHolder mHolder = mPreviewView.getHolder();
		mHolder.addCallback(mSurfaceCallback);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// getParent is null only while the view is outside the window manager, so a reused view is
		// added once; destroyRecordView checks the same way before removing it.
		if (mPreviewView.getParent() == null){
			if (utils.DEBUG) {
				Log.i(TAG, "createRecordView add to windowmgr++++++++");
        	}
			mWndMgr.addView(mPreviewView, mPreviewLayoutParams);
		}
    }
    
	private void destroyRecordView() {
		if (utils.DEBUG) {
    		Log.i(TAG, "destroyRecordView++++++++");
        }
		
		if (mPreviewView != null && mPreviewView.getParent() != null){
			mWndMgr.removeView(mPreviewView);
		}
		mSurfaceHoler = null;
	}
	
	/**
	 * Selects the save folder in getOutputMediaFile.
	 */
	public enum TickPicMode {
		TK_PIC_DETECT, TK_PIC_PRESS_DOORBELL,
	};

}
