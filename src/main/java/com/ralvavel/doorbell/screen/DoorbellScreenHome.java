package com.ralvavel.doorbell.screen;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import com.heytap.mcssdk.callback.PushAdapter;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.DoorbellLocalSearchClient;
import com.ralvavel.doorbell.DoorbellLocalUdpClient;
import com.ralvavel.doorbell.LocalServer;
import com.ralvavel.doorbell.RedPointView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipPrefrences;
import org.fenvavia.utils.utils;

public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private static String TAG = DoorbellScreenHome.class.getCanonicalName();

	public static final String HOME_MEUE_SECTOR = "com.ralvavel.doorbell.homemenusector";

	public static final String UPDATE_HOME_ICON = "com.ralvavel.doorbell.refresh.home";


	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	public static final String SEND_MSG_SUCCESS_RSP = "com.ralvavel.doorbell.sendmsgsuccessrsq";
	public static final String SEND_UNLOCK_DOOR_ACTION = "com.ralvavel.doorbell.unlockdoor";
	public static final String PUSH_CLICK_ACTION = "com.ralvavel.doorbell.pushclick";
	public static final String SERVER_VERSION_DATA = "com.ralvavel.doorbell.serververdata";
	
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";

	private static boolean showservicetip = true;

	// pull方式连接mqtt服务器收到消息的通知
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	// mqtt在线状态改变
	public static final String MQTT_ONLINE_STATE_CHANGE = "com.ralvavel.doorbell.mqtt.online.change";
	// mqtt服务器重连
	public static final String MQTT_RECONNECT = "com.ralvavel.doorbell.mqtt.reconnect";
	public static final int MSG_GET_SCREEENTIMEOUT = 6;

	// 门铃在线状态改变
	public static final String ONLINE_STATE_CHANGE = "com.ralvavel.doorbell.onlinestatechange";
	public static final String ONLINE_DATA = "com.ralvavel.doorbell.onlinedata";
	public static boolean mMonitorFlag = false;
	
	

	public static final String REFRESH_FOR_REGISTER = "com.ralvavel.doorbell.refreshforregister";
	private static boolean mReEntryApp = true;
	// 是否已经获取版本信息
	public static boolean mGetVersionInfo = false;
	private static boolean mConnectDevice = false;
	
	// 正在进行的视频通话id
	private static long mCurVideoCallSessionid = -1;

	/**
	 * Field initializers run during construction, so the engine and its services must already be
	 * available when this screen is created.
	 */
	private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance()
			.getConfigurationService();
	private final INgnSipService mSipService = getEngine().getSipService();
	private static Toast mToast;

	public static final String ACTION_TOKEN = "com.huawei.codelabpush.action";

	private final NgnSipPrefrences mPreferences = new NgnSipPrefrences();
	private String mPhoneAccount;
	private BroadcastReceiver mSipBroadCastRecv;

	private static final int MENU_EXIT = 0;
	private static final int MENU_SETTINGS = 1;
	private ImageView mAppIcon;

	private ImageView mHomeExit;
	private TextView mDeviceName;

	private TextView mDeviceStatus;
	private ImageView mBattery;
	private ImageView mWifiSingal;
	private ImageView mExtension;
	private ImageView mUnlock;

	private TextView mAppStatus ;
	private ImageView mPushIcon;
	private Button mDialBtn ;
	private ImageView mNewsIcon;
	private Button mDoorbellBtn;
	private Button mHistroyBtn;
	private RelativeLayout mVideoBg;
	private ImageView mVisitorBg;
	private ImageView mHistoryBg;
	private LinearLayout mlyrole;
	private TextView mTitlerole;
	private ImageView mNoBellShare;
	private ImageView mNoDisturb;
	private ImageView mNoBellSet;
	private View mVistorHistoryBtn;
	private View mCallHistoryBtn;
	private View mAccountManagerBtn;
	private Button mLoginBtn;
	private Button mLogoutBtn;
	private View mOpenVideo;
	private Button mAboutBtn;
	private Button mExitBtn;
	private LinearLayout mLLIncallBg;
	private LinearLayout mDlgly1;
	private LinearLayout mDlgly2;
	
	
	private RedPointView mVisitorRedIcon = null;
	private RedPointView mHistoryRedIcon = null;

	private TextView mTitleDB;
	private TextView mTitleDB2;
	private TextView mTV1;
	private TextView mTV2;
	
	private TextView mLLlog;
	private TextView mLLphoto;

	// 用于获取wakelock,保持cpu活跃
	private PowerManager.WakeLock mWakeLock;

	private int currentIndex;
	private ImageView[] dots;
	private LayoutInflater inflater;
	private TabHost tabhost;
	private List<View> views;
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;

	private Handler handler = new Handler();
	/**
	 * Four flags, all false until set.
	 */
	private boolean[] getinfo = new boolean[4];
	private boolean ischeck = false;

	private PushAdapter mPushCallback = new PushAdapter() {
		@Override
		public void onRegister(int code, String s) {
			// On success s is the register id and is sent on. On failure s carries the error
			// message and nothing is sent.
			if (code == 0) {
				// code == 0,注册成功，registerid =s
				if (utils.DEBUG) {
					Log.i(TAG, "oppo onRegister registerId:" + s);
				}

				doSendAndroidPushReqoppo(s);
			} else {
				// code!=0 注册失败
				if (utils.DEBUG) {
					Log.i(TAG, "oppo onRegister code=" + code + ",msg=" + s);
				}

			}
		}
	};
	private static boolean once_entry = false;
	private static boolean LOG_TAG = true;
	private CheckBox mCheck;

	private boolean wifirsq = false;
	private boolean delrsq = false;
	private boolean alarmtimersq = false;
	private String mSetAlarmValue = "1#";
	public static final int UNLOCK_DOOR_TIMER = 1;
	public static final int PHONE_REGISTER_TIMER = 2;
	public static final int MSG_GET_UPDATE_VERSION = 3;
	public static final int MSG_UPDATE_VERSION = 4;
	public static final int MSG_REREGISTER = 5;
	// 删除门铃超时
	public static final int MSG_DELETE_DOORBELL_TIMEOUT = 8;
	public static final int MSG_DELETE_DOORBELL_GOBACK = 9;

	// 通用设置超时
	public static final int MSG_COMMON_SETTING_TIMEOUT = 10;	

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the screen, and every case below runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PHONE_REGISTER_TIMER:
				doNetRegister();
				break;
			case UNLOCK_DOOR_TIMER:
				doUnlockDoorTimer();
				break;

			case MSG_DELETE_DOORBELL_TIMEOUT:
				doDeleteDoorbellTimeout();
				break;

			case MSG_DELETE_DOORBELL_GOBACK:
				doDeleteDoorbellGoBack();
				break;	

			case MSG_COMMON_SETTING_TIMEOUT:
				doCommonSettingTimeout();
				break;	
				
			case MSG_GET_UPDATE_VERSION:
				// Exceptions are caught here so that a failed version fetch does not propagate out
				// of handleMessage.
				try {
					doGetServerVersion();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;

			case MSG_UPDATE_VERSION:

				doVersionCheck((String) msg.obj);

				break;

			case MSG_REREGISTER:
				processReregister();
				break;
				
			case MSG_GET_SCREEENTIMEOUT:
				// A missing system setting is only logged, and the message is otherwise dropped.
				try {
					getScreenTimeout();
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}

		}
	};

	// 局域网搜索完成后，找到设备则本地呼叫，否则走外网
	private DoorbellLocalSearchClient.ClientCallback mTcpSearchCallback = new DoorbellLocalSearchClient.ClientCallback() {
		@Override
		public void onSearchFinish(ArrayList<LocalServer> serverList, int err) {
			// A null or empty list falls back to the network call, and err is not consulted. Any
			// non-empty result goes to the local call, even if err is set.
			if (serverList != null && serverList.size() > 0) {
				startCallLocal(serverList);
			} else {
				startCallNetwork();
			}
		}
	};

	private DoorbellLocalUdpClient.ClientCallback mUdpSearchCallback = new DoorbellLocalUdpClient.ClientCallback() {
		@Override
		public void onSearchFinish(ArrayList<LocalServer> serverList, int err) {
			// Same rule as the TCP search: any found server means a local call, otherwise the
			// network call.
			if (serverList != null && serverList.size() > 0) {
				startCallLocal(serverList);
			} else {
				startCallNetwork();
			}
		}
	};

	private String mCurCallName = "";


	public static final String VERSION_UPDATE_PROMPT = "com.ralvavel.doorbell.versionupdatereq";
	public static final String DOWNLOAD_UPDATE_PROMPT = "com.ralvavel.doorbell.downloadupdatereq";
	private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
	private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
	private static final String KEY_EMUI_VERSION_CODE = "ro.build.hw_emui_api_level";

	private boolean mreregister = false;
	private int newVerCode = 0;
	private String newVerName = "";
	public ProgressDialog pBar;

	int lengtsh = 0;
	private final String ROOT_PATH = Environment.getExternalStorageDirectory()
			.getPath() + File.separator + "DoorBell";
	/**
	 * Must stay declared after ROOT_PATH. Java rejects a forward reference in a field initializer,
	 * and both paths are fixed when the screen is constructed.
	 */
	private final String CAMERA_DOORBELL_PREVIEW_SAVEDIR = ROOT_PATH
			+ File.separator + "VisitCalllog";


	public DoorbellScreenHome() {
		super(BaseScreen.SCREEN_TYPE.DOORBELL_HOME, TAG);
	}

	/**
	 * Returns null when the drawable is not a BitmapDrawable. Check the result before passing it
	 * to generatorContactCountIcon, which calls getWidth() on it.
	 */
	private Bitmap getResIcon(Resources res, int icon) {
		Drawable d = res.getDrawable(icon);
		Bitmap bd = null;

		/* we only support BitmapDrawable */
		if (d instanceof BitmapDrawable) {
			BitmapDrawable bitd = (BitmapDrawable) d;
			bd = bitd.getBitmap();
		}

		return bd;
	}

	/**
	 * Builds a new ARGB_8888 bitmap the size of icon. It draws icon, then small_icon in the
	 * top-right corner, then the count in white bold 20 px text with its baseline at y = 20.
	 * Neither bitmap may be null.
	 */
	private Drawable generatorContactCountIcon(Bitmap icon, Bitmap small_icon, int count) {
		Bitmap bd = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bd);

		Paint iconPaint = new Paint();
		iconPaint.setDither(true);
		iconPaint.setFilterBitmap(true);

		Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		Rect dst = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		canvas.drawBitmap(icon, src, dst, iconPaint);

		Rect small_src = new Rect(0, 0, small_icon.getWidth(), small_icon.getHeight());
		// The destination rect is anchored to the top-right corner, so a small_icon wider than
		// icon would start at a negative x and be clipped.
		Rect small_dst = new Rect(icon.getWidth() - small_icon.getWidth(), 0, icon.getWidth(), small_icon.getHeight());
        canvas.drawBitmap(small_icon, small_src, small_dst, iconPaint);
        
		Paint countPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		countPaint.setColor(Color.WHITE);
		countPaint.setTextSize(20);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		String strvalue = String.valueOf(count);
		// Counts above 99 are capped to the three-character "+99" so the text stays about as wide
		// as two digits. Zero and negative counts are drawn as given.
		if (count > 99)
			strvalue = "+99";
		// Right-aligns the count inside the badge. The small icon's right half stays clear, and
		// each character is allowed 5 px. Example: icon width 100, small icon width 30, text "+99"
		// gives 100 - 3*5 - 15 = 70.
		int xoffset = icon.getWidth() - strvalue.length() * 5 - small_icon.getWidth() / 2;
		canvas.drawText(strvalue, xoffset, 20, countPaint);

		return new BitmapDrawable(this.getResources(), bd);
	}
}
