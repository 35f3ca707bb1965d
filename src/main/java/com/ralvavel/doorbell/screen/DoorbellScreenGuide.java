/*
 * Runs a three-page ViewPager wizard that adds a doorbell to one of four configuration slots. Page
 * 0 records the chosen add method in PageTwoIcon and swaps the layout at pager index 1. Page 1
 * either fills an ID/password/name form (LAN search, manual entry, or a scanned QR code checked
 * against the register server) or, for method 5, shows a QR code holding Wi-Fi credentials and the
 * account for the device to read. Bind requests go out as a SIP message, an MQTT publish or an
 * HTTP extension request, and replies come back through a broadcast receiver that each page-1 init
 * re-registers, racing a 15-second timeout posted on mHandler. Fields such as PageTwoIcon, roomid,
 * remoteArea, mDeviceModel and pBar carry state from a request to whichever callback finishes it.
 */
package com.ralvavel.doorbell.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calvetro.call.R;
import com.ralvavel.doorbell.BitmapUtil;
import com.ralvavel.doorbell.BuildProperties;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellApplication;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.DoorbellLocalSearchClient;
import com.ralvavel.doorbell.DoorbellLocalUdpClient;
import com.ralvavel.doorbell.LocalServer;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;
import com.ralvavel.doorbell.mqtt.callback.SubcribeCallBackHandler;
import com.ralvavel.doorbell.zxing.activity.CaptureActivity;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class DoorbellScreenGuide extends BaseScreen
implements ViewPager.OnPageChangeListener  {
	/**
	 * Canonical class name, reused as the log tag, as the screen identifier handed to the base
	 * constructor and as the wake lock tag.
	 */
	private static String TAG = DoorbellScreenGuide.class.getCanonicalName();
	private List<View> views; 
	private ViewPagerAdapter vpAdapter; 
	private ViewPager vp;
	private ImageView[] dots;
	private int currentIndex;
	private LayoutInflater inflater;	
	/**
	 * Index of the page last selected. It is static, so every instance shares it. The back
	 * handlers treat 0 as "leave the wizard", and onCreate resets it.
	 */
	static int mypage=0;
	/**
	 * What-codes handled by mHandler: send the Wi-Fi signal, end a LAN search, warn that all four
	 * slots are taken, and end a bind attempt that got no reply.
	 */
	public final static int MSG_SEND_WIFI_SINGAL= 10;
	public final static int MSG_SEARCH_TIMEOUT= 21;
	public final static int MSG_ADD_DOORBELL_FULL= 22;
	public final static int MSG_ADD_DOORBELL_TIMEOUT= 23;
	/**
	 * Add method picked on page 0: 1 LAN search, 2 manual entry, 3 jumps to the home screen, 4 QR
	 * scan, 5 outdoor device QR. It starts at 4, matching the what_new_four layout page 1 is built
	 * with.
	 */
	private int PageTwoIcon = 4;
	/**
	 * When false, dispatchTouchEvent consumes every touch, so neither the pager nor any widget on
	 * the screen receives input.
	 */
	private boolean isCanScroll = true;
	/**
	 * Actions the add-doorbell receiver also listens for. MQTT replies carry the extras type, msg
	 * and from. The other two are success and failure reports, carrying the target URI, for SIP
	 * messages sent during online detection.
	 */
	public final static String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	public final static String SEND_MSG_SUCCESS_RSP = "com.ralvavel.doorbell.sendmsgsuccessrsq";
	public final static String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	private EditText mEtwifissid;
	private EditText mEtwifipwd;
	private EditText mEtID;
	private EditText mEtPwd;
	private EditText mEtName;
	private TextView mTvPrompt;
	private Button mBingDoorBellBtn;
	private Button mWifiSettingBtn;
	private Button connect;
	/**
	 * At most one receiver is kept. Each page-1 init unregisters the previous one before building
	 * its own, and onDestroy unregisters whatever is left.
	 */
	private BroadcastReceiver mBroadCastRecv;
	public static final int SET_HOTPOINT = 1;
	public static final int SET_HOTPOINT_SUCCESS = 2;
	public static final int SET_HOTPOINT_ERROR = 3;
	/**
	 * Broadcast whose "bindrsp" extra is a colon-separated bind reply: field 1 is the result code
	 * and field 2 the doorbell ID.
	 */
	private static final String BINDING_DOORBELL_RESPONCE = "com.ralvavel.doorbell.bindingdoorbellrsp";
	/**
	 * System properties probed by isMIUI; if any one of them is present, it returns true.
	 */
	private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
	public static final int ONE_KEY_NONE = 1;
	/**
	 * Set by the outdoor-page receiver. It is true when the phone joins the network named doorbell
	 * and a last home SSID is saved, and false when it joins any other network.
	 */
	private static boolean mDirectConfig = false;
	private static int mOneKeyStatus = ONE_KEY_NONE;
	private static int mConfigFailTimes = 0;
	private static boolean mConnectHotPointOnce = false;
	private static boolean mSendSSIDOnce = false;
	public final static int CONNECTING_TO_DOORBELL = 9;
	public final static int CONNECTED_TO_DOORBELL = 10;
	public final static int CONNECT_TO_DOORBELL_TIMEOUT = 11;
	public final static int SEND_PWD_TIMER= 7;
	public final static int SEND_PWD_TIMER2= 26;
	public final static int SENDING_PWD = 12;
	public final static int SENDING_OK= 13;
	public final static int SENDING_ERROR= 14;
	public final static int SENDING_TIMEOUT= 15;
	public final static int RECONNECTING_TO_HOME= 16;
	public final static int RECONNECTED_TO_HOME= 17;
	public final static int RECONNECT_TO_HOME_TIMEOUT= 18;
	public final static int CONNECT_DOORBELL_TIMER= 6;
	public final static int CONNECT_DOORBELL_TIMER2= 25;
	private Socket socket;
	/**
	 * True while the outdoor page shows the generated QR image. doCreateImgQr refuses to rebuild
	 * it, and the back handlers use it to return to the input form instead of leaving the page.
	 */
	private boolean imgQrCreate = false;
	private int connectdoorbelltimes = 0;
	private boolean mhiddlenSSID = false;
	/**
	 * Security type used by setHomeWifiParams: 0 WPA-PSK, 1 WPA-EAP key management, 2 WEP, 3 open,
	 * and any other value WPA-PSK.
	 */
	private int mWifiEncodetype = 0;
	public final static int DIRECT_CONFIG_ERROR= 27;
	public final static int DIRECT_CONFIG_SUCCESS= 28;
	private String msg="";
	private boolean set_hotpoint = false;
	private int setSSIDtimes = 0;
	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that constructs the screen. Senders call removeMessages before sendEmptyMessageDelayed, so
	 * at most one full-slot warning and one bind timeout are pending at a time.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(utils.DEBUG)
			{
				Log.i(TAG, "ABC handleMessage " + msg.what);
			}
			switch(msg.what)
			{
				case MSG_SEND_WIFI_SINGAL:
					doSendWifiSingal();
					break;
				case MSG_SEARCH_TIMEOUT:
					doSearchTimeout();
					break;
				case MSG_ADD_DOORBELL_FULL:
					doPromptDoorbellFull();
					break;
				case MSG_ADD_DOORBELL_TIMEOUT:
					doAddDoorBellTimeout();
					break;
				default:
					break;
			}
		}
	};
	private List<ScanResult> wifiList;
	private ImageView mImgSearch;
	private ImageView mImgQr;
	private TextView mTvTitle;
	private Spinner mSpWifitype;
	private ProgressBar progressHorizontal;
	/**
	 * True from detectDeviceOnline until every probed ID has reported. SEND_MSG_SUCCESS_RSP and
	 * SEND_MSG_FAIL_RSP broadcasts are ignored while it is false.
	 */
	private boolean detectOnlineFlag = false;
	/**
	 * Number of probed IDs that have reported success or failure so far; detection ends when it
	 * reaches sTitle.length.
	 */
	int detectnumber = 0;
	/**
	 * sTitle and sPwd are parallel arrays of candidate IDs and passwords from the local-search
	 * reply. sNewTitle and sNewPwd keep only the entries reported online, in the same order, for
	 * the chooser dialog.
	 */
	String[] sTitle;
	String[] sNewTitle;
	String[] sPwd;
	String[] sNewPwd;
	String[] sArray;
	/**
	 * First hit of a LAN search, kept in fields so the Runnable posted by findeddoorbell can read
	 * them on the UI thread.
	 */
	String strid;
	String strpwd;
	private TextView mTvDeviceID;
	private TextView mTvDevicePwd;
	private TextView mTvDeviceName;
	private WifiManager wifiManager;
	/**
	 * Parallel to sTitle: true when the detect message to that ID was reported delivered, false
	 * when it failed or has not reported yet.
	 */
	boolean[] detectflag;
	public static final int SERARCH_DOORBELL_TIMER = 5;
	public static final int CHECK_WIFI_PWD_TIMER = 4;
	public static final int SEARCH_BEGIN = 6;
	public static final int SEARCH_FINDED = 7;
	public static final int SEARCH_TIMEOUT = 8;
	public static final int RECONNECT_TO_HOME_TIMER = 8;
	public static final int PWD_DISCONNECT_WIFI = 2;
	public static final int PWD_CONNECTING_WIFI = 3;
	public static final int PWD_CONNECTED_WIFI = 4;
	public static final int PWD_TIMEOUT = 5;
	/**
	 * Password taken from the last "ok" reply handed to addDoorbell.
	 */
	private String password="";
	/**
	 * True when all four ID slots already hold a doorbell.
	 */
	private boolean mDoorbellFull = false;
	/**
	 * Set just before an MQTT bind request is published. The receiver acts on an MQTT "bindrsp"
	 * only while it is set, and the reply or the timeout clears it, so a late answer is dropped.
	 */
	private boolean mBindreq = false;
	/**
	 * SIP domain of the doorbell being added. doCheckDeviceQR sets it from the first reply field,
	 * BindingDoorBell sets it to the default domain before dispatching, and a domain answer from
	 * checkRemoteIDLocaton replaces it. It is stored as the slot's domain only for methods 2 and
	 * 4.
	 */
	private String remoteArea = NgnConfigurationEntry.DEFAULT_DOMAIN;
	/**
	 * Room number and room password taken from a QR check reply. A roomid of three or more
	 * characters sends the bind button to AddToAExtensionRequireServer, and the extension flow
	 * clears roomid when it finishes.
	 */
	String roomid = "";
	String roompwd = "";
	private TextView mOneKeyStatusView;
	/**
	 * Static and reused, so a new message replaces the text of the toast on screen instead of
	 * queuing another one.
	 */
	private static Toast mToast;
	/**
	 * Bright-screen wake lock built on the outdoor page. onPause and onDestroy release it if held
	 * and drop the reference, so the next outdoor init builds a new one.
	 */
	private PowerManager.WakeLock mWakeLock;
	private LinearLayout mlyfive;
	private LinearLayout mlyfour;
	private LinearLayout mlythree;
	private CheckBox mCbWifiAdvance;
	/**
	 * Model string from a QR check reply or a "localmqtt@model" answer. A model containing "ewq"
	 * selects MQTT binding and marks the slot for MQTT.
	 */
	private String mDeviceModel = "";
	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	/**
	 * The single progress dialog of the screen. Each search, QR check or bind replaces it, and the
	 * result paths cancel it.
	 */
	public ProgressDialog pBar;

	/**
	 * Both services are final fields, so they are fetched from the engine here.
	 */
	public DoorbellScreenGuide() {
		super(SCREEN_TYPE.DOORBELL_GUIDE, TAG);
		mConfigurationService = getEngine().getConfigurationService();
        mSipService = getEngine().getSipService();
	}

	/**
	 * Inflates the guide layout and builds the pages. initViews already selects page 0, and mypage
	 * is reset to 0 afterwards as well.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.guide);		
		initViews(); 
		mypage=0;
	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		inflater = LayoutInflater.from(this);
		
		//初始化引导图片列表
		views = new ArrayList<View>();
		// Page 0 is the method chooser and page 1 starts as the ID form, which the chooser rows
		// swap out. Page 2 is the outdoor QR page, and the page count stays at three.
		views.add(inflater.inflate(R.layout.what_new_two, null));
		views.add(inflater.inflate(R.layout.what_new_four, null));
		views.add(inflater.inflate(R.layout.what_new_five, null));

		//初始化Adapter
		vpAdapter = new ViewPagerAdapter(views,this);
		
		vp = (ViewPager) findViewById(R.id.viewpager);
		vp.setAdapter(vpAdapter);
		//绑定回调
		vp.setOnPageChangeListener(this);		
		// A pager listener is only told about later page changes, so page 0's click handlers are
		// wired by calling onPageSelected directly.
		onPageSelected(0);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	/**
	 * Back action with three outcomes. On page 0 it leaves for the home screen. On the outdoor
	 * method with a QR image shown, it hides the image and re-enables the input form. Otherwise it
	 * returns the pager to page 0.
	 */
	public void backtextlayoutlistener(View target) {		
		if(mypage==0)
		{
			mScreenService.show(DoorbellScreenHome.class);	
		}
		else if(PageTwoIcon == 5 && imgQrCreate == true)
		{
			// Only the QR image is dismissed; the page stays, and the setting button is enabled
			// again so a new code can be built.
			imgQrCreate = false;
			mlyfive.setVisibility(View.VISIBLE);
			mImgQr.setVisibility(View.GONE);
			mOneKeyStatusView.setText(getString(R.string.wifi_outdoor_tip1));
			mWifiSettingBtn.setEnabled(true);
		}
		else
		{
			// onPageSelected runs first so page 0's handlers are rewired before the pager moves.
			onPageSelected(0);
			vp.setCurrentItem(0);		
		}
	}
	
	/**
	 * Same three-way back behaviour as backtextlayoutlistener, for the back button.
	 */
	public void backbuttonlistener(View target) {		
		if(mypage==0)
		{
			mScreenService.show(DoorbellScreenHome.class);	
		}
		else if(PageTwoIcon == 5 && imgQrCreate == true)
		{
			imgQrCreate = false;
			mlyfive.setVisibility(View.VISIBLE);
			mImgQr.setVisibility(View.GONE);
			mOneKeyStatusView.setText(getString(R.string.wifi_outdoor_tip1));
			mWifiSettingBtn.setEnabled(true);
		}
		else
		{
			onPageSelected(0);
			vp.setCurrentItem(0);			
		}
	}

	@Override
	public void onPageSelected(int position) {
		if(utils.DEBUG)
		{
			Log.i(TAG, "onPageSelected arg0="+position);
		}
		mypage=position;
		final View v = views.get(position);		
		if(position==0)
		{	
			final ImageView page_two_icon2=(ImageView)v.findViewById(R.id.page_two_icon2);
			final ImageView page_two_icon3=(ImageView)v.findViewById(R.id.page_two_icon3);
			final ImageView page_two_icon4=(ImageView)v.findViewById(R.id.page_two_icon4);
			final ImageView page_two_icon5=(ImageView)v.findViewById(R.id.page_two_icon5);
			final ImageView page_two_icon6=(ImageView)v.findViewById(R.id.page_two_icon6);
			LinearLayout page_two_ly2=(LinearLayout)v.findViewById(R.id.page_two_ly2);
			LinearLayout page_two_ly3=(LinearLayout)v.findViewById(R.id.page_two_ly3);
			LinearLayout page_two_ly4=(LinearLayout)v.findViewById(R.id.page_two_ly4);
			LinearLayout page_two_ly5=(LinearLayout)v.findViewById(R.id.page_two_ly5);
			LinearLayout page_two_ly6=(LinearLayout)v.findViewById(R.id.page_two_ly6);
			Button mPage0Next = (Button)v.findViewById(R.id.btn_page2_next);			
			// The page-1 init runs here, and it may run again because setCurrentItem to a
			// different page also notifies the listener. Each init unregisters the previous
			// receiver first, so only one stays registered.
			mPage0Next.setOnClickListener(new View.OnClickListener() { 
				 public void onClick(View v) 
				 { 					 
					mypage = 1;	
					onPageSelected(1);
					vp.setCurrentItem(1);
				 } 
			}); 
			// Each row sets PageTwoIcon, marks its own radio image and clears the others, then
			// puts a freshly inflated layout for that method at pager index 1. Methods 1, 2 and 4
			// get what_new_four, and method 5 gets what_new_five.
			page_two_ly2.setOnClickListener(new View.OnClickListener() { 
			 public void onClick(View v) 
			 {
				PageTwoIcon = 1;
				page_two_icon2.setImageResource(R.drawable.btn_radio_on);
				page_two_icon3.setImageResource(R.drawable.btn_radio_off);
				page_two_icon4.setImageResource(R.drawable.btn_radio_off);
				page_two_icon5.setImageResource(R.drawable.btn_radio_off);
				page_two_icon6.setImageResource(R.drawable.btn_radio_off);
				final View newView = (View) inflater.inflate(R.layout.what_new_four, null); 
				vpAdapter.updateViewPagerItem(newView, 1);
				
			 } 
			}); 
			
			
			
			 page_two_ly3.setOnClickListener(new View.OnClickListener() { 
			 public void onClick(View v) 
			 {
			    PageTwoIcon = 2;
				page_two_icon2.setImageResource(R.drawable.btn_radio_off);
				page_two_icon3.setImageResource(R.drawable.btn_radio_on);
				page_two_icon4.setImageResource(R.drawable.btn_radio_off);
				page_two_icon5.setImageResource(R.drawable.btn_radio_off);
				page_two_icon6.setImageResource(R.drawable.btn_radio_off);
				final View newView = (View) inflater.inflate(R.layout.what_new_four, null); 
				vpAdapter.updateViewPagerItem(newView, 1);

			 } 
			});

			 // Method 3 replaces no page and leaves the wizard for the home screen at once.
			 page_two_ly4.setOnClickListener(new View.OnClickListener() { 
			 public void onClick(View v) 
			 {
			    PageTwoIcon = 3;
				page_two_icon2.setImageResource(R.drawable.btn_radio_off);
				page_two_icon3.setImageResource(R.drawable.btn_radio_off);
				page_two_icon4.setImageResource(R.drawable.btn_radio_on);
				page_two_icon5.setImageResource(R.drawable.btn_radio_off);
				page_two_icon6.setImageResource(R.drawable.btn_radio_off);
				mScreenService.show(DoorbellScreenHome.class);				
			 } 
			});

			 page_two_ly5.setOnClickListener(new View.OnClickListener() { 
			 public void onClick(View v) 
			 {
			    PageTwoIcon = 4;
			    page_two_icon2.setImageResource(R.drawable.btn_radio_off);
				page_two_icon3.setImageResource(R.drawable.btn_radio_off);
				page_two_icon4.setImageResource(R.drawable.btn_radio_off);
				page_two_icon5.setImageResource(R.drawable.btn_radio_on);
				page_two_icon6.setImageResource(R.drawable.btn_radio_off);
				final View newView = (View) inflater.inflate(R.layout.what_new_four, null);
				vpAdapter.updateViewPagerItem(newView, 1);
			 } 
			});

			 page_two_ly6.setOnClickListener(new View.OnClickListener() { 
			 public void onClick(View v) 
			 {
			    PageTwoIcon = 5;
				page_two_icon2.setImageResource(R.drawable.btn_radio_off);
				page_two_icon3.setImageResource(R.drawable.btn_radio_off);
				page_two_icon4.setImageResource(R.drawable.btn_radio_off);
				page_two_icon5.setImageResource(R.drawable.btn_radio_off);
				page_two_icon6.setImageResource(R.drawable.btn_radio_on);
				final View newView = (View) inflater.inflate(R.layout.what_new_five, null);
				vpAdapter.updateViewPagerItem(newView, 1);
			 } 
			});
		}
		else if(position==1)
		{
			// PageTwoIcon 0 and 5 both use the outdoor init. Methods 1, 2 and 4 share the ID-form
			// init, which reads PageTwoIcon to pick hints and icons.
			if(PageTwoIcon==0)
			{
				initOutdoorDeviceAddScreen(v);
			}
			else if(PageTwoIcon==1)
			{
				initAddDoorbellScreen(v);
			}
			else if(PageTwoIcon==2)
			{
				initAddDoorbellScreen(v);
			}
			else if(PageTwoIcon==4)
		    {
				initAddDoorbellScreen(v);
		    }
			else if(PageTwoIcon==5)
			{
				initOutdoorDeviceAddScreen(v);
			}
		}
	}

	
	/**
	 * Asks before building a QR code with an empty Wi-Fi password: OK continues to doCreateImgQr,
	 * and Cancel just closes the dialog.
	 */
	private void showEmptyPwdDia()
	{
		final CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
		builder.setTitle(getResources().getString(R.string.text_wifi_pwd));
		builder.setMessage(getResources().getString(R.string.pwd_empty));
		builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doCreateImgQr();
				}
		});
		builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});			
		builder.create().show();
	}
	
	/**
	 * Encodes "ssid,pwd,timezone,account,domain" into the QR image; for example, SSID Home,
	 * password abc123 and time zone CST give "Home,abc123,CST,<account>,<default domain>". Commas
	 * separate the fields, which is why the setting button rejects commas in SSID and password.
	 * The button stays disabled until back is pressed.
	 */
	private void doCreateImgQr()
	{
		if(imgQrCreate == false)
		{
			imgQrCreate = true;
			String ssid = mEtwifissid.getText().toString().trim();
			String pwd = mEtwifipwd.getText().toString().trim();
			String timezone = getTimezone();
			String client_account = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                    NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);						
			String msg = ssid + "," + pwd + "," + timezone + "," + client_account + "," + NgnConfigurationEntry.DEFAULT_DOMAIN;
            showQRCode(msg);
            mlyfive.setVisibility(View.GONE);
            mImgQr.setVisibility(View.VISIBLE);
            mOneKeyStatusView.setText(getString(R.string.wifi_outdoor_tip2));
            mWifiSettingBtn.setEnabled(false);
		}	
	}
	
	/**
	 * Returning true without calling super consumes the event, so it never reaches the pager or
	 * any widget.
	 */
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
		//禁止手动滑动切换页面
        return !isCanScroll ? true : super.dispatchTouchEvent(ev);  
    }
	
	/**
	 * 初始化添加室外机组件
	 */
	private void initOutdoorDeviceAddScreen(View vi)
	{	
		// Drops the previous page's receiver first, so a repeated init leaves only one registered.
		if(mBroadCastRecv != null)
		{
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv=null;
		}
		mlyfive = (LinearLayout)vi.findViewById(R.id.ly_wifi_info);
		mlyfive.setVisibility(View.VISIBLE);
		mImgQr = (ImageView)vi.findViewById(R.id.iv_qr_image);
		mImgQr.setVisibility(View.GONE);
		mEtwifissid=(EditText)vi.findViewById(R.id.text_wifi_ssid);
		mEtwifipwd=(EditText)vi.findViewById(R.id.text_wifi_pwd);
		mWifiSettingBtn = (Button)vi.findViewById(R.id.btn_wifi_ssid_setting);
		// Validation requires a non-empty SSID and no comma in either field. At most one toast
		// shows, because the comma checks are skipped once a check has failed. Then the account
		// (IDENTITY_IMPI) must be at least 12 characters and SIP must be registered before a QR
		// code is built.
		mWifiSettingBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v){
				String ssid = mEtwifissid.getText().toString().trim();
				String pwd = mEtwifipwd.getText().toString().trim();
				boolean checkok = true;
				if((ssid==null)||(ssid.length()<1))
				{
					checkok = false;
					toastShow(getString(R.string.text_wifi_ssid)+getString(R.string.string_empty));
				}
				if(ssid!=null)
				{
					if(ssid.contains(","))
					{
						checkok = false;
						toastShow(getString(R.string.text_wifi_ssid)+getString(R.string.text_can_not_contains));
					}
				}
				if((checkok==true)&&(pwd!=null))
				{
					if(pwd.contains(","))
					{
						checkok = false;
						toastShow(getString(R.string.text_wifi_pwd)+getString(R.string.text_can_not_contains));
					}
				}	
				
				String device = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
	                    NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				if((checkok==true)&&(device.length() >= 12)&&(DoorbellScreenGuide.this.mSipService.isRegistered()) )
				{
					// An empty password is allowed, but only after the confirmation dialog.
					if(pwd.length() == 0)
					{
						showEmptyPwdDia();
					}
					else
					{
						doCreateImgQr();
					}
					
				}
				else if(checkok)// input is valid, so the account is not registered
				{
					toastShow(getString(R.string.string_toast_no_register));					
				}
			}			
		});
		mWifiSettingBtn.setEnabled(true);
		mEtwifissid.setText("");
		imgQrCreate = false;
		// If Wi-Fi is off, it is switched on and the SSID field stays empty until the receiver
		// sees a connection. Otherwise the current network's name is prefilled.
		wifiManager = (WifiManager) getSystemService(DoorbellApplication.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
		     wifiManager.setWifiEnabled(true);
		} 
		else 
		{
			WifiInfo info = wifiManager.getConnectionInfo();
			String ssid = info.getSSID();
			// From API 26 the name is read from the Wi-Fi NetworkInfo extra info. If that is
			// empty, the saved configuration with the connection's networkId supplies it, with
			// quotes stripped.
			if (Build.VERSION.SDK_INT >= 26) {
			    ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);          
			    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			    ssid = mWifi.getExtraInfo();
			    if(ssid==null || ssid.length() == 0) {
			    	int networkid = info.getNetworkId();
			        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
			        for (WifiConfiguration existingConfig : existingConfigs) {
			       	 if (existingConfig.networkId == networkid) {
			       		String mSSid = existingConfig.SSID;
			       		if(mSSid!=null && mSSid.length() > 0) {
			       			ssid = existingConfig.SSID.replace("\"", "");
			       		}
			       		break;
			       	 }
			      }
			    }
			}	
			// Name rules: "0x" leaves the field empty, and "doorbell" (the network connectToHotpot
			// joins) shows the saved last SSID. Any other name is shown and, when it differs from
			// the saved one, stored as LAST_SAVE_SSID, so the home network is remembered while the
			// phone is on the doorbell network.
			if(ssid!=null)
			{
				String mssid = ssid.replace("\"", "");
				if(utils.DEBUG)
				{
					Log.i(TAG, "ABC ssid==="+ssid+"bssid=="+info.getBSSID());
				}
				// Compared before stripping quotes, so only an unquoted "0x" matches; the
				// "doorbell" test uses the stripped mssid.
				if(ssid.equals("0x"))
				{
					mEtwifissid.setText("");
				}
				else
				{
					String lastssid = mConfigurationService.getString(NgnConfigurationEntry.LAST_SAVE_SSID, "");
				    if(mssid.equals("doorbell"))
				    {
				    	if(lastssid.length() > 0)
					    {
					        mEtwifissid.setText(lastssid);
					    }					
				    }
				    else
				    {
				    	mEtwifissid.setText(mssid);
						if(!lastssid.equals(mssid))
						{
							mConfigurationService.putString(NgnConfigurationEntry.LAST_SAVE_SSID, mssid);
							mConfigurationService.commit();			
						}	
				    }	
				}	
			}						
		}
		
		// Clears the password field and sets the status text to the first outdoor tip.
		mEtwifipwd.setText("");
		mOneKeyStatusView = (TextView)vi.findViewById(R.id.onekey_setting_status); 	
		mOneKeyStatusView.setText(getString(R.string.wifi_outdoor_tip1));
			
		super.addConfigurationListener(mEtwifissid);
		super.addConfigurationListener(mEtwifipwd);
		// Handles two broadcasts. A Wi-Fi connection refreshes the SSID field with the same rules
		// as the init, and also sets mDirectConfig. A bind reply updates the page and stores the
		// doorbell.
		mBroadCastRecv = new BroadcastReceiver() {
	   	@Override
	   	public void onReceive(Context context, Intent intent) {
	   		if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// WIFI_STATE_CHANGED_ACTION is registered too but falls through; only a CONNECTED
				// network-state change refreshes the field.
				if(info.getState().equals(NetworkInfo.State.CONNECTED))
				{
					WifiInfo wifi_info = wifiManager.getConnectionInfo();
					String ssid = wifi_info.getSSID();
					// Unlike the init path, an empty extra info on API 26+ gets no lookup in the
					// saved configurations here.
					if (Build.VERSION.SDK_INT >= 26) {
					     ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);          
					     NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					     ssid = mWifi.getExtraInfo();
					}	
					if(ssid!=null)
					{	
						String mssid = ssid.replace("\"", "");
						if(utils.DEBUG)
						{
							Log.i(TAG, "ABC ssid==="+ssid);
						}
						if(ssid.equals("0x"))
						{
							mEtwifissid.setText("");
						}
						else
						{
							String lastssid = mConfigurationService.getString(NgnConfigurationEntry.LAST_SAVE_SSID, "");
							if(mssid.equals("doorbell"))
							{
								if(lastssid.length() > 0)
							    {
							        mDirectConfig = true;
							        mEtwifissid.setText(lastssid);
							    }							
							}
							else
							{
								mDirectConfig = false;
								mEtwifissid.setText(mssid);
								if(!lastssid.equals(mssid))
								{
									mConfigurationService.putString(NgnConfigurationEntry.LAST_SAVE_SSID, mssid);
									mConfigurationService.commit();			
								}	
							}	
						}						
					}
				}
			}
	   		else if(intent.getAction().equals(BINDING_DOORBELL_RESPONCE))
	   		{
	   			if(utils.DEBUG)
	   			{
	   				Log.e(TAG, "receive bindrsp");
		   		}
	   			String result = intent.getStringExtra("bindrsp");		   			
	   			String[] sArrayqr = result.split(":");
	   			// The timeout and spinner are dropped before parsing, so the timeout cannot show a
	   			// failure after a real reply.
	   			mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
	   			if(pBar != null)
	   			{
	   				pBar.cancel();
	   			}
	   			// Fewer than four fields counts as a failure. For example, "x:2:D100:y" splits
	   			// into four fields, with result "2" and doorbell ID "D100".
	   			if(sArrayqr.length < 4)
	   			{
	   				showNormalDia(getString(R.string.binding_fail));
	   			}
	   			else
	   			{
	   				String mResult = sArrayqr[1];
	   				// Codes 1 and 2 mean success, 3 failure, 4 a server write error and 5 a full
	   				// binding list; any other code changes nothing.
	   				if(mResult.equals("1")||mResult.equals("2"))
	   				{
	   					if(mOneKeyStatusView!=null)
	   					{
	   						mOneKeyStatusView.setText(getString(R.string.binding_success));
	   					}
	   					// On success the setting button turns into a finish button that opens the
	   					// home screen.
	   					if(mWifiSettingBtn!=null)
	   					{
	   						mWifiSettingBtn.setEnabled(true);
	   						mWifiSettingBtn.setText(getString(R.string.guide_three_title));
	   						mWifiSettingBtn.setOnClickListener(new View.OnClickListener() { 
								 public void onClick(View v) 
				                 { 					 
									 mScreenService.show(DoorbellScreenHome.class); 
				                 } 
							});
	   					}
	   					// An ID already stored in a slot shows the repeat dialog and stops,
	   					// leaving that slot untouched.
	   					for(int i=0;i<4;i++)
		       		     { 
	   	       		    	String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
							String doorbellid =	sArrayqr[2];
							String s=sArrayqr[3];
							if(mstr.length() > 0)
							{
							    if(mstr.equals(doorbellid)) 
							    {
							    	showNormalDia(getString(R.string.binding_repeat));
							    	return;
							    }
							}
		       		     }
	   					// The first empty slot of the four gets the ID with an empty password;
	   					// with no empty slot the loop writes nothing.
	   					for(int i=0;i<4;i++)
	   					{
	   						if(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "").length() == 0)
	   						{
	   							addDoorbellValueIndex(sArrayqr[2], "", i);
	   							break;
	   						}
	   					}
	   					showNormalDia(getString(R.string.binding_success));
	   				}
	   				else if(mResult.equals("3"))
	   				{
	   					showNormalDia(getString(R.string.binding_fail));
	   				}
	   				else if(mResult.equals("4"))
	   				{
	   					showNormalDia(getString(R.string.binding_write_server_error));
	   				}
	   				else if(mResult.equals("5"))
	   				{
	   					showNormalDia(getString(R.string.binding_full_error));
	   				}
	   			}   	   		
	   		}
	    }};
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	    intentFilter.addAction(BINDING_DOORBELL_RESPONCE);
	    registerReceiver(mBroadCastRecv, intentFilter);
	    
	    // Created only when no wake lock exists; it is not acquired here.
	    if (mWakeLock == null) 
	    {
	    	mWakeLock = DoorbellApplication.getPowerManager().newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, TAG); 	    	
        }
		
	}    
	
	/**
	 * Renders value as a square QR bitmap whose side equals the display width in pixels. On
	 * WriterException the image view keeps whatever it showed before.
	 */
	private void showQRCode(String  value){
	    String uri = value;		    
	    DisplayMetrics dm = new DisplayMetrics(); 
	    getWindowManager().getDefaultDisplay().getMetrics(dm);	    
	    try {
		    Bitmap bitmap = BitmapUtil.createQRCode(uri, dm.widthPixels);
		    if(utils.DEBUG)
		    {
		    	Log.i(TAG,  "Create2QR");
		    }
		    if(bitmap!=null)
		    {
		    	if(utils.DEBUG)
			    {
					Log.i(TAG,  "Create2QR 1");
				}
		    	mImgQr.setImageBitmap(bitmap);		    	
		    	
			}   
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将字符串中的字符按照 ISO-8859-1 解码后，再将每个字符加上 ‘ACS加密字符’ 即：加27%
	 * @param ssoToken
	 * @return
	 */
	public String encrypt(String ssoToken)	{
		// Each ISO-8859-1 byte plus 27 is written in decimal followed by '%', so "AB" (65, 66)
		// becomes "92%93%". Bytes are signed, so a character above 127 such as é (0xE9, read as
		// -23) becomes "4%". decrypt reverses the numeric step.
		try	{
			byte[] bytes = ssoToken.getBytes("ISO-8859-1");
			String s = new String();
			for (int i = 0;	i < bytes.length; i++)	{
				int asc = bytes[i];
				bytes[i] = (byte)	(asc + 27);
				s += (asc + 27)	+ "%";
			}
			return s;
		}	catch	(Exception err) {
			err.printStackTrace();
			try {
				return null;
			}	catch	(Exception e)	{
				err =	e;
			}
			return null;
		}  
	}
	
	 /**
	  * Builds a QR matrix with widthAndHeight on each side. Set modules are painted black and the
	  * rest white into an int array indexed y*width+x, which is then copied into an RGB_565
	  * bitmap.
	  */
	 public static Bitmap createQRCode(String content, int widthAndHeight) throws WriterException {  
	        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();  
	        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");  
	        BitMatrix matrix = new MultiFormatWriter().encode(content,  
	                BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);  
	        int width = matrix.getWidth();  
	        int height = matrix.getHeight();  
	        int[] pixels = new int[width * height];  
	        for(int y = 0; y < height; y++){  
	            for(int x = 0; x < width; x++){  
	                if(matrix.get(x, y)){  
	                    pixels[y * width + x] = 0x000000;  
	                }  
	                else{  
	                    pixels[y * width + x] = 0xffffff;  
	                }  
	            }  
	        }  
	        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);  
	                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);  
	        return bitmap;  
	 }

	/**
	 * The first call creates the shared toast with the application context; later calls swap its
	 * text and show it again.
	 */
	private void toastShow(String mtoast){
	    if (mToast == null) 
	    {
	    	mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
	    }
	    else
	    {
	    	mToast.setText(mtoast);
	    }	    	
		mToast.show();
	}
	
	@Override
    protected void onDestroy() {		
		if (utils.DEBUG){
			Log.i(TAG, "onDestroy++++++++++");
		}
		if (mBroadCastRecv != null)
		{
			unregisterReceiver(mBroadCastRecv);	
			mBroadCastRecv=null;
		}
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
		super.onDestroy();
    }

	@Override
    protected void onPause() {
		if (utils.DEBUG){
			Log.i(TAG, "onPause++++++++++");
		}
		super.onPause();
		if (mWakeLock != null && mWakeLock.isHeld()) {
		    mWakeLock.release();	
		    mWakeLock = null;
		}
    }

	/**
	 * Saved configurations keep SSIDs in quotes, so the name is wrapped before comparing. Returns
	 * the first match, or null if none. It needs wifiManager, which only
	 * initOutdoorDeviceAddScreen sets.
	 */
	private WifiConfiguration isExsits(String SSID) {		
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				return existingConfig;
			}
		}
		return null;
	}

	/**
	 * Connects to a saved network by id through a WifiManager method found by reflection. On API
	 * 17+ it calls a declared "connect" whose first parameter is int, as (netId, null). On 14–15
	 * it calls "connectNetwork(int)", and on 16 or below 14 nothing is tried. Returns the method
	 * when the call went through, or null when none matched, the call threw or the version was
	 * skipped, so callers fall back to enableNetwork and reconnect.
	 */
	private Method connectWifiByReflectMethod(int netId) {
		Method connectMethod = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (utils.DEBUG)
				Log.i(TAG, "connectWifiByReflectMethod road netId=" + netId);
			// Names match ignoring case, and the last matching method in the declared list wins.
			for (Method methodSub : wifiManager.getClass().getDeclaredMethods()) {
				if ("connect".equalsIgnoreCase(methodSub.getName())) {
					Class<?>[] types = methodSub.getParameterTypes();
					if (null != types && types.length > 0) {
						if ("int".equalsIgnoreCase(types[0].getName()))
						    connectMethod = methodSub;
					}
				}
			}
			if (null != connectMethod) {
			   try {
			       connectMethod.invoke(wifiManager, netId, null);
			   } catch (Exception e) {
				    e.printStackTrace();
					if (utils.DEBUG)
						Log.i(TAG, "connectWifiByReflectMethod Android "
								+ Build.VERSION.SDK_INT + " error!");
					connectMethod = null;
			   }
		   }
		} else if (Build.VERSION.SDK_INT == 16) {
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			for (Method methodSub : wifiManager.getClass().getDeclaredMethods()) {
				if ("connectNetwork".equalsIgnoreCase(methodSub.getName())) {
					Class<?>[] types = methodSub.getParameterTypes();
					if (null != types && types.length > 0) {
						if ("int".equalsIgnoreCase(types[0].getName()))
						    connectMethod = methodSub;
					}
				}
			}
			if (null != connectMethod) {
			   try {
			       connectMethod.invoke(wifiManager, netId);
			   } catch (Exception e) {
				    e.printStackTrace();
					if (utils.DEBUG)
						Log.i(TAG, "connectWifiByReflectMethod Android "
								+ Build.VERSION.SDK_INT + " error!");
					connectMethod = null;
			   }
		   }
		}
		return connectMethod;
	}

	/**
	 * Same reflection approach for a declared "connect" whose first parameter type's getName()
	 * equals "WifiConfiguration" ignoring case, called as (config, null). Returns null when none
	 * matches or the call throws.
	 */
	private Method connectWifiByReflectMethodConfig(WifiConfiguration wifiConfig) {
		Method connectMethod = null;
		for (Method methodSub : wifiManager.getClass().getDeclaredMethods()) {
				if ("connect".equalsIgnoreCase(methodSub.getName())) {
					Class<?>[] types = methodSub.getParameterTypes();
					if (null != types && types.length > 0) {
						if ("WifiConfiguration".equalsIgnoreCase(types[0]
								.getName()))
						    connectMethod = methodSub;
					}
				}
		}
		if (null != connectMethod) {
		    try {
			   connectMethod.invoke(wifiManager, wifiConfig, null);
		    } catch (Exception e) {
			    e.printStackTrace();
				if (utils.DEBUG)
					Log.i(TAG, "connectWifiByReflectMethod Android "
							+ Build.VERSION.SDK_INT + " error!");
				connectMethod = null;
		    }
	   }
		return connectMethod;
    }

	/**
	 * Joins the doorbell's own network, SSID doorbell, with a fixed WPA passphrase. It needs
	 * wifiManager, which initOutdoorDeviceAddScreen sets.
	 */
	public void connectToHotpot() {
		if (utils.DEBUG)
			Log.i(TAG, "connectToHotpot");
		int wcgID = 0;
		WifiConfiguration tempConfig = isExsits("doorbell");
		// On API 23 and later an existing entry is enabled as it is; apps there may only change
		// configurations they added themselves.
		if (tempConfig != null && Build.VERSION.SDK_INT >= 23) {
			wifiManager.enableNetwork(tempConfig.networkId, true);
		} else {
		    // On older versions, or when no entry is saved, any old entry is removed and a fresh
		    // one added.
		    if(tempConfig != null)
			    wifiManager.removeNetwork(tempConfig.networkId);
			WifiConfiguration wifiConfig = setWifiParams("doorbell", "12345678");  
			// addNetwork returns -1 when the entry cannot be added, and that id then goes to the
			// netId connect attempts. Below Lollipop, or when isMIUI is true, the config-based
			// attempt is skipped.
			wcgID = wifiManager.addNetwork(wifiConfig);
			// fall back to the netId based connect when the config based one is unavailable or fails
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isMIUI()
					|| connectWifiByReflectMethodConfig(wifiConfig) == null)
		    {
			    Method connectMethod = connectWifiByReflectMethod(wcgID);
			    if (null == connectMethod) {
				   wifiManager.enableNetwork(wcgID, true);
				   wifiManager.reconnect();
			    }
		    }
		}
	}

	/**
	 * Rejoins the home network named in the SSID field, using the password field and
	 * mWifiEncodetype. Without a saved configuration for that SSID it only logs and does nothing.
	 */
	public void connectToHomePonit() {
		WifiConfiguration tempConfig = isExsits(this.mEtwifissid.getText()
				.toString().trim());
		if (tempConfig == null)
		{
			if (utils.DEBUG)
				Log.e(TAG, "connectToHomePonit tempConfig null");
		}
		else 
		{
			if (utils.DEBUG)
				Log.i(TAG, "connectToHomePonit bssid=" + tempConfig.BSSID+"ssid="+ tempConfig.SSID);	
			// Same strategy as connectToHotpot. On API 23+ the entry is enabled in place.
			// Otherwise it is replaced, then a config-based and a netId-based reflection connect
			// are tried, and finally enableNetwork with reconnect.
			if (tempConfig != null && Build.VERSION.SDK_INT >= 23) {
				wifiManager.enableNetwork(tempConfig.networkId, true);
			} else {
			    if(tempConfig != null)
				{
					if (utils.DEBUG)
			        	Log.i(TAG,  "remove ssid="+this.mEtwifissid.getText().toString().trim());
				    wifiManager.removeNetwork(tempConfig.networkId);
				}
			    WifiConfiguration wifiConfig = setHomeWifiParams(this.mEtwifissid.getText().toString().trim(),
			   	        this.mEtwifipwd.getText().toString().trim());
			    int wcgID = wifiManager.addNetwork(wifiConfig);
			    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isMIUI()
			    		|| connectWifiByReflectMethodConfig(wifiConfig) == null)
			    {
				    Method connectMethod = connectWifiByReflectMethod(wcgID);
				    if (null == connectMethod) {
				    	if (utils.DEBUG)
				        	Log.i(TAG,  "connect wifi by enableNetwork method, Add by sam.taylor");
					    wifiManager.enableNetwork(wcgID, true);
					    wifiManager.reconnect();
				    }
			    }
			}
		}
	}
	
	/**
	 * Returns the BSSID of the first scan result whose unquoted SSID equals myssid. This only
	 * happens for names whose default-charset byte count differs from their character count. With
	 * UTF-8, "家Wifi" is 5 characters and 7 bytes, so it is looked up; an ASCII name returns null
	 * at once, as does an empty or absent scan list.
	 */
	private String getBssidForCh(String myssid)
	{
		String ret = null;
		if (myssid.getBytes().length != myssid.length()) {
    	   //is ch ssid
		    if (wifiManager!=null){
				List<ScanResult> mywifiList = wifiManager.getScanResults();
				if ((mywifiList!=null)&&(mywifiList.size() != 0)){
				   for(int i = 0; i < mywifiList.size(); i++)
			       {
			           ScanResult result = mywifiList.get(i);
				       String mssid = result.SSID.replace("\"", "");
				       if(mssid.equals(myssid)) {
					       ret = result.BSSID;
						   break;
				   } else if(utils.DEBUG) {
			           Log.i(TAG, "bssid="+result.BSSID);
				   }
			   }
			}
	       }
		}
	    return ret;
    }
	
    /**
     * Builds a configuration for the home network. The SSID is quoted and marked hidden, with open
     * authentication and CCMP and TKIP pairwise ciphers. Key management and the key are chosen by
     * mWifiEncodetype.
     */
    public WifiConfiguration setHomeWifiParams(String ssid, String pwd) 
    {
		WifiConfiguration apConfig = new WifiConfiguration();
		// A non-ASCII SSID also gets its BSSID from the scan results pinned; getBssidForCh returns
		// null for other names.
		String bssid = getBssidForCh(ssid);
		if(bssid!=null)
		{
			apConfig.BSSID = bssid;
			if(utils.DEBUG)
			{
			   Log.i(TAG,  "setHomeWifiParams BSSID="+apConfig.BSSID);	
			}			
		}
		// Configuration strings are stored with literal quotes around them, so Home becomes
		// "Home"; isExsits compares in the same form.
		apConfig.SSID = "\"" + ssid + "\"";	
		apConfig.hiddenSSID = true;
		apConfig.status = WifiConfiguration.Status.ENABLED;
		apConfig.allowedAuthAlgorithms.clear();
		apConfig.allowedGroupCiphers.clear();
		apConfig.allowedKeyManagement.clear();
		apConfig.allowedPairwiseCiphers.clear();
		apConfig.allowedProtocols.clear();
		apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        if(utils.DEBUG)
        {
        	Log.i(TAG,  "ABC setHomeWifiParams apConfig.SSID="+apConfig.SSID+"mWifiEncodetype="+mWifiEncodetype);
        }
        if( mWifiEncodetype == 0 )//enctype WPA2PSK
		{
			apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);  
			apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		    apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			apConfig.preSharedKey = "\""+pwd+"\"";
		}
		else if( mWifiEncodetype == 1 )//enctype WPAPSK
		{
			apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);  
			apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		    apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			apConfig.preSharedKey = "\""+pwd+"\"";
		}
		else if( mWifiEncodetype == 2 )//enctype WEP
		{
			apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);  
			apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		    apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			apConfig.wepKeys[0] = "\"" + pwd + "\"";
	        apConfig.wepTxKeyIndex = 0;	
		}
		else if( mWifiEncodetype == 3 )//NONE
		{
			apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); 
		}
		else//default use WPA2PSK
		{
			apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);  
			apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		    apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			apConfig.preSharedKey = "\""+pwd+"\"";
		}
		return apConfig;
	}

	/**
	 * Configuration for the doorbell network: quoted SSID and passphrase, hidden, open auth,
	 * WPA-PSK key management and TKIP/CCMP ciphers, whatever mWifiEncodetype holds.
	 */
	public WifiConfiguration setWifiParams(String ssid, String pwd) {
		WifiConfiguration apConfig = new WifiConfiguration();
		apConfig.SSID = "\"" + ssid + "\"";
		apConfig.preSharedKey = "\""+pwd+"\"";;
		apConfig.hiddenSSID = true;
		apConfig.status = WifiConfiguration.Status.ENABLED;
		apConfig.allowedAuthAlgorithms.clear();
		apConfig.allowedGroupCiphers.clear();
		apConfig.allowedKeyManagement.clear();
		apConfig.allowedPairwiseCiphers.clear();
		apConfig.allowedProtocols.clear();
		apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);  
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        apConfig.preSharedKey = "\""+pwd+"\"";
		return apConfig;
	}

	/**
	 * Short display name of the default zone with daylight set to false, so the standard-time name
	 * is sent even during summer time.
	 */
	private  String getTimezone()
	{
		TimeZone tz = TimeZone.getDefault();
		return tz.getDisplayName(false, TimeZone.SHORT);
	}
	
	/**
	 * Delegates to NativeService; mHandler runs it for MSG_SEND_WIFI_SINGAL.
	 */
	public void doSendWifiSingal()
	{
		NativeService.sendWifiSingalMsg(this);
	}
	
	
	
	/**
	 * Stores a reply of the form "ok:ID:password", for example "ok:D100:123456". A slot already
	 * holding D100 is rewritten with full defaults; otherwise the first empty slot is used. If all
	 * four are full, slot 3 is overwritten. Replies not starting with "ok", or with fewer than
	 * three fields, are ignored.
	 */
	public void addDoorbell(String value)
	{
		String[] sArray = value.split(":");
		if((sArray.length >= 3)&&(sArray[0].equals("ok")))
		{
		   int i = 0;
   		   password = sArray[2];
       	   for(i=0;i<4;i++)
       	   { 
       		   String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
       		   if(mstr.length() > 0)
       		   { 
       			   if(mstr.equals(sArray[1])) 
       			   { 
       				   addDoorbellValueIndex(sArray[1],sArray[2], i);
       				   return;
       			   } 
       		   } 
       	   }
       	   for(i=0;i<4;i++)
       	   { 
       		   String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
       		   if(mstr.length() == 0)
       		   { 
       			   addDoorbellValueIndex(sArray[1],sArray[2], i);
       			   return;
       		   } 
       	   }
       	   // Reached only after both loops run out, when i is 4.
       	   if(i==4)	       	   
		   {
       		   addDoorbellValueIndex(sArray[1],sArray[2], 3);
		   }
		}
	}
	

	/**
	 * Writes a full default profile for slot i from the given ID and password and makes it the
	 * selected doorbell. The name is the new-name text plus i+1, so slot 0 ends in "1". The static
	 * in-memory flags mark the slot offline and flagged for a password error, then the
	 * configuration is committed and saveDeviceRooms runs for the slot.
	 */
	public void addDoorbellValueIndex(String id, String pwd, int i)
	{
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL, i);
		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i] = false;
		NgnConfigurationEntry.DOORBELL_PWD_ERROR[i] = true;
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], id);		
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[i],"");
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], NgnConfigurationEntry.DEFAULT_DOMAIN);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[i], pwd);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[i], getString(R.string.text_doorbell_newname)+String.valueOf(i+1));
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[i], 1);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[i], false);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[i], 0);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKPWD[i], false);		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[i], true);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[i], 0);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[i], 1);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[i],"1#");
		mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[i],"");
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[i], 5);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_QRCHECK[i],"");
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 0);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_SPEED[i], true);		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[i], false);	
		mConfigurationService.putBoolean(NgnConfigurationEntry.UPDATE_BELL_NAMES, true);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[i], 2);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[i], 2);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[i], 2);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[i], 2);
		mConfigurationService.putFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[i], (float) 0.8);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[i], "");
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 0);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[i], true);
		mConfigurationService.putBoolean(NgnConfigurationEntry.NEW_APP_UNLOCK[i], false);	
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[i], false);
		mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[i], "");
		NgnConfigurationEntry.FirstRefreshOnline[i] = false;
		if (!mConfigurationService.commit())
		{
			if(utils.DEBUG)
			{
				Log.e(TAG, "Failed to Commit() configuration");
			}
		}
		DoorbellScreenBranch.saveDeviceRooms(i);
	}	
	
	/**
	 * Shows the Wi-Fi type spinner only while the advanced checkbox is checked; both widgets must
	 * be bound before calling.
	 */
	public void showWifiAdvancedOptions()
	{
		if(!mCbWifiAdvance.isChecked())
		{
			mSpWifitype.setVisibility(View.GONE);			
		}
		else
		{
			mSpWifitype.setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * 初始化添加组件
	 */
	private void initAddDoorbellScreen(View vi) {	
		// Drops the previous receiver, as in the outdoor init.
		if(mBroadCastRecv != null)
		{
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv=null;
		}
		// Clearing roomid makes the bind button start with BindingDoorBell; only a QR room reply
		// sets it again.
		roomid = "";
		mlyfour = (LinearLayout)vi.findViewById(R.id.view_page_four);
		// Runs after every layout pass of the page, so the prompt and bind button (assigned
		// further down) are made visible again whatever hid them.
		mlyfour.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){
				mTvPrompt.setVisibility(View.VISIBLE);
				mBingDoorBellBtn.setVisibility(View.VISIBLE);						
			}

		});
		mEtID=(EditText)vi.findViewById(R.id.edit_doorbell_id);
		mEtID.setText("");
		mEtPwd=(EditText)vi.findViewById(R.id.edit_doorbell_pwd);
		mEtPwd.setText("");
		mEtName=(EditText)vi.findViewById(R.id.edit_doorbell_newname);
		mTvDeviceID=(TextView)vi.findViewById(R.id.tv_doorbell_id);
		mTvDeviceID.setText(getString(R.string.text_doorbell_id)+":");
		mTvDevicePwd=(TextView)vi.findViewById(R.id.tv_doorbell_pwd);
		mTvDevicePwd.setText(getString(R.string.text_remote_pwd)+":");
		mTvDeviceName=(TextView)vi.findViewById(R.id.tv_doorbell_name);
		mTvDeviceName.setText(getString(R.string.doorbell_rename)+":");
		
		mTvPrompt = (TextView)vi.findViewById(R.id.screen_tv_prompt);
		mImgSearch = (ImageView)vi.findViewById(R.id.screen_title_search);
		TextView caption = (TextView) ((ViewGroup) mImgSearch.getParent()).getChildAt(1); // the icon's caption
		mTvTitle = (TextView)vi.findViewById(R.id.screen_home_texttitle1);
		// Per method: 1 shows the search icon; 2 hides icon and caption with INVISIBLE, so the
		// layout keeps their space; 4 shows the QR icon. Prompt, title and field hints follow the
		// method.
		if(PageTwoIcon==1)
		{
			mImgSearch.setVisibility(View.VISIBLE);
			caption.setVisibility(View.VISIBLE);
			mImgSearch.setImageResource(R.drawable.search);
			caption.setText(R.string.string_search);
			mTvPrompt.setText(getString(R.string.add_doorbell_prompt1));
			mTvTitle.setText(getString(R.string.guide_two_title2));
			mEtID.setHint(getString(R.string.text_auto_found_hint));
			mEtPwd.setHint(getString(R.string.text_auto_found_hint));
		}
		else if(PageTwoIcon==2)
		{
			mImgSearch.setVisibility(View.INVISIBLE);
			caption.setVisibility(View.INVISIBLE);
			mTvPrompt.setText(getString(R.string.add_doorbell_prompt2));
			mTvTitle.setText(getString(R.string.guide_two_title3));
			mEtID.setHint(getString(R.string.text_manual_id_hint));
			mEtPwd.setHint(getString(R.string.text_manual_pwd_hint));
		}
		else if(PageTwoIcon==4) {
			mImgSearch.setVisibility(View.VISIBLE);
			caption.setVisibility(View.VISIBLE);
			mImgSearch.setImageResource(R.drawable.add_qr);
			caption.setText(R.string.qr_to_add);
			mTvPrompt.setText(getString(R.string.qr_add_tip2));
			mTvTitle.setText(getString(R.string.qr_to_add));
			mEtID.setHint(getString(R.string.text_auto_found_hint));
			mEtPwd.setHint(getString(R.string.text_auto_found_hint));
		}
		// The first empty slot supplies the default name (new-name text plus slot number). With no
		// empty slot, the full warning is posted one second later.
		int i = 0;
		for(i=0;i<4;i++)
	    {
		   String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
		   if(mstr.length() == 0)
		   {
			   mDoorbellFull = false;
			   mEtName.setText(getString(R.string.text_doorbell_newname)+String.valueOf(i+1));
			   break;
		   }
	    }
		if(i==4)
		{
			this.mDoorbellFull = true;	
			mHandler.removeMessages(MSG_ADD_DOORBELL_FULL);
		    mHandler.sendEmptyMessageDelayed(MSG_ADD_DOORBELL_FULL, 1000);
		}
		super.addConfigurationListener(mEtID);		
		super.addConfigurationListener(mEtPwd);
		super.addConfigurationListener(mEtName);
		mBingDoorBellBtn = (Button)vi.findViewById(R.id.btn_add_doorbell);
		// A roomid of three or more characters sends the request to the room extension flow
		// instead of the normal bind.
		mBingDoorBellBtn.setOnClickListener(new View.OnClickListener()
		{
			    public void onClick(View v){	
			    	  if(roomid.length() >= 3)
			    	     AddToAExtensionRequireServer();
			    	  else					    	  			   
					     BindingDoorBell();
		    }			
		});
		mBingDoorBellBtn.setText(getString(R.string.text_next));
		// Handles bind replies over SIP, delivery reports for online detection, and MQTT bind
		// replies.
		mBroadCastRecv = new BroadcastReceiver() {
		   	@Override
		    	public void onReceive(Context context, Intent intent) {
		   		if(intent.getAction().equals(BINDING_DOORBELL_RESPONCE))
		   		{
		   			if(utils.DEBUG)
		   			{
		   				Log.e(TAG, "receive bindrsp");
			   		}
		   			String result = intent.getStringExtra("bindrsp");		   			
		   			String[] sArray = result.split(":");
		   			// Only the reply of the doorbell this page binds ([2] is its ID).
		   			if(sArray.length < 3 || !sArray[2].equals(mEtID.getText().toString().trim()))
		   			{
		   				return;
		   			}
		   			// The timeout and spinner are dropped first, so a real reply is not followed
		   			// by a timeout failure.
		   			mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
		   			if(pBar != null)
		   			{
		   				pBar.cancel();
		   			}
		   			// Result codes as on the outdoor page: 1 and 2 success, 3 failure, 4 server
		   			// write error, 5 full.
		   			String mResult = sArray[1];
		   			if(mResult.equals("1")||mResult.equals("2"))
		   			{
		   				// Only the QR method writes the success text into the prompt, but the
		   				// button becomes a finish button in every success case.
		   				if(PageTwoIcon==4)
		   				{
		   					mTvPrompt.setTextColor(Color.rgb(0, 0, 0));
		   					mTvPrompt.setText(getString(R.string.binding_success));
		   				}
		   				mBingDoorBellBtn.setText(getString(R.string.guide_three_title));
		   				mBingDoorBellBtn.setOnClickListener(new View.OnClickListener() { 
								 public void onClick(View v) 
				                 { 					 
									 mScreenService.show(DoorbellScreenHome.class); 
				                 } 
						});
		   				int i=0;
		   				// An ID already stored keeps its slot and other settings. Only its
		   				// password and domain are refreshed (remoteArea for methods 2 and 4, the
		   				// default domain otherwise), and it is marked online before the repeat
		   				// dialog.
		   				for(i=0;i<4;i++)
		   			    {
		   					String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],
		   							"");
		   	       		    if(mstr.length() > 0)
		   	       		    {
		   	       			    if(mstr.equals(mEtID.getText().toString().trim())) 
		   	       			    {
		   	       				    mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[i], 
			   	       				    mEtPwd.getText().toString().trim());
		   	       				    if((PageTwoIcon==2)||(PageTwoIcon==4))
		   		       		        {
		   	       				        mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], 
			   	       				        remoteArea);
		   		       		        }
	   	       				        else
	   	       				        {
		   	       				        mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], 
			   	       				        NgnConfigurationEntry.DEFAULT_DOMAIN);
	   	       				        }
		   	       				    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i] = true;
		   	       				    NgnConfigurationEntry.DOORBELL_PWD_ERROR[i] = true;
		   	       				    if (!mConfigurationService.commit())
		   	       				    {
		   	       				         if(utils.DEBUG)
		   	       				         {
		   	       				    	    Log.e(TAG, "Failed to Commit() configuration");
		   	       				         }
		   	       				    }
		   	       				    showNormalDia(getString(R.string.binding_repeat));
		   	       			        return;
		   	       			    }
		   	       		    }
		   	       		}
						// Otherwise the first empty slot gets a full profile from the form fields,
						// with no room.
						for(i=0;i<4;i++)
		   	       		{ 
		   	       			String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
		   	       			if(mstr.length() == 0)
		   	       			{ 
		   	       				addDoorbellValueIndex(i,"");
		   	       				showNormalDia(getString(R.string.binding_success));
		   	       				return;
		   	       			} 
		   	       		}
		   				
		   			}	
		   			else if(mResult.equals("3"))
		   			{
		   				showNormalDia(getString(R.string.binding_fail));
		   			}
		   			else if(mResult.equals("4"))
		   			{
		   				showNormalDia(getString(R.string.binding_write_server_error));
		   			}
		   			else if(mResult.equals("5"))
		   			{
		   				showNormalDia(getString(R.string.binding_full_error));
		   			}
		   		}
		   		else if(intent.getAction().equals(SEND_MSG_SUCCESS_RSP))
		   		{
		   			// Success report for a detect message. The ID is cut from the URI by splitting
		   			// at '@' and then ':'; for example, "sip:D100@domain" gives "sip:D100" and
		   			// then "D100". Its flag turns true and the report counter grows.
		   			if(detectOnlineFlag)
		   			{
		   				String tourl = intent.getStringExtra("smssuccess");
			   			if(tourl!=null)
			   			{
			   				if(tourl.length()>1)
			   				{
			   					String toid = tourl.split("@")[0].split(":")[1];
			   					for(int index = 0;index < sTitle.length;index++)
                        	    {
			   						if(toid.equals(sTitle[index]))
			   						{
			   							detectflag[index] = true;
			   							detectnumber ++;
			   							break;
			   						}			   						
                        	    }
			   					// When every candidate has reported once, detection ends and the
			   					// online list is shown.
			   					if(detectnumber == sTitle.length)
               						{
               							detectOnlineFlag = false;
					   					showOnlineDeviceList();		
               						}        	 					
								}			   				
			   			}	
		   			}
		   		}
		   		else if(intent.getAction().equals(SEND_MSG_FAIL_RSP))
		   		{
		   			// Failure report: same parsing with the "smsfail" extra. The flag stays false,
		   			// but the report still counts towards the total.
		   			if(detectOnlineFlag)
		   			{
		   				String tourl = intent.getStringExtra("smsfail");
			   			if(tourl!=null)
			   			{
			   				if(tourl.length()>1)
			   				{
			   					String toid = tourl.split("@")[0].split(":")[1];
			   					for(int index = 0;index < sTitle.length;index++)
                        	    {
			   						if(toid.equals(sTitle[index]))
			   						{
			   							detectflag[index] = false;
			   							detectnumber ++;
			   							break;
			   						}			   						
                        	    }
			   					if(detectnumber == sTitle.length)
               						{
               							detectOnlineFlag = false;
					   					showOnlineDeviceList();		
               						}        	 					
								}
			   				
			   			}	
		   			}
		   		}
		   		else if(intent.getAction().equals(MQTT_MSG_RSP)) {
				   // Acts only on type "bindrsp" while mBindreq is set; msg is one of success,
				   // servererror, bindfull or pwderror.
				   String type = intent.getStringExtra("type");
				   if((type.length() > 0)&&(type.equals("bindrsp"))&&mBindreq) {
					   mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
					   if(pBar != null) {
						   pBar.cancel();
					   }
			   		   mBindreq = false;
					   String msg  = intent.getStringExtra("msg");
					   String remoteid = intent.getStringExtra("from");
					   if(msg.equals("success")) {
						   if(PageTwoIcon==4)
		   				   {
		   					   mTvPrompt.setTextColor(Color.rgb(0, 0, 0));
		   					   mTvPrompt.setText(getString(R.string.binding_success));
		   				   }
		   				mBingDoorBellBtn.setText(getString(R.string.guide_three_title));
		   				mBingDoorBellBtn.setOnClickListener(new View.OnClickListener() { 
								 public void onClick(View v) 
								 { 					 
									 mScreenService.show(DoorbellScreenHome.class); 
								 } 
						});
		   				int i=0;
		   				// Same repeat handling as the SIP reply: an ID already stored only gets
		   				// its password and domain refreshed.
		   				for(i=0;i<4;i++) {
		   					String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],
		   							"");
		   	       		    if(mstr.length() > 0) {
		   	       			    if(mstr.equals(mEtID.getText().toString().trim())) {
		   	       				    mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[i], 
			   	       				    mEtPwd.getText().toString().trim());
		   	       				    if((PageTwoIcon==2)||(PageTwoIcon==4)) {
		   	       				        mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], 
			   	       				        remoteArea);
		   	       				    } else {
		   	       				        mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], 
			   	       				        NgnConfigurationEntry.DEFAULT_DOMAIN);
		   	       				    }
		   	       				    NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i] = true;
		   	       				    NgnConfigurationEntry.DOORBELL_PWD_ERROR[i] = true;
		   	       				    if (!mConfigurationService.commit()) {
		   	       				         if(utils.DEBUG) {
		   	       				    	    Log.e(TAG, "Failed to Commit() configuration");
		   	       				         }
		   	       				    }
		   	       				    showNormalDia(getString(R.string.binding_repeat));
		   	       			        return;
		   	       			    }
		   	       		    }
		   	       		}
						// A new slot gets the current roomid, so a room number from the QR check
						// is kept.
						for(i=0;i<4;i++) {
		   	       			String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
		   	       			if(mstr.length() == 0) { 
		   	       				addDoorbellValueIndex(i,roomid);
		   	       				showNormalDia(getString(R.string.binding_success));
		   	       				return;
		   	       			} 
		   	       		}
					   } else if(msg.equals("servererror")) {
						   showNormalDia(getString(R.string.binding_write_server_error));
					   } else if(msg.equals("bindfull")) {
						   showNormalDia(getString(R.string.binding_full_error));
					   } else if(msg.equals("pwderror")) {
						   showNormalDia(getString(R.string.binding_fail));
					   }
				   }
			   }
		    }};
		    // Filter for the four actions handled above.
		    IntentFilter intentFilter = new IntentFilter();
		    intentFilter.addAction(BINDING_DOORBELL_RESPONCE);
		    intentFilter.addAction(SEND_MSG_SUCCESS_RSP);
		    intentFilter.addAction(SEND_MSG_FAIL_RSP);
			intentFilter.addAction(MQTT_MSG_RSP);
			
		    // From TIRAMISU on, the receiver is registered as not exported, so only broadcasts from
		    // within this app reach it.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		    	registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		    } else {
		    	registerReceiver(mBroadCastRecv, intentFilter);
		    }
	    
	    
	}
	
	/**
	 * Writes a full profile for slot i from the form fields (ID, password, name) and makes it the
	 * selected doorbell, so the page-1 views must still be bound. A room longer than one
	 * character, such as "101", stores the room with role 3; otherwise the room is empty, the role
	 * 0 and monitoring on. The configuration is committed before saveDeviceRooms runs for the
	 * slot.
	 */
	public void addDoorbellValueIndex(int i, String room)
	{
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL, i);
		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i] = true;
		NgnConfigurationEntry.DOORBELL_PWD_ERROR[i] = true;
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], mEtID.getText().toString().trim());
		// The domain is remoteArea for the manual and QR methods, and the default domain for the
		// others.
		if((PageTwoIcon==2)||(PageTwoIcon==4)) {
		    mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], remoteArea);
		} else {
		    mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], NgnConfigurationEntry.DEFAULT_DOMAIN);
		}
		// The model is stored only for methods 2 and 4, and only when longer than one character;
		// otherwise the slot's model is cleared.
		if((PageTwoIcon==2)||(PageTwoIcon==4)) {
			if((mDeviceModel != null)&&(mDeviceModel.length() > 1))
			{
				mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[i], mDeviceModel);
                // A model containing "ewq" marks the slot as MQTT and subscribes to "online/<ID>"
                // at QoS 0 when an MQTT client exists.
                if(mDeviceModel.contains("ewq")) {
                	mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[i], true);
                	// Its online state, as the connect handler subscribes the stored doorbells.
                	MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
                	try {
                		if(mMqttclient != null) {
                			mMqttclient.subscribe("online/" + mEtID.getText().toString().trim(), 0, null, new SubcribeCallBackHandler(this));
                		}
                	} catch (MqttException e) {
                		e.printStackTrace();
                	}
                } else {
                	mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[i], false);
                }
			} else{
				mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[i],"");
			}
		} else{
		    mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[i],"");
		}
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[i],
				mEtPwd.getText().toString().trim());
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[i],
				mEtName.getText().toString().trim());
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[i], 1);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[i], false);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[i], 0);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKPWD[i],
				false);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[i], true);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[i], 0);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[i], 1);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[i], "1#");
		mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[i], "");
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[i], 5);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_QRCHECK[i], "");
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 0);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_SPEED[i], true);		
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[i], false);	
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[i], 2);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[i], 2);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[i], 2);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[i], 2);
		mConfigurationService.putBoolean(NgnConfigurationEntry.NEW_APP_UNLOCK[i], false);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[i], false);
		mConfigurationService.putBoolean(NgnConfigurationEntry.UPDATE_BELL_NAMES, true);
		mConfigurationService.putFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[i], (float) 0.8);
		mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[i], "");
		NgnConfigurationEntry.FirstRefreshOnline[i] = false;
		if(room!=null)
		{
			if(room.length()>1)
			{
			   mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[i], room);
			   mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 3);
			}
			else
			{
				mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[i], "");
				mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 0);
				mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[i], true);
			}
		}
		else
		{
			mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[i], "");
			mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 0);
			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[i], true);
		}		
		if (!mConfigurationService.commit())
		{
			if(utils.DEBUG)
			{
				Log.e(TAG, "Failed to Commit() configuration");
			}
		}
		DoorbellScreenBranch.saveDeviceRooms(i);		
	}
	
	
	
	/**
	 * One-button dialog titled with the add-doorbell text; OK only dismisses it.
	 */
	private void showNormalDia(String result)
	{
		final CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
		builder.setMessage(result);
		builder.setTitle(getResources().getString(R.string.text_add_doorbell));
		builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		});
		builder.create().show();
	}
	
	/**
	 * Runs 15 seconds after a bind request that got no reply. It closes the spinner, clears
	 * mBindreq so a late MQTT reply is ignored, and shows the timeout failure.
	 */
	private void doAddDoorBellTimeout()
	{
		if(pBar != null)
		{
			pBar.cancel();
		}
		mBindreq = false;
		mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
		showNormalDia(getString(R.string.text_add_doorbell_timeout_fail));
	}

	/**
	 * Uses the same shared toast as toastShow, built with the NgnApplication context when none
	 * exists yet.
	 */
	private void doPromptDoorbellFull()
	{
		if (mToast == null) 
	    {
	    	mToast = Toast.makeText(NgnApplication.getContext(), getString(R.string.text_doorbell_add_full), Toast.LENGTH_SHORT);
	    }
	    else
	    {
	    	mToast.setText(getString(R.string.text_doorbell_add_full));
	    }	    	
		mToast.show();
	}
	
	/**
	 * True when any of the three system properties is present; false if reading them throws
	 * IOException.
	 */
	public static boolean  isMIUI()
    {
        try
        {
            final BuildProperties prop = BuildProperties.newInstance();
            return prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                    || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                    || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
        }
        catch (final IOException e)
        {
            return false;
        }
    }
	
	/**
	 * Checks in order: ID non-empty, password of exactly six characters, name non-empty, with one
	 * toast for the first failure. Then the account must be at least 12 characters and SIP
	 * registered, a slot must be free and a network available before the request goes out.
	 */
	public void BindingDoorBell() 
    {
		String id=mEtID.getText().toString().trim();
		String pwd=mEtPwd.getText().toString().trim();
		String name = mEtName.getText().toString().trim();			
		if(id.length() == 0)
		{
			toastShow(getString(R.string.text_write_id_error));
		}
		else if(pwd.length() != 6)
		{
			toastShow(getString(R.string.text_write_pwd_error));
		}
		else  if(name.length() == 0)
		{
			toastShow(getString(R.string.text_write_name_error));
		}
		else
		{
			String device = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                    NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			if((device.length() >= 12)&&(mSipService.isRegistered())==true)			    
			{
				int i=0;
				for(i=0;i<4;i++)
			    {
					if(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],
							"").length() == 0)
					{
						mDoorbellFull = false;
					    break;
					}
				}
				if(i==4)	
				{
					mDoorbellFull = true;
					mHandler.removeMessages(MSG_ADD_DOORBELL_FULL);
				    mHandler.sendEmptyMessageDelayed(MSG_ADD_DOORBELL_FULL, 1000);
					return;
				}
				// Checked after the slot test, so a full list warns before the network state is
				// looked at.
				boolean mConNet = Tools.isNetworkAvailable(this);
				if(!mConNet)
				{
					toastShow(getString(R.string.string_toast_no_network));
					return;
				}
				// With no room in play, an ID already stored as a room extension (role 3) is
				// refused as a repeat.
				if((roomid==null)||(roomid.length() < 3))
				{
					for(i=0;i<4;i++)
		       		{ 
		       			String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
		       			if(mstr.length() > 0)
		       			{ 
		       				// This if has no braces, so the dialog shows only when the ID matches
		       				// and that slot's role is also 3.
		       				if(mstr.equals(mEtID.getText().toString().trim())) 
								if(mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 0) == 3) { 
		       				    showNormalDia(getString(R.string.binding_repeat));
				   			    return;
		       			    }
		       			} 
		       		}
				}
				// Reset before dispatch; for method 2 and the non-MQTT QR path,
				// checkRemoteIDLocaton may set it from the server's answer.
				remoteArea = NgnConfigurationEntry.DEFAULT_DOMAIN;
				// Method 1 binds through NativeService in the default domain. Method 4 with an
				// "ewq" model publishes over MQTT. Otherwise methods 2 and 4 ask the register
				// server where the ID lives.
				if(PageTwoIcon==1)
				{
					String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
			                    NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
					NativeService.sendBindingDoorBell(this, nativeid, id, pwd);
				}		
				else if(PageTwoIcon==2||PageTwoIcon==4)
				{
					if(PageTwoIcon==4 && mDeviceModel.contains("ewq")){
						setBindingByMqtt(id, pwd);
					}
					else {
						checkRemoteIDLocaton(id);
					}
				}
				// Whatever path was taken, a 15-second timeout and a non-cancelable spinner start
				// here. The reply handlers or doAddDoorBellTimeout close the spinner.
				mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
		        mHandler.sendEmptyMessageDelayed(MSG_ADD_DOORBELL_TIMEOUT, 15000);;
				pBar = new ProgressDialog(this);
				pBar.setMessage(getString(R.string.text_add_doorbell_wait));
				pBar.setCancelable(false);
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
				pBar.show();
			}
		    else
			{
			    toastShow(getString(R.string.string_toast_no_register));
			}
		}			
	}

	/**
	 * Publishes the bind request only when the shared MQTT client exists and is connected.
	 * Otherwise nothing is sent, and the 15-second timeout reports failure.
	 */
	private void setBindingByMqtt(String id, String pwd) {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient!=null) {
			if (mMqttclient.isConnected()) {
				try {
					mBindreq = true;
					String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
							NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
					// For example, ID D100, account A1 and password 123456 give topic
					// "set/D100/A1/bindreq" and payload "123456_<default domain>", published at
					// QoS 0 without retain.
					String topic = "set/" + id + "/" + nativeid + "/" + "bindreq";
					DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
					String strmsg = pwd + "_" + NgnConfigurationEntry.DEFAULT_DOMAIN;
					byte[] message = strmsg.getBytes();
					mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asks the register server (port 8080, remotemqtt.jsp) where the ID is registered and
	 * continues according to the answer. An answer of one character or less does nothing, leaving
	 * the timeout to report failure.
	 */
	private void checkRemoteIDLocaton(String id)
	{
		RequestParams params = new RequestParams();
		String device = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		params.addQueryStringParameter("id", id);
        HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/register/remotemqtt.jsp",
		     params, new RequestCallBack<String>() {
			 @Override
			 public void onSuccess(ResponseInfo<String> responseInfo) {
			  	if(utils.DEBUG)
				{
					Log.i(TAG, "ABC remote search:" + responseInfo.result);
				}
				if(responseInfo.result.length() > 1)
				{  				 				
					// "none" means the ID is unknown, so the attempt fails at once.
					if(responseInfo.result.equals("none"))
					{
						if(pBar != null)
						{
							pBar.cancel();
						}
						mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
						showNormalDia(getString(R.string.text_add_doorbell_timeout_fail));
					} 
					else if(responseInfo.result.equals("local"))
					{	
						// "local" binds in the default domain via NativeService with the current
						// form values.
						String remoteid = mEtID.getText().toString().trim();
						String pwd = mEtPwd.getText().toString().trim();
						String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
						                    NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
						NativeService.sendBindingDoorBell(DoorbellScreenGuide.this, nativeid, remoteid, pwd);
					} else if(responseInfo.result.contains("localmqtt")) {
						// Checked after the exact "local" test: "localmqtt@M1" sets the model to
						// M1 and binds over MQTT.
						String[] sArrayRst = responseInfo.result.split("@");
						if(sArrayRst.length>1) {
							mDeviceModel = sArrayRst[1];
						}
						String remoteid = mEtID.getText().toString().trim();
						String pwd = mEtPwd.getText().toString().trim();
						setBindingByMqtt(remoteid, pwd);
					}else {
						String remoteid = mEtID.getText().toString().trim();
						String pwd = mEtPwd.getText().toString().trim();
						String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
						                    NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
						// Any other answer is taken as the doorbell's SIP domain, stored in
						// remoteArea and used for the bind message.
						remoteArea = responseInfo.result;
						sendBindingDoorBellDifferentArea(nativeid, remoteid, pwd, responseInfo.result);
					}				
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {				
				// A failed request closes the spinner, cancels the timeout and shows the timeout
				// failure at once.
				if(pBar != null)
				{
					pBar.cancel();
				}
				mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
				showNormalDia(getString(R.string.text_add_doorbell_timeout_fail));
			}
		});
	}

	/**
	 * Sends "binding:<account>:<pwd>" as a SIP text message to sip:<id>@<area> and releases the
	 * session right after sending.
	 */
	private void sendBindingDoorBellDifferentArea(String nativeid, String id, String pwd, String area)
	{
		String content = "binding:" + nativeid + ":" + pwd;
		DoorbellEigine engine = (DoorbellEigine)DoorbellEigine.getInstance();
		INgnSipService sipService = engine.getSipService();
		String remotePartyUri = "sip:"+id+"@"+area;
		NgnMessagingSession imSession = NgnMessagingSession.createOutgoingSession(
			sipService.getSipStack(), remotePartyUri);
	    imSession.sendTextMessage(content);
	    NgnMessagingSession.releaseSession(imSession);
	}

	/**
	 * Reverses encrypt: each '%'-separated decimal minus 27 becomes a char, so "92%93%" gives
	 * "AB". An empty string gives "", and a token that is not a number makes it return null.
	 */
	public String decrypt(String	ssoToken)	{
		try	{
			String s = new String();
			StringTokenizer st = new StringTokenizer(ssoToken,	"%");
			while	(st.hasMoreElements())	{
				int asc = Integer.parseInt((String) st.nextElement())	-	27;
				s += (char)	asc;
			}
			return s;
		}	catch	(Exception	err)	{
			err.printStackTrace();
			try	{
				return null;
			}	catch	(Exception e)	{
				err = e;
			}
			return null;
		} 
	}
	/**
	 * Sends the scanned device ID and check code (value[0] and value[1]) to the register server's
	 * qrcheck.jsp and handles the comma-separated reply.
	 */
	private void doCheckDeviceQR(String[]	value)	{
		RequestParams params = new	RequestParams();
		params.addQueryStringParameter("device",	value[0]);
		params.addQueryStringParameter("qrcheck",	value[1]);
		HttpUtils	http	=	new	HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,	"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/register/qrcheck.jsp",
				params,	new	RequestCallBack<String>()	{
					@Override
					public	void	onSuccess(ResponseInfo<String> responseInfo) {
						if(utils.DEBUG)
						{
						    Log.i(TAG,	"doCheckDeviceQR response received");
						}
						if (pBar!=null){
							pBar.cancel();	
						}
						// An empty reply closes the spinner and changes nothing else.
						if((responseInfo.result==null)||(responseInfo.result.length()	<=	0))	{         					  
						}
						else	{
							String[] sArrayRst = responseInfo.result.split(",");
							if	((sArrayRst	!= null) && (sArrayRst.length >= 2))	{
								// For "error,<code>", codes 0, 1 and 2 each set their own red
								// prompt.
								if(sArrayRst[0].equals("error"))
								{
									mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
									if(sArrayRst[1].equals("0"))
									{
									    mTvPrompt.setText(getString(R.string.qr_add_tip3));
									}
									else	if(sArrayRst[1].equals("1"))
								    {
									    mTvPrompt.setText(getString(R.string.qr_add_tip4));
								    }
									else	if(sArrayRst[1].equals("2"))
									{
									    mTvPrompt.setText(getString(R.string.qr_invalid));
									}
								}
								//extension 
								else if (sArrayRst.length>=5	&&	sArrayRst[4].contains("exten")){
									// A fifth field containing "exten" is refused with the
									// extension tip.
									mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
									mTvPrompt.setText(getString(R.string.qr_add_exten_tip));
								}
								else
								{
									// Otherwise field 0 is the domain, field 1 the device password
									// and field 3 the model when present. For example,
									// "dom,123456,x,M1,room#101" sets domain dom, password 123456,
									// model M1 and room 101.
									remoteArea = sArrayRst[0];
									mEtPwd.setText(sArrayRst[1]);
									if(sArrayRst.length >= 4)
									{
										mDeviceModel = sArrayRst[3];
									}
									// With a room code, an ID already stored without role 3 is
									// refused as a repeat. Otherwise the part after '#' becomes
									// roomid, field 1 becomes roompwd and the extension request
									// starts.
									if(sArrayRst.length>=5	&&	sArrayRst[4].contains("room"))	{
										for(int i=0;i<4;i++)
				       		        	{ 
				       			    		String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],
										    "");
				       			    		if(mstr.length() > 0)
				       			    		{
				       				     		if(mstr.equals(mEtID.getText().toString().trim()))
								             		{
												 		int role = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 0);
												 		if(role!=3)
												 		{
													 		showNormalDia(getString(R.string.binding_repeat));
													 		roomid="";
													 		return;
												 		}
				       				     		} 
				       							
				       			    		} 
				       		        	}
										// A room part without '#', or with nothing after it, falls
										// through to the normal bind below.
										String[]	sArrayRstsub	=	sArrayRst[4].split("#");
										if	((sArrayRstsub	!=	null)	&&	(sArrayRstsub.length >= 2))	{
											mTvPrompt.setTextColor(Color.rgb(0, 0, 0));
											mTvPrompt.setText(getString(R.string.add_room_extenson)+": "+sArrayRstsub[1]);
											roomid = sArrayRstsub[1];
											roompwd = sArrayRst[1];
											if(roomid.length()	>=	1)	{	
												 AddToAExtensionRequireServer();
												 return;
											}
										}
									}
									else
									{
										// Without a room, an ID already stored as a room extension
										// (role 3) is refused as a repeat.
										for(int i=0;i<4;i++)
				       		        	{ 
				       			    		String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],
										    "");
				       			    		if(mstr.length() > 0)
				       			    		{
				       				     		if(mstr.equals(mEtID.getText().toString().trim()))
							             		{
										 			int role = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 0);
										 			if(role==3)
										 			{												
												 		showNormalDia(getString(R.string.binding_repeat));
												 		return;
										 			}
				       				     		} 
				       			    		} 
				       		        	}
									}
									// Once all checks pass, the normal bind starts with the
									// password now in the form.
									mTvPrompt.setTextColor(Color.rgb(0, 0, 0));
									mTvPrompt.setText(getString(R.string.qr_add_tip5));
									BindingDoorBell();
								}				
							}
						}
					}
					@Override
					public	void onFailure(HttpException error,	String msg)	{
						pBar.cancel();
						mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
						mTvPrompt.setText(getString(R.string.string_toast_no_network));
					}
				});
	}
	
	/**
	 * Finishes the room extension flow after the server accepted it. An ID already stored keeps
	 * its slot, which gets the new password, domain, room and role 3, followed by the repeat
	 * dialog. Otherwise the first empty slot gets a full profile with the room. roomid is cleared
	 * in both cases, so the bind button returns to the normal bind.
	 */
	private void addToAExtensionSuccess()
	{
		mTvPrompt.setTextColor(Color.rgb(0, 0, 0));
		mTvPrompt.setText(getString(R.string.binding_success));
		mBingDoorBellBtn.setText(getString(R.string.guide_three_title));
		mBingDoorBellBtn.setOnClickListener(new View.OnClickListener() { 
				 public void onClick(View v) 
                 { 					 
					 mScreenService.show(DoorbellScreenHome.class); 
                 } 
		});
		int i=0;
		for(i=0;i<4;i++)
		{
			String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i],
					"");
			if(mstr.length() > 0)
			{
				if(mstr.equals(mEtID.getText().toString().trim())) 
				{
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[i], 
		   				mEtPwd.getText().toString().trim());
					if((PageTwoIcon==2)||(PageTwoIcon==4))
		   		    {
					    mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], 
		   				    remoteArea);
					}
					else
					{
						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], 
		   				    NgnConfigurationEntry.DEFAULT_DOMAIN);
					}
					NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i] = true;
		   			NgnConfigurationEntry.DOORBELL_PWD_ERROR[i] = true;
		   		    mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[i], roomid);
				    mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[i], 3);
		   			if (!mConfigurationService.commit())
		   			{
		   				if(utils.DEBUG)
		   				{
							Log.e(TAG, "Failed to Commit() configuration");
						}
		   			}
		   			showNormalDia(getString(R.string.binding_repeat));
		   			roomid="";
		   			return;
				}
			} 
		}
		for(i=0;i<4;i++)
   		{ 
			String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
			if(mstr.length() == 0)
			{ 
				addDoorbellValueIndex(i,roomid);
				showNormalDia(getString(R.string.binding_success));
				break;
			} 
		}
		roomid="";
	}
	
	/**
	 * Registers this phone as a room extension of the device. It is refused up front when a slot
	 * already holds the ID with a different stored room, and an empty stored room counts as
	 * different.
	 */
	private void AddToAExtensionRequireServer() {
		String deviceid = mEtID.getText().toString().trim();
		for(int k=0;k<4;k++) {
			String mstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[k], "");
			if(mstr.length() > 0) {
				if(mstr.equals(deviceid))
				{
					String rawroom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[k], "");
					if(rawroom!=null&&!rawroom.equals(roomid)) {
						mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
						mTvPrompt.setText(getString(R.string.again_error));
						return;
					}
				}	
			} 
		}
		if(utils.DEBUG)
		{
			Log.i(TAG, "ABC AddToAExtensionRequireServer");
		}		
		RequestParams params = new RequestParams();
		TelephonyManager	tm	=	(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Local time formatted as "yyyy-MM-dd_HH:mm:ss", sent as last_modified.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
		String myid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		// substring(3, 12) needs a device ID of at least 12 characters. For example, room 101 and
		// ID ABC123456789XYZ give username "101123456789".
		String	username = roomid + deviceid.substring(3, 12);
			params.addQueryStringParameter("device",	deviceid);
		    params.addQueryStringParameter("username",	username);
		    params.addQueryStringParameter("domain",	this.remoteArea);
		    params.addQueryStringParameter("attribute",	"callfwd");
		    params.addQueryStringParameter("type",	"0");
		    // The call-forwarding target is this account in the default domain; branch is
		    // "<account>@<device model>".
		    params.addQueryStringParameter("value",	"sip:"+myid+"@"+NgnConfigurationEntry.DEFAULT_DOMAIN);
		    params.addQueryStringParameter("last_modified",	str);
		    params.addQueryStringParameter("room",	roomid);
		    String mmmm = myid+"@"+android.os.Build.MODEL;
			params.addQueryStringParameter("branch",mmmm);
			params.addQueryStringParameter("pwd",	roompwd);
		HttpUtils	http	=	new	HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/unlock/addexten.jsp",
				params,	new	RequestCallBack<String>()	{
					@Override
		            public	void onSuccess(ResponseInfo<String> responseInfo) {
						if(utils.DEBUG)
						{
						    Log.i(TAG,	"ABC AddToAExtensionRequireServer success="+responseInfo.result);
						}
						// Answers are matched with contains in the order full, none, ok, so an
						// answer containing "full" never reaches the ok branch.
						if(responseInfo.result.contains("full")){
							mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
		   					mTvPrompt.setText(getString(R.string.binding_full_error));
						}
						else if(responseInfo.result.contains("none")) {
							mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
		   					mTvPrompt.setText(getString(R.string.extension_add_tip));
						}
						else if(responseInfo.result.contains("ok")) {
							addToAExtensionSuccess();
						}
					}
					@Override
					public	void	onFailure(HttpException error,	String msg)	{
						if(utils.DEBUG)
						{
			                Log.i(TAG,	"ABC AddToAExtensionRequireServer fail="+msg);
						    
		                }
						mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
	   					mTvPrompt.setText(getString(R.string.binding_write_server_error));
					}
				});
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果（在界面上显示）
        if (resultCode == RESULT_OK) {
        	String scanResult = data.getExtras().getString("result");        	
        	scanResult = decrypt(scanResult);
        	if(utils.DEBUG)
        	{
        	    Log.i(TAG, "scanResult="+scanResult);
        	}
        	if((scanResult==null)||(scanResult.length()<18)) {
        		mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
				mTvPrompt.setText(getString(R.string.qr_invalid));
				return;
        	}        	
        	String[] sArrayRst = scanResult.split(",");
        	if((sArrayRst!=null)&&(sArrayRst.length>=2)) {
            	if(sArrayRst[0].length()>4) {
            		mEtID.setText(sArrayRst[0]);
            		pBar = new ProgressDialog(this);
	    			pBar.setMessage(getString(R.string.qr_check_wait));
	    			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
	    			pBar.show();
	    			doCheckDeviceQR(sArrayRst);
            	} else {
            		mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
    				mTvPrompt.setText(getString(R.string.qr_invalid));
            	}
        	} else {
        		mTvPrompt.setTextColor(Color.rgb(175, 32, 35));
				mTvPrompt.setText(getString(R.string.qr_invalid));
        	}
        }
    }
	
	/**
	 * For the QR method, opens the scanner when registered. For other methods it requires
	 * registration, refuses when the active network is not Wi-Fi, and then starts the server-side
	 * local search with a spinner.
	 */
	public void searchdoorbelllistener(View v) throws IOException{
		if(utils.DEBUG)
		{
		 	Log.i(TAG, "ABC local search");
		}
		String device = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		if(PageTwoIcon==4){
			if ((device.length() >= 12)&&(mSipService.isRegistered())==true){
				Intent openCameraIntent = new Intent(DoorbellScreenGuide.this,CaptureActivity.class);
				startActivityForResult(openCameraIntent, 0);
			} else {
				toastShow(getString(R.string.string_toast_no_register));
			}
		} else {
		    if((device.length() >= 12)&&(mSipService.isRegistered())==true){
		    	ConnectivityManager  connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		    	// With no active network this check is skipped and the search still starts.
		    	if(info != null && info.isAvailable()){
	        		info.getType();
	        		if(ConnectivityManager.TYPE_WIFI != info.getType()){
	        			toastShow(getString(R.string.string_search_in_lan));
	        			return;
	        		}
		    	}
			
		        pBar = new ProgressDialog(this);
			    pBar.setMessage(getString(R.string.search_doorbell_wait));
			    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
			    pBar.show();
		        doLocalIpSearchReq();
		    } else {
		    	toastShow(getString(R.string.string_toast_no_register));
		    }
		}	
	}


    /**
     * Both callbacks send a non-empty server list to findeddoorbell and a null or empty one to
     * findnodoorbell.
     */
    private DoorbellLocalSearchClient.ClientCallback mTcpSearchCallback =
            new DoorbellLocalSearchClient.ClientCallback() {
        @Override
        public void onSearchFinish(ArrayList<LocalServer> serverList, int err) {
            if (serverList != null && serverList.size() > 0) {
                DoorbellScreenGuide.this.findeddoorbell(serverList);
            } else {
                DoorbellScreenGuide.this.findnodoorbell();
            }
        }
    };
    
    private DoorbellLocalUdpClient.ClientCallback mUdpSearchCallback =
            new DoorbellLocalUdpClient.ClientCallback() {
        @Override
        public void onSearchFinish(ArrayList<LocalServer> serverList, int err) {
            if (serverList != null && serverList.size() > 0) {
                DoorbellScreenGuide.this.findeddoorbell(serverList);
            } else {
                DoorbellScreenGuide.this.findnodoorbell();
            }
        }
    };


	
	/**
	 * Stops the UDP search, closes the spinner and shows the search failure.
	 */
	private void doSearchTimeout()
	{
	    DoorbellLocalUdpClient.getService(DoorbellScreenGuide.this).stopSearch();
		pBar.cancel();
		showNormalDia(getString(R.string.search_doorbell_fail));
	}
	
	/**
	 * Stops the UDP search and takes only the first server: serverName fills the ID and strMac the
	 * password. Widget updates are posted with runOnUiThread so they run on the UI thread whatever
	 * thread delivered the list.
	 */
	private void findeddoorbell(ArrayList<LocalServer> serverList)
	{
		if (utils.DEBUG)
            Log.i(TAG, "findeddoorbell size:"+serverList.size());
		DoorbellLocalUdpClient.getService(this).stopSearch();
		for (int i1 = 0; i1 < serverList.size(); i1++) {
			LocalServer item = serverList.get(i1);
			if(i1==0)
			{
				strid=item.serverName;
				strpwd=item.strMac;
				runOnUiThread(new Runnable() {
	                @Override  
	                public void run() {
	                	    mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
	                	    pBar.cancel();
	                        mEtID.setText(strid);
	                        mEtPwd.setText(strpwd);
	                        showNormalDia(getString(R.string.search_doorbell_success));
				    }});
				break;
			}
		}		
	}
	
	private void findnodoorbell()
	{
		runOnUiThread(new Runnable() {
            @Override  
            public void run() {
            	    pBar.cancel();
                    showNormalDia(getString(R.string.search_doorbell_fail));
           }});
	}

	/**
	 * Counts the IDs reported online. None shows the failure, one fills the form directly, and
	 * several open a single-choice list with the first preselected. For example, flags false,
	 * true, true give a two-entry list of sTitle[1] and sTitle[2], each paired with its password.
	 */
	private void showOnlineDeviceList()
	{
		if(pBar != null)
		{
			pBar.cancel();
		}
		int realnumber = 0;
		int index = 0;
		for(index = 0;index < sTitle.length;index++)
        		{
				if(detectflag[index])
				     realnumber ++;
        		}
		if(realnumber==0)
		{
		     String[] ss = new String[realnumber];
		     showNormalDia(getString(R.string.search_doorbell_fail));
		}
		else if (realnumber==1)
		{
			 // Stops at the single online index, which then fills the form.
			 for(index = 0;index < sTitle.length;index++)
             		{
				 if(detectflag[index])
				     break;
             		}
			    mEtID.setText(sTitle[index]);
                mEtPwd.setText(sPwd[index]);
                showNormalDia(getString(R.string.search_doorbell_success));
                return;
		}
		else if(realnumber>1)
		{
			sNewTitle = new String[realnumber];
			sNewPwd = new String[realnumber];
			int jX = 0;
			for(index = 0;index < sTitle.length;index++)
            {
				if(detectflag[index])
				{
					sNewTitle[jX] = sTitle[index];
					sNewPwd[jX]   = sPwd[index];
					jX ++;
				}
					
            }
		    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.search_doorbell_success))
            .setSingleChoiceItems(sNewTitle, 0, 
            		 new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {                	 
                       mEtID.setText(sNewTitle[which]);
         			   mEtPwd.setText(sNewPwd[which]);
                       dialog.dismiss(); 
                   }
             }
         )
       .setNegativeButton(getResources().getString(R.string.text_cancel),null).show(); 
		}
	}
	
/**
 * Sends the text "detectpackage" to sip:<id>@<default domain>. The receiver counts
 * SEND_MSG_SUCCESS_RSP and SEND_MSG_FAIL_RSP reports against the probed IDs.
 */
private void sendDetectPackage(String id) {
		
		DoorbellEigine engine = (DoorbellEigine)DoorbellEigine.getInstance();
		INgnSipService sipService = engine.getSipService();
		String remotePartyUri = "sip:"+id+"@"+NgnConfigurationEntry.DEFAULT_DOMAIN;
		NgnMessagingSession imSession = NgnMessagingSession.createOutgoingSession(
			sipService.getSipStack(), remotePartyUri);
	    imSession.sendTextMessage("detectpackage");
	    NgnMessagingSession.releaseSession(imSession);
	}

/**
 * Parses the local-search reply "id:pwd@id:pwd...". Duplicate entries are removed with a HashSet,
 * which loses the reply order, then the parallel arrays are filled and each ID is probed. For
 * example, "D1:111111@D2:222222@D1:111111" probes two IDs. A reply of only '@' splits into nothing
 * and shows the failure.
 */
private void detectDeviceOnline(String value)
{
	detectOnlineFlag = true;
	sArray = value.split("@");
	if(sArray.length<=0)
	{
		showNormalDia(getString(R.string.search_doorbell_fail));
	}
	else
	{
		List list =  Arrays.asList(sArray); 
		Set set = new HashSet(list); 
		String[] rid =  (String[] )set.toArray(new String[0]);
		sTitle = new String[rid.length];
		sPwd = new String[rid.length];
		detectflag = new boolean[rid.length];
		detectnumber = 0;
		for(int index = 0;index < rid.length;index++)
		{
			sTitle[index] = rid[index].split(":")[0];
			sPwd[index]   = rid[index].split(":")[1];
			detectflag[index] = false;
			sendDetectPackage(rid[index].split(":")[0]);
		}
	}
}
	
	/**
	 * Sends the account and the phone's Wi-Fi local IP string (as "date") to the register server's
	 * localsearch.jsp. "none" ends with the failure dialog, and any other reply starts online
	 * detection; the spinner stays up until showOnlineDeviceList closes it.
	 */
	private void doLocalIpSearchReq()
	{
		RequestParams params = new RequestParams();
		String device = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
                NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String date = Tools.getWifiLocalIpLocalStr(this);
		params.addQueryStringParameter("device", device);
		params.addQueryStringParameter("date", date);	
		if(utils.DEBUG)
		{
		    Log.i(TAG, "ABC local search: device=="+device+"date=="+date);
		}
        HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/register/localsearch.jsp",
		     params, new RequestCallBack<String>() {
		     @Override
		     public void onStart() {}
			 @Override
			 public void onLoading(long total, long current, boolean isUploading) {}
			 @Override
			 public void onSuccess(ResponseInfo<String> responseInfo) {
			 	if(utils.DEBUG)
				{
					Log.i(TAG, "ABC local search: response received");
				}
				if(responseInfo.result.equals("none"))
				{
					pBar.cancel();
					showNormalDia(getString(R.string.search_doorbell_fail));
				}
				else
				{
					detectDeviceOnline(responseInfo.result);
				}				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(utils.DEBUG)
				{
					Log.i(TAG, "ABC local search:error");
				}
				if(pBar != null)
				{
					pBar.cancel();
				}
				showNormalDia(getString(R.string.search_doorbell_fail));					
			}
		});
	}
}
