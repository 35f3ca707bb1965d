/*
 * Holds the preference key names and the process-wide runtime state that the other classes read
 * and write. Each array key comes from slots(), which adds the suffixes 0 to 3 to a base name, so
 * slot i of a doorbell uses element i. The server domain fields are worked out once, when the
 * class loads: regionHost gets DEVICE_IP_REGION, which is still empty at that point, unless the
 * "doorbell.server" system property is set. Changing DEVICE_IP_REGION later does not update the
 * domains. The non-final fields are plain statics. Every caller in the process shares them, and
 * none of them outlives the process.
 */
package org.fenvavia.ngn.utils;

import android.content.SharedPreferences;

import java.util.List;

/**
 * Configuration keys (one key per doorbell slot where the name is an array), their defaults and
 * the runtime state the screens share.
 */
public class NgnConfigurationEntry {
	/**
	 * For example, slots("DEFAULT_DOORBELL_ID") gives "DEFAULT_DOORBELL_ID0" through
	 * "DEFAULT_DOORBELL_ID3". The count of four matches the four-element runtime arrays further
	 * down, so a fifth slot would need changes in both places.
	 */
	private static String[] slots(String name) {
		return new String[] { name + "0", name + "1", name + "2", name + "3" };
	}

	/** Host of the vendor servers for a region: "ch" for China, anything else global. The system
	 * property "doorbell.server" points every region at another host (this machine for runs and tests). */
	public static String regionHost(String region) {
		// This is a substring test, so any region containing "ch" picks the China host. Null, "",
		// "us" and every other value pick the global host.
		String host = (region != null && region.contains("ch")) ? "www.doorbell-cn.example" : "www.doorbell-global.example";
		// When the property is set it wins for every region. When it is unset, getProperty returns
		// the host chosen above.
		return System.getProperty("doorbell.server", host);
	}

	// servers
	public static String DEVICE_IP_REGION = "";
	/**
	 * This is computed once during static initialisation from the empty region, so it starts as
	 * the global host or the property's value.
	 */
	public static String DEFAULT_DOMAIN = regionHost(DEVICE_IP_REGION);
	/**
	 * Each of these four fields copies the value at load time. A later assignment to
	 * DEFAULT_DOMAIN leaves them unchanged, so each one has to be reassigned on its own.
	 */
	public static String REGISTER_SERVER_DOMAIN = DEFAULT_DOMAIN;
	public static String HTTP_SERVER_DOMAIN = DEFAULT_DOMAIN;
	public static String NPU_SERVER_DOMAIN = DEFAULT_DOMAIN;
	public static String DEFAULT_NETWORK_REALM = DEFAULT_DOMAIN;
	/**
	 * The tests read this key as a boolean: false after a region is picked by hand, true after
	 * automatic selection.
	 */
	public static final String AUTO_SELECT_SERVER = "AUTO_SELECT_SERVER";
	public static final String SERVER_REGION = "SERVER_REGION";

	// identity
	public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
	public static final String DEFAULT_IDENTITY_IMPI = "";
	public static final String NETWORK_REALM = "NETWORK_REALM";
	public static final String REMOTE_IDENTITY_IMPU = "REMOTE_IDENTITY_IMPU";
	/**
	 * This is final and built from the domain at class load. A later region switch does not change
	 * it.
	 */
	public static final String DEFAULT_REMOTE_IMPU = "sip:501@" + DEFAULT_DOMAIN;
	public static final String NETWORK_REGISTRATION_TIMEOUT = "NETWORK_REGISTRATION_TIMEOUT";
	/**
	 * This is runtime state, not a preference key. It starts empty.
	 */
	public static String SIPSTACK_LOCAL_IP = "";

	// phone account
	public static final String PHONE_NAME = "PHONE_NAME";
	public static final String PHONE_PASSWORD = "PHONE_PASSWORD";
	public static final String PHONE_SAVEPWD = "PHONE_SAVEPWD";
	public static final String PHONE_AUTOONLOAD = "PHONE_AUTOONLOAD";
	/**
	 * This is read as a boolean that records whether logging is switched on.
	 */
	public static final String PHONE_OPEN_LOG = "PHONE_OPEN_LOG";
	public static final String USE_SERVICE = "USE_SERVICE";
	public static final String GENERAL_AUTOSTART = "GENERAL_AUTOSTART";
	public static final String LAST_SAVE_SSID = "LAST_SAVE_SSID";
	public static final String REPORT_FILENAME = "REPORT_FILENAME";
	public static final String DOORBELL_PASSWORD = "DOORBELL_PASSWORD";
	/**
	 * This is an in-memory flag, not a key. It starts false.
	 */
	public static boolean SHOW_PHONE_REGISTER = false;

	// push
	public static final String PUSH_TYPE = "PUSH_TYPE";
	public static final String PUSH_TYPE_AUTO = "PUSH_TYPE_AUTO";
	public static final String SHOW_PUSH_ICON = "SHOW_PUSH_ICON";
	public static final String UPDATE_BELL_NAMES = "UPDATE_BELL_NAMES";
	public static final String PHONE_PUSH_CHANNEL1 = "PHONE_PUSH_CHANNEL1";
	public static final String PHONE_PUSH_CHANNEL2 = "PHONE_PUSH_CHANNEL2";
	public static final String PHONE_PUSH_CHANNEL4 = "PHONE_PUSH_CHANNEL4";
	public static final String PHONE_PUSH_CHANNEL5 = "PHONE_PUSH_CHANNEL5";
	public static final String PHONE_PUSH_CHANNEL6 = "PHONE_PUSH_CHANNEL6";
	public static final String UPDATE_PUSH_CHANNEL1 = "UPDATE_PUSH_CHANNEL1";
	public static final String UPDATE_PUSH_CHANNEL2 = "UPDATE_PUSH_CHANNEL2";
	public static final String UPDATE_PUSH_CHANNEL4 = "UPDATE_PUSH_CHANNEL4";
	public static final String UPDATE_PUSH_CHANNEL5 = "UPDATE_PUSH_CHANNEL5";
	public static final String UPDATE_PUSH_CHANNEL6 = "UPDATE_PUSH_CHANNEL6";
	/**
	 * The fields from here down to mUnlockDoor are not persisted. They start null or false in each
	 * new process.
	 */
	public static String PUSH_CLICK = null;
	public static boolean isgooglepush = false;
	public static boolean mBaiduPush = false;
	public static boolean mDualPush = false;
	public static boolean mXiaoMiPush = false;
	public static boolean mPushLuanch = false;
	public static boolean pushRegister = false;
	public static boolean service_start_once = false;
	public static boolean mPhoneInCall = false;
	public static boolean mUnlockDoor = false;

	// screens
	public static final String DEFAULT_SELECT_DOORBELL = "DEFAULT_SELECT_DOORBELL";
	/**
	 * It starts at -1, which is outside the valid slot indexes 0 to 3.
	 */
	public static int PHONE_SECLECT_DOORBELL = -1;
	public static final String HISTORY_NEWS = "HISTORY_NEWS";
	public static final String VICTORY_NEWS = "VICTORY_NEWS";
	public static int HistoryNews = 0;
	public static int VisitorNews = 0;
	public static final String[] SCREEN_AV_SIZE = slots("SCREEN_AV_SIZE");
	public static final String SCREEN_AV_SIZE_ADJUST = "SCREEN_AV_SIZE_ADJUST";
	public static String PHOTO_DIR = "";
	public static String VIDEO_DIR = "";
	public static boolean FOLDER_SHOW_PICTURE = false;
	public static boolean NoneedRefreshOnline = false;
	/**
	 * There are four entries, indexed by slot, and each starts false.
	 */
	public static boolean[] FirstRefreshOnline = new boolean[4];
	public static boolean[] NormalRefreshOnline = new boolean[4];

	// per doorbell slot: configuration keys
	public static final String[] DEFAULT_DOORBELL_ID = slots("DEFAULT_DOORBELL_ID");
	public static final String[] DEFAULT_DOORBELL_NAME = slots("DEFAULT_DOORBELL_NAME");
	public static final String[] DEFAULT_DOORBELL_PWD = slots("DEFAULT_DOORBELL_PWD");
	public static final String[] DEFAULT_DOORBELL_DOMAIN = slots("DEFAULT_DOORBELL_DOMAIN");
	public static final String[] DEFAULT_DOORBELL_MODEL = slots("DEFAULT_DOORBELL_MODEL");
	public static final String[] DEFAULT_DOORBELL_MQTT = slots("DEFAULT_DOORBELL_MQTT");
	public static final String[] DEFAULT_DOORBELL_ROLE = slots("DEFAULT_DOORBELL_ROLE");
	public static final String[] DEFAULT_DOORBELL_ROOM = slots("DEFAULT_DOORBELL_ROOM");
	public static final String[] DEFAULT_DOORBELL_QRCHECK = slots("DEFAULT_DOORBELL_QRCHECK");
	public static final String[] DEFAULT_DOORBELL_KEY = slots("DEFAULT_DOORBELL_KEY");
	public static final String[] DEFAULT_DOORBELL_FACE = slots("DEFAULT_DOORBELL_FACE");
	public static final String[] DEFAULT_DOORBELL_FACE_SIMILARITY = slots("DEFAULT_DOORBELL_FACE_SIMILARITY");
	public static final String[] DEFAULT_DOORBELL_FINGER = slots("DEFAULT_DOORBELL_FINGER");
	public static final String[] DEFAULT_DOORBELL_CARD = slots("DEFAULT_DOORBELL_CARD");
	public static final String[] DEFAULT_DOORBELL_REMOTE = slots("DEFAULT_DOORBELL_REMOTE");
	public static final String[] DEFAULT_DOORBELL_MONITOR = slots("DEFAULT_DOORBELL_MONITOR");
	public static final String[] DEFAULT_DOORBELL_OPENVIDEO = slots("DEFAULT_DOORBELL_OPENVIDEO");
	public static final String[] DEFAULT_DOORBELL_SPEED = slots("DEFAULT_DOORBELL_SPEED");
	public static final String[] DEFAULT_DOORBELL_TONE = slots("DEFAULT_DOORBELL_TONE");
	public static final String[] DEFAULT_DOORBELL_LANGUAGE = slots("DEFAULT_DOORBELL_LANGUAGE");
	public static final String[] DEFAULT_DOORBELL_SENSITIVITY = slots("DEFAULT_DOORBELL_SENSITIVITY");
	public static final String[] DEFAULT_DOORBELL_RECORDTIME = slots("DEFAULT_DOORBELL_RECORDTIME");
	public static final String[] DEFAULT_DOORBELL_RECORDQUALITY = slots("DEFAULT_DOORBELL_RECORDQUALITY");
	public static final String[] DEFAULT_DOORBELL_UNLOCKDELAY = slots("DEFAULT_DOORBELL_UNLOCKDELAY");
	public static final String[] DEFAULT_DOORBELL_UNLOCKPWD = slots("DEFAULT_DOORBELL_UNLOCKPWD");
	public static final String[] DEFAULT_ALARM_MODE = slots("DEFAULT_ALARM_MODE");
	public static final String[] DEFAULT_ALARM_TIME_SWITCH = slots("DEFAULT_ALARM_TIME_SWITCH");
	public static final String[] DEFAULT_CALL_TIME = slots("DEFAULT_CALL_TIME");
	public static final String[] DEFAULT_CALL_WAITTIME = slots("DEFAULT_CALL_WAITTIME");
	public static final String[] DEFAULT_CAMERA_NUM = slots("DEFAULT_CAMERA_NUM");
	/**
	 * This is read as a boolean per slot. The About screen's do-not-disturb switch writes all four
	 * of these together with the four DEFAULT_PIR_ALARM keys.
	 */
	public static final String[] DEFAULT_NO_DISTURB = slots("DEFAULT_NO_DISTURB");
	public static final String[] DEFAULT_PIR_ALARM = slots("DEFAULT_PIR_ALARM");
	public static final String[] DEFAULT_UPDATE_FLAG = slots("DEFAULT_UPDATE_FLAG");
	public static final String[] DEFAULT_VIDDEO_SIZE = slots("DEFAULT_VIDDEO_SIZE");
	public static final String[] DEFAULT_VIEW_CAMERA_TIP = slots("DEFAULT_VIEW_CAMERA_TIP");
	public static final String[] DEVICE_TENDA_ROUTER = slots("DEVICE_TENDA_ROUTER");
	public static final String[] DOORBELL_LAST_PREVIEW = slots("DOORBELL_LAST_PREVIEW");
	public static final String[] DOORBELL_UNLOCK_PWD = slots("DOORBELL_UNLOCK_PWD");
	public static final String[] NEW_APP_UNLOCK = slots("NEW_APP_UNLOCK");

	// per doorbell slot: runtime state (the MQTT handler also writes slots 4 to 7 of the online flags)
	public static boolean[] DEFAULT_DOORBELL_ONLINE = new boolean[8];
	/**
	 * Unlike the other runtime arrays, which start false or 0, every slot here starts true.
	 */
	public static boolean[] DOORBELL_PWD_ERROR = { true, true, true, true };
	/**
	 * These int arrays start at 0 for each slot.
	 */
	public static int[] DOORBELL_SWITCH = new int[4];
	public static int[] DOORBELL_VOLTAGE = new int[4];
	public static int[] DOORBELL_WIFI = new int[4];
	public static int[] MANUAL_CHECK_OFFLINE = new int[4];

	// rooms and credentials of the doorbell being edited, saved per slot in the files "unlock0".."unlock3"
	public static SharedPreferences[] sp = new SharedPreferences[4];
	/**
	 * These lists form one shared set, not one set per slot, and each starts null.
	 */
	public static List<String> sRoom;
	public static List<String> sNum;
	public static List<String> sPwd;
	public static List<String> sSwitch;
	public static List<String> sFingerid;
	public static List<String> sFingername;
	public static List<String> sFingerroom;
	public static List<String> sCardid;
	public static List<String> sCardname;
	public static List<String> sCardroom;
	public static List<String> sFacename;
	public static List<String> sFaceroom;
}
