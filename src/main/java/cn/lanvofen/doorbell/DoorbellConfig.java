/*
 * Holds the doorbell's user settings (ring and alarm tones with their times, leave-message
 * options, working mode and the master's call number) in public fields, loaded from and saved to a
 * private SharedPreferences file. createInstance builds one shared instance, and getInstance
 * returns it. loadConfig fills the fields from the preferences, using defaults for missing keys,
 * and on first run writes those defaults back. Callers change the fields and then call saveConfig
 * to persist them.
 */
package cn.lanvofen.doorbell;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import cn.lanvofen.utils.Tools;

import com.ralvavel.doorbell.DoorbellEigine;

import java.io.File;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellConfig {
	/**
	 * Every saved-media folder sits under a DoorBell folder on external storage, and the three
	 * constants below are subfolders of it.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory()
			.getPath() + File.separator + "DoorBell";
	public static final String CAMERA_AUTO_DETECT_SAVEDIR = ROOT_PATH + File.separator + "Detect";
	public static final String CAMERA_PRESS_DOORBELL_SAVEDIR = ROOT_PATH + File.separator + "VisitRecord";
	public static final String CAMERA_MASTER_TIC_SAVEDIR = ROOT_PATH + File.separator + "VisitPicture";
	
	public static final int MODE_AT_HOME = 1;
	public static final int MODE_NET_WORK = 2;
	
	public static final String RING_DIR = "/system/media/ring";
	public static final String RING_FILE_SUFFIX = ".mp3";
	/**
	 * Not final: loadConfig replaces it with the first path Tools.getFilePaths returns for
	 * RING_DIR, so this value is kept only when that lookup yields nothing. It becomes mRingPath
	 * only when no ring path has been saved yet.
	 */
	public static String DEFAULT_RING_PATH = RING_DIR + "/s1imy02.mp3";
	public static final int DEFAULT_RING_TIME = 0;
	
	public static final String KEY_RING_PATH = "ringpath";
	public static final String KEY_RING_TIME = "ringtime";
	
	public static final String SOUND_BASE_DIR = "/system/media/doorbellsound";
	public static final String SOUND_PATH_RECORD_START = SOUND_BASE_DIR + "/rec_start_ch.mp3";
	public static final String SOUND_PATH_RECORD_END = SOUND_BASE_DIR + "/rec_end_ch.mp3";
	public static final String SOUND_PATH_MSG_TONE = SOUND_BASE_DIR + "/msg_tone_ch.mp3";
	public static final String SOUND_PATH_CALL_OUT  = SOUND_BASE_DIR + "/call_out_ch.mp3";
	public static final String DEFAULT_ALARM_RING_PATH = "/system/media/tone/cs_03.mp3";
	public static final String ALARM_DIR = "/system/media/tone";
	public static final String ALARM_RING_FILE_SUFFIX = ".mp3";
	public static final int DEFAULT_ALARM_RING_TIME = 0;
	public static final String KEY_ALARM_RING_PATH = "alarmring";
	public static final String KEY_ALARM_RING_TIME = "alarmtime";
	
	//leave msg
	public static final int DEFAULT_LEAVEMSG_TIME = 0;
	public static final String KEY_LEAVEMSG_VIDEO_ENABLE = "msgvideoenable";
	public static final String KEY_LEAVEMSG_TIME = "msgtime";
	
	//config
	public static final String KEY_MASTER_CALL_NUM = "masternum";
	public static final String KEY_DOORRING_MODE = "mode";
	/**
	 * Stored flag marking that the preferences already hold a full set of values; while it is
	 * absent, loadConfig saves the defaults it has just read.
	 */
	private static final String KEY_CONFIG_SET = "set";
	private static final String CONFIG_FILE = "config";
	private static DoorbellConfig g_CateyeConfig;
	
	public  int mLeaveMsgTime;
	public  boolean mLeaveMsgVideoEnable;
	public  String mRingPath;
	public  int mRingTime;
	public  String mAlarmRingPath;
	public  int mAlarmRingTime;
	public  int mMode;
	public  String mMasterCallNum;
	private boolean mIsConfigSet;
	
	/**
	 * Field initializers run before the constructor body, so the engine's configuration service is
	 * fetched before loadConfig uses it, and the engine instance must exist when createInstance is
	 * first called.
	 */
	private final  INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance()
			.getConfigurationService();
	
	private Context mContext;
	private SharedPreferences mSharePre;
	
	private DoorbellConfig(Context context) {
		mContext = context;
		mSharePre = context.getSharedPreferences(DoorbellConfig.CONFIG_FILE, Context.MODE_PRIVATE);
		loadConfig();
		if (!mIsConfigSet) {
			saveConfig();
		}
		g_CateyeConfig = this;
	}
	
	/**
	 * Returns null until createInstance has run once.
	 */
	public static DoorbellConfig getInstance() {
		return g_CateyeConfig;
	}
	
	/**
	 * Only the first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static DoorbellConfig createInstance(Context context) {
		if (g_CateyeConfig == null) {
			g_CateyeConfig = new DoorbellConfig(context);
		}
		return g_CateyeConfig;
	}
	
	public void loadConfig() {
		String[] ring_pathes = Tools.getFilePaths(RING_DIR, RING_FILE_SUFFIX);
		if (ring_pathes != null && ring_pathes.length > 0) {
			DEFAULT_RING_PATH = ring_pathes[0];
		}
		mIsConfigSet = mSharePre.getBoolean(KEY_CONFIG_SET, false);
		mLeaveMsgVideoEnable = mSharePre.getBoolean(KEY_LEAVEMSG_VIDEO_ENABLE, false);
		mLeaveMsgTime = mSharePre.getInt(KEY_LEAVEMSG_TIME, DEFAULT_LEAVEMSG_TIME);
		mRingPath = mSharePre.getString(KEY_RING_PATH, DEFAULT_RING_PATH);
		mRingTime = mSharePre.getInt(KEY_RING_TIME, DEFAULT_RING_TIME);
		// Defaults to MODE_NET_WORK (2) when no mode is stored.
		mMode = mSharePre.getInt(KEY_DOORRING_MODE, MODE_NET_WORK);
		// Read from the configuration service on every load, not from the masternum key that
		// saveConfig writes.
		mMasterCallNum = mConfigurationService.getString(NgnConfigurationEntry.REMOTE_IDENTITY_IMPU,
        		NgnConfigurationEntry.DEFAULT_REMOTE_IMPU);
		mAlarmRingPath = mSharePre.getString(KEY_ALARM_RING_PATH, DEFAULT_ALARM_RING_PATH);
		mAlarmRingTime = mSharePre.getInt(KEY_ALARM_RING_TIME, DEFAULT_ALARM_RING_TIME);
		// On first run every field holds its default at this point, so saving once fills the
		// preference file and later loads read the stored values.
		if (!mIsConfigSet) {
			mIsConfigSet = true;
			saveConfig();
		}
	}
	
	public void saveConfig() {
		SharedPreferences.Editor editor = mSharePre.edit();
		editor.putBoolean(KEY_CONFIG_SET, mIsConfigSet);
		editor.putBoolean(KEY_LEAVEMSG_VIDEO_ENABLE, mLeaveMsgVideoEnable);
		editor.putInt(KEY_LEAVEMSG_TIME, mLeaveMsgTime);
		editor.putString(KEY_RING_PATH, mRingPath);
		editor.putInt(KEY_RING_TIME, mRingTime);
		editor.putInt(KEY_DOORRING_MODE, mMode);
		editor.putString(KEY_MASTER_CALL_NUM, mMasterCallNum);
		editor.putString(KEY_ALARM_RING_PATH, mAlarmRingPath);
		editor.putInt(KEY_ALARM_RING_TIME, mAlarmRingTime);
		// commit writes synchronously, so the values are on disk when this returns.
		editor.commit();
	}
	
	public void printConfig() {
		// Logs only when utils.DEBUG is on, and leaves out the ring time and the alarm settings.
		if (utils.DEBUG) {
			Log.i("cateyeconfig", "mIsConfigSet:" + mIsConfigSet + " mIsVideoEnable:" +mLeaveMsgVideoEnable
				+ " mVideoFps:" + mLeaveMsgTime + " mVideoCodebit:" + mRingPath
				+ " mMode:" + mMode +" mMasterName:" + mMasterCallNum);
		}
		
	}
}
