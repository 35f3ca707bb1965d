/*
 * Holds the doorbell camera settings, keeps four of them in private SharedPreferences, and pushes
 * the whole set to the /dev/vib device as one digit string. The constructor resets the defaults,
 * overlays the stored values, reads the light state from sysfs, writes the settings, and only then
 * publishes itself as the shared instance. Each kernel method builds six fields in a fixed order:
 * flash, speaker, LED, alarm, picture, sensitivity. Several methods change one field before the
 * write, so later writes carry that change. getInstance returns null until a CameraConfig has been
 * constructed.
 */
package cn.lanvofen.doorbell;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.fenvavia.utils.utils;

/**
 * camera list ,global config
 * 
 */
public class CameraConfig {
	private static final String TAG = "CameraConfig";
	/** Dark or light detect */
	public static final String KEY_FLASH_OPEN = "flashopen"; // 0,1
	public static int FLASH_ON = 1; // key values
	public static int FLASH_OFF = 0;
	public static final String KEY_SPEAKER_OUT_OR_IN = "speakerout"; // 0,1
	public static int SPEAKER_AT_OUT = 0; // local speaker works
	public static int SPEAKER_AT_IN = 1; // sip speaker works
	public static final String KEY_LED_OPEN = "ledopen"; // 0关闭,1打开
	public static final String KEY_RING_ALARM_TIME = "alarmsec";// 0取消报警，alarmsec秒后自动取消报警
	public static final String KEY_TAKE_PIC_TIME = "takepicsec"; // 0取消录像，takepicsec秒后自动取消录像
	public static final String KEY_SENSITIVE_TIME = "sensitiivesec";// 0正常检测，1慢检测，2快速检测
	private static final String CAMERA_CONFIG_FILE = "camera";
	private static final String LIGHT_STATE_PATH = "/sys/class/switch/ph_eint/state";

	public int DAY_LIGHT_DAY = 0;
	public int DAY_LIGHT_DARK = 1;
	public int mDarkOrDay = 0; // 0 day 1, dark
	public int mFlashOpen = 0;
	public int mSpeakerOutOrIn = 0;
	public int mLedOpen;
	public int mAlarmTime;
	public int mTakePicTime;
	public int mSensitive;

	private Context mContext;
	private SharedPreferences mSharedPrefer;

	private static CameraConfig g_CameraConfig;

	/**
	 * Returns the most recently constructed instance. The call is not synchronized, and it returns
	 * null before the first constructor finishes.
	 */
	public static CameraConfig getInstance() {
		return g_CameraConfig;
	}

	public CameraConfig(Context context) {
		mContext = context;
		mSharedPrefer = mContext.getSharedPreferences(CAMERA_CONFIG_FILE,
				Context.MODE_PRIVATE);

		// init must run before loadConfig, because loadConfig passes the current field values as
		// getInt defaults; a missing key therefore keeps the init default, e.g. alarm 30.
		init();
		loadConfig();
		// read DarkOrDay
		try {
			char[] buffer = new char[1024];
			FileReader file = new FileReader(LIGHT_STATE_PATH);
			// If the state file is empty, read returns -1 and the String constructor throws. Text
			// that is not a number also throws. Both cases are caught below, and mDarkOrDay keeps
			// the 0 set by init.
			int len = file.read(buffer, 0, 1024);
			mDarkOrDay = Integer.valueOf((new String(buffer, 0, len)).trim());

			file.close();
			if (utils.DEBUG) {
				Log.i(TAG, "CameraConfig.init(), mDarkOrDay state=" + mDarkOrDay);
			}
		} catch (FileNotFoundException e) {
			if (utils.DEBUG) {
				Log.w(TAG, "This kernel does not have Light support");
			}
		} catch (Exception e) {
			if (utils.DEBUG) {
				Log.e(TAG, "", e);
			}
		}
		// The first kernel write always sends flash off, whatever light state was just read.
		setConfigToKernel();

		// The instance is published last, so getInstance stays null while the constructor's kernel
		// write runs.
		g_CameraConfig = this;
	}

	/**
	 * Resets the config fields to their defaults.
	 */
	public void init() {
		// Leaves mFlashOpen and mSpeakerOutOrIn untouched, so they keep their field initializers,
		// or whatever a set method last stored.
		mDarkOrDay = 0;
		mLedOpen = 1;
		mAlarmTime = 30;
		mTakePicTime = 10;
		mSensitive = 0;
	}

	/**
	 * Persists only LED, alarm, picture and sensitivity; flash, speaker and day/dark state are not
	 * stored. commit writes synchronously.
	 */
	public synchronized void saveConfig() {
		SharedPreferences.Editor edit = mSharedPrefer.edit();
		edit.putInt(KEY_LED_OPEN, mLedOpen);
		edit.putInt(KEY_RING_ALARM_TIME, mAlarmTime);
		edit.putInt(KEY_TAKE_PIC_TIME, mTakePicTime);
		edit.putInt(KEY_SENSITIVE_TIME, mSensitive);
		edit.commit();
	}

	public synchronized void loadConfig() {
		// A stored value wins over the current field; the field value is used only when the key is
		// absent.
		mLedOpen = mSharedPrefer.getInt(KEY_LED_OPEN, mLedOpen);
		mAlarmTime = mSharedPrefer.getInt(KEY_RING_ALARM_TIME, mAlarmTime);
		mTakePicTime = mSharedPrefer.getInt(KEY_TAKE_PIC_TIME, mTakePicTime);
		mSensitive = mSharedPrefer.getInt(KEY_SENSITIVE_TIME, mSensitive);
	}

	/**
	 * Writes the current config with the speaker switched to 1.
	 */
	public synchronized void setSpeakeOut() {
		String config = "";
		// The speaker value 1 goes only into this string; mSpeakerOutOrIn is not changed, so the
		// next write sends the stored value again.
		int speakoutorin = 1;
		/* it it is sip mode --- speaker out, still flash light */
		config += String.format("%1$02d", mFlashOpen);
		config += String.format("%1$02d", speakoutorin);
		config += String.format("%1$02d", mLedOpen);
		config += String.format("%1$02d", mAlarmTime);
		config += String.format("%1$02d", mTakePicTime);
		config += String.format("%1$02d", mSensitive);

		if (utils.DEBUG) {
			Log.i(TAG, "setSpeakeOut to /dev/vib :" + config);
		}
		writeVibFile(config);
	}

	public synchronized void setCameraConfigToKernel() {
		int openFlash;
		// Flash is on only when mDarkOrDay equals 1. The result is kept in mFlashOpen, which the
		// other kernel methods reuse.
		if (mDarkOrDay == DAY_LIGHT_DARK) {
			openFlash = 1;
		} else {
			openFlash = 0;
		}

		String config = "";
		mFlashOpen = openFlash;
		config += String.format("%1$02d", openFlash);
		config += String.format("%1$02d", mSpeakerOutOrIn);
		config += String.format("%1$02d", mLedOpen);
		config += String.format("%1$02d", mAlarmTime);
		config += String.format("%1$02d", mTakePicTime);
		config += String.format("%1$02d", mSensitive);

		if (utils.DEBUG) {
			Log.i(TAG, "setCameraConfigToKernel to /dev/vib :" + config);
		}
		writeVibFile(config);
	}

	public synchronized void setOpenthedoorToKernel() {
		int openFlash;
		String config = "";
		openFlash = mFlashOpen;
		config += String.format("%1$02d", openFlash);
		// Speaker 1 is stored in the field, so it stays in every later write until
		// setOpenthedoorToKernelDone sets it back to 0.
		mSpeakerOutOrIn = 1;
		config += String.format("%1$02d", mSpeakerOutOrIn);
		config += String.format("%1$02d", mLedOpen);
		config += String.format("%1$02d", mAlarmTime);
		config += String.format("%1$02d", mTakePicTime);
		config += String.format("%1$02d", mSensitive);

		if (utils.DEBUG) {
			Log.i(TAG, "setCameraConfigToKernel to /dev/vib :" + config);
		}
		writeVibFile(config);
	}

	public synchronized void setOpenthedoorToKernelDone() {
		int openFlash;
		String config = "";
		openFlash = mFlashOpen;
		config += String.format("%1$02d", openFlash);
		mSpeakerOutOrIn = 0;
		config += String.format("%1$02d", mSpeakerOutOrIn);
		config += String.format("%1$02d", mLedOpen);
		config += String.format("%1$02d", mAlarmTime);
		config += String.format("%1$02d", mTakePicTime);
		config += String.format("%1$02d", mSensitive);

		if (utils.DEBUG) {
			Log.i(TAG, "setCameraConfigToKernel to /dev/vib :" + config);
		}
		writeVibFile(config);
	}

	public synchronized void setIndicateLedTwinkleToKernel() {
		int openFlash;
		String config = "";
		openFlash = mFlashOpen;
		config += String.format("%1$02d", openFlash);
		config += String.format("%1$02d", mSpeakerOutOrIn);
		// LED 0 is kept in the field, so a following saveConfig would persist it.
		mLedOpen = 0;
		config += String.format("%1$02d", mLedOpen);
		config += String.format("%1$02d", mAlarmTime);
		config += String.format("%1$02d", mTakePicTime);
		config += String.format("%1$02d", mSensitive);

		if (utils.DEBUG) {
			Log.i(TAG, "setCameraConfigToKernel to /dev/vib :" + config);
		}
		writeVibFile(config);
	}

	public synchronized void setIndicateLedOnToKernel() {
		int openFlash;
		String config = "";
		openFlash = mFlashOpen;
		config += String.format("%1$02d", openFlash);
		config += String.format("%1$02d", mSpeakerOutOrIn);
		// LED 1 is kept in the field, which undoes setIndicateLedTwinkleToKernel for later writes
		// and saves.
		mLedOpen = 1;
		config += String.format("%1$02d", mLedOpen);
		config += String.format("%1$02d", mAlarmTime);
		config += String.format("%1$02d", mTakePicTime);
		config += String.format("%1$02d", mSensitive);

		if (utils.DEBUG) {
			Log.i(TAG, "setCameraConfigToKernel to /dev/vib :" + config);
		}
		writeVibFile(config);
	}

	public synchronized void setResetEthToKernel() {
		int openFlash;
		String config = "";
		openFlash = mFlashOpen;
		config += String.format("%1$02d", openFlash);
		config += String.format("%1$02d", mSpeakerOutOrIn);
		config += String.format("%1$02d", mLedOpen);
		config += String.format("%1$02d", mAlarmTime);
		config += String.format("%1$02d", mTakePicTime);
		// Sensitivity 2 appears only in this string. The field is then set to 0, whatever it held
		// before.
		mSensitive = 2;
		config += String.format("%1$02d", mSensitive);
		mSensitive = 0;

		if (utils.DEBUG) {
			Log.i(TAG, "setCameraConfigToKernel to /dev/vib :" + config);
		}
		writeVibFile(config);
	}

	public synchronized void setConfigToKernel() {
		int openFlash;
		String config = "";
		openFlash = 0;
		// Clears mFlashOpen as well, so later writes that reuse it also send flash off.
		mFlashOpen = 0;
		/* Add 0 for 12 bit length */
		config += String.format("%1$02d", openFlash);
		config += String.format("%1$02d", mSpeakerOutOrIn);
		config += String.format("%1$02d", mLedOpen);
		config += String.format("%1$02d", mAlarmTime);
		config += String.format("%1$02d", mTakePicTime);
		config += String.format("%1$02d", mSensitive);

		if (utils.DEBUG) {
			Log.i(TAG, "setConfigToKernel to /dev/vib :" + config);
		}
		writeVibFile(config);
	}

	private void writeVibFile(String config) {
		File file = new File("/dev/vib");
		// The write is skipped without notice if the device node does not exist. I/O errors are
		// only logged, and only when DEBUG is set.
		if (file.exists()) {
			try {
				FileOutputStream out = new FileOutputStream(file);
				// The string holds only ASCII digits, so the default-charset bytes are one byte
				// per digit.
				out.write(config.getBytes());
				out.close();
			} catch (Exception e) {
				if (utils.DEBUG) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}
}
