/*
 * Runs the doorbell app's home screen. It chooses which of up to four configured doorbell slots is
 * selected, builds one swipeable page per configured slot, and keeps the header (device name,
 * online text, battery, Wi-Fi and role icons) in step with the SIP registration state and with
 * device replies that arrive as broadcasts over SIP messaging or MQTT. State is shared through
 * static arrays on NgnConfigurationEntry indexed by PHONE_SECLECT_DOORBELL, plus persisted keys in
 * the configuration service. Pending requests are tracked with boolean flags and timed out through
 * delayed mHandler messages. onCreate registers the receiver and, once per process, a push channel
 * and a version check; onResume and onPause re-register and drop the receiver around each visit.
 */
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
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import com.heytap.mcssdk.PushManager;
import com.calvetro.call.R;
import com.vivo.push.PushClient;
import com.ralvavel.doorbell.fcmpush.FcmPush;
import java.io.IOException;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import cn.lanvofen.doorbell.DocumentActivity;
import cn.lanvofen.doorbell.DoorbellConfig;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import android.os.Build;
import android.text.TextUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.vivo.push.IPushActionListener;
import com.ralvavel.doorbell.BuildProperties;
import com.ralvavel.doorbell.DemoIntentService;
import com.ralvavel.doorbell.DemoPushService;
import com.xiaomi.mipush.sdk.MiPushClient;
import org.fenvavia.ngn.NgnApplication;
import android.graphics.Matrix;
import android.view.Menu;
import android.view.MenuItem;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.Utils.UpdateConfig;
import java.lang.reflect.Method;
import org.fenvavia.ngn.sip.NgnSipSession;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.CompoundButton;
import com.ralvavel.doorbell.CustomDialog;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import static org.fenvavia.ngn.utils.NgnConfigurationEntry.*;
import com.ralvavel.doorbell.CustomDialogNor;
import cn.lanvofen.utils.TimeUtil;
import com.ralvavel.doorbell.DoorbellSearchResultMgr;
import com.ralvavel.doorbell.Utils.NetworkTool;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import com.ralvavel.doorbell.DoorbellApplication;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import android.graphics.BitmapFactory;
/**
 * Activity for the home screen. It listens to its own ViewPager for page changes and handles
 * clicks on the header icons, so onPageSelected and onClick are the main user entry points,
 * together with the public methods below that take a View argument.
 */
@SuppressWarnings("deprecation")
public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener, ViewPager.OnPageChangeListener {
	/**
	 * Used both as the log tag and as the wake-lock tag in doNewVersionUpdate.
	 */
	private static String TAG = DoorbellScreenHome.class.getCanonicalName();

	/**
	 * Broadcast action names. registerBroadCast matches these actions as literal strings in both
	 * the receiver and the IntentFilter, so a renamed constant has to be changed in both places as
	 * well.
	 */
	public static final String HOME_MEUE_SECTOR = "com.ralvavel.doorbell.homemenusector";

	public static final String UPDATE_HOME_ICON = "com.ralvavel.doorbell.refresh.home";


	/**
	 * The failure and success responses carry the target in the "smsfail" and "smssuccess" extras,
	 * in the form "scheme:id@...". The receiver uses the id part to set the matching slot offline
	 * or online.
	 */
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
	/**
	 * Handled by mHandler, which calls getScreenTimeout; that method works on the automatic
	 * time-zone setting, not on a screen timeout.
	 */
	public static final int MSG_GET_SCREEENTIMEOUT = 6;

	// 门铃在线状态改变
	public static final String ONLINE_STATE_CHANGE = "com.ralvavel.doorbell.onlinestatechange";
	public static final String ONLINE_DATA = "com.ralvavel.doorbell.onlinedata";
	/**
	 * Set by startCallNetwork right before dialing: true when the slot's
	 * DEFAULT_DOORBELL_OPENVIDEO value is 1, false for any other value.
	 */
	public static boolean mMonitorFlag = false;
	
	

	public static final String REFRESH_FOR_REGISTER = "com.ralvavel.doorbell.refreshforregister";
	/**
	 * Cleared at the end of onCreate, so the onResume that directly follows creation skips the
	 * online refresh. Each onResume sets it back to true, so later resumes do refresh.
	 */
	private static boolean mReEntryApp = true;
	// 是否已经获取版本信息
	public static boolean mGetVersionInfo = false;
	private static boolean mConnectDevice = false;
	
	// 正在进行的视频通话id
	private static long mCurVideoCallSessionid = -1;

	/**
	 * Persistent key/value store shared with the other screens. put calls only reach storage once
	 * commit() is called, which is why most writes in this class are followed by commit().
	 */
	private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance()
			.getConfigurationService();
	/**
	 * SIP service of the engine. Its registration state drives updateView, and it must be
	 * registered before any device request or call is made.
	 */
	private final INgnSipService mSipService = getEngine().getSipService();
	/**
	 * One static toast reused by toastShow, so a rapid series of messages replaces the text rather
	 * than stacking new toasts.
	 */
	private static Toast mToast;

	/**
	 * Registered in the IntentFilter; the receiver accepts this action but takes no action on it.
	 */
	public static final String ACTION_TOKEN = "com.huawei.codelabpush.action";

	/**
	 * Read only by startCallNetwork, to decide whether the local IP is looked up as IPv6 or IPv4.
	 */
	private final NgnSipPrefrences mPreferences = new NgnSipPrefrences();
	private String mPhoneAccount;
	/**
	 * A null value means the receiver is not registered. onPause and onDestroy unregister it and
	 * set it to null, and onResume creates and registers a new one when it finds null.
	 */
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

	/**
	 * Index of the dot that marks the current page. setCurrentDot compares against it and updates
	 * it.
	 */
	private int currentIndex;
	/**
	 * Page-indicator dots, one per page, taken from the first children of R.id.ll in initDots.
	 */
	private ImageView[] dots;
	private LayoutInflater inflater;
	private TabHost tabhost;
	private List<View> views;
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;

	private Handler handler = new Handler();
	private boolean[] getinfo = new boolean[4];
	private boolean ischeck = false;

	/**
	 * Callback for the OPPO (HeyTap) push SDK, registered in oppoinit. Code 0 means success, and s
	 * is then the registration id passed to doSendAndroidPushReqoppo; any other code is only
	 * logged.
	 */
	private PushAdapter mPushCallback = new PushAdapter() {
		@Override
		public void onRegister(int code, String s) {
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
	/**
	 * Static, so DEFAULT_SELECT_DOORBELL is loaded from storage only on the first onCreate in the
	 * process. Later creations keep the in-memory selection, which page swipes and deletions may
	 * already have changed.
	 */
	private static boolean once_entry = false;
	private static boolean LOG_TAG = true;
	private CheckBox mCheck;

	/**
	 * Pending-request flags. A response or send failure is applied only while its flag is set, and
	 * the response handler or the timeout clears the flag again.
	 */
	private boolean wifirsq = false;
	private boolean delrsq = false;
	private boolean alarmtimersq = false;
	/**
	 * The alarm switch value last sent by onPirClick ("1#" or "2#"). It is stored for the slot
	 * only when the device answers "tmdursp:1".
	 */
	private String mSetAlarmValue = "1#";
	/**
	 * mHandler message codes. Several call sites use the plain numbers instead (3, 4, 5, 8, 9,
	 * 10), and these must stay equal to the constants.
	 */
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
	 * Created together with the activity, so every message is handled on the UI thread and may
	 * touch views. The delete timeout (8) and the settings timeout (10) are posted with a 15 s
	 * delay and removed when the answer arrives first.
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
				// doGetServerVersion declares a checked exception. Catching it here keeps a failed
				// version request from ending message handling.
				try {
					doGetServerVersion();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;

			case MSG_UPDATE_VERSION:

				// msg.obj is the raw JSON text that the receiver's SERVER_VERSION_DATA branch took
				// from the "serververrsp" extra.
				doVersionCheck((String) msg.obj);

				break;

			case MSG_REREGISTER:
				processReregister();
				break;
				
			case MSG_GET_SCREEENTIMEOUT:
				// Throws SettingNotFoundException when the system setting is absent; it is only
				// printed here.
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
			// A non-empty list dials the first local server through startCallLocal. A null or
			// empty list falls back to a SIP call through the server with startCallNetwork. err is
			// not consulted.
			if (serverList != null && serverList.size() > 0) {
				startCallLocal(serverList);
			} else {
				startCallNetwork();
			}
		}
	};

	/**
	 * Makes the same local-or-network choice as the TCP search callback, for UDP search results.
	 */
	private DoorbellLocalUdpClient.ClientCallback mUdpSearchCallback = new DoorbellLocalUdpClient.ClientCallback() {
		@Override
		public void onSearchFinish(ArrayList<LocalServer> serverList, int err) {
			if (serverList != null && serverList.size() > 0) {
				startCallLocal(serverList);
			} else {
				startCallNetwork();
			}
		}
	};

	/**
	 * "sip:<id>@<domain>" of the last outgoing call. It is set by startCallNetwork and cleared by
	 * hangUpCallNetwork.
	 */
	private String mCurCallName = "";


	public static final String VERSION_UPDATE_PROMPT = "com.ralvavel.doorbell.versionupdatereq";
	public static final String DOWNLOAD_UPDATE_PROMPT = "com.ralvavel.doorbell.downloadupdatereq";
	/**
	 * System property names for MIUI and EMUI detection. isMIUI and isEMUI use the same names as
	 * literal strings.
	 */
	private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
	private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
	private static final String KEY_EMUI_VERSION_CODE = "ro.build.hw_emui_api_level";

	/**
	 * Throttle for the call button. startCallNetwork sets it and posts MSG_REREGISTER 3 s later to
	 * clear it, so a second tap within that window does nothing. updateView also clears it.
	 */
	private boolean mreregister = false;
	/**
	 * Filled by getServerVerCode from the first object of the server's version JSON. It stays 0
	 * until a version reply has been parsed.
	 */
	private int newVerCode = 0;
	private String newVerName = "";
	/**
	 * One progress dialog shared by the delete, motion-detection and download flows. Each flow
	 * builds a new one, and the response and timeout handlers cancel whichever dialog is current.
	 */
	public ProgressDialog pBar;

	/**
	 * Running count of bytes written by the download thread. The UI-thread runnable reads it to
	 * compute the percentage.
	 */
	int lengtsh = 0;
	/**
	 * Base folder on external storage. The last-preview images live in its VisitCalllog subfolder,
	 * which showLastPic reads.
	 */
	private final String ROOT_PATH = Environment.getExternalStorageDirectory()
			.getPath() + File.separator + "DoorBell";
	private final String CAMERA_DOORBELL_PREVIEW_SAVEDIR = ROOT_PATH
			+ File.separator + "VisitCalllog";


	/**
	 * Passes the screen type and TAG to BaseScreen.
	 */
	public DoorbellScreenHome() {
		super(BaseScreen.SCREEN_TYPE.DOORBELL_HOME, TAG);
	}

	/**
	 * Returns the bitmap behind a resource drawable only when that drawable is a BitmapDrawable.
	 * Other drawable kinds, such as shapes or vectors, give null.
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
	 * Draws icon at full size, places small_icon in its top-right corner, and writes count in
	 * white bold over that corner. The result is a new ARGB_8888 drawable the size of icon.
	 */
	private Drawable generatorContactCountIcon(Bitmap icon, Bitmap small_icon, int count) {
		Bitmap bd = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bd);

		Paint iconPaint = new Paint();
		iconPaint.setDither(true);
		iconPaint.setFilterBitmap(true);

		Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		// Source and destination rectangles are the same, so the base icon is copied pixel for
		// pixel without scaling.
		Rect dst = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		canvas.drawBitmap(icon, src, dst, iconPaint);

		Rect small_src = new Rect(0, 0, small_icon.getWidth(), small_icon.getHeight());
		// The destination starts at icon width minus badge width, so the badge sits flush with the
		// top-right corner. Example: a 100 px icon and a 30 px badge give x from 70 to 100.
		Rect small_dst = new Rect(icon.getWidth() - small_icon.getWidth(), 0, icon.getWidth(), small_icon.getHeight());
        canvas.drawBitmap(small_icon, small_src, small_dst, iconPaint);
        
		Paint countPaint = new Paint(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		countPaint.setColor(Color.WHITE);
		countPaint.setTextSize(20);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		String strvalue = String.valueOf(count);
		// Counts above 99 are shown as "+99", so the text never grows past three characters.
		if (count > 99)
			strvalue = "+99";
		// Moves the text left by 5 px per character and by half the badge width. Example: icon
		// 100, badge 30, count 5 gives 100 - 5 - 15 = 80; "+99" gives 100 - 15 - 15 = 70.
		int xoffset = icon.getWidth() - strvalue.length() * 5 - small_icon.getWidth() / 2;
		// The baseline is at y = 20 with text size 20, so the digits fill roughly the top 20 px
		// band over the badge.
		canvas.drawText(strvalue, xoffset, 20, countPaint);

		return new BitmapDrawable(this.getResources(), bd);
	}


	/**
	 * Builds the screen for the selected slot, or the empty layout when no slot holds a doorbell.
	 * It registers the broadcast receiver, starts one push channel per process, queues the server
	 * version check, and hangs up any leftover AV sessions.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the saved selection once per process. Later creations keep whatever selection is
		// already in memory.
		if(!once_entry) {
			once_entry = true;
			
			NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL, -1);
		}
		
		// With no saved selection, the first slot with a non-empty ID is used. Example: slot 0
		// empty and slot 1 set gives selection 1. The value is not written back to storage here.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
			//check select doorbell
			for(int i = 0; i < 4; i++) {
				String mTmpstr =  mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
				if(mTmpstr.length() > 0) {
					NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = i;
					break;
				}
			}
		}
		if (utils.DEBUG) {
			Log.i(TAG, "phone select gg++++"+NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
		}
		
		// The empty layout lacks most header views, so those fields stay null. The later code
		// guards them with null checks or with PHONE_SECLECT_DOORBELL checks.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
			setContentView(R.layout.doorbell_screen_home_empty);		
		}
		else {
			setContentView(R.layout.doorbell_screen_home);
			mLLIncallBg =(LinearLayout) findViewById(R.id.incall_video_bg);
			mVideoBg =(RelativeLayout) findViewById(R.id.screen_home_bg4);
			mNoDisturb = (ImageView) findViewById(R.id.img_home_no_disturb);
			mNoDisturb.setOnClickListener(this);
			mNoBellSet = (ImageView) findViewById(R.id.img_home_set);
			mNoBellSet.setOnClickListener(this);
			mNoBellShare = (ImageView) findViewById(R.id.img_home_share);
			mNoBellShare.setOnClickListener(this);
			mBattery = (ImageView) findViewById(R.id.img_home_battery);
			mBattery.setOnClickListener(this);
			mWifiSingal = (ImageView) findViewById(R.id.img_home_wifi);
			mWifiSingal.setOnClickListener(this);
			mExtension = (ImageView) findViewById(R.id.img_home_extension);
			mExtension.setOnClickListener(this);
			mUnlock = (ImageView) findViewById(R.id.img_home_unlock);
			mUnlock.setOnClickListener(this);
			
			mLLlog = (TextView) findViewById(R.id.tv_history);
			mLLphoto = (TextView) findViewById(R.id.tv_photo);
			mNewsIcon = (ImageView) findViewById(R.id.img_home_news);
			// DEFAULT_UPDATE_FLAG for the slot controls the "news" icon. The same rule is applied
			// again in updateView and updateMqttOnline.
			if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0
					&& mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false)) {
				mNewsIcon.setVisibility(View.VISIBLE);
			}
			else {
				mNewsIcon.setVisibility(View.INVISIBLE);
			}
			
			// The visitor counter is loaded from VICTORY_NEWS into the static VisitorNews. The red
			// badge on the photo label shows the number and is hidden when it is 0.
			NgnConfigurationEntry.VisitorNews =  mConfigurationService.getInt(NgnConfigurationEntry.VICTORY_NEWS, 0);
			
			mVisitorRedIcon = new RedPointView(this, mLLphoto);  
			mVisitorRedIcon.setContent(NgnConfigurationEntry.VisitorNews);   
			mVisitorRedIcon.setSizeContent(10);   
			mVisitorRedIcon.setColorContent(Color.WHITE);   
			mVisitorRedIcon.setColorBg(Color.RED);
			mVisitorRedIcon.setPosition(5, 48);
			if(NgnConfigurationEntry.VisitorNews > 0) {
				mVisitorRedIcon.show();
			}
			else {
				mVisitorRedIcon.hide();
			}
			
			// The history counter works the same way: it comes from HISTORY_NEWS and feeds the
			// badge on the log label.
			NgnConfigurationEntry.HistoryNews =  mConfigurationService.getInt(NgnConfigurationEntry.HISTORY_NEWS, 0);
			
			mHistoryRedIcon  = new RedPointView(this, mLLlog);  
			mHistoryRedIcon.setContent(NgnConfigurationEntry.HistoryNews);   
			mHistoryRedIcon.setSizeContent(10);   
			mHistoryRedIcon.setColorContent(Color.WHITE);   
			mHistoryRedIcon.setColorBg(Color.RED);
			mHistoryRedIcon.setPosition(5, 48);
			if(NgnConfigurationEntry.HistoryNews > 0) {
				mHistoryRedIcon.show();
			}
			else {
				mHistoryRedIcon.hide();
			}

			
			// Runs before initViews because it only needs the header views found above, not the
			// pager.
			showVoltageIcon();
			
			// initViews has to run first: initDots sizes the dot array from the views list it
			// builds.
			initViews();
			initDots();
		}

		if (utils.DEBUG) {
			Log.i(TAG, "onCreate ++++");
		}

		// The push icon is looked up in both layouts. It is hidden once a push channel has
		// reported success (SHOW_PUSH_ICON false).
		mPushIcon = (ImageView) findViewById(R.id.push_icon);
		
		boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService().getBoolean(
						NgnConfigurationEntry.SHOW_PUSH_ICON, true);
		if (mPushIcon != null && !mshowpush) {
			mPushIcon.setVisibility(View.GONE);
		}
		mAppStatus = ((TextView) findViewById(R.id.screen_home_status));

		// Registering here means the onResume that follows finds mSipBroadCastRecv non-null and
		// does not register a second time.
		registerBroadCast();
		
		
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL != -1) {
			mTitleDB = (TextView) findViewById(R.id.screen_home_texttitle1);
			mTitleDB.setOnClickListener(this);
			mDeviceStatus = (TextView) findViewById(R.id.screen_home_devicestatus);
			mDeviceStatus.setOnClickListener(this);
			mTitleDB2 = (TextView) findViewById(R.id.screen_home_texttitle2);
			mTitleDB2.setOnClickListener(this);
			mDeviceName = (TextView) findViewById(R.id.screen_home_devicename);
			mDeviceName.setOnClickListener(this);

			mlyrole = (LinearLayout) findViewById(R.id.newdevicerole);
			mTitlerole = (TextView) findViewById(R.id.screen_home_role);
			
			// Role codes: 0 hides the role row, extension and unlock; 1 and 2 show the
			// administrator or user caption, with extension and unlock hidden when
			// DEFAULT_DOORBELL_KEY is 2; 3 shows the room number, hides extension and always shows
			// unlock. showRoleicons applies the same table later.
			if (mlyrole != null && mExtension != null && mUnlock != null) {
				int isadmin = mConfigurationService. getInt(
									NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 0);
				if (isadmin == 0) {
					mlyrole.setVisibility(View.INVISIBLE);
					mExtension.setVisibility(View.GONE);
					mUnlock.setVisibility(View.GONE);
				} else if (isadmin == 1) {
					mlyrole.setVisibility(View.VISIBLE);
					mTitlerole.setText(getResources().getString(R.string.administrator));
					
					if(mConfigurationService.getInt(
							NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 2) == 2) {
						mExtension.setVisibility(View.GONE);
						mUnlock.setVisibility(View.GONE);
					}
					else {
						mExtension.setVisibility(View.VISIBLE);
						mUnlock.setVisibility(View.VISIBLE);
					}
				} else if (isadmin == 2) {
					mlyrole.setVisibility(View.VISIBLE);
					if(mConfigurationService.getInt(
							NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 2) == 2) {
						mExtension.setVisibility(View.GONE);
						mUnlock.setVisibility(View.GONE);
					}
					else {
						mExtension.setVisibility(View.VISIBLE);
						mUnlock.setVisibility(View.VISIBLE);
					}
					mTitlerole.setText(getResources().getString(R.string.user));
				}else if(isadmin == 3) {
					mlyrole.setVisibility(View.VISIBLE);
					mExtension.setVisibility(View.GONE);
					mUnlock.setVisibility(View.VISIBLE);
					String roomid = mConfigurationService.getString(
								NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]
								, "");
					mTitlerole.setText(roomid + " " + getResources().getString(R.string.extension_number));
				}
				showRoleCaptions();
			}
			
			//check pwd error
			
			if(NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
				// Reached when DOORBELL_PWD_ERROR is true, which is the state in which the name
				// and the online or offline text are shown. The online flag chooses between blue
				// "online" and grey "offline".
				if(NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
					if(mTitleDB != null) {
						mDeviceName.setText(mConfigurationService.getString(
								NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
						mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
						mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xfe));	
					}
				}else {
					if(mTitleDB != null) {
						mDeviceName.setText(mConfigurationService.getString(
								NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
						mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
						mDeviceStatus.setTextColor(Color.rgb(0xa1, 0xa1, 0xa1));
					}
			    }
				
				if(!isModelEnable()) {
					mDeviceStatus.setText(getResources().getString(R.string.model_error));
					mDeviceStatus.setTextColor(Color.rgb(0xad, 0x1e, 0x20));
				}
			} else {
				// Flag false: battery and Wi-Fi are hidden and the status line shows
				// string_pwd_error in red under the device name.
				if(mBattery != null) {
					mBattery.setVisibility(View.INVISIBLE);
				}
				if(mWifiSingal != null) {
					mWifiSingal.setVisibility(View.INVISIBLE);
				}
				
				if(mTitleDB != null) {
					mDeviceName.setText(mConfigurationService.getString(
							NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
					mDeviceStatus.setText(getResources().getString(R.string.string_pwd_error));
					mDeviceStatus.setTextColor(Color.rgb(0xad, 0x1e, 0x20));
				}
				
			}
			
			int SupportVideo = mConfigurationService.getInt(
					NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 1);
			// Sizes the video background to the screen width at 4:3. Example: W = 1080 gives (1080
			// / 4) * 3 = 810; integer division means W = 1083 also gives 810.
			int W = getWindowManager().getDefaultDisplay().getWidth();
			
			ViewGroup.LayoutParams para = mVideoBg.getLayoutParams();
			para.width = W;
			para.height = (W / 4) * 3;
			mVideoBg.setLayoutParams(para);
			
			if (utils.DEBUG) {
				Log.i(TAG, "onCreate NgnConfigurationEntry.PHONE_SECLECT_DOORBELL=" + NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
			}

			// Converts the slot index into a pager page. The pager holds only configured slots, so
			// the two can differ when a lower slot is empty.
			int page = getDoorBellPage(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
			if (page >= 0) {
				// Calling onPageSelected directly runs the page setup even when setCurrentItem
				// does not change the pager's item, as happens for page 0.
				onPageSelected(page);
				vp.setCurrentItem(page);
			} else {
				// No configured slot at or below the saved selection: the selection is cleared,
				// persisted, and the home screen is shown again, which then reaches the
				// empty-layout path.
				mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL, -1);

				NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = -1;
				mConfigurationService.commit();
			
				mScreenService.show(DoorbellScreenHome.class);
			}
		}
		
		// The home screen is kept in portrait; a landscape request is switched back.
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
			
        // pushRegister is a static flag, so only the first onCreate in the process registers a
        // push channel.
        if(!NgnConfigurationEntry.pushRegister) {
        	NgnConfigurationEntry.pushRegister = true;
        	
        	boolean autoselect = DoorbellEigine.getInstance().getConfigurationService().getBoolean(
					NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
        	
        	// Automatic choice, first match wins: EMUI gives HMS; MIUI or a Xiaomi manufacturer
        	// gives MiPush; OPPO push support gives OPPO; vivo support or manufacturer gives vivo;
        	// Google Play services gives FCM; anything else gives Getui.
        	if(autoselect) {
        		if(isEMUI2() > 0) {
					huaweiinit();
				} else if (isMIUI() || isMIUI2()) { // xiaomi phone
	            	xiaomiinit();
	            }else if(PushManager.isSupportPush(this)) {
	            	oppoinit();
	            }else if(PushClient.getInstance(this).isSupport() || isVIVO()) {
	            	vivoinit();
	            }
	            else if(isGmsAvailable(getApplicationContext())){
	            	try {
						NgnConfigurationEntry.isgooglepush = true;
						FcmPush.init(getApplicationContext());
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
	            else {
	            	getuiinit();
	            }
        	}
        	else {
        		// Manual choice by stored PUSH_TYPE: 1 HMS, 2 MiPush, 4 OPPO, 3 vivo, 8 FCM, 6
        		// Getui. When the phone cannot use the stored type, the settings go back to
        		// automatic (type 0, auto true, icon shown) and no channel is started in this
        		// process.
        		int pushtype = DoorbellEigine.getInstance().getConfigurationService().getInt(NgnConfigurationEntry.PUSH_TYPE, 0);
        		if(pushtype == 1) {
        			if(isEMUI2() > 0) {
    					huaweiinit();
    				}
        			else {
        				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
        				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
        				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
        				DoorbellEigine.getInstance().getConfigurationService().commit();
        			}
        		}
        		else if(pushtype == 2) {
        			if (isMIUI() || isMIUI2()) { 
	            		xiaomiinit();
        			}
	            	else {
	            		DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	    				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
	    				DoorbellEigine.getInstance().getConfigurationService().commit();
	            	}
        		}
        		else if(pushtype == 4) {
        			if(PushManager.isSupportPush(this)) {
		            	oppoinit();
		            }
	    			else {
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	    				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
	    				DoorbellEigine.getInstance().getConfigurationService().commit();
	    			}
        		}
        		else if(pushtype == 3) {
        			if(PushClient.getInstance(this).isSupport() || isVIVO()) {
		            	vivoinit();
		            }
		            else {
		            	DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	    				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
	    				DoorbellEigine.getInstance().getConfigurationService().commit();
		            }
        		}
        		else if(pushtype == 8) {
        			if(isGmsAvailable(getApplicationContext())) {
		            	try {
							NgnConfigurationEntry.isgooglepush = true;
							FcmPush.init(getApplicationContext());
						} catch (IOException e) {
							e.printStackTrace();
						}
		            }
        			else {
		            	DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
	    				DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
	    				DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true);
	    				DoorbellEigine.getInstance().getConfigurationService().commit();
		            }
        		}
        		else if(pushtype == 6) {
        			getuiinit();
        		}
        	}
        	
        	// Any stored registration timeout above 60 is set to 300. Example: 120 becomes 300,
        	// 300 stays 300, 45 is left alone.
        	if(mConfigurationService.getInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT, 300) > 60) {
				mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT, 300);
				mConfigurationService.commit();
			}
        }
        
        // Makes the first onResume after creation skip the online refresh; see mReEntryApp.
        mReEntryApp = false;
    
		// Asks for the server version once per process (message 3 is MSG_GET_UPDATE_VERSION),
		// unless the About screen has its own update click in progress. removeMessages first keeps
		// the queue from holding two requests.
		if (!DoorbellScreenAbout.getAboutUpdateClick() && !mGetVersionInfo){
			mHandler.removeMessages(3);
			mHandler.sendEmptyMessage(3);
		}
		
		// Clears the About screen's exit flag. While that flag is set, a registration event asks
		// the device for info with flag 3 instead of 1.
		DoorbellScreenAbout.exitaction = false;
		
		// Any AV session still open when the home screen is created is hung up.
		if(NgnAVSession.getSize() >= 1){
			if (utils.DEBUG) {
				Log.e(TAG, "HOME hangup all");
			}
			NgnAVSession.hangupAllSessions();
		}
		else {
			if (utils.DEBUG) {
				Log.i(TAG, "HOME onCreate end");
			}
		}

	}

	
	/**
	 * Shows the terms dialog with five tip texts. The first row confirms, but only while the
	 * checkbox is ticked; it then stores USE_SERVICE true and closes. The second row just closes.
	 * ischeck mirrors the checkbox so the confirm listener can read it.
	 */
	private void doShowService() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉title
        dialog.setCancelable(true); // 能用back键取消
        
        dialog.setContentView(R.layout.dlg_device_service);
        dialog.show();
        TextView tip1 = (TextView) dialog.findViewById(R.id.dlg_tip1);
        tip1.setText("\t"+getResources().getString(R.string.use_tip1));
        TextView tip2 = (TextView) dialog.findViewById(R.id.dlg_tip2);
        tip2.setText("\t"+getResources().getString(R.string.use_tip2));
        TextView tip3 = (TextView) dialog.findViewById(R.id.dlg_tip3);
        tip3.setText("\t"+getResources().getString(R.string.use_tip3));
        TextView tip4 = (TextView) dialog.findViewById(R.id.dlg_tip4);
        tip4.setText("\t"+getResources().getString(R.string.use_tip4));
        TextView tip7 = (TextView) dialog.findViewById(R.id.dlg_tip7);
        tip7.setText("\t"+getResources().getString(R.string.use_tip7));
        
        mCheck = (CheckBox)dialog.findViewById(R.id.checklicence);
        mCheck.setChecked(false);
        ischeck = false;
        mDlgly1 = (LinearLayout) dialog.findViewById(R.id.ly_item1);
        mDlgly2 = (LinearLayout) dialog.findViewById(R.id.ly_item2);
        mTV1 = (TextView)  dialog.findViewById(R.id.dlg_item1);
		mTV2 = (TextView)  dialog.findViewById(R.id.dlg_item2);
		mDlgly1.setBackgroundResource(R.drawable.musicselect);
		mDlgly2.setBackgroundResource(R.drawable.layout_selecter);
		mTV1.setTextColor(Color.rgb(175, 32, 35));
		mTV2.setTextColor(Color.rgb(0, 0, 0));
		
		mDlgly1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without the tick, a tap on the confirm row leaves the dialog open and stores
				// nothing.
				if(ischeck) {
					dialog.dismiss();
					mConfigurationService.putBoolean(NgnConfigurationEntry.USE_SERVICE, true);
					mConfigurationService.commit();
					
				}
				
			}
			
		});
		
		mDlgly2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		mCheck.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(mCheck.isChecked()) {
					ischeck = true;
				}
				else {
					ischeck = false;
				}
			}
		});
	}

	/**
	 * Creates the receiver for all home-screen actions and registers it. The receiver runs on the
	 * UI thread, which is why its branches update views directly.
	 */
	private void registerBroadCast() {
		mSipBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				// 注册状态改变
				if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
					NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					// A registration event without its embedded args is ignored before any view or
					// device request is touched.
					if (args == null) {
						if (utils.DEBUG) {
							Log.e(TAG, "Invalid event args");
						}
						return;
					}
					// The header is refreshed for the new SIP state first. The device is then
					// asked for status: with flag 3 after the About screen exits or once the slot
					// has been refreshed before, otherwise with flag 1, and the slot is marked
					// refreshed only if the request was actually sent.
					updateView();
					if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
						if (DoorbellScreenAbout.exitaction || NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
							doGetDeviceInfo(3);
						}else {
							if (doGetDeviceInfo(1)) {
								NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = true;
							}
						}
					}
				}
				//开锁
				else if ("com.ralvavel.doorbell.unlockdoor".equals(action)) {
					
				}
				//在线状态刷新
				else if ("com.ralvavel.doorbell.onlinestatechange".equals(action)) {
					// The push registration methods also send this action after changing
					// SHOW_PUSH_ICON, so updateView then hides the push icon.
					updateView();
				}
				else if ("com.ralvavel.doorbell.mqtt.online.change".equals(action)) {
					// Another component has already set the online flags; this branch only redraws
					// the status text from them.
					updateMqttOnline();
				}
				else if ("com.ralvavel.doorbell.mqtt.msg.rsp".equals(action)) {
					// MQTT replies carry "type", "msg" and "from" extras. "statusrsp" holds device
					// settings for the doorbell id in "from"; "deldbrsp" answers a delete request.
					String type=intent.getStringExtra("type");
					if (utils.DEBUG) {
						Log.i("MQTT_MSG_RSP", "type="+type);
					}
					if (type!=null&&type.length()>0) {
						if (utils.DEBUG) {
							Log.i("MQTT_MSG_RSP", "11");
						}
						if (type.equals("statusrsp")) {
							String msg=intent.getStringExtra("msg");
							String from=intent.getStringExtra("from");
                            if (utils.DEBUG) {
                            	Log.i("MQTT_MSG_RSP", "from="+from+"msg="+msg);
    						}
							pareMqttDeviceInfo(from, msg);
						}
						else if (type.equals("deldbrsp")) {
							// Delete answer over MQTT: the spinner and the 15 s timeout (message
							// 8) are cleared, the text is shown as a toast, and message 9 then
							// removes the slot locally whatever the result was.
							if (pBar!=null) {
								pBar.cancel();
							}
							delrsq=false;
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=0;
							mHandler.removeMessages(8); 
							String msg=intent.getStringExtra("msg");
							intent.getStringExtra("from");
							if (msg.equals("success")) {
								toastShow(getString(R.string.delete_doorbell_success));
							}
							else if (msg.equals("servererror")) {
								toastShow(getString(R.string.text_changepwd_server_error));
							}
							else if (msg.equals("noclient")) {//服务器上无此设备
								toastShow(getString(R.string.delete_doorbell_aleardy));
							}
							mHandler.removeMessages(9);
							mHandler.sendEmptyMessage(9);
						}
						
					}
				}
				else if ("com.ralvavel.doorbell.versionupdatereq".equals(action)) {
					
				}
				//收到服务器设备最新版本或更新信息
				else if ("com.ralvavel.doorbell.serververdata".equals(action)) {
					// Version data is handled here only while the About screen is not handling an
					// update click. The JSON goes on to doVersionCheck through message 4.
					if (!DoorbellScreenAbout.getAboutUpdateClick()) {
						String value=intent.getStringExtra("serververrsp");
					    mHandler.sendMessage(mHandler.obtainMessage(4, 0, 0,value));	
					}
				}
				//执行下载更新检查
				else if ("com.ralvavel.doorbell.downloadupdatereq".equals(action)) {
		            doDownloadCheck();
				}
				//收到服务器返回在线信息
				else if ("com.ralvavel.doorbell.onlinedata".equals(action)) {
					String result=intent.getStringExtra("data");
					// Payloads of 20 characters or fewer are dropped before parsing.
					if (result!=null&&result.length()>20) {
						
						pareDeviceInfo(result);}
				} 
				
				else if ("com.ralvavel.doorbell.deletersp".equals(action)) {
					if (utils.DEBUG) {
						Log.i(TAG, "receive delrsp");
					}
					// The "delrsp" extra is "tag:value", split on ':'. The tag selects a branch:
					// "delrsp", "wifirsp" or "tmdursp"; for example "delrsp:1" is a successful
					// delete.
					String result=intent.getStringExtra("delrsp");
					String[] sArray=result.split(":"); 
					if (pBar!=null) {
                        pBar.cancel();
					}
			        // Delete answer over SIP, used only while a delete is pending: 1 shows
			        // success, 2 "already deleted", 3 a server error. Message 9 then removes the
			        // slot whatever the value was.
			        if (delrsq&&sArray[0].equals("delrsp")) {
				        delrsq=false;
				        NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=0;
				        mHandler.removeMessages(8);
				        String mResult=sArray[1];
						if (mResult.equals("1")) {//成功删除
							toastShow(getString(R.string.delete_doorbell_success));
						}
						else if (mResult.equals("2")) {
							toastShow(getString(R.string.delete_doorbell_aleardy));
						}
						else if (mResult.equals("3")) {
							toastShow(getString(R.string.text_changepwd_server_error));
						}
						mHandler.removeMessages(9);
				        mHandler.sendEmptyMessage(9);
				        
					}
					
					else if (sArray[0].equals("wifirsp")&&wifirsq) {
						wifirsq=false;
						String qlResult=sArray[1];
						mHandler.removeMessages(10);
						if (qlResult.equals("2")) {}
						else if (qlResult.equals("3")) {
							
						} 
						else {
							int mwifi=Integer.parseInt(qlResult);
							// Icon bands: up to 50 gives wifi_icon_4, 51–70 icon_3, 71–80 icon_2,
							// 81–99 icon_1, and 100 or more hides it. Example: "65" gives
							// wifi_icon_3.
							if (mwifi<=50) {
								mWifiSingal.setImageResource(R.drawable.wifi_icon_4);
							} else if (mwifi>50&&mwifi<=70) {
								
								mWifiSingal.setImageResource(R.drawable.wifi_icon_3);
							} else if (mwifi>70&&mwifi<=80) {
								
								mWifiSingal.setImageResource(R.drawable.wifi_icon_2);
							} else if (mwifi>80&&mwifi<100) {
								
								mWifiSingal.setImageResource(R.drawable.wifi_icon_1);
							}else {
								mWifiSingal.setVisibility(View.INVISIBLE);
							}
						}
						// Any Wi-Fi answer also marks the selected slot online and, in the
						// non-error state, redraws the online text.
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=true;
						if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
							mDeviceName.setText(mConfigurationService
									.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
							mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
							mDeviceStatus.setTextColor(Color.rgb(101, 153, 254));
						}
					}
					else if (sArray[0].equals("wifirsp")) {
						String qlResult=sArray[1];
						pareDeviceInfo(qlResult);
					}
					
					else if (sArray[0].equals("tmdursp")&&alarmtimersq) {
						alarmtimersq=false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=0;
						String ulResult=sArray[1];
						mHandler.removeMessages(10);
						if (ulResult.equals("1")) {
							mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],mSetAlarmValue);
							mConfigurationService.commit();
							//设置移动侦测开关
							if (mSetAlarmValue.equals("1#")) {
								mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "1#");
								toastShow(getString(R.string.text_home_pir)+getString(R.string.text_aleardy_open));
							} else {
								mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "2#");
								toastShow(getString(R.string.text_home_pir)+getString(R.string.text_aleardy_close));
							}
							mConfigurationService.commit();
							
						}
						else if (ulResult.equals("2")) {//"2"设置失败
							toastShow(getString(R.string.string_setting_invalid_fail));
						}
					}
					
				}
				else if ("com.ralvavel.doorbell.homemenusector".equals(action)) {
					
				}
				else if ("com.ralvavel.doorbell.refresh.home".equals(action)) {
					// Calls onResume directly to rerun the whole resume refresh: receiver check,
					// header, badges and device refresh.
					onResume();
				}else if ("com.ralvavel.doorbell.pushclick".equals(action)) {
					// Opens the media folder for a pushed event. The id must be at least 12
					// characters long, and "jpeg" selects the picture folder while any other flag
					// selects the press-doorbell folder.
					String result=intent.getStringExtra("flag");
					String bellname=intent.getStringExtra("id");
					if (bellname!=null&&bellname.length()>=12) {
						String path=null;
						String folder=null;
						if (result.equals("jpeg")) {
							folder=DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR;
							path=folder + File.separator + bellname;
							// The joined path must stay inside the chosen folder, so an id
							// containing "../" that resolves elsewhere is ignored.
							// FOLDER_SHOW_PICTURE tells the document screen which kind of media to
							// show.
							if (!isInsideFolder(folder, path)) {
								return;
							}
							NgnConfigurationEntry.FOLDER_SHOW_PICTURE=true;
						}else {
							folder=DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR;
							path=folder + File.separator + bellname;
							if (!isInsideFolder(folder, path)) {
								return;
							}
							NgnConfigurationEntry.FOLDER_SHOW_PICTURE=false;
						}
						((DoorbellEigine) DoorbellEigine.getInstance()).getScreenService().show(DocumentActivity.class, null, path);
					}
				}
				else if ("com.huawei.codelabpush.action".equals(action)) {
					
				}
				//发送消息成功
				else if ("com.ralvavel.doorbell.sendmsgsuccessrsq".equals(action)) {
					// A successful send shows that the target doorbell answered. The target id is
					// found in the stored slots and that slot is marked online.
					String tourl=intent.getStringExtra("smssuccess");
					if (tourl!=null&&tourl.length()>1) {
						String[] urls=tourl.split("@");
						// Example: "sip:123456789012@host@x" splits on '@' into
						// "sip:123456789012", and the part after ':' is the id.
						String toid=urls[0].split(":")[1];
						for (int j = 0; j < 4; j++) {
				              String indexid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
				              int index=j;
				              if (indexid.length()>0&&toid.equals(indexid)) {
				            	  NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[index]=true;
				            	  if (index==NgnConfigurationEntry.PHONE_SECLECT_DOORBELL&&NgnConfigurationEntry.DOORBELL_PWD_ERROR[index]) {
				            		  String model=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
				            		  // Models whose name contains any of these substrings have no
				            		  // battery icon; all other models show it.
				            		  if (model.contains("018")||model.contains("av")||model.contains("709")||model.contains("908")
				            				  ||model.contains("1006")||model.contains("705")) {
				            			  //这些机型不显示电池图标
				            			  if (mBattery!=null) {
				            				  mBattery.setVisibility(View.INVISIBLE);
				            			  }
				            		  }
				            		  else {
				            			  if (mBattery!=null) {
				            				  mBattery.setVisibility(View.VISIBLE);
				            			  }
				            		  }
				            		  if (mWifiSingal!=null) {
				            			  mWifiSingal.setVisibility(View.VISIBLE);
				            		  }
				            		  if (mDeviceName!=null) {
				            			  mDeviceName.setText(mConfigurationService
				            						.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[index], ""));
				            		  }
				            		  if (mDeviceStatus!=null) {
				            			  mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
				            			  mDeviceStatus.setTextColor(Color.rgb(101, 153, 254));
				            		  }
				            		  
								}
				            	  // Stops at the first slot with that id, so a duplicate id in a
				            	  // later slot is not updated.
				            	  return;
				              }
				        }
					}
				}
				//发送消息失败
				else if ("com.ralvavel.doorbell.sendmsgfailrsq".equals(action)) {
					// Send failures are matched by priority: a pending delete, then a pending
					// Wi-Fi request, then a pending alarm setting, and otherwise the doorbell
					// named in the "smsfail" extra.
					if (pBar!=null) {
                        pBar.cancel();
					}
			        // Failed delete: the slot is marked offline, the spinner and timeout are
			        // cleared, and a timeout toast is shown. The local slot is kept.
			        if (delrsq) {
			        	delrsq=false;
			        	mHandler.removeMessages(8);
			        	NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=false;
				        if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]&&!NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
							mDeviceName.setText(mConfigurationService
									.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
							mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
							mDeviceStatus.setTextColor(Color.rgb(161, 161, 161));
						}
					    toastShow(getString(R.string.string_setting_timeout_fail));
					}
					
					else if (wifirsq) {
						 wifirsq=false;
						 mHandler.removeMessages(10);
						 NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=false;
						 // MANUAL_CHECK_OFFLINE is set to 5 for the slot whenever a pending Wi-Fi
						 // or alarm request fails; the delete and alarm answers set it back to 0.
						 NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=5;
						 if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
								mDeviceName.setText(mConfigurationService
										.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
								mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
								mDeviceStatus.setTextColor(Color.rgb(161, 161, 161));
							}
						 toastShow(mConfigurationService
									.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "") +" "+ getResources().getString(R.string.text_info_outline));
					}
					else {
						if (alarmtimersq) {
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=5;
							alarmtimersq = false;
						    mHandler.removeMessages(10);
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]=false;
							toastShow(getString(R.string.string_setting_timeout_fail));
						}
						else {
							// No pending request: the failed target is parsed as in the success
							// branch. A missing extra leaves toid empty, which matches no slot
							// because empty IDs are skipped.
							String tourl=intent.getStringExtra("smsfail");
							mHandler.removeMessages(10);
							String toid="";
							if (tourl!=null&&tourl.length()>1) {
								String[] urls=tourl.split("@");
							    toid=urls[0].split(":")[1];
							}
							for (int j = 0; j < 4; j++) {
					              String indexid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
					              int index=j;
					              if (indexid.length()>0&&toid.equals(indexid)) {
					            	  NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[index]=false;
					            	  if (index==NgnConfigurationEntry.PHONE_SECLECT_DOORBELL&&NgnConfigurationEntry.DOORBELL_PWD_ERROR[index]) {
					            		  if (mBattery!=null) {
					            			  mBattery.setVisibility(View.INVISIBLE);
					            		  }
					            		  if (mWifiSingal!=null) {
					            			  mWifiSingal.setVisibility(View.INVISIBLE);
					            		  }
					            		  if (mDeviceName!=null) {
					            			  mDeviceName.setText(mConfigurationService
					            					.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[index], ""));
					            		  }
					            		  if (mDeviceStatus!=null) {
					            			  mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
					            			  mDeviceStatus.setTextColor(Color.rgb(161, 161, 161));
					            		  }
									}
					            	  return;
					              }
					        }	
						}
					}
				}
			}
		};

		// Every action handled by the receiver has to be listed here; a missing entry means those
		// broadcasts never arrive.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intentFilter.addAction("com.ralvavel.doorbell.unlockdoor");
		intentFilter.addAction("com.ralvavel.doorbell.onlinestatechange");
		intentFilter.addAction("com.ralvavel.doorbell.mqtt.online.change");
		intentFilter.addAction("com.ralvavel.doorbell.mqtt.msg.rsp");
		intentFilter.addAction("com.ralvavel.doorbell.versionupdatereq");
		intentFilter.addAction("com.ralvavel.doorbell.serververdata");
		intentFilter.addAction("com.ralvavel.doorbell.downloadupdatereq");
		intentFilter.addAction("com.ralvavel.doorbell.homemenusector");
		intentFilter.addAction("com.ralvavel.doorbell.deletersp");
		intentFilter.addAction("com.ralvavel.doorbell.sendmsgfailrsq");
		intentFilter.addAction("com.ralvavel.doorbell.sendmsgsuccessrsq");
		intentFilter.addAction("com.ralvavel.doorbell.refresh.home");
		intentFilter.addAction("com.ralvavel.doorbell.onlinedata");
		intentFilter.addAction("com.huawei.codelabpush.action");
		intentFilter.addAction("com.ralvavel.doorbell.pushclick");
		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mSipBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mSipBroadCastRecv, intentFilter);
		}
	}


	/**
	 * Canonicalises both paths and checks that the target begins with the folder plus a separator.
	 * Example: base "/sd/Pic" accepts "/sd/Pic/123" but rejects "/sd/PicX/1" and "/sd/Pic/../x".
	 * Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}


    /**
     * True only when the context is non-null and Google Play services report SUCCESS.
     */
    public static boolean isGmsAvailable(Context context) {
        boolean ret = false;
        if (context != null) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int result = api.isGooglePlayServicesAvailable(context);
            if (result == ConnectionResult.SUCCESS) {
                ret = true;
            } else {
                ret = false;
            }
        }
        if (utils.DEBUG) {
            Log.i(TAG, "isGmsAvailable: " + ret);
        }
        // Called only for its log line; its return value is not used.
        isGooglePlayServiceAvailable(context);
        return ret;
    }


    /**
     * Same check through the older GooglePlayServicesUtil API; it logs the result at error level
     * either way.
     */
    public static boolean isGooglePlayServiceAvailable(Context context) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        boolean isAvailable = false;
        if (status == ConnectionResult.SUCCESS) {//success
            isAvailable = true;
            Log.e(TAG, "GooglePlayServicesUtil google service is available.");
        } else {
            isAvailable = false;
            Log.e(TAG, "GooglePlayServicesUtil google service is NOT available.");
        }
        return isAvailable;
    }


    /**
     * Starts Getui with DemoPushService, then registers DemoIntentService to receive its events.
     * Nothing in this method uploads a token.
     */
    private void getuiinit() {
        // 此处为个推初始化代码
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate getuiinit");
        }
        com.igexin.sdk.PushManager.getInstance().initialize(this, DemoPushService.class);
        // 此处为个推注册代码
        com.igexin.sdk.PushManager.getInstance().registerPushIntentService(getApplicationContext(), DemoIntentService.class);
    }


    /**
     * HMS path: requesting the token is all it takes; the upload follows from getToken.
     */
    private void huaweiinit() {
        //获取token
        getToken();
    }


    /**
     * Runs on a new thread, so the token request, sendRegTokenToServer and the start of the HTTP
     * upload all happen off the UI thread. The app id is read from the AGConnect config key
     * "client/app_id".
     */
    private void getToken() {
        // 创建一个新线程
        new Thread() {
            @Override
            public void run() {
                try {
                    // 从agconnect-services.json文件中读取appId
                    String appId = AGConnectServicesConfig.fromContext(DoorbellScreenHome.this).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(DoorbellScreenHome.this).getToken(appId, "HCM");
                    if (utils.DEBUG) {
                        Log.i(TAG, "huawei get token:" + token + "appId=" + appId);
                    }
                    // An empty token means nothing is sent. ApiException is only logged, so a
                    // failed HMS request leaves the push settings as they were.
                    if (!TextUtils.isEmpty(token)) {
                        sendRegTokenToServer(token);
                    }
                } catch (ApiException e) {
                    if (utils.DEBUG) {
                        Log.e(TAG, "huawei get token failed, " + e);
                    }
                }
            }
        }.start();
    }


    /**
     * Adds a log line and passes the HMS token to doSendAndroidPushReq.
     */
    private void sendRegTokenToServer(String token) {
        if (utils.DEBUG) {
            Log.i(TAG, "huawei sending token to server. token:" + token);
        }
        doSendAndroidPushReq(token);
    }


    /**
     * Uploads an HMS token to the push server, but only when it changed or was never accepted.
     * PHONE_PUSH_CHANNEL1 holds the last token and UPDATE_PUSH_CHANNEL1 says whether it still has
     * to be sent. The vivo and OPPO versions below follow the same steps with their own keys.
     */
    private void doSendAndroidPushReq(String value) {
        if (utils.DEBUG) {
            Log.i(TAG, "ZXS androidpush:==0");
        }
        String[] strarry = value.split(":");
        String uri = "http://" + NgnConfigurationEntry.NPU_SERVER_DOMAIN + ":8080/register/androidpushnew.jsp";
        RequestParams params = new RequestParams();
        String username = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

        // Needs a SIP identity longer than 4 characters; with a shorter or default one nothing
        // happens.
        if (username.length() > 4) {
            String mychannel = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL1, "");
            // A token different from the stored one is saved and marked for upload. Example:
            // stored "A", new "B" stores "B" and sets the flag to true.
            if (!mychannel.equals(value)) {
                if (utils.DEBUG) {
                    Log.i(TAG, "ZXS androidpush:==1");
                }
                DoorbellEigine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL1, value);
                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL1, true);
                DoorbellEigine.getInstance().getConfigurationService().commit();

            }
            boolean update = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL1, true);

            // Token already accepted: no request is sent and only PUSH_TYPE is set to 1. The first
            // time this happens the push icon is also hidden, and the header is told through the
            // online-state broadcast.
            if (!update) {
                boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                if (mshowpush) {
                    if (utils.DEBUG) {
                        Log.i(TAG, "ZXS androidpush:==2");
                    }
                    DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 1);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                    Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                    NgnApplication.getContext().sendBroadcast(intenta);
                } else {
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 1);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                }
                if (utils.DEBUG) {
                    Log.i(TAG, "ZXS androidpush:==3");
                }
            } else {
                // The upload posts username, channelid and the package name tagged "@1". The tag
                // matches PUSH_TYPE 1 stored on success.
                String packetname = NgnApplication.getContext().getPackageName();
                params.addQueryStringParameter("username", username);
                params.addQueryStringParameter("channelid", value);
                params.addQueryStringParameter("packetname", packetname + "@1");

                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, uri, params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS androidpush:" + responseInfo.result);
                                }
                                // Success clears the upload flag, so later starts take the
                                // no-upload path while the token stays the same.
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL1, false);
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 1);
                                DoorbellEigine.getInstance().getConfigurationService().commit();
                                Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                                NgnApplication.getContext().sendBroadcast(intenta);
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS androidpush:error");
                                }
                                // Failure resets PUSH_TYPE to 0 and shows the push icon again. The
                                // upload flag stays true, so the next registration tries again.
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
                                DoorbellEigine.getInstance().getConfigurationService().commit();

                            }
                        });

            }
        }
    }



    /**
     * Turns HMS notification delivery on or off and only logs the outcome of the async task.
     */
    private void setReceiveNotifyMsg(boolean isReceive) {
        if (utils.DEBUG) {
            Log.i(TAG, "huawei Control the display of notification messages:begin");
        }
        if (isReceive) {
            HmsMessaging.getInstance(this).turnOnPush().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (utils.DEBUG) {
                            Log.i(TAG, "huawei turnOnPush Complete");
                        }
                    } else {
                        if (utils.DEBUG) {
                            Log.i(TAG, "huawei turnOnPush failed: cause=" + task.getException().getMessage());
                        }
                    }
                }
            });
        } else {
            HmsMessaging.getInstance(this).turnOffPush().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (utils.DEBUG) {
                            Log.i(TAG, "huawei turnOffPush Complete");
                        }
                    } else {
                        if (utils.DEBUG) {
                            Log.i(TAG, "huawei turnOffPush  failed: cause =" + task.getException().getMessage());
                        }
                    }
                }
            });
        }
    }


    /////////////////////////////xiaomi
    private void xiaomiinit() {
        // Registers with MiPush using the app id and key. This method only registers; nothing here
        // sends a token to the doorbell server.
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate xiaomi");
        }
        String APP_ID = "YOUR_XIAOMI_APP_ID";
        String APP_KEY = "YOUR_XIAOMI_APP_KEY";
        MiPushClient.registerPush(this, APP_ID, APP_KEY);
    }


    ////////////////////////////////baidu
    private void baiduinit() {
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate baidu");
        }
    }


    ///////////////////////////////////vivo
    public boolean isVIVO() {
        // Matches only the lower-case and upper-case spellings of the manufacturer name.
        if (Build.MANUFACTURER.contains("vivo") || Build.MANUFACTURER.contains("VIVO")) {
            return true;
        }
        return false;
    }


    /**
     * Same manufacturer test as isVIVO, for OPPO.
     */
    public boolean isoppo() {
        if (Build.MANUFACTURER.contains("oppo") || Build.MANUFACTURER.contains("OPPO")) {
            return true;
        }
        return false;
    }


    /**
     * Initialises vivo push and turns it on. State 0 means success, and the registration id is
     * then read and uploaded; any other state is only logged.
     */
    private void vivoinit() {
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate vivo");
        }
        PushClient.getInstance(this).initialize();
        PushClient.getInstance(this).turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                if (state != 0) {
                    if (utils.DEBUG) {
                        Log.i(TAG, " vivo fail state=" + state);
                    }
                } else {
                    String pushid = PushClient.getInstance(getApplicationContext()).getRegId();
                    // Ids of one character or fewer are not uploaded.
                    if (pushid != null && pushid.length() > 1) {
                        if (utils.DEBUG) {
                            Log.i(TAG, " vivo success pushid=" + pushid);
                        }
                        doSendAndroidPushReqvivo(pushid);
                    }
                }
            }
        });
    }


    private void doSendAndroidPushReqvivo(String value) {
        String uri = "http://" + NgnConfigurationEntry.NPU_SERVER_DOMAIN + ":8080/register/androidpushnew.jsp";
        RequestParams params = new RequestParams();
        String username = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

        if (username.length() <= 4) {
            if (utils.DEBUG) {
                Log.i(TAG, " vivo update false 1");
            }
        } else {
            String mychannel = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL4, "");
            if (!mychannel.equals(value)) {
                DoorbellEigine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL4, value);
                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL4, true);
                DoorbellEigine.getInstance().getConfigurationService().commit();
            }
            boolean update = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL4, true);

            if (!update) {
                if (utils.DEBUG) {
                    Log.i(TAG, " vivo update false 2");
                }
                boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                if (mshowpush) {
                    DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 3);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                    Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                    NgnApplication.getContext().sendBroadcast(intenta);
                } else {
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 3);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                }
            } else {
                String packetname = NgnApplication.getContext().getPackageName();
                params.addQueryStringParameter("username", username);
                params.addQueryStringParameter("channelid", value);
                params.addQueryStringParameter("packetname", packetname + "@3");

                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, uri, params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS androidpush:" + responseInfo.result);
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL4, false);
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 3);
                                DoorbellEigine.getInstance().getConfigurationService().commit();
                                Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                                NgnApplication.getContext().sendBroadcast(intenta);
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS androidpush:error");
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
                                DoorbellEigine.getInstance().getConfigurationService().commit();

                            }
                        });

            }
        }
    }


    /**
     * True when the EMUI API-level property exists at all. A failure reading the build properties
     * counts as false.
     */
    public static boolean isEMUI() {
        boolean flag = false;
        try {
            BuildProperties prop = BuildProperties.newInstance();
            if (prop.getProperty("ro.build.hw_emui_api_level", null) != null)
                flag = true;
        } catch (IOException e) {
        }
        return flag;
    }


    /**
     * Registers with the OPPO push SDK and sets mPushCallback, which receives the registration
     * result. Any exception is caught and logged, so a failed init does not stop onCreate.
     */
    private void oppoinit() {
        if (utils.DEBUG) {
            Log.i(TAG, "onCreate oppo");
        }
        try {
            PushManager.getInstance().register(getApplicationContext(), "YOUR_OPPO_APP_KEY",
                    "YOUR_OPPO_APP_SECRET", mPushCallback);
            PushManager.getInstance().setPushCallback(mPushCallback);
            if (utils.DEBUG) {
                Log.i(TAG, "onCreate oppo 1a");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (utils.DEBUG) {
                Log.i(TAG, "onCreate oppo register error=" + e.getLocalizedMessage());
            }
        }
    }


    private void doSendAndroidPushReqoppo(String value) {
        String uri = "http://" + NgnConfigurationEntry.NPU_SERVER_DOMAIN + ":8080/register/androidpushnew.jsp";
        RequestParams params = new RequestParams();
        String username = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);

        if (username.length() <= 4) {
            if (utils.DEBUG) {
                Log.i(TAG, " oppo update false 1");
            }
        } else {
            String mychannel = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL5, "");
            if (!mychannel.equals(value)) {
                DoorbellEigine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.PHONE_PUSH_CHANNEL5, value);
                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL5, true);
                DoorbellEigine.getInstance().getConfigurationService().commit();
            }
            boolean update = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL5, true);

            if (!update) {
                if (utils.DEBUG) {
                    Log.i(TAG, " oppo update false 2");
                }
                boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                if (mshowpush) {
                    DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 4);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                    Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                    NgnApplication.getContext().sendBroadcast(intenta);
                } else {
                    DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 4);
                    DoorbellEigine.getInstance().getConfigurationService().commit();
                }
            } else {
                String packetname = NgnApplication.getContext().getPackageName();
                params.addQueryStringParameter("username", username);
                params.addQueryStringParameter("channelid", value);
                params.addQueryStringParameter("packetname", packetname + "@4");

                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, uri, params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS oppo androidpush:" + responseInfo.result);
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.UPDATE_PUSH_CHANNEL5, false);
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, false);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 4);
                                DoorbellEigine.getInstance().getConfigurationService().commit();
                                Intent intenta = new Intent("com.ralvavel.doorbell.onlinestatechange");
                                NgnApplication.getContext().sendBroadcast(intenta);
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                if (utils.DEBUG) {
                                    Log.i(TAG, "ZXS oppo androidpush:error");
                                }
                                DoorbellEigine.getInstance().getConfigurationService().putBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
                                DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.PUSH_TYPE, 0);
                                DoorbellEigine.getInstance().getConfigurationService().commit();

                            }
                        });

            }
        }
    }

	
	/**EMUI 系统适配 */
	public int isEMUI2(){
		// Reads "ro.build.hw_emui_api_level" through reflection on
		// android.os.SystemProperties.get. An empty value gives 0, "21" gives 21, and any
		// reflection or parse failure leaves 0. Callers treat a value above 0 as EMUI.
		int emuiApiLevel = 0;
		try {
            @SuppressWarnings("rawtypes")
			Class cls = Class.forName("android.os.SystemProperties");  
            @SuppressWarnings("unchecked")
			Method method = cls.getDeclaredMethod("get", new Class[]{String.class});  
            final String strlevel = (String)method.invoke(cls, "ro.build.hw_emui_api_level");

            if(utils.DEBUG){
        	Log.i(TAG, "strlevel=" + strlevel);
            }

            if(strlevel.length()>0){
            	emuiApiLevel = Integer.parseInt(strlevel);
            }
		} catch (Exception e){
            e.printStackTrace();  
        }
		return emuiApiLevel;
	}

	
	private boolean isModelEnable(){
    	return true;
    }

	
	/**
	 * True when any of the three MIUI properties is present; an IOException gives false.
	 */
	public static boolean isMIUI() {  
		BuildProperties prop;
		boolean result = false;
	    try {  
	        prop = BuildProperties.newInstance();  
	        result = prop.getProperty("ro.miui.ui.version.code", null) != null  
	                || prop.getProperty("ro.miui.ui.version.name", null) != null  
	                || prop.getProperty("ro.miui.internal.storage", null) != null;  
	    } catch (IOException e) {  
	        result = false;  
	    }  
	    return result;  
	}
  
	
	/**
	 * Matches the manufacturer "xiaomi" regardless of case. It complements isMIUI on builds that
	 * lack the MIUI properties.
	 */
	public static boolean isMIUI2(){
		if(utils.DEBUG){
          Log.i(TAG, "Build.MANUFACTURER="+Build.MANUFACTURER);
		}
		return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	  }


    
    /**
     * Inflates one page per configured doorbell, using the layouts for pages one to four in order.
     * The number of pages is the number of non-empty slots, not the highest slot index;
     * getDoorBellIndex and getDoorBellPage convert between the two.
     */
    private void initViews() {
    	//实例化ArrayList对象  
        inflater = LayoutInflater.from(this);
        
        int count = getDoorBellCount();
        
        views = new ArrayList<View>();
        
        //实例化支引导页  
        if(count>=1){ 
          views.add(inflater.inflate(R.layout.home_device_one, null));  
        }
        if(count>=2){ 
          views.add(inflater.inflate(R.layout.home_device_two, null));  
        }
        if(count>=3){ 
          views.add(inflater.inflate(R.layout.home_device_three, null));  
        }
        if(count>=4){ 
          views.add(inflater.inflate(R.layout.home_device_four, null));  
        }
        //实例化ViewPager  
        vpAdapter = new ViewPagerAdapter(views, this);  
        // The adapter gets the inflated pages, and the activity is set as the page listener, so
        // swipes reach onPageSelected.
        vp = (ViewPager) findViewById(R.id.viewpager);  
        //绑定Adapter  
        vp.setAdapter(vpAdapter);  
        //绑定回调  
        vp.setOnPageChangeListener(this);  
    }

    
    /**
     * Shows dots 1 and 2 only when there are at least two pages, and dots 3 and 4 only for three
     * or four pages. It then collects one dot per page from the first children of R.id.ll.
     */
    private void initDots() { 
    	LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
    	ImageView dotimg1 = (ImageView) findViewById(R.id.dot_1);
    	ImageView dotimg2 = (ImageView) findViewById(R.id.dot_2);
    	ImageView dotimg3 = (ImageView) findViewById(R.id.dot_3);
    	ImageView dotimg4 = (ImageView) findViewById(R.id.dot_4);
    	
    	if(views.size()>=2){
    		dotimg1.setVisibility(View.VISIBLE);
        	dotimg2.setVisibility(View.VISIBLE);  	
    	}else{
    		dotimg1.setVisibility(View.GONE);
        	dotimg2.setVisibility(View.GONE);  	
    	}
        
    	if(views.size()>=3){ 
    		dotimg3.setVisibility(View.VISIBLE);
    	}
    	else{
    		dotimg3.setVisibility(View.GONE);
    	}
    	
    	if(views.size()>=4){ 
    		dotimg4.setVisibility(View.VISIBLE);
    	}
    	else{
    		dotimg4.setVisibility(View.GONE);
    	}
    	
        
        // Relies on R.id.ll holding the dots in page order as its first children.
        dots = new ImageView[views.size()];  
        
        for(int i = 0; i < views.size(); ++i){  
            dots[i] = (ImageView) ll.getChildAt(i);  
            dots[i].setEnabled(true);  
        }  
        currentIndex = 0;  
        // With no pages the array is empty, so no dot is marked. Otherwise the first dot is
        // disabled, which is how the current page is shown.
        if(views.size()>0){
        dots[currentIndex].setEnabled(false);  
        }
    }

    
    /**
     * Out-of-range positions and the already current position are ignored. Otherwise the new dot
     * is disabled, the old one enabled, and currentIndex moved.
     */
    private void setCurrentDot(int position){ 
        if (position < 0 || position > views.size() - 1 || currentIndex == position) {  
            return ;  
        }
        dots[position].setEnabled(false);  
        dots[currentIndex].setEnabled(true);  
        currentIndex = position;  
        
    }


	/**
	 * Counts slots 0–3 with a non-empty doorbell ID. Example: IDs in slots 0 and 2 give 2.
	 */
	private int getDoorBellCount() {
	  int count = 0;
	  
	  for(int i=0;i<4;i++){
		  String mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
		  if(mTmpstr.length()>0){
			  count++;
		  }
	  }
	  return count;
	}


	
	/**
	 * Scales the bitmap to the given size with filtering. Example: 200×100 scaled to 100×100 uses
	 * factors 0.5 and 1.0, so the aspect ratio is not kept.
	 */
	public static Bitmap postScale(Bitmap bitMap, int newWidth, int newHeight){  
        // 获得图片的宽高  
        int width = bitMap.getWidth();  
        int height = bitMap.getHeight();  
        // 计算缩放比例  
        float scaleWidth = (float) newWidth / width;  
        float scaleHeight = (float) newHeight / height;  
        // 取得想要缩放的matrix参数  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
        // 得到新的图片  
        Bitmap newBitMap = Bitmap.createBitmap(bitMap, 0, 0, width, height,matrix, true);  
        return newBitMap;  
	}

	
    /**
     * Unregisters the receiver if onPause has not already done so, so it is never unregistered
     * twice.
     */
    @Override
	protected void onDestroy() {
		if(utils.DEBUG){
		Log.i(TAG, "onDestroy ++++");
		}
		

		if(mSipBroadCastRecv != null){
   			unregisterReceiver(mSipBroadCastRecv);
   	    	mSipBroadCastRecv = null ;
   		}
		super.onDestroy();
	}

    

    /**
     * Refreshes each time the screen becomes visible: it re-registers the receiver, redraws the
     * header and badges, asks for SIP registration when needed, refreshes the device status,
     * uploads bell names, and replays a pending push click.
     */
    @Override
	protected void onResume() {
		super.onResume();
		
		if(mSipBroadCastRecv == null){
    		registerBroadCast();
    	}
		
		updateView();
		
		// Asks for notification permission through the OPPO SDK only on phones that support OPPO
		// push.
		if (PushManager.isSupportPush(this)) {
		   PushManager.getInstance().requestNotificationPermission();
		}

		// Without a selected doorbell the badges and device refresh are skipped; the empty layout
		// has no badge views.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1){
	      return; //未选择门铃
		}
		
		NgnConfigurationEntry.VisitorNews = mConfigurationService.getInt(NgnConfigurationEntry.VICTORY_NEWS, 0);
		mVisitorRedIcon.setContent(NgnConfigurationEntry.VisitorNews);
		if(NgnConfigurationEntry.VisitorNews>0){
		mVisitorRedIcon.show();
		}else{
		mVisitorRedIcon.hide();	
		}
		
		NgnConfigurationEntry.HistoryNews = mConfigurationService.getInt(NgnConfigurationEntry.HISTORY_NEWS, 0);
		mHistoryRedIcon.setContent(NgnConfigurationEntry.HistoryNews);
		if(NgnConfigurationEntry.HistoryNews>0){
		mHistoryRedIcon.show();
		}else{
		mHistoryRedIcon.hide();	
		}
		
		if(utils.DEBUG){
			Log.i(TAG, "onResume");
		}

		// With a network but no SIP registration, the main service is asked by broadcast to
		// register again.
		if(Tools.isNetworkAvailable(this)){
			    if(mSipService.isRegistered() == false){
				      Intent intent = new Intent("com.ralvavel.doorbell.refreshforregister"); //发送广播让主service 重启sip注册
				      sendBroadcast(intent);
			    }
		}
		
		
		if(mReEntryApp){
			
			if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
			
				if(!NgnConfigurationEntry.NoneedRefreshOnline){
					// Clears the first-refresh flags of all four slots, so each doorbell is
					// queried again when it is next shown. The selected slot then takes the flag-1
					// request path.
					NgnConfigurationEntry.FirstRefreshOnline[0]=false;
					NgnConfigurationEntry.FirstRefreshOnline[1]=false;
					NgnConfigurationEntry.FirstRefreshOnline[2]=false;
					NgnConfigurationEntry.FirstRefreshOnline[3]=false;				
				
					if(NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] == false){
					   if(doGetDeviceInfo(1)){
					      NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = true;
					   }
					}else{
						NgnConfigurationEntry.NormalRefreshOnline[1]=false;
						NgnConfigurationEntry.NormalRefreshOnline[2]=false;
						NgnConfigurationEntry.NormalRefreshOnline[3]=false;
					   doGetDeviceInfo(3);
					}
				}
			}
		}

		mReEntryApp = true ;
		
		// NoneedRefreshOnline skips the device refresh for one resume only; it is cleared here and
		// set elsewhere.
		NgnConfigurationEntry.NoneedRefreshOnline = false;
		

		
		// 需要时重新上传bell names
		
	   boolean update = mConfigurationService.getBoolean(NgnConfigurationEntry.UPDATE_BELL_NAMES, true);
	   // Bell names are sent to the server while UPDATE_BELL_NAMES is true, which is the default
	   // and is set again after a delete. A failed upload leaves it true, so the next resume tries
	   // again.
	   if(update){
		   doUpdatePushBellNames();
	   }
	   
	   // 手动点击了消息 
	   	
	   if(NgnConfigurationEntry.PUSH_CLICK !=null && NgnConfigurationEntry.PUSH_CLICK.length()>0){
	   	// A pending push click stored in PUSH_CLICK is replayed as a pushclick broadcast, which
	   	// this activity's receiver handles. Text containing "jpeg" opens pictures; anything else
	   	// opens videos.
	   	Intent intenta = new Intent("com.ralvavel.doorbell.pushclick"); 
	   	if(NgnConfigurationEntry.PUSH_CLICK.contains("jpeg")){
	   	 intenta.putExtra("flag", "jpeg");		
	   	}else{
	   	 intenta.putExtra("flag", "video");	
	   	}
			
		// The doorbell whose name appears in the click text supplies the id. Example: names
		// "Front" and "Back" with text "Back ... jpeg" send slot 1's ID.
		int i;
		for(i=0;i<4;i++){
				    String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[i], "");
				    if(mstr.length()>0 && NgnConfigurationEntry.PUSH_CLICK.contains(mstr)){
				    intenta.putExtra("id", mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], ""));
				    break;
				    }
		}
		// No name matched: the selected doorbell's ID is used. With no selection, no id is set and
		// the receiver ignores the broadcast.
		if(i==4 && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){ //还没有 就默认一个
		   intenta.putExtra("id", mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
		}
		sendBroadcast(intenta);
		
		}
		
		// Cleared on every resume, so a push click is replayed at most once.
		NgnConfigurationEntry.PUSH_CLICK = "";
		
	}

    
	/**
	 * Unregisters the receiver while the screen is hidden; device replies that arrive meanwhile
	 * are not seen here.
	 */
	@Override
    protected void onPause() {
		if(utils.DEBUG){
		Log.i(TAG, "onPause");
		}

		if(mSipBroadCastRecv!=null){
			unregisterReceiver(mSipBroadCastRecv);
			mSipBroadCastRecv=null;
		}
		
        super.onPause();
        
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
			// Calls the focus handler directly, so the video-area position gets measured even if
			// focus never changes while the screen is visible.
			onWindowFocusChanged(true);
        }
	}

    
    /**
     * Measures where the in-call video background sits once it is laid out. The top offset below
     * the status bar is stored as SCREEN_AV_SIZE[1] and DoorbellScreenAV.mvideoleft_y, and
     * SCREEN_AV_SIZE_ADJUST is set to 2 so the measurement is not repeated.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1){
   	          return; //未选择门铃
   	    }

        if((mConfigurationService.getInt(NgnConfigurationEntry.SCREEN_AV_SIZE_ADJUST, 0)<2)){
			    
			   int[] location = new int[2];
			   mLLIncallBg.getLocationOnScreen(location);  
			   int x = location[0];
			   int y = location[1];
			   
			   // 状态栏高度
			   Rect frame = new Rect();
		       getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		       int statusBarHeight = frame.top;
		    	
		       // Example: the view is at y = 300 on screen and the status bar is 72 px high, so
		       // 228 is stored.
		       DoorbellScreenAV.mvideoleft_y = y - statusBarHeight;
		        
		       mConfigurationService.putInt(NgnConfigurationEntry.SCREEN_AV_SIZE[1], DoorbellScreenAV.mvideoleft_y);
		       mConfigurationService.putInt(NgnConfigurationEntry.SCREEN_AV_SIZE_ADJUST, 2);
		       mConfigurationService.commit();
		  }
        
		super.onWindowFocusChanged(hasFocus);
    }


	    
	/**
	 * No options menu is offered by this screen.
	 */
	@Override
	public boolean hasMenu() {
		return false;
	}


	@Override
	public boolean createOptionsMenu(Menu menu) {
		return true;
	}



	/**
	 * Item 0 (MENU_EXIT) opens the exit dialog. Every item reports itself as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){

		  case 0:
			onExitClick();
			break;

		}
		return true;
	}


	/**
	 * Sends the SIP identity, phone details and the list of configured doorbells to the push
	 * server. On success UPDATE_BELL_NAMES is cleared; a failure leaves it set.
	 */
	private void doUpdatePushBellNames(){
		RequestParams params = new RequestParams(); 
		
		// 添加请求参数  
		String username = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		params.addQueryStringParameter("username", username);   //sip-id
		
		// Format "android<sdk>@<model>@<package>@<versionCode>", for example "android33@Pixel
		// 7@pkg@42".
		params.addQueryStringParameter("phoneinfo", "android" + String.valueOf(Build.VERSION.SDK_INT)+"@"+Build.MODEL + "@" + this.getPackageName() + "@" + UpdateConfig.getVerCode(this));
		
		String value="";
		// bellinfo is "id:name@" for each used slot in slot order. Example: slots 0 and 2 give
		// "ID0:Front@ID2:Back@"; with no doorbells it is empty.
		for(int i=0;i<4;i++){
			String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
	    	if(mstr.length()>0){
	    		value += mstr;
	    		value += ":";
	    		value += mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[i], "");
	    		value += "@";
	    	}
		}
		
		params.addQueryStringParameter("bellinfo", value); 
		
		// 创建HttpUtils对象  
		HttpUtils	http = new HttpUtils(); 
		// 通过send方法发送请求  
		http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.NPU_SERVER_DOMAIN +":8080/register/pushbells.jsp", params, new RequestCallBack<String>(){
		
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
		            if(utils.DEBUG){
			       Log.i(TAG, "ZXS local search:" + responseInfo.result);
		            }

		           mConfigurationService.putBoolean(NgnConfigurationEntry.UPDATE_BELL_NAMES, false);
		           mConfigurationService.commit();
			} 
	
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

    
    /* 更新电量和信号强度 */
    private void showVoltageIcon(){

		// Redraws the do-not-disturb, battery and Wi-Fi icons from the cached values of the
		// selected slot. Offline slots hide battery and Wi-Fi. updateView calls this last, so its
		// result decides the final icon visibility.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
   	    	if(mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_NO_DISTURB[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false)){
			    mNoDisturb.setImageResource(R.drawable.home_doorbell_invalid);
   	    	}else{
			    mNoDisturb.setImageResource(R.drawable.home_doorbell_valid);
   	    	}
   	    	
   	   String mStr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],  "1#");
   	      if(mStr.equals("2#")){
   	  }
   	             
   	        
   	     if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0 && (!NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL])){
   	    	      
		          mBattery.setVisibility(View.INVISIBLE);  
		          mWifiSingal.setVisibility(View.INVISIBLE);
		          
   	     }else{
   	    	 
   	    	 String model = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
   	    	 
   	    	  // Models whose name contains one of these substrings never show a battery icon;
   	    	  // other models take the voltage bands below.
   	    	  if(model.contains("018") || model.contains("av") || model.contains("709") || model.contains("908") || model.contains("1006") || model.contains("705")){
   	    		   // 这些型号不显示电量
   	    		   if(mBattery != null){
   	    		    mBattery.setVisibility(View.INVISIBLE); 
   	    		   }
   	    	  }else{
   	    	   // Bands, written in hex: below 20 battery_1, 20–39 battery_2, 40–59 battery_3,
   	    	   // 60–79 battery_4, 80 and above battery_5. Example: 35 gives battery_2; 0 or less
   	    	   // hides the icon.
   	    	   int voltage = NgnConfigurationEntry.DOORBELL_VOLTAGE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL];
   	    	   
   	    	   if(voltage>0){
	   	   	    mBattery.setVisibility(View.VISIBLE); 
		           	      	
		           	     if(voltage < 0x14){
	       		  mBattery.setImageResource(R.drawable.battery_1);
	       	     }else if(voltage >= 0x14  && voltage <0x28){
	       		  mBattery.setImageResource(R.drawable.battery_2);
	       	     }else if(voltage >= 0x28  && voltage <0x3c){
	       		  mBattery.setImageResource(R.drawable.battery_3);
	       	     }else if(voltage >= 0x3c  && voltage <0x50){
		              mBattery.setImageResource(R.drawable.battery_4);
	       	     }else if(voltage >= 0x50){
		              mBattery.setImageResource(R.drawable.battery_5);
	       	     }
	           	      
	   	    }else{
	   	       mBattery.setVisibility(View.INVISIBLE);          	   	    	   
	   	    }
   	    	  }
   	    	   mWifiSingal.setVisibility(View.VISIBLE);
        	      
        	      int mwifi = NgnConfigurationEntry.DOORBELL_WIFI[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL];
   	     	       // Wi-Fi bands as in the receiver: up to 50 icon_4 (0 included), 51–70 icon_3,
   	     	       // 71–80 icon_2, 81–99 icon_1, 100 and above hidden.
   	     	       if(mwifi <=50){ 
   	     	    	  mWifiSingal.setImageResource(R.drawable.wifi_icon_4);
           	      }else if(mwifi > 50 && mwifi <= 70){
           	    	  mWifiSingal.setImageResource(R.drawable.wifi_icon_3); 
           	      }else if(mwifi > 70 && mwifi <= 80){
           	    	  mWifiSingal.setImageResource(R.drawable.wifi_icon_2); 
           	      }else if(mwifi > 80 && mwifi < 100){
           	    	  mWifiSingal.setImageResource(R.drawable.wifi_icon_1); 
           	      }else{
      	    	       mWifiSingal.setVisibility(View.INVISIBLE); 
           	      }
   	     }
   	   }
    }

    	
    /* 更新是否在线 */
    private void updateMqttOnline(){

		// Redraws the name and online text after an MQTT online change. DOORBELL_PWD_ERROR true
		// shows online or offline; false hides battery and Wi-Fi and shows string_pwd_error. The
		// news icon follows DEFAULT_UPDATE_FLAG.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
   	    if(NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]){
    

   	    	if(NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]){
   	    	
   		        if(mDeviceName != null){
		           if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
                   mDeviceName.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
		           }
   		        }
   		       
   		        if(mDeviceStatus != null){
                mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
                mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xfe));
   		        }
       	        
   	    	}else{
   	    		
       		        if(mDeviceName != null){
       			       if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
                       mDeviceName.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
       			       }
   		            }
   		            if(mDeviceStatus != null){
                    mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
                    mDeviceStatus.setTextColor(Color.rgb(0xa1, 0xa1, 0xa1));
   		            }
   	    		
   	    	}
   	    	
   	    	if(!isModelEnable()){
   	    		if(mDeviceStatus!=null){
                    mDeviceStatus.setText(getResources().getString(R.string.model_error));
                    mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
   	    		}
   	    	}
   	    	
   	    }else{
   	    	
   	    		 // Error state: the battery and Wi-Fi icons are hidden, and the name and error
   	    		 // text are set only when the title view exists, that is, in the full layout.
   	    		 if(mBattery != null){
   	    		   mBattery.setVisibility(View.INVISIBLE); 
   	    		 }
   	    		 if(mWifiSingal!=null){
   	    		 mWifiSingal.setVisibility(View.INVISIBLE); 
   	    		 }
   	    	
   	    	 if(mTitleDB != null){
   	    		    	            	
   	    		    if(mDeviceName != null){
   			       if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0){
                      mDeviceName.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
   			       }
		            }
   		            if(mDeviceStatus != null){
                    mDeviceStatus.setText(getResources().getString(R.string.string_pwd_error));
                    mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
   		            }
   		             	
	         }
   	    	
   	    }
   	    	
   	    	if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0 && mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false)){
   	    	    mNewsIcon.setVisibility(View.VISIBLE); 
   	    	  }else{
   	    	  mNewsIcon.setVisibility(View.INVISIBLE); 
   	    	 }
		}
    }


	/**
	 * Applies an MQTT status reply to the slot whose ID equals bellid. value is '&'-separated; the
	 * first element is skipped and each later one is "key@value". Example: "x&volt@75&wifi@60"
	 * stores voltage 75 and Wi-Fi 60. Header icons change only when that slot is selected.
	 */
	private void pareMqttDeviceInfo(String bellid, String value) {

		String[] sArray = value.split("&");
		int j = 0;
		int index = 0;

		if (utils.DEBUG) {
			Log.i(TAG, "pareMqttDeviceInfo value=" + value);
		}

		// The first slot whose non-empty ID equals bellid is used. Example: ID "B" in slots 1 and
		// 3 gives slot 1.
		for (j = 0; j < 4; j++) {
			String mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
			if (mTmpstr.length() > 0) {
				if (mTmpstr.equals(bellid)) {
					index = j;
					break;
				}
			}
		}

		// the doorbell id is not one of the stored doorbells
		if (j == 4) {
			return;
		}

		// "noclient" sets DOORBELL_PWD_ERROR false for the slot, which makes the header show the
		// password-error text.
		if (value.equals("noclient")) {

			NgnConfigurationEntry.DOORBELL_PWD_ERROR[index] = false;

		}

		if (sArray.length > 0) {

			// Starts at 1, so the first '&' element never counts as a setting. Items without an
			// '@' value are skipped.
			for (int i = 1; i < sArray.length; i++) {
				String[] sArraySub = sArray[i].split("@");
				if (sArraySub.length < 2) {
					continue;
				}
				// The try covers one item, so a bad number skips only that item and the loop
				// carries on.
				try {
					if (sArraySub[0].equals("volt")) {
						NgnConfigurationEntry.DOORBELL_VOLTAGE[index] = Integer.parseInt(sArraySub[1]);
					} else if (sArraySub[0].equals("wifi")) {
						NgnConfigurationEntry.DOORBELL_WIFI[index] = Integer.parseInt(sArraySub[1]);
					} else if (sArraySub[0].equals("numb")) {
						// nothing is stored for "numb"
					} else if (sArraySub[0].equals("pwd")) {
						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[index], sArraySub[1]);
					} else if (sArraySub[0].equals("tone")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("lang")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("almd")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[index],
								Integer.parseInt(sArraySub[1]));
					} else if (sArraySub[0].equals("altm")) {
						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[index], sArraySub[1]);
					} else if (sArraySub[0].equals("untm")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[index],
								Integer.parseInt(sArraySub[1]));
					} else if (sArraySub[0].equals("rcql")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("rctm")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("senti")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("swit")) {
						NgnConfigurationEntry.DOORBELL_SWITCH[index] = Integer.parseInt(sArraySub[1]);

					} else if (sArraySub[0].equals("subcam")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("mode")) {

						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[index], sArraySub[1]);
						// A model name containing "ewq" marks the doorbell as MQTT-based. That
						// flag then sends status, calls and deletes over MQTT instead of SIP
						// messages.
						if (sArraySub[1].contains("ewq")) {
							mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[index], true);
						} else {
							mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[index], false);
						}

					} else if (sArraySub[0].equals("video")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("domain")) {
						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[index], sArraySub[1]);

					} else if (sArraySub[0].equals("lkmd")) {
						// one digit per unlock method: remote, finger, card, face, key
						if (sArraySub[1] != null && sArraySub[1].length() >= 5) {
							// Example "12012": remote 1 at position 0, finger 2 at 1, card 0 at 2,
							// face 1 at 3, key 2 at 4. Each digit is stored only when it is 0–2; a
							// non-digit ends the item through the catch.
							int mKey = Integer.parseInt(sArraySub[1].substring(4, 5));
							if (mKey >= 0 && mKey <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index], mKey);
							}

							int mFace = Integer.parseInt(sArraySub[1].substring(3, 4));
							if (mFace >= 0 && mFace <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[index], mFace);
							}
							int mFinger = Integer.parseInt(sArraySub[1].substring(1, 2));
							if (mFinger >= 0 && mFinger <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[index], mFinger);
							}
							int mCard = Integer.parseInt(sArraySub[1].substring(2, 3));
							if (mCard >= 0 && mCard <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[index], mCard);
							}
							int mRemote = Integer.parseInt(sArraySub[1].substring(0, 1));
							if (mRemote >= 0 && mRemote <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[index], mRemote);
							}
						}
						mConfigurationService.putBoolean(NgnConfigurationEntry.NEW_APP_UNLOCK[index], true);
					} else if (sArraySub[0].equals("role")) {
						// A stored role of 3 (room extension) is never overwritten by the device's
						// role value.
						int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], 0);
						if (isadmin != 3) {
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], Integer.parseInt(sArraySub[1]));
						}
					} else if (sArraySub[0].equals("simi")) {
						mConfigurationService.putFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[index], Float.parseFloat(sArraySub[1]));
					}
				} catch (NumberFormatException e) {
					Log.w(TAG, "pareMqttDeviceInfo invalid value for " + sArraySub[0]);
				}
			}

			// One commit for all the puts of this reply.
			mConfigurationService.commit();
		}

		// The header's icons show the selected doorbell only.
		if (mWifiSingal != null && index == NgnConfigurationEntry.PHONE_SECLECT_DOORBELL) {
			// The icon is made visible only for values 1–99, but the band is still applied.
			// Example: 0 picks icon_4 and leaves visibility as it was; 100 hides the icon.
			int mwifi = NgnConfigurationEntry.DOORBELL_WIFI[index];
			if (mwifi > 0 && mwifi < 100) {
				mWifiSingal.setVisibility(View.VISIBLE);
			}

			if (mwifi <= 50) {
				mWifiSingal.setImageResource(R.drawable.wifi_icon_4);
			} else if (mwifi > 50 && mwifi <= 70) {
				mWifiSingal.setImageResource(R.drawable.wifi_icon_3);
			} else if (mwifi > 70 && mwifi <= 80) {
				mWifiSingal.setImageResource(R.drawable.wifi_icon_2);
			} else if (mwifi > 80 && mwifi < 100) {
				mWifiSingal.setImageResource(R.drawable.wifi_icon_1);
			} else {
				mWifiSingal.setVisibility(View.INVISIBLE);
			}

		}

		// The same voltage bands as showVoltageIcon, here in decimal. A voltage of 0 or less hides
		// the icon.
		if (mBattery != null && index == NgnConfigurationEntry.PHONE_SECLECT_DOORBELL) {
			int voltage = NgnConfigurationEntry.DOORBELL_VOLTAGE[index];
			if (voltage > 0) {
				mBattery.setVisibility(View.VISIBLE);
				if (voltage < 20) {
					mBattery.setImageResource(R.drawable.battery_1);
				} else if (voltage >= 20 && voltage < 40) {
					mBattery.setImageResource(R.drawable.battery_2);
				} else if (voltage >= 40 && voltage < 60) {
					mBattery.setImageResource(R.drawable.battery_3);
				} else if (voltage >= 60 && voltage < 80) {
					mBattery.setImageResource(R.drawable.battery_4);
				} else if (voltage >= 80) {
					mBattery.setImageResource(R.drawable.battery_5);
				}
			} else {
				mBattery.setVisibility(View.INVISIBLE);
			}
		}

		// The slot is marked online whenever a status reply for it arrives.
		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[index] = true;
		{
			if (index == NgnConfigurationEntry.PHONE_SECLECT_DOORBELL) {
				showRoleicons(index);
				if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[index]) {
					if (mDeviceName != null) {
						mDeviceName
								.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
										""));
					}

					if (mDeviceStatus != null) {
						mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
						mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xFE));
					}

				} else {
					//密码校验失败
					mWifiSingal.setVisibility(View.INVISIBLE);
					mBattery.setVisibility(View.INVISIBLE);
				}
			}

		}

	}


	/**
	 * Redraws the header for the current SIP registration state: connecting or terminating,
	 * registered, or neither. The device text follows the slot's error and online flags. It also
	 * clears the call throttle and ends with showVoltageIcon.
	 */
	private void updateView() {
		// Clearing the throttle here lets a registration change re-enable the call button before
		// the 3 s timer runs out.
		mreregister = false;

		boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService()
				.getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
		if (mPushIcon != null && !mshowpush) {
			mPushIcon.setVisibility(View.GONE);
		}

		// While SIP is connecting or terminating, the status line shows incall_connect_prompt in
		// white.
		if (mSipService.getRegistrationState() == NgnSipSession.ConnectionState.CONNECTING
				|| mSipService.getRegistrationState() == NgnSipSession.ConnectionState.TERMINATING) {
			if (mAppStatus != null) {
				mAppStatus.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
				mAppStatus.setText(R.string.incall_connect_prompt);
			}

			if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
				if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
					if (NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
						if (mDeviceName != null) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}

						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
							mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xFE));
						}

						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}

					} else {
						if (mDeviceName != null) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
							mDeviceStatus.setTextColor(Color.rgb(0xA1, 0xA1, 0xA1));
						}
						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}

				}

				if (mTitleDB != null) {
					mTitleDB.setVisibility(View.VISIBLE);
				}

				if (mTitleDB2 != null) {
					mTitleDB2.setVisibility(View.VISIBLE);
				}

				if (mDeviceStatus != null) {
					mDeviceStatus.setVisibility(View.VISIBLE);
				}

				if (mDeviceName != null) {
					mDeviceName.setVisibility(View.VISIBLE);
				}

				// Hidden here, then shown again by showVoltageIcon at the end if the slot is
				// online with usable values.
				if (mBattery != null) {
					mBattery.setVisibility(View.INVISIBLE);
				}

				if (mWifiSingal != null) {
					mWifiSingal.setVisibility(View.INVISIBLE);
				}

				if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
					if (mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
							false)) {
						mNewsIcon.setVisibility(View.VISIBLE);
					} else {
						mNewsIcon.setVisibility(View.INVISIBLE);
					}

				}

			}

		} else if (mSipService.isRegistered()) {
			// Registered: the status line shows the app name, and the role icons are redrawn
			// below.
			if (mAppStatus != null) {
				mAppStatus.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
				mAppStatus.setText(R.string.app_name);
			}

			if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
				if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
					if (NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}

						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
							mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xFE));
						}

						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}

					} else {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
							mDeviceStatus.setTextColor(Color.rgb(0xA1, 0xA1, 0xA1));
						}
						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}

				} else {

					if (mBattery != null) {
						mBattery.setVisibility(View.INVISIBLE);
					}

					if (mWifiSingal != null) {
						mWifiSingal.setVisibility(View.INVISIBLE);
					}

					if (mTitleDB != null) {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.string_pwd_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}

				}

				// Only the registered state redraws the role icons; the connecting and offline
				// states leave them as they were.
				showRoleicons(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
				if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
					if (mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
							false)) {
						mNewsIcon.setVisibility(View.VISIBLE);
					} else {
						mNewsIcon.setVisibility(View.INVISIBLE);
					}

				}

			}

		} else {
			// Not registered and not connecting: the status line shows the no-network text in
			// grey, and the device text still follows the cached flags.
			if (mAppStatus != null) {
				mAppStatus.setTextColor(Color.rgb(0xA1, 0xA1, 0xA1));
				mAppStatus.setText(R.string.string_toast_no_network);
			}

			if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
				if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
					if (NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}

						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
							mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xFE));
						}

						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					} else {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
							mDeviceStatus.setTextColor(Color.rgb(0xA1, 0xA1, 0xA1));
						}
						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}

				} else {

					if (mBattery != null) {
						mBattery.setVisibility(View.INVISIBLE);
					}

					if (mWifiSingal != null) {
						mWifiSingal.setVisibility(View.INVISIBLE);
					}

					if (mTitleDB != null) {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.string_pwd_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}
				}

				if (mTitleDB != null) {
					mTitleDB.setVisibility(View.VISIBLE);
				}

				if (mTitleDB2 != null) {
					mTitleDB2.setVisibility(View.VISIBLE);
				}

				if (mDeviceStatus != null) {
					mDeviceStatus.setVisibility(View.VISIBLE);
				}

				if (mDeviceName != null) {
					mDeviceName.setVisibility(View.VISIBLE);
				}

				if (mBattery != null) {
					mBattery.setVisibility(View.INVISIBLE);
				}

				if (mWifiSingal != null) {
					mWifiSingal.setVisibility(View.INVISIBLE);
				}

				if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
					if (mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
							false)) {
						mNewsIcon.setVisibility(View.VISIBLE);
					} else {
						mNewsIcon.setVisibility(View.INVISIBLE);
					}
				}

			}

		}

		// Runs in every state and therefore has the last word on the battery, Wi-Fi and
		// do-not-disturb icons.
		showVoltageIcon();
	}


    /**
     * Applies the role table (0 none, 1 admin, 2 user, 3 room extension) to the role row,
     * extension and unlock icons for slot index. It does nothing while any of the three views is
     * missing, as in the empty layout.
     */
    private void showRoleicons(int index){
        if(mlyrole == null || mExtension == null || mUnlock == null){
            return;
        }
        int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index],0);
        if(isadmin == 0){
            mlyrole.setVisibility(View.INVISIBLE);
            mExtension.setVisibility(View.GONE);
            mUnlock.setVisibility(View.GONE);
        }else if(isadmin == 1){
            //admin
            mlyrole.setVisibility(View.VISIBLE);
            mTitlerole.setText(getResources().getString(R.string.administrator));
            int rstKey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index],2);
            if(rstKey == 2){
                mExtension.setVisibility(View.GONE);
                mUnlock.setVisibility(View.GONE);
            }else{
                mExtension.setVisibility(View.VISIBLE);
                mUnlock.setVisibility(View.VISIBLE);
            }

        }else if(isadmin == 2){
            //user
            mlyrole.setVisibility(View.VISIBLE);
            int rstKey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index],2);
            if(rstKey == 2){
                mExtension.setVisibility(View.GONE);
                mUnlock.setVisibility(View.GONE);
            }else{
                mExtension.setVisibility(View.VISIBLE);
                mUnlock.setVisibility(View.VISIBLE);
            }
            mTitlerole.setText(getResources().getString(R.string.user));

        }else if(isadmin == 3){
            //roomid
            mlyrole.setVisibility(View.VISIBLE);
            mExtension.setVisibility(View.GONE);
            mUnlock.setVisibility(View.VISIBLE);
            String roomid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[index], "");
            mTitlerole.setText(roomid+" "+getResources().getString(R.string.extension_number));
        }
        showRoleCaptions();
    }

    /** The caption under each role icon (the view after it in its column) shows with the icon. */
    private void showRoleCaptions() {
        // Both icons must be non-null, which every caller checks first. Each caption copies
        // VISIBLE, INVISIBLE or GONE exactly, so a GONE icon also takes away its caption's space.
        for (View icon : new View[] { mExtension, mUnlock }) {
            ((ViewGroup) icon.getParent()).getChildAt(1).setVisibility(icon.getVisibility());
        }
    }


    /**
     * 登录处理
     */
    private void onLoginClick() {
        // Registers with SIP only when a network is available; otherwise it shows the
        // not-registered toast.
        if (!Tools.isNetworkAvailable(this)) {
            toastShow(getString(R.string.string_toast_no_register));
        } else {
            mSipService.register(this);
        }
    }


    /**
     * 注销登录
     */
    private void onLogoutClick() {
        // Unregisters only when currently registered.
        if (mSipService.isRegistered()) {
            mSipService.unRegister();
        }
    }


    /**
     * 关于
     */
    private void onAboutClick() {
        // Opens the About screen.
        mScreenService.show(DoorbellScreenAbout.class);
    }


    /**
     * 设置
     */
    private void onSettingClick() {

    }


    /**
     * 拨号
     */
    private void onDailClick() {
        // Opens the dialer screen.
        mScreenService.show(DoorbellScreenDialer.class);
    }


    /**
     * 视频通话
     */
    private void onOpenVideoClick() {
        // Goes through the same checks and throttle as every other network call.
        startCallNetwork();
    }


    /**
     * Event touch the Histroy icon
     */
    private void onHistroyClick() {
        // Opens the tabbed history screen.
        mScreenService.show(DoorbellScreenTabHistory.class);
    }


    // Starts a network call; when the doorbell has several cameras, lets the user pick one first
    public void selectcamcall() {
        // With no selection the call is still attempted, and startCallNetwork then shows the "add
        // doorbell first" toast.
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL < 0){
            startCallNetwork();
            return;
        }
        // After the user ticked "don't ask" in the dialog, camera 0 is dialed directly.
        boolean enableview = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false);
        if(utils.DEBUG) Log.i(TAG,"selectcamcall enableview=" + enableview);
        if(enableview){
            NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 0;
            startCallNetwork();
            return;
        }
        // With one camera, or none stored (default 1), camera 0 is dialed without asking.
        int num = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],1);
        if(utils.DEBUG) Log.i(TAG,"selectcamcall num=" + num);
        if(num <= 1){
            //单门口机
            NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 0;
            startCallNetwork();
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置它的ContentView
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dlg_device_select);
        dialog.show();
        RelativeLayout mDlgly1 = (RelativeLayout) dialog.findViewById(R.id.ly_item1);
        RelativeLayout mDlgly2 = (RelativeLayout) dialog.findViewById(R.id.ly_item2);
        RelativeLayout mDlgly3 = (RelativeLayout) dialog.findViewById(R.id.ly_item3);
        RelativeLayout mDlgly4 = (RelativeLayout) dialog.findViewById(R.id.ly_item4);
        RelativeLayout mDlgly5 = (RelativeLayout) dialog.findViewById(R.id.ly_item5);
        RelativeLayout mDlgly6 = (RelativeLayout) dialog.findViewById(R.id.ly_item6);
        RelativeLayout mDlgly7 = (RelativeLayout) dialog.findViewById(R.id.ly_item7);
        RelativeLayout mDlgly8 = (RelativeLayout) dialog.findViewById(R.id.ly_item8);
        // Rows beyond the camera count are hidden. Example: num = 3 keeps rows 1–3 and hides rows
        // 4–8.
        if(num < 2){
            mDlgly2.setVisibility(View.GONE);
        }
        if(num < 3){
            mDlgly3.setVisibility(View.GONE);
        }
        if(num < 4){
            mDlgly4.setVisibility(View.GONE);
        }
        if(num < 5){
            mDlgly5.setVisibility(View.GONE);
        }
        if(num < 6){
            mDlgly6.setVisibility(View.GONE);
        }
        if(num < 7){
            mDlgly7.setVisibility(View.GONE);
        }
        if(num < 8){
            mDlgly8.setVisibility(View.GONE);
        }

        // view tip
        CheckBox mCbDate = (CheckBox) dialog.findViewById(R.id.show_advanced_options);
        // Ticking the box saves DEFAULT_VIEW_CAMERA_TIP at once, so later calls skip the dialog
        // and go to camera 0.
        mCbDate.setChecked(enableview);
        android.widget.CheckBox.OnCheckedChangeListener cbDate_OnCheckedChangeListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],isChecked);
                mConfigurationService.commit();
            }
        };
        mCbDate.setOnCheckedChangeListener(cbDate_OnCheckedChangeListener);

        mDlgly1.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Row k selects camera k − 1 through DOORBELL_SWITCH. startCallNetwork reads it
                // and appends "_k−1" to the capture name when it is above 0.
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 0;
                startCallNetwork();
            }
        });
        mDlgly2.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 1;
                startCallNetwork();
            }
        });
        mDlgly3.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 2;
                startCallNetwork();
            }
        });
        mDlgly4.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 3;
                startCallNetwork();
            }
        });
        mDlgly5.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 4;
                startCallNetwork();
            }
        });
        mDlgly6.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 5;
                startCallNetwork();
            }
        });
        mDlgly7.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 6;
                startCallNetwork();
            }
        });
        mDlgly8.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = 7;
                startCallNetwork();
            }
        });
    }


    /**
     * Starts a network call for the selected doorbell.
     */
    public void openvideolayoutlistener(View view) {
        startCallNetwork();
    }


    /**
     * Opens the visitor media folder.
     */
    public void visitorrecordlayoutlistener(View view) {
        onVistorHistoryClick();
    }


    public void doorbellsetlayoutlistener(View view) {
        // Opens device settings for the selected slot's doorbell ID, or asks the user to add a
        // doorbell first.
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
            toastShow(getString(R.string.string_add_doorbell_first));
        }else {
            int index = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
            if(index >= 0){
                mScreenService.show(DoorbellScreenDevice.class,null,mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[index], ""));
            }
        }
    }


    public void aboutlayoutlistener(View view) {
        // Opens the About screen.
        mScreenService.show(DoorbellScreenAbout.class);
    }


    public void addlayoutlistener(View view) {
        // Opens the guide screen for adding a doorbell.
        mScreenService.show(DoorbellScreenGuide.class);
    }


    // 系统设置布局监听
    public void sysSettingslayoutlistener(View view) {

    }


    public void homelayoutlistener(View view) {
    }


    public void sysHistorylayoutlistener(View view) {
        // Opens the tabbed history screen.
        mScreenService.show(DoorbellScreenTabHistory.class);
    }


    public void sysVideoslayoutlistener(View view) {
        // With unseen visitor events (VisitorNews > 0), the selected doorbell's press-doorbell
        // folder opens in video mode; otherwise its picture folder opens. With no doorbell
        // selected, the history detail screen opens instead.
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >=0
                && mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "").length() > 0){
            String bellname = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
            String path;
            if(NgnConfigurationEntry.VisitorNews>0){
                path = DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR + File.separator +bellname;
                NgnConfigurationEntry.FOLDER_SHOW_PICTURE = false;
            }else {
                path = DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR + File.separator + bellname;
                NgnConfigurationEntry.FOLDER_SHOW_PICTURE = true;
            }
            mScreenService.show(DocumentActivity.class,null,path);
        }else {
            mScreenService.show(DoorbellScreenHistoryDetail.class);
        }
    }

    // 系统关于布局监听
    public void sysAboutlayoutlistener(View view) {
        // Opens the About screen.
        mScreenService.show(DoorbellScreenAbout.class);
    }


    // 判断手机中是否安装sim卡
    public boolean isCanUseSim() {
        // True only when the SIM state is READY; any exception gives false.
        boolean flag = false;
        try {
            TelephonyManager mTm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            flag = TelephonyManager.SIM_STATE_READY == mTm.getSimState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }



    public void doorbellsettinglayoutlistener(View view) {
        // Forwards to onSettingClick.
        onSettingClick();
    }


    public void historylayoutlistener(View view) {
        // Forwards to onHistroyClick.
        onHistroyClick();
    }


    public void diallayoutlistener(View view) {
        // Starts a network call.
        startCallNetwork();
    }


    private void onCallMasterClick() {
        // Tries a LAN call first; see startCall.
        startCall();
    }


    /**
     * 退出
     */
    private void onExitClick() {
        // Asks for confirmation. OK unregisters SIP if registered and asks the main activity to
        // exit the app; Cancel only closes the dialog.
        final AlertDialog dialog = CustomDialog.create(this,
                R.drawable.exit, null,
                getResources().getString(R.string.text_exit_ask),
                getResources().getString(R.string.text_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mSipService.isRegistered()) {
                            mSipService.unRegister();
                        }
                        // Assumes the engine's main activity is a DoorbellMain.
                        DoorbellMain doorbellMain = (DoorbellMain) getEngine().getMainActivity();
                        doorbellMain.exit();
                    }
                },
                getResources().getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        dialog.show();
    }


    @Override
    public void onClick(View v) {
        // Dispatches header clicks. The four title and status views all lead to the status refresh
        // in onSubTitleClick.
        switch (v.getId()) {
            case R.id.screen_home_texttitle1:
            case R.id.screen_home_devicestatus:
            case R.id.screen_home_texttitle2:
            case R.id.screen_home_devicename:
                onSubTitleClick();
                break;
            case R.id.img_home_battery:
                onBatteryClick();
                break;
            case R.id.img_home_wifi:
                onWifiClick();
                break;
            case R.id.img_home_share:
                onBellShareClick();
                break;
            case R.id.img_home_extension:
                onBellExtensionClick();
                break;
            case R.id.img_home_unlock:
                onBellAccessControlClick();
                break;
            case R.id.img_home_set:
                onBellItemClick();
                break;
            case R.id.img_home_no_disturb:
                onDisturbClick();
                break;
            case R.id.screen_home_logo:
                onLogoClick();
                break;
            case R.id.community_expand_menu_share:
                mScreenService.show(DoorbellScreenAbout.class);
                break;
            default:
                break;
        }
    }


    private void onBellShareClick() {
        // The share, extension and access-control screens get the slot index as a string, not the
        // doorbell ID.
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >=0){
            mScreenService.show(DoorbellScreenQRCreate.class,null,String.valueOf(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL));
        }
    }

    private void onBellExtensionClick() {
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >=0){
            mScreenService.show(DoorbellScreenBranch.class,null,String.valueOf(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL));
        }
    }

    private void onBellAccessControlClick() {
        if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >=0){
            mScreenService.show(DoorbellScreenAccessControl.class,null,String.valueOf(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL));
        }
    }


    /**
     * A manual status refresh, only with network and SIP registration. MQTT doorbells publish a
     * status request; others send "wifis:2" and arm the 15 s settings timeout (message 10).
     */
    private void onSubTitleClick(){
        if(networkConnectedPrompt()&&registeredPrompt()){
            boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],false);
            if(rtn){
                mDeviceStatus.setText(getResources().getString(R.string.text_device_connecting));
                mDeviceStatus.setTextColor(Color.rgb(161,161,161));
                getStatusByMqtt();
            }else{
                doGetDeviceInfo(2);
                mHandler.removeMessages(10);
                mHandler.sendEmptyMessageDelayed(10,15000);
            }
        }
    }


    private void getStatusByMqtt(){
        // Publishes a status request only when the MQTT client exists and is connected; otherwise
        // nothing is sent and the status text is left unchanged.
        MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
        if(mMqttclient != null){
            if(mMqttclient.isConnected()){
                try {
                    String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
                    String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
                    // Topic "set/<doorbell id>/<own id>/statusreq", with getModelinfo as the
                    // payload, at QoS 0 and not retained.
                    String topic = "set/"+toid+"/"+nativeid+"/statusreq";
                    DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
                    byte[] message = getModelinfo().getBytes();
                    mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Asks the selected doorbell for its status. flag goes into the "wifis:<flag>:" request. It
     * returns true only when a SIP request was sent, which is what the first-refresh and
     * normal-refresh flags rely on.
     */
    private boolean doGetDeviceInfo(int flag){
        boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],false);
        // MQTT doorbells publish only for flag 1, and they always return false, so their refresh
        // flags are never set here.
        if(rtn){
            if(flag==1){
                getStatusByMqtt();
            }
            return false;
        }
        if(mSipService.isRegistered()
                && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0
                && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL < 4){
            String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
            String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
            String action = "wifis:";
            // Example: flag 1 by an admin on a "Pixel 7" sends "wifis:1:adm#Pixel 7".
            if(flag == 0){
                action += "0";
            }else if(flag == 1){
                action += "1";
            }else if(flag == 2){
                action += "2";
            }else if(flag == 3){
                action += "3";
            }
            action += ":"+getModelinfo();
            // The request is sent through NativeService.sendDoorBellAction, and the status text then
            // shows "connecting".
            NativeService.sendDoorBellAction(this, nativeid,toid, action);
            mDeviceStatus.setText(getResources().getString(R.string.text_device_connecting));
            mDeviceStatus.setTextColor(Color.rgb(161,161,161));
            return true;
        }
        return false;
    }

    /**
     * Returns "<room>#<Build.MODEL>". The room is "adm" unless the role is 3; then it is the
     * stored room, for example "0302#Pixel 7".
     */
    private String getModelinfo(){
        String modem = Build.MODEL;
        String room = "adm";
        int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],0);
        if(isadmin == 3){
            //roomid
            room = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
        }
        modem = room+ "#" +modem;
        return modem;
    }


    private void onBellDelClick() {
        // With a doorbell selected, the confirmation dialog is shown; the actual delete starts
        // only from its OK button.
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
            toastShow(getString(R.string.string_add_doorbell_first));
        } else {
            int index = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
            showDeleteDia();
        }
    }

	
	/**
	 * Picks how to delete the selected doorbell. A room extension (12-character ID and role 3) is
	 * removed through HTTP; an online doorbell is asked directly over MQTT or SIP; an offline one
	 * is removed on the server. Each success path ends with message 9, which removes the slot
	 * locally.
	 */
	private void doDeleteDoorbell()
	{
		if(PHONE_SECLECT_DOORBELL >= 0){
			String mstr = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
			int role = mConfigurationService.getInt(DEFAULT_DOORBELL_ROLE[PHONE_SECLECT_DOORBELL], 0);
			if(mstr != null && mstr.length() == 12 && role == 3){
				deleteRoomitem();
			}else if(DEFAULT_DOORBELL_ONLINE[PHONE_SECLECT_DOORBELL]){
				delrsq = true;
				String nativeid = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
				String action = "deldb:0";
				boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[PHONE_SECLECT_DOORBELL], false);
				if(rtn){
					setDeleteDeviceByMqtt(toid);
				}else{
					NativeService.sendDoorBellAction( DoorbellScreenHome.this, nativeid, toid, action);
				}
			}else{
				DeleteDoorBellRequireServer();
			}
		}
	}

	
	/**
	 * Publishes "set/<id>/<own id>/deldbreq" with DEFAULT_DOMAIN as the payload. When MQTT is not
	 * connected nothing is sent, and the 15 s delete timeout reports the failure.
	 */
	private void setDeleteDeviceByMqtt(String id){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected()){
			try{
				//set/deviceid/nativeid/action
				String nativeid = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
				String topic = "set/" + id + "/" + nativeid + "/deldbreq";
				DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
				String strmsg = DEFAULT_DOMAIN;
				byte[] message = strmsg.getBytes();
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			}catch (MqttException e){
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Posts the device ID, room and own SIP identity to roombranchdel.jsp. Success cancels the
	 * spinner, drops the timeout and sends message 9. Failure only cancels the spinner; message 8
	 * stays queued and shows the timeout toast later.
	 */
	public void deleteRoomitem()
	{   
		RequestParams params = new RequestParams();
		String strroom = mConfigurationService.getString(DEFAULT_DOORBELL_ROOM[PHONE_SECLECT_DOORBELL], "");
		String username = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
		String branchid = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
		params.addQueryStringParameter("device", username);
		params.addQueryStringParameter("room", strroom);
		params.addQueryStringParameter("branch", branchid);
		
		HttpUtils http = new HttpUtils();
		
		http.send(HttpRequest.HttpMethod.POST,
			"http://"+ REGISTER_SERVER_DOMAIN + ":8080/unlock/roombranchdel.jsp",
			params,
			new RequestCallBack<String>(){
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) 
				{
					if(pBar!=null)
					{
						pBar.cancel();
					}
					if(utils.DEBUG)
						Log.i(TAG, "roombranchdel success:" + responseInfo.result);
					mHandler.removeMessages(8);
					mHandler.removeMessages(9);
					mHandler.sendEmptyMessage(9);
				}

				@Override
				public void onFailure(HttpException error, String msg) 
				{   
					if(pBar!=null)
					{
						pBar.cancel();
					}
					if(utils.DEBUG) Log.i(TAG, "roombranchdel failure");
				}
		});
	}

	
	/**
	 * Posts the doorbell ID and "sip:<impi>@<realm>" to deldb.jsp. Success drops the timeout and
	 * sends message 9; failure is left for the timeout to report.
	 */
	private void DeleteDoorBellRequireServer()
	{
		RequestParams params = new RequestParams();
		String username = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
		String id = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
		String domain = mConfigurationService.getString(NETWORK_REALM, DEFAULT_NETWORK_REALM);
		params.addQueryStringParameter("username", username);
		params.addQueryStringParameter("value", "sip:" +id+"@" + domain);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				"http://"+ REGISTER_SERVER_DOMAIN + ":8080/register/deldb.jsp",
				params,
				new RequestCallBack<String>(){

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) 
					{
						pBar.cancel();
						mHandler.removeMessages(8);
						mHandler.removeMessages(9);
						mHandler.sendEmptyMessage(9);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						
					}
				});
	}

	
	/**
	 * Clears every stored setting of the selected slot back to its default, moves the selection to
	 * a remaining doorbell, marks bell names for upload, and deletes the slot's local picture and
	 * recording folders.
	 */
	private void doDeleteInArray()
	{
		if(PHONE_SECLECT_DOORBELL >= 0){
			int i = PHONE_SECLECT_DOORBELL;
			
			// The ID is read before it is cleared, because the folders to delete are named after
			// it.
			String rawid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[i], "");
			
			mConfigurationService.putString(DEFAULT_DOORBELL_ID[i], "");
			mConfigurationService.putString(DEFAULT_DOORBELL_DOMAIN[i], DEFAULT_DOMAIN);
			mConfigurationService.putString(DEFAULT_DOORBELL_PWD[i], "");
			mConfigurationService.putString(DEFAULT_DOORBELL_NAME[i], "");
			mConfigurationService.putString(DEFAULT_DOORBELL_MODEL[i], "");
			mConfigurationService.putInt(DEFAULT_DOORBELL_OPENVIDEO[i], 1);
			mConfigurationService.putInt(DEFAULT_DOORBELL_SENSITIVITY[i], 1);
			mConfigurationService.putInt(DEFAULT_CAMERA_NUM[i], 1);
			mConfigurationService.putBoolean(DEFAULT_VIEW_CAMERA_TIP[i], false);
			mConfigurationService.putInt(DEFAULT_DOORBELL_RECORDTIME[i], 0);
			mConfigurationService.putInt(DEFAULT_DOORBELL_RECORDQUALITY[i], 0);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_UNLOCKPWD[i], false);
			mConfigurationService.putBoolean(DEFAULT_PIR_ALARM[i], true);
			mConfigurationService.putInt(DEFAULT_DOORBELL_UNLOCKDELAY[i], 1);
			mConfigurationService.putInt(DEFAULT_DOORBELL_LANGUAGE[i], 0);
			mConfigurationService.putInt(DEFAULT_ALARM_MODE[i], 1);
			mConfigurationService.putInt(DEFAULT_CALL_WAITTIME[i], 1);
			mConfigurationService.putString(DEFAULT_ALARM_TIME_SWITCH[i], "1#");
			mConfigurationService.putString(DOORBELL_LAST_PREVIEW[i], "");
			mConfigurationService.putInt(DEFAULT_DOORBELL_TONE[i], 5);
			mConfigurationService.putString(DEFAULT_DOORBELL_QRCHECK[i], "");
			mConfigurationService.putString(DEFAULT_DOORBELL_ROOM[i], "");
			mConfigurationService.putInt(DEFAULT_DOORBELL_ROLE[i], 0);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_SPEED[i], true);
			mConfigurationService.putBoolean(DEFAULT_UPDATE_FLAG[i], false);
			mConfigurationService.putInt(DEFAULT_DOORBELL_REMOTE[i], 1);
			mConfigurationService.putInt(DEFAULT_DOORBELL_KEY[i], 2);
			mConfigurationService.putInt(DEFAULT_DOORBELL_FACE[i], 2);
			mConfigurationService.putInt(DEFAULT_DOORBELL_FINGER[i], 2);
			mConfigurationService.putInt(DEFAULT_DOORBELL_CARD[i], 2);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_MQTT[i], false);
			mConfigurationService.putBoolean(NEW_APP_UNLOCK[i], false);
			mConfigurationService.putBoolean(DEVICE_TENDA_ROUTER[i], false);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_MONITOR[i], true);
			mConfigurationService.putString(DOORBELL_UNLOCK_PWD[i], "");
			mConfigurationService.commit();
			
			// Lets the branch screen rewrite its room list for this slot, now that the slot is
			// empty.
			DoorbellScreenBranch.saveDeviceRooms(i);
			
			// select the nearest lower slot that still holds a doorbell
			while(PHONE_SECLECT_DOORBELL >= 0){
				// Steps down to the nearest lower slot with an ID. Example: deleting slot 2 with
				// slots 0 and 3 used ends on slot 0. Starting at 0, the value reaches −1 and the
				// loop ends.
				PHONE_SECLECT_DOORBELL--;
				if(PHONE_SECLECT_DOORBELL >= 0){
					String mTmpstr = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
					if(mTmpstr.length() > 0){
						break;
					}
				}
			}
			
			// otherwise fall back to the first used slot
			if(PHONE_SECLECT_DOORBELL < 0){
				// Nothing below: the first used slot is taken. Example: deleting slot 0 with only
				// slot 2 left selects 2; with no slots left the selection stays −1.
				for(int j = 0; j < 4; j++){
					String mTmpstr = mConfigurationService.getString(DEFAULT_DOORBELL_ID[j], "");
					if(mTmpstr.length() > 0){
						PHONE_SECLECT_DOORBELL = j;
						break;
					}
				}
			}
			// The new selection is persisted, and UPDATE_BELL_NAMES makes the next onResume upload
			// the shorter bell list.
			mConfigurationService.putInt(DEFAULT_SELECT_DOORBELL, PHONE_SECLECT_DOORBELL);
			mConfigurationService.putBoolean(UPDATE_BELL_NAMES, true);
			mConfigurationService.commit();
			deleteBellPictureFiles(rawid);
			deleteBellVideoFiles(rawid);
		}
	}

	
	/**
	 * Deletes <external>/DoorBell/VisitPicture/<bellid> with its contents. Subfolders go through
	 * deleteSDCardFolder; nothing happens when the path is not a directory.
	 */
	private void deleteBellPictureFiles(String bellid) {
		String fileName = Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell"+File.separator+"VisitPicture"+File.separator+bellid;
		File file  = new File(fileName);
		File to = new File(file.getAbsolutePath());
		if (to.isDirectory()) {
			String[] children = to.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(to, children[i]);
				if (temp.isDirectory()) {
					deleteSDCardFolder(temp);
				} else {
					boolean b = temp.delete();
					if (b == false) {
						Log.d("deleteSDCardFolder", "DELETE FAIL");
					}
				}
			}
			to.delete();
		}
	}

	
	/**
	 * Same as deleteBellPictureFiles for the VisitRecord folder of the doorbell.
	 */
	private void deleteBellVideoFiles(String bellid) {
		String fileName = Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell"+File.separator+"VisitRecord"+File.separator+bellid;
		File file  = new File(fileName);
		File to = new File(file.getAbsolutePath());
		if (to.isDirectory()) {
			String[] children = to.list();
			for (int i = 0; i < children.length; i++) {
				File temp = new File(to, children[i]);
				if (temp.isDirectory()) {
					deleteSDCardFolder(temp);
				} else {
					
					boolean b = temp.delete();
					if (b == false) {
						Log.d("deleteSDCardFolder", "DELETE FAIL");
					}
				}
			}
			to.delete();
		}
	}

	
	/**
	 * Deletes depth-first: files are deleted and subfolders recursed into, then the folder itself
	 * goes. A failed file delete is logged and the rest continue.
	 */
	public void deleteSDCardFolder(File dir) {
		File to = new File(dir.getAbsolutePath());

		dir.renameTo(to);

		if (to.isDirectory()) {
			String[] children = to.list();

			for (int i = 0; i < children.length; i++) {
				File temp = new File(to, children[i]);

				if (temp.isDirectory()) {
					deleteSDCardFolder(temp);
				} else {
					boolean b = temp.delete();
					if (b == false) {
						Log.d("deleteSDCardFolder", "DELETE FAIL");
					}
				}
			}
			to.delete();
		}
	}

	
	/**
	 * The order of the OK handler matters: the request goes out first, then the 15 s timeout
	 * (message 8) is armed and the spinner is shown. The response handlers remove the timeout and
	 * cancel whichever spinner is current.
	 */
	private void showDeleteDia()
	{
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenHome.this);
		builder.setTitle(getResources().getString(R.string.text_delete_doorbell));
		builder.setMessage(getResources().getString(R.string.text_delete_device_ask));
		builder.setPositiveButton(getResources().getString(R.string.text_ok),
			new android.content.DialogInterface.OnClickListener(){
				@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doDeleteDoorbell();
						mHandler.removeMessages(8);
						mHandler.sendEmptyMessageDelayed(8,15 * 1000);
						pBar = new ProgressDialog(DoorbellScreenHome.this);
						pBar.setMessage(getString(R.string.string_changing_wait));
						pBar.setCancelable(false);
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pBar.show();
					}
			});
		builder.setNegativeButton(getResources().getString(R.string.text_cancel), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	
	private void onBellItemClick(){
		// Opens device settings with the selected doorbell's ID, or asks the user to add a
		// doorbell first.
		if(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1){
			toastShow(getString(R.string.string_add_doorbell_first));
		}else{
			int index = PHONE_SECLECT_DOORBELL;
			if(index >= 0){
				mScreenService.show(DoorbellScreenDevice.class, null,
					mConfigurationService.getString(DEFAULT_DOORBELL_ID[index], ""));
			}
		}
	}

	
	/**
	 * Sends "sttmdur:<value>" over SIP and sets alarmtimersq, so the "tmdursp" answer or a send
	 * failure gets handled.
	 */
	private void doSetTimeDuration(String value){
		alarmtimersq = true;
		String nativeid = mConfigurationService.getString(IDENTITY_IMPI, DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[PHONE_SECLECT_DOORBELL], "");
		String action = "sttmdur:" + value;
		NativeService.sendDoorBellAction( DoorbellScreenHome.this, nativeid, toid, action);
	}

	
	/**
	 * Toggles motion detection: a stored "2#" sends "1#", and any other value sends "2#". It arms
	 * the 15 s settings timeout and shows a spinner until the answer or the timeout.
	 */
	private void onPirClick(){
		if(PHONE_SECLECT_DOORBELL >= 0){
			String value = mConfigurationService.getString(DEFAULT_ALARM_TIME_SWITCH[PHONE_SECLECT_DOORBELL], "1#");
			if(value.equals("2#")){
				mSetAlarmValue = "1#";
			}else{
				mSetAlarmValue = "2#";
			}
			doSetTimeDuration(mSetAlarmValue);
			
			mHandler.removeMessages(10);
			mHandler.sendEmptyMessageDelayed(10,15 * 1000);
			
			pBar = new ProgressDialog(this);
			pBar.setMessage(getString(R.string.text_please_wait));
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();
		}
	}

	
	/**
	 * Toggles do-not-disturb for the selected slot and sets DEFAULT_PIR_ALARM to the opposite.
	 * Example: turning it on stores true and false. The icon and toast follow the new state.
	 */
	private void onDisturbClick(){
		if(PHONE_SECLECT_DOORBELL >= 0){
			boolean valid = mConfigurationService.getBoolean(DEFAULT_NO_DISTURB[PHONE_SECLECT_DOORBELL], false);
			if(valid)
				valid = false;
			else
				valid = true;
			mConfigurationService.putBoolean(DEFAULT_NO_DISTURB[PHONE_SECLECT_DOORBELL], valid);
			mConfigurationService.putBoolean(DEFAULT_PIR_ALARM[PHONE_SECLECT_DOORBELL], !valid?true:false);
			if (!mConfigurationService.commit() && utils.DEBUG){
				Log.e(TAG, "Failed to Commit() configuration");
			}
			if(valid)
			{
				mNoDisturb.setImageResource(R.drawable.home_doorbell_invalid);
				toastShow(getString(R.string.about_disturb) + getString(R.string.text_aleardy_open));
			}
			else
			{
				mNoDisturb.setImageResource(R.drawable.home_doorbell_valid);
				toastShow(getString(R.string.about_disturb) + getString(R.string.text_aleardy_close));
			}
		}
	}


    // 点击电池状态按钮 响应处理
    private void onBatteryClick() {
        // Offline doorbells give an offline toast. Otherwise the cached voltage is shown with a
        // percent sign, or a "no voltage" toast when it is 0 or less.
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
            if ((NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0)
                    && (!NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL])) {
                String pName = mConfigurationService.getString(
                        NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
                toastShow(pName + " " + getResources().getString(R.string.text_info_outline));
            } else {
                if (NgnConfigurationEntry.DOORBELL_VOLTAGE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] > 0) {
                    toastShow(getResources().getString(R.string.doorbell_voltage)
                            + ":"
                            + String.valueOf(NgnConfigurationEntry.DOORBELL_VOLTAGE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL])
                            + "%");
                } else {
                    toastShow(getResources().getString(R.string.doorbell_no_voltage));
                }
            }
        }
    }
// onBatteryClick

    // 点击Wi-Fi状态按钮 响应处理
    private void onWifiClick() {
        // Offline doorbells give an offline toast. Otherwise the cached Wi-Fi value is named:
        // below 50 good, 50–69 normal, 70–89 serious, anything else none. Example: 75 says serious
        // while the icon shows wifi_icon_2.
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
            if ((NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0)
                    && (!NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL])) {
                String pName = mConfigurationService.getString(
                        NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
                toastShow(pName + " " + getResources().getString(R.string.text_info_outline));
            } else {
                int mwifi = NgnConfigurationEntry.DOORBELL_WIFI[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL];
                if (mwifi < 50) {
                    toastShow(getResources().getString(R.string.wifi_singal_state)
                            + getResources().getString(R.string.text_wifi_net_good));
                } else if (mwifi >= 50 && mwifi < 70) {
                    toastShow(getResources().getString(R.string.wifi_singal_state)
                            + getResources().getString(R.string.text_wifi_net_normal));
                } else if (mwifi >= 70 && mwifi < 90) {
                    toastShow(getResources().getString(R.string.wifi_singal_state)
                            + getResources().getString(R.string.text_wifi_net_serious));
                } else {
                    toastShow(getResources().getString(R.string.wifi_singal_none));
                }
            }
        }
    }
// onWifiClick

    private void onLogoClick() {
        //添加点击LOGO事件
        if (mSipService.isRegistered()) {
            toastShow(getString(R.string.text_phone_online));
        } else {
            toastShow(getString(R.string.text_phone_offline));
        }
    }


    // 点击 点击访客按钮 响应处理
    private void onVistorHistoryClick() {
        // Opens the press-doorbell folder itself, for all doorbells rather than one.
        mScreenService.show(DocumentActivity.class, null, DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR);
    }


    // 点击 发送信息按钮 响应处理
    private boolean sendMessage() {
        // Sends the SIP text "open" to REMOTE_IDENTITY_IMPU through a new messaging session and
        // releases it. It returns the send result, or false without network or registration.
        boolean ret = false;
        if (!networkConnectedPrompt()) {
            return ret;
        }
        if (!registeredPrompt()) {
            return ret;
        }
        final DoorbellEigine engine = (DoorbellEigine) (DoorbellEigine
                .getInstance());
        final INgnSipService sipService = engine.getSipService();
        final String remotePartyUri = mConfigurationService.getString(
                NgnConfigurationEntry.REMOTE_IDENTITY_IMPU,
                NgnConfigurationEntry.DEFAULT_REMOTE_IMPU);
        NgnMessagingSession imSession = NgnMessagingSession
                .createOutgoingSession(sipService.getSipStack(),
                        remotePartyUri);

        ret = imSession.sendTextMessage("open");
        NgnMessagingSession.releaseSession(imSession);

        return ret;
    }


    // 开锁后 提示开锁结果
    private void doUnlockDoorTimer() {
        // Shows the unlock-failed toast when NgnConfigurationEntry.mUnlockDoor is still false as
        // the timer fires.
        if (!NgnConfigurationEntry.mUnlockDoor) {
            toastShow(getResources().getString(R.string.text_unlock_door_fail));
        }
    }


    // 通用设置超时 响应处理
    private void doCommonSettingTimeout() {
        // Settings timeout: clears the pending Wi-Fi and alarm flags (only the alarm case gets a
        // toast), cancels the spinner and drops any further copy of message 10.
        if (wifirsq) {
            wifirsq = false;
        }
        if (alarmtimersq) {
            alarmtimersq = false;
            toastShow(getString(R.string.string_setting_timeout_fail));
        }

        if (pBar != null) {
            pBar.cancel();
        }

        mHandler.removeMessages(10);
    }


    // 删除门铃
    private void doDeleteDoorbellGoBack() {
        // Removes the slot locally, then shows the home screen again so its pages are rebuilt for
        // the doorbells that remain.
        doDeleteInArray();
        mScreenService.show(DoorbellScreenHome.class);
    }


    // 删除门铃超时 响应处理
    private void doDeleteDoorbellTimeout() {
        // Delete timeout: clears the pending flag and spinner and shows the timeout toast. The
        // local slot is kept.
        if (delrsq) {
            delrsq = false;
        }
        if (pBar != null) {
            pBar.cancel();
        }
        mHandler.removeMessages(8);
        toastShow(getString(R.string.delete_doorbell_fail_timeout));
    }


    // 读取自动时区设置并将其关闭
    private void getScreenTimeout() throws Settings.SettingNotFoundException {
        // Reads Settings.System.AUTO_TIME_ZONE, writes 0 to it and logs the old value. A missing
        // setting throws before anything is written.
        int mode = Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME_ZONE);
        Settings.System.putInt(getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0);
        if (utils.DEBUG) {
            Log.i(TAG, "startCall timezone:" + mode);
        }
    }


    // 登录计时器处理函数
    private void processReregister() {
        // Runs 3 s after a call attempt and lets the call button work again.
        mreregister = false;
    }


    // 执行网络登录
    private void doNetRegister() {
        // Restarts SIP: it stops the service, starts it again if the stack is gone, then registers
        // if not registered.
        if (utils.DEBUG) {
            Log.i(TAG, "ZXS doNetRegister");
        }
        mSipService.stop();
        if (mSipService.getSipStack() == null) {
            mSipService.start();
        }
        if (!mSipService.isRegistered()) {
            mSipService.register(this);
        }
    }


    /**
     * Shows the no-network toast and returns false when no network is available.
     */
    public boolean networkConnectedPrompt() {
        boolean ret = true;
        if (!Tools.isNetworkAvailable(this)) {
            toastShow(getString(R.string.string_toast_no_network));

            ret = false;
        }
        return ret;
    }


    /**
     * Check Registration status and display toast if the user is not registered
     *
     * @return true if registered. false otherwise.
     */
    public boolean registeredPrompt() {
        // Used before every device request and call so the user sees why nothing happened.
        boolean ret = true;
        if (!mSipService.isRegistered()) {
            toastShow(getString(R.string.string_toast_no_register));

            ret = false;

        }

        return ret;
    }


    /**
     * Searches the LAN for the doorbell before dialing. When earlier search results exist, only
     * those are searched again; otherwise a full search runs with argument 8. mTcpSearchCallback
     * then calls locally or falls back to the network.
     */
    private void startCall() {
        if (!networkConnectedPrompt()) {
            return;
        }

        if (!registeredPrompt()) {
            return;
        }

        if (DoorbellSearchResultMgr.getInstance().getSearchHistroySize() > 0) {
            DoorbellLocalSearchClient.getService(this).stopSearch();
            DoorbellLocalSearchClient.getService(this).startSearchHistroy(mTcpSearchCallback);
        } else {
            DoorbellLocalSearchClient.getService(this).stopSearch();
            DoorbellLocalSearchClient.getService(this).startSearch(mTcpSearchCallback, 8);
        }
    }


    private void startCallLocal(ArrayList<LocalServer> serverList) {
        for (int i = 0; i < serverList.size(); i++) {
            LocalServer item = serverList.get(i);
            if (i == 0) {
                final String num = "501@" + item.strIp + ":" + item.localSipPort;
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DoorbellScreenAV.makeCall(num, NgnMediaType.AudioVideo);
                    }
                });
            }
        }
    }


    /**
     * Reuses the single static toast; only the first call creates it, with the application
     * context.
     */
    private void toastShow(String mtoast) {

        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(mtoast);
        }

        mToast.show();
    }


    /**
     * Relaunches the app's launch activity with CLEAR_TOP.
     */
    private void restartApplication() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//关键代码
        startActivity(intent);
    }


    /**
     * Restarts SIP like doNetRegister, but on a new thread and registering with the application
     * context.
     */
    private void reRegiseter() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DoorbellEigine.getInstance().getSipService().stop();
                if (DoorbellEigine.getInstance().getSipService()
                        .getSipStack() == null) {
                    DoorbellEigine.getInstance().getSipService().start();
                }
                if (!mSipService.isRegistered()) {
                    mSipService.register(NgnApplication.getContext());
                }
            }
        });
        thread.start();
    }


    /**
     * Places a video call through the server to the selected doorbell after a chain of checks,
     * each ending in a toast: throttle, network, not already in a call, SIP registered on the
     * current local IP, doorbell selected, monitor permission for extensions, password state, and
     * a valid ID. MQTT doorbells are first woken with a push request.
     */
    private void startCallNetwork() {
        if (!mreregister) {
            mreregister = true;
            mHandler.removeMessages(5);
            mHandler.sendEmptyMessageDelayed(5, 3000);
        } else {
            return;
        }

        if (!networkConnectedPrompt()) {
            return;
        }

        if (NgnConfigurationEntry.mPhoneInCall) {
            return;
        }
        boolean ipv6 = NgnStringUtils.equals(mPreferences.getIPVersion(), "ipv6", true);
        String localip = NgnEngine.getInstance().getNetworkService().getLocalIP(ipv6);
        // A registration made on another local IP counts as not registered: the user sees the
        // no-network toast and a re-registration is requested by broadcast.
        if (!(mSipService.isRegistered() && localip.equals(NgnConfigurationEntry.SIPSTACK_LOCAL_IP)))
        {
            toastShow(getString(R.string.string_toast_no_network));
            Intent intent = new Intent(
                    "com.ralvavel.doorbell.refreshforregister");
            sendBroadcast(intent);
            return;
        }
        if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL == -1) {
            toastShow(getString(R.string.string_add_doorbell_first));
            return;
        }
        int isadmin = mConfigurationService.getInt(
                NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 0);
        boolean canMonitor = mConfigurationService.getBoolean(
                NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], true);
        // A room extension (role 3) whose monitor permission is off may not start a call.
        if ((isadmin == 3) && (!canMonitor)) {
            toastShow(getString(R.string.switch_tip));
            return;
        }
        // DOORBELL_PWD_ERROR false is the password-error state; calling is refused with that
        // message.
        if (!NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
            String name = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
            toastShow(name + " " + getResources().getString(R.string.string_pwd_error));
            return;
        }
        if (!isModelEnable()) {
            String name = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
            toastShow(name + " " + getResources().getString(R.string.model_error));
            return;
        }
        utils.needtoast = true;
        int videoflag = mConfigurationService.getInt(
                NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 1);
        if (videoflag == 1) {
            mMonitorFlag = true;
        } else {
            mMonitorFlag = false;
        }
        String id = mConfigurationService.getString(
                NgnConfigurationEntry.DEFAULT_DOORBELL_ID[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

        // IDs shorter than 5 characters count as "no doorbell".
        if (id.length() < 5) {
            toastShow(getString(R.string.string_add_doorbell_first));
            return;
        }
        boolean rtn = mConfigurationService.getBoolean(
                NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], false);
        // MQTT doorbells get a push request first. When it cannot be published, the user sees the
        // connecting prompt and no call is made.
        if (rtn) {
            if (!setPushreqByMqtt(id)) {
                //门铃不在线
                toastShow(getString(R.string.incall_connect_prompt));
                return;
            }
        }
        DoorbellEigine.getInstance().getSipService().getSipStack();
        // Recording name "<date>@<time>", plus "_<camera>" when a camera above 0 was chosen.
        // Example: camera 2 gives "<date>@<time>_2".
        String name = TimeUtil.getCurrentDateString() + "@" + TimeUtil.getCurrentTimeString();
        if (NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] > 0) {
            name += "_" + String.valueOf(NgnConfigurationEntry.DOORBELL_SWITCH[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]);
        }
        NgnSipStack.setcapturename(name);
        mCurCallName = "sip:" + id + "@" + mConfigurationService.getString(
                NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], NgnConfigurationEntry.DEFAULT_DOMAIN);

        // MQTT doorbells dial through makeCallMqttDelay, others through makeCall. Both return a
        // session id, and −1 is only logged.
        if (rtn) {
            mCurVideoCallSessionid = DoorbellScreenAV.makeCallMqttDelay(mCurCallName, NgnMediaType.AudioVideo);
        } else {
            mCurVideoCallSessionid = DoorbellScreenAV.makeCall(mCurCallName, NgnMediaType.AudioVideo);
        }
        if ((mCurVideoCallSessionid == -1) && utils.DEBUG) {
            Log.e(TAG, "startCall name:" + mCurCallName + " error");
        }
    }


    /**
     * Publishes "set/<id>/<own id>/pushreq" and returns true once it has been handed to the
     * client. When the client is missing, disconnected or closed, a new MQTT connection is started
     * and false is returned. A client in any other unconnected state gives false with no
     * reconnect.
     */
    private boolean setPushreqByMqtt(final String id) {
        boolean rtn = false;
        MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
        if (mMqttclient != null && mMqttclient.isConnected()) {
            try {
                String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
                String topic = "set/" + id + "/" + nativeid + "/pushreq";
                DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
                String room = "adm";
                if (mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 0) == 3) {
                    room = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");
                }
                // Payload "<DEFAULT_DOMAIN>#<room>", where the room is "adm" unless the role is 3.
                String strmsg = NgnConfigurationEntry.DEFAULT_DOMAIN + "#" + room;
                byte[] messsage = strmsg.getBytes();
                mMqttclient.publish(topic, messsage, 0, false, null, new PublishCallBackHandler(activity));
                rtn = true;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else if (mMqttclient == null || (mMqttclient != null && (mMqttclient.isDisconnected() || mMqttclient.isClosed()))) {
            if (utils.DEBUG) {
                Log.e(TAG, "setPushreqByMqtt false");
            }
            NativeService.strartConnectMqttServer();
        }
        return rtn;
    }


    /**
     * Hangs up the session that getFirstActiveCallAndNot returns for the stored call id, then
     * forgets the id and name. Without network or registration it returns before touching
     * anything.
     */
    private void hangUpCallNetwork() {

        if (!networkConnectedPrompt()) {
            return;
        }

        if (!registeredPrompt()) {
            return;
        }
        if (mCurVideoCallSessionid != -1) {
            NgnAVSession session = NgnAVSession.getFirstActiveCallAndNot(mCurVideoCallSessionid);
            if (session != null) {
                if (utils.DEBUG) {
                    Log.i(TAG, "hangUpCallNetwork");
                }
                session.hangUpCall();
            }
            mCurVideoCallSessionid = -1;
            mCurCallName = "";
        }
    }


    private void doDownloadCheck() {
    }


    /*
         * 检查更新
         */
    private void doVersionCheck(String verjson) {
        // Marks the version as fetched for this process, then prompts only when the server's
        // verCode is greater than the installed one. Example: server 12, installed 11 shows the
        // prompt.
        mGetVersionInfo = true;
        if (getServerVerCode(verjson)) {
            int vercode = UpdateConfig.getVerCode(this);
            if (newVerCode > vercode) {
                doNewVersionUpdate();
            }
        }
    }


    /*
     * 获取服务器上程序的信息*/

    private void doGetServerVersion() throws Exception {
        // Requests "<UPDATE_SERVER>ver.json"; the result is handled through the version-data
        // broadcast branch and message 4.
        NetworkTool.getContent(UpdateConfig.UPDATE_SERVER + "ver.json");
    }


    /**
     * Parses a JSON array and takes "verCode" and "verName" from its first object. Example:
     * [{"verCode":"12","verName":"1.2"}] gives 12 and "1.2". Missing or non-numeric fields give −1
     * and false; invalid JSON gives false.
     */
    private boolean getServerVerCode(String verjson) {
        boolean kk = false;
        if (utils.DEBUG) {
            Log.i(TAG, "getServerVerCode");
        }
        try {
            JSONArray array = new JSONArray(verjson);
            // An empty array still returns true but leaves newVerCode as it was, 0 at first, so no
            // prompt follows.
            if (array.length() > 0) {
                JSONObject obj = array.getJSONObject(0);
                try {
                    newVerCode = Integer.parseInt(obj.getString("verCode"));
                    newVerName = obj.getString("verName");
                    if (utils.DEBUG) {
                        Log.i(TAG, "getServerVerCode:" + newVerCode + "===name:" + newVerName);
                    }
                } catch (Exception e) {
                    newVerCode = -1;
                    newVerName = "";
                    return kk;
                }

            }
            kk = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return kk;
    }

    
/**
 * Applies a SIP status reply. The first '&' element is the doorbell ID and the number of elements
 * picks the format: 1 is the ID only, 2 is "ID&<wifi>", 3 holds tagged volt and wifi items, and 10
 * or more is the full tagged set. Other counts store nothing but still mark the slot online.
 */
private void pareDeviceInfo(String value)
{
	String [] sArray=value.split("&");   
	int i,j = 0;
	int index = 0;
	if(utils.DEBUG){
		Log.e(TAG, "pareDeviceInfo value=" + value);
	}
	// With no stored slot matching the ID, j ends at 4 and the whole reply is ignored.
	for (j=0; j<4; j++) {
		String mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
		if(mTmpstr.length() > 0 && mTmpstr.equals(sArray[0])){
			index = j;
			break;
		}
	}
	
	if(j != 4)
	{
		try {
		if(sArray.length==1) {
			// only the device id, nothing to update
		}else if(sArray.length==2){
				// Example: "ID&65" stores Wi-Fi 65 for the slot.
				NgnConfigurationEntry.DOORBELL_WIFI[index] = Integer.parseInt(sArray[1]);					
		}else if(sArray.length==3){
			for (i=1; i<sArray.length; i++) {
				String [] sArraySub=sArray[i].split("@");
				if(sArraySub.length < 2) continue;
				if(sArraySub[0].equals("volt"))
				{
					NgnConfigurationEntry.DOORBELL_VOLTAGE[index] = Integer.parseInt(sArraySub[1]);
				}else if(sArraySub[0].equals("wifi"))
				{
					NgnConfigurationEntry.DOORBELL_WIFI[index] = Integer.parseInt(sArraySub[1]);
				}
			}
		}else if(sArray.length>=10){
			// The full format uses the same keys as the MQTT parser, plus "unpwd" and "tenda".
			for (i=1; i<sArray.length; i++) {
				String [] sArraySub=sArray[i].split("@");
				if(sArraySub.length < 2) continue;
				if(sArraySub[0].equals("volt")){
					NgnConfigurationEntry.DOORBELL_VOLTAGE[index] = Integer.parseInt(sArraySub[1]);
				}else if(sArraySub[0].equals("wifi")){
					NgnConfigurationEntry.DOORBELL_WIFI[index] = Integer.parseInt(sArraySub[1]);
				}else if(sArraySub[0].equals("numb")){
					// ignored
				}else if(sArraySub[0].equals("tone")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("lang")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("almd")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("altm")){
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[index], sArraySub[1]);
					
				}else if(sArraySub[0].equals("untm")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("rcql")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("rctm")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("senti")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("swit")){
					NgnConfigurationEntry.DOORBELL_SWITCH[index] = Integer.parseInt(sArraySub[1]);
				}else if(sArraySub[0].equals("subcam")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("pwd")){
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[index], sArraySub[1]);
				}else if(sArraySub[0].equals("unpwd")){
					mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[index], sArraySub[1]);
				}else if(sArraySub[0].equals("tenda")){
					// Only the value "1" sets the router flag; any other value clears it.
					if(sArraySub[1].equals("1")){
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[index],true);
					}else{
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[index],false);
					}
				}else if(sArraySub[0].equals("mode")){
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[index], sArraySub[1]);
					if(sArraySub[1].contains("ewq")){
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[index],true);
					}else{
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[index],false);
					}
				}else if(sArraySub[0].equals("video")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[index], Integer.parseInt(sArraySub[1]));
				}else if(sArraySub[0].equals("lkmd")){
					// one digit per unlock mode: remote, finger, card, face, key
					if (sArraySub[1] != null && sArraySub[1].length() >= 5) {
						int mKey = Integer.parseInt(sArraySub[1].substring(4, 5));
						if (mKey >= 0 && mKey <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index], mKey);
						}

						int mFace = Integer.parseInt(sArraySub[1].substring(3, 4));
						if (mFace >= 0 && mFace <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[index], mFace);
						}

						int mFinger = Integer.parseInt(sArraySub[1].substring(1, 2));
						if (mFinger >= 0 && mFinger <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[index], mFinger);
						}

						int mCard = Integer.parseInt(sArraySub[1].substring(2, 3));
						if (mCard >= 0 && mCard <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[index], mCard);
						}

						int mRemote = Integer.parseInt(sArraySub[1].substring(0, 1));
						if (mRemote >= 0 && mRemote <=2){
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[index], mRemote);
						}
					}
					mConfigurationService.putBoolean(NgnConfigurationEntry.NEW_APP_UNLOCK[index], true);
				}else if(sArraySub[0].equals("role")){
					int isadmin = mConfigurationService.getInt(
							NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], 0);
					if(isadmin != 3){
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], Integer.parseInt(sArraySub[1]));
					}
				}else if(sArraySub[0].equals("simi")){
					mConfigurationService.putFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[index], Float.parseFloat(sArraySub[1]));
				}
			}
			mConfigurationService.commit();
		}
		} catch (NumberFormatException e) {
			Log.w(TAG, "pareDeviceInfo invalid value");
		}
		if(mWifiSingal != null && index == NgnConfigurationEntry.PHONE_SECLECT_DOORBELL){
			int mwifi = NgnConfigurationEntry.DOORBELL_WIFI[index];
			if(mwifi > 0 && mwifi<100){
				mWifiSingal.setVisibility(View.VISIBLE);
			}
			if(mwifi<=50){
				mWifiSingal.setImageResource(R.drawable.wifi_icon_4);
			}else if(mwifi>50 && mwifi<=70){
				mWifiSingal.setImageResource(R.drawable.wifi_icon_3);
			}else if(mwifi>70 && mwifi<=80){
				mWifiSingal.setImageResource(R.drawable.wifi_icon_2);
			}else if(mwifi>80 && mwifi<100){
				mWifiSingal.setImageResource(R.drawable.wifi_icon_1);
			}else{
				mWifiSingal.setVisibility(View.INVISIBLE);
			}
		}
	
		// Battery icon only for the selected slot, with the same model filter and voltage bands as
		// showVoltageIcon.
		if(mBattery != null && index == NgnConfigurationEntry.PHONE_SECLECT_DOORBELL){
			String model = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[index], "");
			if(model.contains("018") || model.contains("av") || model.contains("709")
					|| model.contains("908") || model.contains("1006") || model.contains("705")){
				if(mBattery != null){
					mBattery.setVisibility(View.INVISIBLE);
				}
			}else{
				int voltage = NgnConfigurationEntry.DOORBELL_VOLTAGE[index];
				if (voltage > 0) {
					mBattery.setVisibility(View.VISIBLE);
					if (voltage < 20){
						mBattery.setImageResource( R.drawable.battery_1);
					} else if (voltage >= 20 && voltage < 40 ){
						mBattery.setImageResource(R.drawable.battery_2);
					} else if (voltage >= 40 && voltage < 60 ){
						mBattery.setImageResource(R.drawable.battery_3);
					} else if (voltage >= 60 && voltage < 80 ){
						mBattery.setImageResource(R.drawable.battery_4);
					} else if (voltage >= 80 ){
						mBattery.setImageResource(R.drawable.battery_5);
					}
				}else {
					mBattery.setVisibility(View.INVISIBLE);
				}
			}
		}
	
		// Redraws the role icons from the possibly new role and key values; it matches
		// showRoleicons.
		if(mlyrole != null && mExtension != null && mUnlock != null && index == NgnConfigurationEntry.PHONE_SECLECT_DOORBELL){
			int isadmin = mConfigurationService.getInt(
					NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], 0);
			if(isadmin == 0){
				mlyrole.setVisibility(View.INVISIBLE);
				mExtension.setVisibility(View.GONE);
				mUnlock.setVisibility(View.GONE);
			}else if(isadmin == 1){
				mlyrole.setVisibility(View.VISIBLE);
				mTitlerole.setText(getResources().getString(R.string.administrator));
				int rstKey = mConfigurationService.getInt(
						NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index], 2);
				if(rstKey == 2){
					mExtension.setVisibility(View.GONE);
					mUnlock.setVisibility(View.GONE);
				}else{
					mExtension.setVisibility(View.VISIBLE);
					mUnlock.setVisibility(View.VISIBLE);
				}
			}else if(isadmin == 2){
				mlyrole.setVisibility(View.VISIBLE);
				int rstKey = mConfigurationService.getInt(
						NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index], 2);
				if(rstKey == 2){
					mExtension.setVisibility(View.GONE);
					mUnlock.setVisibility(View.GONE);
				}else{
					mExtension.setVisibility(View.VISIBLE);
					mUnlock.setVisibility(View.VISIBLE);
				}
				mTitlerole.setText(getResources().getString(R.string.user));
			}else if(isadmin == 3){
				mlyrole.setVisibility(View.VISIBLE);
				mExtension.setVisibility(View.GONE);
				mUnlock.setVisibility(View.VISIBLE);
				String roomid = mConfigurationService.getString(
						NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[index], "");
				mTitlerole.setText(roomid+" "+getResources().getString(R.string.extension_number));
			}
			showRoleCaptions();
		}

		// Any parsed reply marks its slot online. For the selected slot the name and online text
		// show in the normal state; in the password-error state battery and Wi-Fi are hidden.
		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[index] = true;  
		if(index == NgnConfigurationEntry.PHONE_SECLECT_DOORBELL){
			if(NgnConfigurationEntry.DOORBELL_PWD_ERROR[index]){
				if(mDeviceName != null){
					mDeviceName.setText(mConfigurationService.getString(
							NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], ""));
				}
				if(mDeviceStatus != null){
					mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
					mDeviceStatus.setTextColor(Color.rgb(101, 153, 254));
				}
			}else{
				mWifiSingal.setVisibility(View.INVISIBLE);
				mBattery.setVisibility(View.INVISIBLE);
			}
		}
	}
}


/**
 * Shows the installed and the new version names and asks the user to update. OK keeps the screen
 * awake with a wake lock, builds the download spinner and starts getURL for "villa.apk" on the
 * update server.
 */
private void doNewVersionUpdate(){    
    UpdateConfig.getVerCode(this);    
    String verName = UpdateConfig.getVerName(this);  
    
    StringBuffer sb = new StringBuffer();    
    sb.append(getString(R.string.text_current_version)+":");    
    sb.append(verName);    
    sb.append(getString(R.string.text_find_new_version));        
    sb.append(newVerName);    
    sb.append(getString(R.string.text_software_update_ask));    
    
    CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
	builder.setMessage(sb.toString());
	builder.setTitle(getResources().getString(R.string.text_software_update_ask));
	builder.setPositiveButton(getResources().getString(R.string.text_ok), 
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					 // Acquired only when no lock is already held in mWakeLock. getURL's finally
					 // block releases it whether the download succeeds or fails.
					 PowerManager powerManager = DoorbellApplication.getPowerManager();
				        if(powerManager != null){
				        	if (mWakeLock == null) {
				        		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
				            	if (mWakeLock != null) {
				            		mWakeLock.acquire();
				            	}
				            }	        
				        }
					pBar = new ProgressDialog(DoorbellScreenHome.this);    
				        pBar.setTitle(getString(R.string.text_downloading));    
				        pBar.setMessage(getString(R.string.text_please_wait));    
				        pBar.setCancelable(false);
				        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				        if(utils.DEBUG){
				        	Log.i(TAG, "doNewVersionUpdate 11");
                        }
						
						 getURL(UpdateConfig.UPDATE_SERVER+"villa.apk");
						 if(utils.DEBUG){
							 Log.i(TAG, "doNewVersionUpdate 33");
						}
	                
				}
			});
	builder.setNegativeButton(getResources().getString(R.string.text_cancel), 
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
	builder.create().show();  
    
}


/**
 * Shows the spinner, then downloads strurl on a new thread into <external>/DoorBell/villa.apk.
 * Progress is posted to the UI thread, and downApk runs after a complete download. An IOException
 * cancels the spinner; the streams, connection and wake lock are released in every case.
 */
private void getURL(final String strurl){
	       
		 	 if(pBar !=null){    
		         pBar.show();
		         pBar.setCancelable(false);
		     } 
		     new Thread() {
		         
		         public void run() {
		        	 
					try {
						URL url = new URL(strurl);
			 			HttpURLConnection hcont = null;
			 			InputStream is = null;
			 			OutputStream os = null;
			 			try {
			 				hcont = (HttpURLConnection)url.openConnection();
			 				hcont.connect();
			 				is = hcont.getInputStream();
			 				// The total size from the response header, used only for the
			 				// percentage.
			 				final int contentLength = hcont.getContentLength();
			 				File mFileDir = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell");
			 		        // Creates the DoorBell folder when it is missing or when the path is
			 		        // not a directory.
			 		        if(!mFileDir.exists() || !mFileDir.isDirectory())
			 		        	mFileDir.mkdir();
				 				os = new FileOutputStream(Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell"+File.separator+"villa.apk" );
			 				
			 				byte[] bytes = new byte[1024];
			 				int length;
			 				while ((length = is.read(bytes)) != -1) {
			 					os.write(bytes, 0, length);
			 					lengtsh += length;		 					
			 					runOnUiThread(new Runnable(){
			 						public void run(){
			 							// Example: 51,200 of 102,400 bytes gives (int)(100.0 ×
			 							// 51200 / 102400) = 50, shown after the wait text.
			 							int percent = (int) (100.0 * lengtsh / contentLength);
			 							pBar.setMessage(getString(R.string.text_please_wait)+" "+ percent +"%");	
			 						}
			 					});
			 				}
			 				is.close();
			 				os.close();
			 				os.flush();
			 				// Reached only after the whole stream has been copied; downApk moves
			 				// to the UI thread itself.
			 				downApk();			
			 					
			 				}catch (IOException e) {
			 				 	// Download failure: the spinner is cancelled on the UI thread; no
			 				 	// install is attempted.
			 				 	e.printStackTrace();
			 				 	runOnUiThread(new Runnable(){
			 				 		public void run(){
			 				 			if(pBar != null){
			 				 				pBar.cancel();
			 				 			}
			 				 		}
			 				 	});
			 				}finally {
			 				 	if(is != null){
			 				 		try { is.close(); } catch (IOException ignored) { }
			 				 	}
			 				 	if(os != null){
			 				 		try { os.close(); } catch (IOException ignored) { }
			 				 	}
			 				 	if(hcont != null){
			 				 		hcont.disconnect();
			 				 	}
			 				 	// Runs on success and failure alike, so the screen-on lock never
			 				 	// outlives the download.
			 				 	releaseWakeLock();
			 				}		 
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
		     }
		}.start();
}

/**
 * Clears the field before releasing, so a second call finds null. A lock that is no longer held is
 * not released again.
 */
private void releaseWakeLock() {
	PowerManager.WakeLock lock = mWakeLock;
	mWakeLock = null;
	if (lock != null && lock.isHeld()) {
		lock.release();
	}
}



     
    /**
     * Posts to handler, which was created with the activity, so the spinner is cancelled and the
     * installer is started on the UI thread.
     */
    void downApk(){ 
    	
        handler.post(new Runnable(){  
            public void run(){  
                if( pBar !=null){
                	pBar.cancel();
                }
                updateApk();  
            }  
        });  
    }
  
    
    /**
     * Opens the downloaded APK with the system installer in a new task.
     */
    void updateApk(){    
    	if(utils.DEBUG){
    		Log.i(TAG, "update 11");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);    
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
        Uri uri = null;
        File file = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"DoorBell", "villa.apk");
        // Up to API 23 a plain file URI is passed. Later versions need a FileProvider URI plus a
        // read grant for the installer.
        if (Build.VERSION.SDK_INT<=23)      
            {    
        	uri = Uri.fromFile(file);   
        	intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }    
        else    
        {  
        	String packetname = NgnApplication.getContext().getPackageName();
        	try {
        		// The authority is "<package>.provider". If it cannot serve the file, uri stays
        		// null and the install is abandoned.
        		uri = FileProvider.getUriForFile(NgnApplication.getContext(), packetname + ".provider", file);
        		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	if (utils.DEBUG) {
        		Log.i("ZXS", "packetname = " + packetname);
        	}
        	if (uri == null) {
        		if (utils.DEBUG) {
        			Log.i("ZXS", "photoURI null ");
        		}
        		return;
        	}
        	if (utils.DEBUG) {
        		Log.i("ZXS", "photoURI not null ");
        	}
        	// The MIME type comes from the provider rather than being hard-coded as on the older
        	// path.
        	String mimeType = getContentResolver().getType(uri);
        	intent.setDataAndType(uri, mimeType);
        	    
        }  
        startActivity(intent);    
    }




    /**
     * Makes the swiped-to page's doorbell the selected one, redraws the header, loads that
     * doorbell's last preview into the page image with a tap-to-call handler, and refreshes its
     * status at most once per visit.
     */
    @Override
    public void onPageSelected(int position) {

        if (utils.DEBUG) Log.i(TAG,"onPageSelected");

        setCurrentDot(position);
        // Must run before updateView and the preview lookup, which all read
        // PHONE_SECLECT_DOORBELL.
        getDoorBellIndex(position);
        updateView();
        final View v = views.get(position);
        if (position == 0) {

            ImageView page_one_img = (ImageView) v.findViewById(R.id.page_one_img);

            // DOORBELL_LAST_PREVIEW holds the preview file's base name. A value of one character
            // or less shows idle_icon; otherwise showLastPic loads "<name>.jpeg" if it exists.
            String doorbell_last_preview = NgnEngine.getInstance().getConfigurationService().getString(
                NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

            if(doorbell_last_preview != null && doorbell_last_preview.length()>1)
            {
                showLastPic(page_one_img,doorbell_last_preview);
            }
            else
            {
                page_one_img.setImageResource(R.drawable.idle_icon);
            }

            page_one_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectcamcall();
                }
            });
            
        } else if (position == 1) {
        	ImageView page_two_img = (ImageView) v.findViewById(R.id.page_two_img);

            String doorbell_last_preview = NgnEngine.getInstance().getConfigurationService().getString(
                NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

            if(doorbell_last_preview != null && doorbell_last_preview.length()>1)
            {
                showLastPic(page_two_img,doorbell_last_preview);
            }
            else
            {
                page_two_img.setImageResource(R.drawable.idle_icon);
            }

            page_two_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectcamcall();
                }
            });

        } else if (position == 2) {

			ImageView page_three_img = (ImageView) v.findViewById(R.id.page_three_img);

            String doorbell_last_preview = NgnEngine.getInstance().getConfigurationService().getString(
                NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

            if(doorbell_last_preview != null && doorbell_last_preview.length()>1)
            {
                showLastPic(page_three_img,doorbell_last_preview);
            }
            else
            {
                page_three_img.setImageResource(R.drawable.idle_icon);
            }

            page_three_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectcamcall();
                }
            });
            
        } else if (position == 3) {

			ImageView page_four_img = (ImageView) v.findViewById(R.id.page_four_img);

            String doorbell_last_preview = NgnEngine.getInstance().getConfigurationService().getString(
                NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], "");

            if(doorbell_last_preview != null && doorbell_last_preview.length()>1)
            {
                showLastPic(page_four_img,doorbell_last_preview);
            }
            else
            {
                page_four_img.setImageResource(R.drawable.idle_icon);
            }

            page_four_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectcamcall();
                }
            });
        }

        // First visit to a slot sends request flag 1 and marks it once sent. Later visits send
        // flag 3 once, tracked by NormalRefreshOnline, which onResume clears only for slots 1–3.
        if(!NgnConfigurationEntry.NoneedRefreshOnline) {
            if (!NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
                if (doGetDeviceInfo(1)) {
                    NgnConfigurationEntry.FirstRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = true;
                }
            } else {
                if (!NgnConfigurationEntry.NormalRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
                    if (doGetDeviceInfo(3)) {
                        NgnConfigurationEntry.NormalRefreshOnline[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL] = true;
                    }
                }
            }
        }
    }


    /**
     * Not needed by this screen; page changes are handled in onPageSelected.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }


    @Override
    public void onPageScrollStateChanged(int arg0) {
    }


    /**
     * Loads "<preview dir>/<name>.jpeg" into img. A missing file or an image that cannot be
     * decoded leaves img unchanged; exceptions are only printed.
     */
    private void showLastPic(ImageView img,String bellid)
    {
        try {

            String path = CAMERA_DOORBELL_PREVIEW_SAVEDIR+File.separator+bellid + ".jpeg";
            File file= new File(path);
            if(file.exists())
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bm = BitmapFactory.decodeFile(path,options);
                if(bm != null)img.setImageBitmap(bm);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    // Maps a pager page to the configured doorbell slot and stores it as the selected doorbell.
    private int getDoorBellIndex(int page)
    {
    	// Walks slots 0–3 and counts the used ones until the count reaches page + 1; that slot
    	// becomes the selection and is persisted.
    	String mTmpstr;
    	int count = 0;
    	for(int i=0;i<4;i++)
    	{
            mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],"");
    		if(mTmpstr.length() > 0)
    		{
    			count++;
    			// Example: IDs in slots 0, 2 and 3 with page 1 give count 2 at slot 2, so slot 2
    			// is selected.
    			if(count == (page+1))
    			{
    				NgnConfigurationEntry.PHONE_SECLECT_DOORBELL = i;
    				mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL,NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
    				mConfigurationService.commit();
    				return i;
    			}
    		}
    	}
    	// More pages than used slots leaves the selection unchanged and returns −1.
    	return -1;
    }


    // Returns the pager page that shows the given doorbell slot.
    private int getDoorBellPage(int selectbell)
    {
        // Counts used slots from 0 through selectbell, minus one. Example: IDs in slots 0 and 2
        // with selectbell 2 give page 1; with selectbell 1 they give 0; with nothing used up to
        // selectbell the result is −1.
        int count = -1;
        String mTmpstr;
        for(int i=0;i<=selectbell;i++)
        {
            mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],"");
            if(mTmpstr.length() > 0) {
                count++;
            }
        }
        return count;
    }
}
