/*
 * Runs every call on one android.hardware.Camera on a dedicated HandlerThread, so the camera is
 * opened, configured, previewed and released only on that thread. Each public method wraps its
 * request in a HandParam and sends a message to CameraHandler. The blocking variants hold a lock
 * object and wait on it until the handler notifies. The Async variants leave waitObj null and
 * instead get a reply message on the main-thread handler passed to init. The open camera and its
 * last parameters live in mHdCamera and mParameters, and init must run before any request.
 */
package cn.lanvofen.media;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import org.fenvavia.utils.utils;

public class CameraDevice {
	private Context mContext;
	private CameraHandler mCameraHandler;
	private HandlerThread mCameraHandlerThread;
	private Handler mMainThreadHandler;
	/**
	 * Set and cleared only on the camera thread, by OPEN_CAMERA and RELEASE_CAMERA; while it is
	 * null, the other requests only reply.
	 */
	private Camera mHdCamera;
	private Camera.Parameters mParameters;

	/**
	 * Odd codes are requests to the camera thread. The even DONE codes are replies sent to the
	 * main-thread handler, with arg1 0 on success and -1 on failure, except GET_PARAMS_DONE, which
	 * carries the parameters as its object.
	 */
	public static final int OPEN_CAMERA = 1;
	public static final int OPEN_CAMERA_DONE = 2;
	public static final int GET_PARAMS = 3;
	public static final int GET_PARAMS_DONE = 4;
	public static final int SET_PARAMS = 5;
	public static final int SET_PARAMS_DONE = 6;
	public static final int SET_SURFACE_HOLDER = 7;
	public static final int SET_SURFACE_HOLDER_DONE = 8;
	public static final int START_PREVIEW = 9;
	public static final int START_PREVIEW_DONE = 10;
	public static final int AUTO_FOCUS = 11;
	public static final int RELEASE_CAMERA = 13;
	public static final int RELEASE_CAMERA_DONE = 14;
	public static final int RECONNECT_CAMERA = 15;
	public static final int UNLOCK_CAMERA = 17;
	public static final int LOCK_CAMERA = 19;

	public CameraDevice(Context context) {
		mContext = context;
	}

	/**
	 * A second call reuses the running thread but replaces both the camera handler and the reply
	 * handler; always returns 0.
	 */
	public int init(Handler handler) {
		mMainThreadHandler = handler;
		if (mCameraHandlerThread == null) {
			mCameraHandlerThread = new HandlerThread("Camera Handler Thread");
			mCameraHandlerThread.start();
		}

		mCameraHandler = new CameraHandler(mCameraHandlerThread.getLooper());
		return 0;
	}

	/**
	 * The camera is released through the handler while its looper still runs; quitting first would
	 * leave releaseCamera waiting for a message that is never handled. join then waits until the
	 * thread has ended.
	 */
	public void release() {
		releaseCamera();
		mCameraHandler.getLooper().quit();
		if (mCameraHandlerThread != null) {
			try {
				mCameraHandlerThread.join();
			} catch (Exception e) {
			}
			mCameraHandlerThread = null;
		}
		mCameraHandler = null;
	}

	/**
	 * Returns the parameters last fetched on the camera thread without a round trip; null until a
	 * camera has been opened.
	 */
	public Camera.Parameters getParametersCache() {
		return mParameters;
	}

	public void openCameraAsync(int camerid) {
		HandParam param = new HandParam();
		param.arg1 = camerid;
		mCameraHandler.sendMessage(mCameraHandler.obtainMessage(OPEN_CAMERA, param));
	}
	
	/**
	 * The caller holds waitObj's lock while sending, so the camera thread cannot notify before
	 * wait() releases it, and no wake-up is lost. The method returns once the open has finished,
	 * whether it succeeded or not; an interrupt also ends the wait.
	 */
	public void openCamera(int cameraId) {
		HandParam param = new HandParam();
		param.arg1 = cameraId;
		param.waitObj = new Object();
		param.isWaitReturn = false;
		synchronized (param.waitObj) {
			mCameraHandler.sendMessage(mCameraHandler.obtainMessage(OPEN_CAMERA, param));
			if (!param.isWaitReturn) {
				try {
					param.waitObj.wait();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public void getParametersAsync() {
		HandParam param = new HandParam();
		mCameraHandler.sendMessage(mCameraHandler.obtainMessage(GET_PARAMS, param));
	}

	/**
	 * Returns mParameters after the camera thread has handled GET_PARAMS; with no open camera that
	 * is the earlier cached value.
	 */
	public Camera.Parameters getParameters() {
		HandParam param = new HandParam();
		param.waitObj = new Object();
		param.isWaitReturn = false;
		synchronized (param.waitObj) {
			mCameraHandler.sendMessage(mCameraHandler.obtainMessage(GET_PARAMS, param));
			if (!param.isWaitReturn) {
				try {
					param.waitObj.wait();
				} catch (Exception e) {
				}
			}
		}
		return mParameters;
	}
	
	public void setParametersAsync(Camera.Parameters parameters) {
		HandParam param = new HandParam();
		param.param = parameters;
		mCameraHandler.sendMessage(mCameraHandler.obtainMessage(SET_PARAMS, param));
	}

	/**
	 * Blocks like openCamera; an exception from Camera.setParameters is printed on the camera
	 * thread, and the caller is woken all the same.
	 */
	public void setParameters(Camera.Parameters parameters) {
		HandParam param = new HandParam();
		param.waitObj = new Object();
		param.param = parameters;
		param.isWaitReturn = false;
		synchronized (param.waitObj) {
			mCameraHandler.sendMessage(mCameraHandler.obtainMessage(SET_PARAMS, param));
			if (!param.isWaitReturn) {
				try {
					param.waitObj.wait();
				} catch (Exception e) {
				}
			}
		}
	}

	public void setPreviewDisplayAsync(SurfaceHolder holder) {
		HandParam param = new HandParam();
		param.param = holder;
		mCameraHandler.sendMessage(mCameraHandler.obtainMessage(SET_SURFACE_HOLDER, param));
	}

	public void setPreviewDisplay(SurfaceHolder holder) {
		HandParam param = new HandParam();
		param.waitObj = new Object();
		param.param = holder;
		param.isWaitReturn = false;
		synchronized (param.waitObj) {
			mCameraHandler.sendMessage(mCameraHandler.obtainMessage(SET_SURFACE_HOLDER, param));
			if (!param.isWaitReturn) {
				try {
					param.waitObj.wait();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public void startPreviewAsync() {
		HandParam param = new HandParam();
		mCameraHandler.sendMessage(mCameraHandler.obtainMessage(START_PREVIEW, param));
	}

	public void startPreview() {
		HandParam param = new HandParam();
		param.waitObj = new Object();
		param.isWaitReturn = false;
		synchronized (param.waitObj) {
			mCameraHandler.sendMessage(mCameraHandler.obtainMessage(START_PREVIEW, param));
			if (!param.isWaitReturn) {
				try {
					param.waitObj.wait();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * With no open camera the callback is told at once, on the camera thread, that focusing
	 * failed.
	 */
	public void autoFocusAsync(Camera.AutoFocusCallback cb) {
		HandParam param = new HandParam();
		param.param = cb;
		mCameraHandler.sendMessage(mCameraHandler.obtainMessage(AUTO_FOCUS, param));
	}
	
	public void releaseCameraAsync() {
		HandParam param = new HandParam();
		param.waitObj = new Object();
		param.isWaitReturn = false;
		mCameraHandler.sendMessage(mCameraHandler.obtainMessage(RELEASE_CAMERA, param));
	}
	
	/**
	 * Returns once the camera thread has handled the request; with no camera open, that handling
	 * is only the notify.
	 */
	public void releaseCamera() {
		HandParam param = new HandParam();
		param.waitObj = new Object();
		param.isWaitReturn = false;
		synchronized (param.waitObj) {
			mCameraHandler.sendMessage(mCameraHandler.obtainMessage(RELEASE_CAMERA, param));
			if (!param.isWaitReturn) {
				try {
					param.waitObj.wait();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Posted as a Runnable, so it runs on the camera thread in order with queued messages but
	 * skips handleMessage; with no camera, the jpeg callback gets null data.
	 */
	public void takePictureAsync(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
		mCameraHandler.post(new Runnable() {
			@Override
			public void run() {
				if (null != mHdCamera) {
					mHdCamera.takePicture(shutter, raw, postview, jpeg);
				} else if (null != jpeg) {
					jpeg.onPictureTaken(null, mHdCamera);
				}
			}
		});
	}

	/**
	 * Opens on the handler thread, so later messages see the camera. It always returns
	 * true, and the result is reported before it returns.
	 */
	private boolean openCameraInternal(final int cameraId, final HandParam param) {
		// the handler clears param.waitObj right after this returns, so keep a copy
		final Object waitObj = param.waitObj;
		new Runnable() {
			@Override
			public void run() {
				try {
					// An already open camera is kept, so a second OPEN_CAMERA with another id does
					// not switch cameras.
					if (mHdCamera == null) {
						mHdCamera = Camera.open(cameraId);
						mParameters = mHdCamera.getParameters();
					}
					if (mParameters == null) {
						mParameters = mHdCamera.getParameters();
					}
					// A blocking caller is woken; an async caller gets OPEN_CAMERA_DONE with arg1
					// 0 and the camera as its object.
					if (waitObj != null) {
						synchronized (waitObj) {
							waitObj.notify();
						}
					} else {
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(OPEN_CAMERA_DONE,
								0, 0, mHdCamera));
					}
				} catch (Exception ae) {
					ae.printStackTrace();
					// mHdCamera is non-null here only if open succeeded and getParameters then
					// failed, so that camera is released and cleared before the -1 reply.
					if (mHdCamera != null) {
						mHdCamera.release();
						mHdCamera = null;
					}
					if (waitObj != null) {
						synchronized (waitObj) {
							waitObj.notify();
						}
					} else {
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(OPEN_CAMERA_DONE,
								-1, 0, mHdCamera));
					}
				}
			}
		}.run();

		return true;
	}

	/**
	 * Request record carried in Message.obj: arg1 holds the camera id and param the request's
	 * object (parameters, holder or callback). A non-null waitObj marks a blocking caller to
	 * notify instead of posting a reply.
	 */
	public class HandParam {
		int arg1;
		int arg2;
		boolean isWaitReturn;
		Object waitObj;
		Object param;
	}

	public class CameraHandler extends Handler {
		CameraHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			if (utils.DEBUG) {
				Log.i("CameraDevice", "handler :" + msg.what);
			}
			// Every message sent to this handler carries a HandParam, so the cast holds for each
			// handled code.
			HandParam param = (HandParam) msg.obj;
			switch (msg.what) {
			case OPEN_CAMERA:
				openCameraInternal(param.arg1, param);
				break;
			case SET_PARAMS:
				try {
					if (mHdCamera != null) {
						mHdCamera.setParameters((Camera.Parameters) param.param);
					}
					// Blocking callers are woken on success and on failure alike; only async
					// callers learn the outcome, from arg1 of the reply.
					if (param.waitObj != null) {
						synchronized (param.waitObj) {
							param.waitObj.notify();
						}
					} else {
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(SET_PARAMS_DONE, 0, 0));
					}
				} catch (Exception ae) {
					ae.printStackTrace();
					if (param.waitObj != null) {
						synchronized (param.waitObj) {
							param.waitObj.notify();
						}
					} else {
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(SET_PARAMS_DONE, -1, 0));
					}
				}
				break;
			case GET_PARAMS:
				// Refreshed only while a camera is open; otherwise the reply carries the earlier
				// cached value, possibly null.
				if (mHdCamera != null) {
					mParameters = mHdCamera.getParameters();
				}
				if (param.waitObj != null) {
					synchronized (param.waitObj) {
						param.waitObj.notify();
					}
				} else {
					mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(GET_PARAMS_DONE, mParameters));
				}
				break;
			case SET_SURFACE_HOLDER:
				try {
					if (mHdCamera != null) {
						mHdCamera.setPreviewDisplay((SurfaceHolder)param.param);
					}
					if (param.waitObj != null) {
						synchronized (param.waitObj) {
							param.waitObj.notify();
						}
					} else {
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(
								SET_SURFACE_HOLDER_DONE, 0, 0));
					}
				} catch (Exception ae) {
					ae.printStackTrace();
					if (param.waitObj != null) {
						synchronized (param.waitObj) {
							param.waitObj.notify();
						}
					} else {
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(
								SET_SURFACE_HOLDER_DONE, -1, 0));
					}
				}
				break;
			case START_PREVIEW:
				try {
					if (mHdCamera != null) {
						mHdCamera.startPreview();
					}
					if (param.waitObj != null) {
						synchronized (param.waitObj) {
							param.waitObj.notify();
						}
					} else {
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(START_PREVIEW_DONE, 0, 0));
					}
				} catch (Exception ae) {
					ae.printStackTrace();
					if (param.waitObj != null) {
						synchronized (param.waitObj) {
							param.waitObj.notify();
						}
					} else {
						mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(START_PREVIEW_DONE, -1, 0));
					}
				}
				break;
			case AUTO_FOCUS:
				if (mHdCamera != null) {
					mHdCamera.autoFocus((Camera.AutoFocusCallback)param.param);
				} else {
					((Camera.AutoFocusCallback)param.param).onAutoFocus(false, mHdCamera);
				}
				break;
			case RELEASE_CAMERA:
				if (mHdCamera != null) {
					// The preview is stopped before release, and the field is cleared so that
					// later requests see no camera.
					mHdCamera.stopPreview();
					mHdCamera.release();
					mHdCamera = null;
				}
				if (param.waitObj != null) {
					synchronized(param.waitObj) {
						param.waitObj.notify();
					}
				} else {
					mMainThreadHandler.sendMessage(mMainThreadHandler.obtainMessage(RELEASE_CAMERA_DONE, 0, 0));
				}
				break;
			}

			// Clears waitObj after each message. openCameraInternal has already finished
			// with it.
			if (param != null) {
				param.waitObj = null;
			}
		}
	}

}
