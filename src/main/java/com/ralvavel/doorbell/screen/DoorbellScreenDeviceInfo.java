/*
 * Shows the settings of one stored doorbell slot, picked by the "flag" extra, and lets the user
 * read or change them on the device over one of two transports: SIP actions through NativeService,
 * or MQTT publishes on "set/<doorbell id>/<own id>/<request>" topics, chosen per slot by the
 * DEFAULT_DOORBELL_MQTT flag. Each device request raises one of four pending flags, shows a
 * spinner held in pBar and arms a 15-second timeout message on mHandler. The broadcast receiver
 * registered in onCreate matches replies against those flags, clears them, cancels the timeout and
 * updates the configuration store and the labels. A send-failure broadcast or the timeout ends the
 * wait with a failure toast. Some slot values live in the committed configuration service and
 * others only in static NgnConfigurationEntry arrays.
 */
package com.ralvavel.doorbell.screen;

import static org.fenvavia.utils.utils.DEBUG;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calvetro.call.R;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Activity for a single doorbell slot; it also acts as the change listener of the SlipButton that
 * controls the camera-view tip setting.
 */
public class DoorbellScreenDeviceInfo extends BaseScreen implements OnChangedListener {
	private static final String TAG = DoorbellScreenDeviceInfo.class.getCanonicalName();
	/**
	 * Broadcast action for SIP-side replies; the reply text arrives in the "delrsp" extra as
	 * "type:result".
	 */
	private static final String DELETE_DOORBELL_RESPONCE="com.ralvavel.doorbell.deletersp";
	public static final String MQTT_MSG_RSP="com.ralvavel.doorbell.mqtt.msg.rsp";
	private static final String SEND_MSG_FAIL_RSP="com.ralvavel.doorbell.sendmsgfailrsq";
	/**
	 * What the timeout message on mHandler carries; each request posts it 15 seconds ahead and
	 * each matching reply removes it.
	 */
	public static final int MSG_COMMON_SETTING_TIMEOUT = 3;
	public static final int MSG_UPDATE_VERSION = 1;
	/**
	 * Language index (0 or 1) chosen in the language dialog and waiting for a reply; it is written
	 * to the configuration store only when a success reply arrives.
	 */
	private int mindex = -1;
	
	private SlipButton mSlipSpeed;
	private LinearLayout mLyModel;
	private View mLnModel;
	private TextView mbtnpwd;
	private TextView mTvDbNewName;
	private TextView mTvDbModel;
	private View mLnPwd;
	private LinearLayout mLyPwd;
    private Handler handler = new Handler();
    private BroadcastReceiver mBroadCastRecv;
    private boolean isBack=false;
    private TextView mTvDbID;
    private TextView m_tv_pwd;
    private TextView mTvDbRoom;
    private TextView mTvDbLanguage;
    private TextView m_tv_tenda;
    private EditText mEtName;
    private TextView mTvDbToneNum;
	private View mLnRoom;
	private LinearLayout mLyRoom;
	private View mLnVoltage;
	private LinearLayout mLyVoltage;
	private View mLnWifi;
	private LinearLayout mLyWifi;
	private View mLnVolume;
	private LinearLayout mLyVolume;
	private View mLnface;
	private LinearLayout mLyface;
	private RelativeLayout mrlview;
	private TextView mTvDbWifiNum;
	private TextView mTvDbVoltage;
	/**
	 * Index into the per-slot NgnConfigurationEntry arrays for the doorbell on this screen; set
	 * once in onCreate and used by nearly every method.
	 */
	private int doorIndex=-1;
	/**
	 * Doorbell volume on the 0..6 scale used by the volume dialog's SeekBar; the device reports
	 * and accepts it offset by 10 (device value 13 is shown as 3).
	 */
	int seekbarVolume=0;
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	TextView mDlgTitle = null;
	private String model;
	private LinearLayout mLyLanguage;
	/**
	 * Holds the '@'-separated entries of the last local-search HTTP response; the broadcast
	 * receiver declares its own local array of the same name and does not touch this field.
	 */
	String[] sArray;
	
	
    /** Creates the doorbell device info screen. */
    public DoorbellScreenDeviceInfo() {
    	super(SCREEN_TYPE.DOORBELL_DEVICEINFO, TAG);
    	
    	// Both services are fetched once from the engine and kept final, so every later read and
    	// write on this screen goes through the same instances.
    	mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doorbell_screen_deviceinfo);
        
        // A non-empty "flag" extra is parsed as the slot index, so "2" selects slot 2; without it
        // the currently selected doorbell slot is used; a non-numeric value makes Integer.valueOf
        // throw.
        String strindex = getIntent().getStringExtra("flag");
		if (strindex != null && strindex.length() > 0) {
			isBack=false;
			doorIndex = Integer.valueOf(strindex);
		}else {
			isBack=true;
			doorIndex=NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
			
		}
        mTvDbID = ((TextView) findViewById(R.id.tv_doorbell_id));
        mTvDbID.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], ""));
        
        mbtnpwd = ((TextView) findViewById(R.id.btn_pwd));
        m_tv_pwd = ((TextView) findViewById(R.id.tv_doorbell_pwd));
        
        mLyModel=(LinearLayout) findViewById(R.id.ly_doorbell_model);
        mTvDbModel= (TextView) findViewById(R.id.tv_doorbell_model);
        mLnModel=findViewById(R.id.ln_doorbell_model);
        
        
        // An empty model hides the model row and its divider; the model string is also matched by
        // substring below to decide whether the voltage row is shown.
        model = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[doorIndex], "");
		if (model.length()>0) {
			mTvDbModel.setText(model);
			mLyModel.setVisibility(View.VISIBLE);
			mLnModel.setVisibility(View.VISIBLE);
		}else {
			mLyModel.setVisibility(View.GONE);
			mLnModel.setVisibility(View.GONE);
		}
        
        
        
        mTvDbNewName = ((TextView) findViewById(R.id.tv_doorbell_newname));
        mTvDbNewName.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[doorIndex], ""));
        
        mTvDbLanguage = ((TextView) findViewById(R.id.tv_language));
        // Stored language 0 is shown with doorbell_language2 and 1 with doorbell_language1; any
        // other value leaves the label as the layout defines it.
        int language_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[doorIndex], 0);
        if (language_index == 0) {
        	mTvDbLanguage.setText(getResources().getString(R.string.doorbell_language2));       	  
        } else if (language_index == 1) {
        	mTvDbLanguage.setText(getResources().getString(R.string.doorbell_language1));
        }
        
        mTvDbVoltage= (TextView) findViewById(R.id.tv_doorbell_voltage);
        // Voltage comes from a static, uncommitted array, so it shows whatever the last status
        // reply put there for this slot, as a percentage.
        mTvDbVoltage.setText(String.valueOf(NgnConfigurationEntry.DOORBELL_VOLTAGE[doorIndex])+"%");
        
        mTvDbWifiNum = ((TextView) findViewById(R.id.tv_wifi_num));
		// Lower numbers map to better signal labels: up to 50 is good, 51..70 normal, 71..90
		// serious, and anything above 90 shows the no-signal text; for example 65 gives the normal
		// label.
		int mwifi = NgnConfigurationEntry.DOORBELL_WIFI[doorIndex];
		if (mwifi <= 50) {
			mTvDbWifiNum.setText(getResources().getString(R.string.text_wifi_net_good));
		} else if (mwifi > 50 && mwifi <= 70) {
			mTvDbWifiNum.setText(getResources().getString(R.string.text_wifi_net_normal));
		} else if (mwifi > 70 && mwifi <= 90) {
			mTvDbWifiNum.setText(getResources().getString(R.string.text_wifi_net_serious));
		} else{
			mTvDbWifiNum.setText(getResources().getString(R.string.wifi_singal_none));
		}
        
        mTvDbToneNum = ((TextView) findViewById(R.id.tv_tome_num));
        // Volume defaults to 5 when nothing is stored for the slot.
        seekbarVolume = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[doorIndex], 5);
        mTvDbToneNum.setText(String.valueOf(seekbarVolume));
        
        mTvDbRoom = ((TextView) findViewById(R.id.tv_roomname));
        mLyRoom=(LinearLayout) findViewById(R.id.ly_room);
        mLnRoom=findViewById(R.id.ln_room);
        
        mLyPwd=(LinearLayout) findViewById(R.id.ly_pwd);
        mLnPwd=findViewById(R.id.ln_pwd);
        mLyVoltage=(LinearLayout) findViewById(R.id.ly_voltage);
        mLnVoltage=findViewById(R.id.ln_voltage);
        mLyWifi=(LinearLayout) findViewById(R.id.ly_wifi);
        mLnWifi=findViewById(R.id.ln_wifi);
        mLyVolume=(LinearLayout) findViewById(R.id.ly_volume);
        mLnVolume=findViewById(R.id.ln_volume);
        mLyLanguage=(LinearLayout) findViewById(R.id.ly_language);
        
        // Role 3 shows only the room row and the room password, and hides password, voltage,
        // Wi-Fi, volume and language rows; every other role shows those rows, and only role 1 also
        // fills in the stored password.
        int isadmin=mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		if (isadmin == 3) {
			mLyRoom.setVisibility(View.VISIBLE);
			mLnRoom.setVisibility(View.VISIBLE);
			
			mLyPwd.setVisibility(View.GONE);
			mLnPwd.setVisibility(View.GONE);
			mLyVoltage.setVisibility(View.GONE);
			mLnVoltage.setVisibility(View.GONE);
			mLyWifi.setVisibility(View.GONE);
			mLnWifi.setVisibility(View.GONE);
			mLyVolume.setVisibility(View.GONE);
			mLnVolume.setVisibility(View.GONE);
			mLyLanguage.setVisibility(View.GONE);
			
			String roomid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
			mTvDbRoom.setText(roomid);
			mbtnpwd.setText(getResources().getString(R.string.room_pwd));
			// "888888" is the fallback used across this screen when no password is stored for the
			// slot.
			String bellpwd = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[doorIndex], "888888");
			m_tv_pwd.setText(bellpwd);
		}else {
			mLyRoom.setVisibility(View.GONE);
			mLnRoom.setVisibility(View.GONE);
			
			mLyPwd.setVisibility(View.VISIBLE);
			mLnPwd.setVisibility(View.VISIBLE);
			// Voltage is hidden when the model name contains any of these substrings; for example
			// a model containing "709" hides the row while a model without any of them shows it.
			if (model.contains("018") || model.contains("av") || model.contains("709")
					 || model.contains("908") || model.contains("1006")|| model.contains("705")) {
				mLyVoltage.setVisibility(View.GONE);
				mLnVoltage.setVisibility(View.GONE);
			} else {
				mLyVoltage.setVisibility(View.VISIBLE);
				mLnVoltage.setVisibility(View.VISIBLE);
			}
			mLyWifi.setVisibility(View.VISIBLE);
			mLnWifi.setVisibility(View.VISIBLE);
			mLyVolume.setVisibility(View.VISIBLE);
			mLnVolume.setVisibility(View.VISIBLE);
			mLyLanguage.setVisibility(View.VISIBLE);
			
			mbtnpwd.setText(getResources().getString(R.string.text_remote_pwd));
			if (isadmin == 1 ) {
				String bellpwd = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[doorIndex], "888888");
				m_tv_pwd.setText(bellpwd);
			}
		}
		
		m_tv_tenda=(TextView) findViewById(R.id.tv_tenda);
		// The label shows the stored state of the DEVICE_TENDA_ROUTER flag; dotenda sends the
		// opposite of this stored value.
		boolean tenda=mConfigurationService.getBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[doorIndex], false);
		if (tenda) {
			m_tv_tenda.setText(getResources().getString(R.string.text_aleardy_open));
		} else {
			m_tv_tenda.setText(getResources().getString(R.string.text_aleardy_close));
		}
		
		mLyface=(LinearLayout) findViewById(R.id.ly_addface);
		mLnface=findViewById(R.id.ln_addface);
		// When NEW_APP_UNLOCK is set for the slot the add-face row and divider are hidden.
		boolean isNewVersion = mConfigurationService.getBoolean(NgnConfigurationEntry.NEW_APP_UNLOCK[doorIndex], false);
		if (isNewVersion) {
			mLyface.setVisibility(View.GONE);
			mLnface.setVisibility(View.GONE);
		} else {
			mLyface.setVisibility(View.VISIBLE);
			mLnface.setVisibility(View.VISIBLE);
		}
        
        
        // Camera count is read from the currently selected doorbell slot, not from doorIndex, and
        // the camera-tip row is shown only when it is above 1.
        int num = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL], 1);
        
        mSlipSpeed = (SlipButton) findViewById(R.id.slp_net_speed);
        mSlipSpeed.SetOnChangedListener(this);
		// The button shows the inverse of DEFAULT_VIEW_CAMERA_TIP; OnChanged and
		// viewcamlayoutlistener keep writing the inverse back so the two stay in step.
		mSlipSpeed.setChecked(!mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[doorIndex], false));
		
		mrlview= (RelativeLayout) findViewById(R.id.rlview);
		if (num > 1) {
			mrlview.setVisibility(View.VISIBLE);
		}else{
			mrlview.setVisibility(View.GONE);
		}
		
		// Receives every reply and failure for this screen's requests on the main thread,
		// dispatching first on the action and then on the reply type and the matching pending
		// flag.
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(DELETE_DOORBELL_RESPONCE)) {		
					if (DEBUG) {
						Log.i(TAG, "receive delrsp");
					}
					// The reply is split on ':' so "sevolrsp:1" gives type "sevolrsp" and result
					// "1"; a null extra or a reply without ':' would throw here or at sArray[1].
					String result = intent.getStringExtra("delrsp");
					String[] sArray = result.split(":");
					// The spinner is closed for any SIP reply, including types that are not
					// matched below.
					if(pBar != null){
						pBar.cancel() ;
					}
					// The "stlgrsp" branch is not gated on setlangrsq, so it is handled even after
					// a timeout; result "1" saves mindex as the new language and refreshes the
					// label, "2" reports an invalid setting.
					if (sArray[0].equals("stlgrsp")) {
						setlangrsq = false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
						String senResult = sArray[1] ;
						if (DEBUG) {
							Log.e(TAG, "ZXS stlgrsp");
						}
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						if (senResult.equals("1")) {
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[doorIndex], mindex);
							mConfigurationService.commit();
							//更新UI
							int lang_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[doorIndex], 0);
							if (lang_index == 0) {
								mTvDbLanguage.setText(getResources().getString(R.string.doorbell_language2));
							} else if (lang_index == 1) {
								mTvDbLanguage.setText(getResources().getString(R.string.doorbell_language1));
							}
							toastShow(getString(R.string.string_setting_success));			
						} else if (senResult.equals("2")) {
							toastShow(getString(R.string.string_setting_invalid_fail));		
						} 
					} else if (sArray[0].equals("wifirsp") && wifirsq) {
						wifirsq = false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
						// The Wi-Fi reply's result is itself '&'-separated and the level is its
						// second field, so "wifirsp:x&65" yields "65".
						String qlResult = sArray[1].split("&")[1];
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						// "2" and "3" are checked as codes before the numeric parse, so they are
						// never shown as signal levels; any other text must be an integer or
						// parseInt throws.
						if (qlResult.equals("2")) {
							toastShow(getString(R.string.string_setting_invalid_fail));
						} else if (qlResult.equals("3")) {
							toastShow(getString(R.string.string_wifi_not_used));		
						}  else {
							int level = Integer.parseInt(qlResult);
							NgnConfigurationEntry.DOORBELL_WIFI[doorIndex] = level;
							// Same banding as onCreate except that every level above 70 is
							// labelled serious, with no no-signal case.
							if(level <= 50){
								mTvDbWifiNum.setText(getResources().getString(R.string.text_wifi_net_good));
								toastShow(getString(R.string.wifi_singal_state)+" : "+getString(R.string.text_wifi_net_good));
							} else if (level > 50 && level <= 70) {
								mTvDbWifiNum.setText(getResources().getString(R.string.text_wifi_net_normal));
								toastShow(getString(R.string.wifi_singal_state)+" : "+getString(R.string.text_wifi_net_normal));
							} else if(level>70){
								mTvDbWifiNum.setText(getResources().getString(R.string.text_wifi_net_serious));
								toastShow(getString(R.string.wifi_singal_state)+" : "+getString(R.string.text_wifi_net_serious));
							}
						}	
					}else if (sArray[0].equals("timesynrsp")&&setlangrsq) {
						setlangrsq = false;
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = true;	
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						String qlResult = sArray[1] ;
						if (qlResult.equals("1")) {
							toastShow(getString(R.string.string_setting_success));
						} else if (qlResult.equals("2")) {
							toastShow(getString(R.string.string_setting_invalid_fail));		
						}
					} else if (sArray[0].equals("tendarsp")&&getvolrsq) {
						getvolrsq = false;
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = true;	
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						String qlResult = sArray[1] ;
						if (qlResult.equals("1")) {
							mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[doorIndex], setonff);
							mConfigurationService.commit();
							if(setonff){
								m_tv_tenda.setText(getResources().getString(R.string.text_aleardy_open));
							} else {
								m_tv_tenda.setText(getResources().getString(R.string.text_aleardy_close));
							} 
							toastShow(getString(R.string.string_setting_success));
						} else if (qlResult.equals("2")) {
							toastShow(getString(R.string.string_setting_invalid_fail));		
						}
					} else if(getvolrsq && sArray[0].equals("gevolrsp")) {
						getvolrsq = false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
						String qlResult = sArray[1];
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						if (qlResult.equals("2")) {
							toastShow(getString(R.string.string_setting_invalid_fail));
						}  else {
							int level = Integer.parseInt(qlResult);
							// Example: a reply of "14" stores and shows volume 4 and opens the
							// dialog with the SeekBar at 4.
							if (level >= 10) {
								seekbarVolume=level-10;
								mTvDbToneNum.setText(String.valueOf(seekbarVolume));
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[doorIndex], seekbarVolume);
								mConfigurationService.commit();
								
								final Dialog dialog = new Dialog(context, R.style.Dialog);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setCancelable(true);
								dialog.setContentView(R.layout.dlg_device_volume);
								dialog.show();	
								mDlgTitle = (TextView)dialog.findViewById(R.id.dlg_item1);
								mDlgTitle.setText(getResources().getString(R.string.doorbell_call_volume) + ": "+String.valueOf(seekbarVolume));
								SeekBar seekBar=(SeekBar)dialog.findViewById(R.id.img_lightprogress);
								// The SeekBar range 0..6 matches the clamping in the add and
								// reduce buttons below.
								seekBar.setMax(6);
								seekBar.setProgress(seekbarVolume);
								seekBar.setOnSeekBarChangeListener(horiSeekBarListener);
								TextView mDlgReduce = (TextView)dialog.findViewById(R.id.dlg_delete);	
								TextView mDlgAdd = (TextView)dialog.findViewById(R.id.dlg_add);	
								LinearLayout mDlgly2 = (LinearLayout)dialog.findViewById(R.id.ly_item3);
								mDlgly2.setOnClickListener(new View.OnClickListener() {
						        @Override
						        public void onClick(View arg0) {
						        	dialog.dismiss();
									mDlgTitle = null;
									// Confirm sends the absolute value with the device's offset,
									// so SeekBar position 4 sends "setvol:14".
									doBellVolumeValue(seekbarVolume+10);
									showProgressWait();
						        }});
								mDlgReduce.setOnClickListener(new View.OnClickListener() {
						        @Override
						        public void onClick(View arg0) {
						        	dialog.dismiss();
									mDlgTitle = null;
									// The local value is stepped and clamped at 0 before sending,
									// because the success reply stores seekbarVolume as it is at
									// that moment rather than a value from the device.
									if (seekbarVolume > 0) {
										seekbarVolume = seekbarVolume - 1;
									} else {
										seekbarVolume = 0;
									}
									// The reduce command carries no target value ("setvol:0"); the
									// device applies the step and the local copy was already
									// lowered to match.
									doBellVolumeReduce();
									showProgressWait();
						        }});
								mDlgAdd.setOnClickListener(new View.OnClickListener() {
						        @Override
						        public void onClick(View arg0) {
						        	dialog.dismiss();
									mDlgTitle = null;
									// Clamped at 6, so pressing add at 6 still sends "setvol:1"
									// but the saved value stays 6.
									if (seekbarVolume < 6) {
										seekbarVolume = seekbarVolume + 1;
									}else {
										seekbarVolume = 6;
									}
									doBellVolumeEnlarge();
									showProgressWait();
						        }});
							}
						}
						
					} else if(setvol1rsq && sArray[0].equals("sevolrsp")) {
						setvol1rsq = false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
						String qlResult = sArray[1];
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						if (qlResult.equals("2")) {
							toastShow(getString(R.string.string_setting_invalid_fail));
						}  else if (qlResult.equals("1")) {
							mTvDbToneNum.setText(String.valueOf(seekbarVolume));
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[doorIndex], seekbarVolume);
							mConfigurationService.commit();
							toastShow(getString(R.string.string_setting_success));
						}
						
					}
				} else if (intent.getAction().equals(SEND_MSG_FAIL_RSP)) {
					if (pBar != null) {
						pBar.cancel();
					}
					if (wifirsq) {
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
						wifirsq = false;
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;	
						toastShow(getString(R.string.string_setting_timeout_fail));
					} else if (setvol1rsq) {
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
						setvol1rsq = false;
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;	
						toastShow(getString(R.string.string_setting_timeout_fail));
					} else if (getvolrsq) {
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
						getvolrsq = false;
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;	
						toastShow(getString(R.string.string_setting_timeout_fail));
					}  else if (setlangrsq) {
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
						setlangrsq = false;
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;	
						toastShow(getString(R.string.string_setting_timeout_fail));
					}
				} else if (intent.getAction().equals(MQTT_MSG_RSP)) { //mqtt推送过来的消息
					String type = intent.getStringExtra("type");	
					// A missing "type" extra would throw here; an empty one is ignored.
					if (type.length() > 0) {
						if (type.equals("langrsp") && setlangrsq) {
							if (pBar != null) {
								pBar.cancel();
							}
							setlangrsq = false;
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = true;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
							// Success requires both "ok" and a sender equal to this slot's
							// doorbell id; a reply from another doorbell neither saves nor toasts,
							// but the pending flag and timeout are already cleared.
							if(msg.equals("ok") && from.equals(toid)) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[doorIndex], mindex);
								mConfigurationService.commit();
								//更新UI
								int lang_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[doorIndex], 0);
								if (lang_index == 0) {
									mTvDbLanguage.setText(getResources().getString(R.string.doorbell_language2));
								} else if (lang_index == 1) {
									mTvDbLanguage.setText(getResources().getString(R.string.doorbell_language1));
								}
								toastShow(getString(R.string.string_setting_success));			
							} else if (msg.equals("noclient")) {
								toastShow(getString(R.string.string_setting_invalid_fail));		
							} 
							
						} else if (type.equals("timesynrsp") && setlangrsq) {
							if (pBar != null) {
								pBar.cancel();
							}
							setlangrsq = false;
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = true;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
							if(msg.equals("ok") && from.equals(toid)) {	
								toastShow(getString(R.string.string_setting_success));
							} else if (msg.equals("noclient")) {
								toastShow(getString(R.string.string_setting_invalid_fail));		
							} 
						} else if (type.equals("statusrsp") && wifirsq) {
							if (pBar != null) {
								pBar.cancel();
							}
							wifirsq = false;
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = true;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							// The status reply is parsed by pareMqttDeviceInfo, which finds the
							// slot by sender id and refreshes the stored values and the Wi-Fi and
							// voltage labels.
							pareMqttDeviceInfo(from,msg);
						} else if (type.equals("getvolrsp") && getvolrsq) {
							if (pBar != null) {
								pBar.cancel();
							}
							getvolrsq = false;
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = true;
							
							getvolrsq = false;
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							if (msg.equals("noclient")) {
								toastShow(getString(R.string.string_setting_invalid_fail));
							}  else {
								int level = Integer.parseInt(msg);
								if (level >= 10) {
									seekbarVolume=level-10;
									mTvDbToneNum.setText(String.valueOf(seekbarVolume));
									mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[doorIndex], seekbarVolume);
									mConfigurationService.commit();
									
									final Dialog dialog = new Dialog(context, R.style.Dialog);
									dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dialog.setCancelable(true);
									dialog.setContentView(R.layout.dlg_device_volume);
									dialog.show();	
									mDlgTitle = (TextView)dialog.findViewById(R.id.dlg_item1);
									mDlgTitle.setText(getResources().getString(R.string.doorbell_call_volume) + ": "+String.valueOf(seekbarVolume));
									SeekBar seekBar=(SeekBar)dialog.findViewById(R.id.img_lightprogress);
									seekBar.setMax(6);
									seekBar.setProgress(seekbarVolume);
									seekBar.setOnSeekBarChangeListener(horiSeekBarListener);
									TextView mDlgReduce = (TextView)dialog.findViewById(R.id.dlg_delete);	
									TextView mDlgAdd = (TextView)dialog.findViewById(R.id.dlg_add);	
									LinearLayout mDlgly2 = (LinearLayout)dialog.findViewById(R.id.ly_item3);
									mDlgly2.setOnClickListener(new View.OnClickListener() {
							        @Override
							        public void onClick(View arg0) {
							        	dialog.dismiss();
										mDlgTitle = null;
										// MQTT confirm publishes the absolute volume plus 10, so
										// position 5 publishes "15".
										setVolumeByMqtt(seekbarVolume+10);
										showProgressWait();
							        }});
									mDlgReduce.setOnClickListener(new View.OnClickListener() {
							        @Override
							        public void onClick(View arg0) {
							        	dialog.dismiss();
										mDlgTitle = null;
										if (seekbarVolume > 0) {
											seekbarVolume = seekbarVolume - 1;
										} else {
											seekbarVolume = 0;
										}
										// Reduce publishes "0" and add publishes "1" below,
										// mirroring the SIP setvol codes; the local value was
										// already stepped and clamped.
										setVolumeByMqtt(0);
										showProgressWait();
							        }});
									mDlgAdd.setOnClickListener(new View.OnClickListener() {
							        @Override
							        public void onClick(View arg0) {
							        	dialog.dismiss();
										mDlgTitle = null;
										if (seekbarVolume < 6) {
											seekbarVolume = seekbarVolume + 1;
										}else {
											seekbarVolume = 6;
										}
										setVolumeByMqtt(1);
										showProgressWait();
							        }});
								}
							}					
							
						}  else if (type.equals("setvolrsp") && getvolrsq) {
							if (pBar != null) {
								pBar.cancel();
							}
							getvolrsq = false;
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = true;
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							
							setvol1rsq = false;
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							if (msg.equals("noclient")) {
								toastShow(getString(R.string.string_setting_invalid_fail));
							}  else if (msg.equals("ok")) {
								mTvDbToneNum.setText(String.valueOf(seekbarVolume));
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[doorIndex], seekbarVolume);
								mConfigurationService.commit();
								toastShow(getString(R.string.string_setting_success));
							}
							
						}
					}
				}
			}
    	};
    	// The three actions registered here are the only ones onReceive dispatches on.
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(DELETE_DOORBELL_RESPONCE); 
    	intentFilter.addAction(SEND_MSG_FAIL_RSP); 
    	intentFilter.addAction(MQTT_MSG_RSP);
    	// From API 33 the receiver is registered not exported, so only broadcasts from this app
    	// reach it; newer platform levels require an export flag for receivers registered at
    	// runtime.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    	} else {
    		registerReceiver(mBroadCastRecv, intentFilter);
    	}
    }

	@Override
	protected void onDestroy() {
		if (DEBUG) Log.i(TAG, "onDestroy ++++");
		
		// The field is nulled after unregistering so a second pass cannot unregister the same
		// receiver twice, which would throw.
		if(mBroadCastRecv!= null){
    		unregisterReceiver(mBroadCastRecv);
    		mBroadCastRecv = null;
		}
		
		super.onDestroy();
	}
	
	//进度提示
	private void showProgressWait(){
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT) ;
		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,15000) ;		
		pBar = new ProgressDialog(DoorbellScreenDeviceInfo.this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
	}		
	
	/**
	 * Shows the last reported voltage as a percentage, or the no-voltage text when it is 0 or
	 * below.
	 */
	public void devicevoltagelayoutlistener(View target) {
		if (doorIndex>=0) {
			if (NgnConfigurationEntry.DOORBELL_VOLTAGE[doorIndex] > 0) {
				toastShow(getResources().getString(R.string.doorbell_voltage)+":"+ String.valueOf(NgnConfigurationEntry.DOORBELL_VOLTAGE[doorIndex])+"%");
			} else {
				toastShow(getResources().getString(R.string.doorbell_no_voltage));
			}
		}
		
	}
	
	@Override
	public void OnChanged(View v, boolean CheckState) {
		switch(v.getId())
		{
		case R.id.slp_net_speed:
			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[doorIndex], !CheckState);
			break;
		}
		if (!mConfigurationService.commit()) {
			if (DEBUG) Log.e(TAG, "Failed to Commit() configuration");
		}
	}
	
	/**
	 * Toggles the button from a row tap and writes the matching inverse value, so checked means
	 * the tip flag is false.
	 */
	public void viewcamlayoutlistener(View target) {
		if (doorIndex>=0) {
			if (mSlipSpeed.isChecked()) {
				mSlipSpeed.setChecked(false);
				mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[doorIndex], true);
			} else {
				mSlipSpeed.setChecked(true);
				mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[doorIndex], false);
			}
			if (!mConfigurationService.commit()) {
				if (DEBUG) Log.e(TAG, "Failed to Commit() configuration");
			}
		}
		
	}
	
	/**
	 * Asks the device for its status; the network and registration checks run first and either one
	 * returning false aborts before any flag or spinner is set.
	 */
	public void wifisingallayoutlistener(View target) {
		if (!networkConnectedPrompt()) {
			return;
		}
		if (!registeredPrompt()) {
			return;
		}
		// The MQTT path publishes a status request, the SIP path sends a "wifis" action; both
		// raise wifirsq so the reply branches accept the answer.
		boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if (rtn) {
			getStatusByMqtt();
		} else {
			doGetWifiSingal();
		}
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
		pBar = new ProgressDialog(DoorbellScreenDeviceInfo.this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
	}	
	
	private void doGetWifiSingal() {
		wifirsq=true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		// For example an admin slot sends "wifis:0:adm#" followed by the phone's model name.
		String action="wifis:0:"+getModelinfo();
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}
	
	

	
	/**
	 * Builds the "room#model" tag sent with status requests: role 3 uses the stored room id, every
	 * other role uses "adm", and the model is Build.MODEL.
	 */
	private String getModelinfo() {
		String modem = Build.MODEL;
		String room="adm";
		int isadmin=mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		if (isadmin == 3) {
			room=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
		}
		return room+"#"+modem;
	}
	
	/**
	 * Sends the single step-up volume command over SIP and marks a volume set as pending.
	 */
	private void doBellVolumeEnlarge() {
		setvol1rsq = true;
        String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="setvol:1";
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}
	
	/**
	 * Sends the single step-down volume command over SIP and marks a volume set as pending.
	 */
	private void doBellVolumeReduce() {
		setvol1rsq = true;
        String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="setvol:0";
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}
	/**
	 * Sends an absolute volume over SIP; callers pass the value already offset by 10.
	 */
	private void doBellVolumeValue(int value) {
		setvol1rsq = true;
        String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="setvol:"+String.valueOf(value);
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}
	
	/**
	 * Tracks the SeekBar in seekbarVolume and updates the dialog title while the dialog is open;
	 * nothing is sent until a dialog button is pressed.
	 */
	private SeekBar.OnSeekBarChangeListener horiSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			seekbarVolume = progress;
			// mDlgTitle is nulled when a dialog button is pressed, so later progress changes do
			// not touch a dismissed dialog's view.
			if (mDlgTitle != null) {
				mDlgTitle.setText(getResources().getString(
						R.string.doorbell_call_volume)
						+ ": " + String.valueOf(seekbarVolume));
			}
			if (DEBUG)
				Log.i(TAG, "onProgressChanged ++++" + progress);
		}
	};
	/**
	 * Created on the thread that constructs the activity; it only handles the settings timeout and
	 * ignores every other message.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COMMON_SETTING_TIMEOUT:
				doCommonSettingTimeout();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Pending-request flags: wifirsq for status, setvol1rsq for SIP volume set, getvolrsq for
	 * volume get, MQTT volume set and the tenda toggle, setlangrsq for language and time sync;
	 * reply branches check and clear them.
	 */
	private boolean wifirsq = false;
	private boolean setvol1rsq = false;
	private boolean getvolrsq = false;
	private boolean setlangrsq=false;
	/**
	 * Spinner for the current request, replaced by each new request and cancelled by replies,
	 * failures and the timeout.
	 */
	public ProgressDialog pBar;
	/**
	 * Sends the SIP volume query "getvol:0" and marks a volume get as pending.
	 */
	private void doBellVolume() {
		getvolrsq = true;
        String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="getvol:0";
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}
	
	/**
	 * Sends "setlang:" with the chosen index over SIP, for example "setlang:1".
	 */
	private void doBellLanguage(int value) {
    	setlangrsq = true;
        String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="setlang:"+String.valueOf(value);
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}

	/**
	 * Runs 15 seconds after a request with no reply: clears all four pending flags so late replies
	 * gated on them are ignored, closes the spinner and shows the timeout toast.
	 */
	private void doCommonSettingTimeout() {
		wifirsq = false;
		setvol1rsq = false;
		getvolrsq = false;
		setlangrsq = false;
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		toastShow(getString(R.string.string_setting_timeout_fail));
	}
	/**
	 * State requested by the last tenda toggle, saved to the configuration store only when the
	 * device confirms with "1".
	 */
	boolean setonff = false;
	private void dotenda() {
		getvolrsq = true;
        String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		boolean tenda=mConfigurationService.getBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[doorIndex], false);
		String action;
		// Sends the opposite of the stored state: stored on sends "tendarep:0", stored off sends
		// "tendarep:1".
		if (tenda) {
			setonff = false;
			action="tendarep:0";			
		} else {
			setonff = true;
			action="tendarep:1";
		}
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}
	/**
	 * Asks for confirmation before toggling; only the OK button sends the request and starts the
	 * timeout and spinner.
	 */
	public void tendalayoutlistener(View target) {
		if (networkConnectedPrompt() && registeredPrompt()) {
			final Dialog dialog = new Dialog(DoorbellScreenDeviceInfo.this, R.style.Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dlg_device_tenda);
			dialog.show();
			
			TextView view = (TextView)dialog.findViewById(R.id.dlg_title);
			LinearLayout mDlgOK = (LinearLayout)dialog.findViewById(R.id.ly_item1);
			LinearLayout mDlgcancel = (LinearLayout)dialog.findViewById(R.id.ly_item2);
			mDlgOK.setOnClickListener(new View.OnClickListener() {
				
		        @Override
		        public void onClick(View arg0) {
		        	dialog.dismiss();
		        	dotenda();
		        	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		    		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,15000) ;		
		    		pBar = new ProgressDialog(DoorbellScreenDeviceInfo.this);
		    		pBar.setMessage(getString(R.string.text_please_wait));
		    		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    		pBar.show();
		        }
		    });
			mDlgcancel.setOnClickListener(new View.OnClickListener() {
				
		        @Override
		        public void onClick(View arg0) {
		        	dialog.dismiss();
		        	
		        }
		    });
		}
	}
	
	
	/**
	 * Starts a volume query over MQTT or SIP; the adjust dialog opens only once the reply arrives,
	 * and a timeout leaves the dialog unopened.
	 */
	public void callvolumelayoutlistener(View target) {
		if (!networkConnectedPrompt()) {
			return;
		}
		if (!registeredPrompt()) {
			return;
		}		
		boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if (rtn) {
			getVolumeByMqtt();
		} else {
			doBellVolume();
		}
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
		pBar = new ProgressDialog(DoorbellScreenDeviceInfo.this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
	}
	
	/**
	 * Opens the add-face screen for this slot, passing the slot index as a string in the same way
	 * this screen receives its "flag" extra.
	 */
	public void addfacelayoutlistener(View target) {
		mScreenService.show(DoorbellScreenAddFace.class,null,String.valueOf(doorIndex));
	}
	
	
	

	
	/**
	 * Publishes a status request with the "room#model" tag as payload; if the client is null or
	 * not connected nothing is sent and no flag is raised, so the caller's timeout ends the wait.
	 */
	private void getStatusByMqtt() {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected()) {
			try {
				wifirsq=true;
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		        String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				// Topic layout shared by every MQTT request here: "set/<doorbell id>/<own
				// id>/<request name>".
				String topic="set/"+toid+"/"+nativeid+"/statusreq";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				byte[] message = getModelinfo().getBytes();
				// Publishes at QoS 0 without the retained flag, with the main activity's
				// PublishCallBackHandler as the completion callback; an MqttException is only
				// printed.
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Publishes a volume query with an empty payload and raises getvolrsq before publishing.
	 */
	private void getVolumeByMqtt() {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected()) {
			try {
				getvolrsq = true;
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		        String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic="set/"+toid+"/"+nativeid+"/getvolreq";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				byte[] message ="".getBytes();
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Publishes a volume value or step code as decimal text, for example 14 becomes "14".
	 */
	private void setVolumeByMqtt(int value) {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected()) {
			try {
				getvolrsq = true;
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		        String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic="set/"+toid+"/"+nativeid+"/setvolreq";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				byte[] message =String.valueOf(value).getBytes();
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Applies an MQTT status reply to the slot whose stored id matches the sender, then refreshes
	 * this screen's Wi-Fi and voltage labels.
	 */
	private void pareMqttDeviceInfo(String bellid, String value) {
		// The message is '&'-separated "key@value" fields after a leading field that is skipped,
		// for example "x&volt@80&wifi@60".
		String[] sArray = value.split("&");
		int mTmpindex = 0;
		int j = 0;
		if(DEBUG) {
			Log.d(TAG, "pareDeviceInfo from="+bellid);
		}
		// Searches slots 0..3 for a non-empty stored id equal to the sender; j reaches 4 only when
		// no slot matched.
		for (j = 0; j < 4; j++) {
			String mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
			if (mTmpstr.length() > 0 && mTmpstr.equals(bellid)) {					
				mTmpindex = j;
				break;
			}
		}
		if (j==4) {
			return ; //not found 
		}
		// "noclient" clears the password-error flag; as a single field it sets nothing else, and
		// the labels are still refreshed from stored values.
		if (value.equals("noclient")) {
			NgnConfigurationEntry.DOORBELL_PWD_ERROR[mTmpindex] = false;
		}
		
		if (sArray.length > 0) {
			for (int i = 1; i < sArray.length; i++) {
				// Each field is split on '@'; a field without '@' leaves sArraySub[1] missing, and
				// numeric keys with non-integer values make parseInt throw.
				String[] sArraySub = sArray[i].split("@");			
				if (sArraySub[0].equals("volt")) {
					// Voltage, Wi-Fi and switch values go into static arrays only; the other keys
					// go through the configuration service and are committed together after the
					// loop.
					NgnConfigurationEntry.DOORBELL_VOLTAGE[mTmpindex] = Integer.parseInt(sArraySub[1]);
				} else if (sArraySub[0].equals("wifi")) {
					NgnConfigurationEntry.DOORBELL_WIFI[mTmpindex] = Integer.parseInt(sArraySub[1]);
				} else if (sArraySub[0].equals("numb")) {
					// ignored
				} else if (sArraySub[0].equals("pwd")) {
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[mTmpindex], sArraySub[1]);
				} else if (sArraySub[0].equals("tone")) {
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[mTmpindex], Integer.parseInt(sArraySub[1]));
				} else if (sArraySub[0].equals("lang")) {
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[mTmpindex], Integer.parseInt(sArraySub[1]));
				} else if (sArraySub[0].equals("almd")) {
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[mTmpindex], Integer.parseInt(sArraySub[1]));
				} else if (sArraySub[0].equals("altm")) {
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[mTmpindex], sArraySub[1]);
				} else if (sArraySub[0].equals("untm")) {
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[mTmpindex], Integer.parseInt(sArraySub[1]));
				} else if (sArraySub[0].equals("rcql")) {
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[mTmpindex], Integer.parseInt(sArraySub[1]));
				} else if (sArraySub[0].equals("rctm")) {
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[mTmpindex], Integer.parseInt(sArraySub[1]));
				} else if (sArraySub[0].equals("senti")) {
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[mTmpindex], Integer.parseInt(sArraySub[1]));
				} else if (sArraySub[0].equals("swit")) {
					NgnConfigurationEntry.DOORBELL_SWITCH[mTmpindex] = Integer.parseInt(sArraySub[1]);
				} else if (sArraySub[0].equals("subcam")) {
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[mTmpindex], Integer.parseInt(sArraySub[1]));
				} else if (sArraySub[0].equals("pwd")) {
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[mTmpindex], sArraySub[1]);
				} else if (sArraySub[0].equals("unpwd")) {
					mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[mTmpindex], sArraySub[1]);
				} else if (sArraySub[0].equals("tenda")) {
					if (sArraySub[1].equals("1")) {
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[mTmpindex], true);
					} else {
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEVICE_TENDA_ROUTER[mTmpindex], false);
					}					
				} else if (sArraySub[0].equals("mode")) {
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[mTmpindex], sArraySub[1]);
					// A model containing "ewq" switches the slot to MQTT for later requests; any
					// other model switches it to SIP.
					if(sArraySub[1].contains("ewq")){
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[mTmpindex], true);
					} else {
						mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[mTmpindex], false);
					}
				} else if(sArraySub[0].equals("video")){
					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[mTmpindex], Integer.parseInt(sArraySub[1]));
				} else if(sArraySub[0].equals("domain")){
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[mTmpindex], sArraySub[1]);
				}else if (sArraySub[0].equals("lkmd")) {
					// Each of the first five characters is a separate digit: index 0 remote, 1
					// finger, 2 card, 3 face, 4 key, and only values 0..2 are stored; "01200"
					// gives remote 0, finger 1, card 2, face 0, key 0.
					if (sArraySub[1] != null && sArraySub[1].length() >= 5) {
						int mKey = Integer.parseInt(sArraySub[1].substring(4, 5));
						if (mKey >= 0 && mKey <= 2) {
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[mTmpindex], mKey);
						}
						int mFace = Integer.parseInt(sArraySub[1].substring(3, 4));
						if (mFace >= 0 && mFace <= 2) {
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[mTmpindex], mFace);
						}
						int mFinger = Integer.parseInt(sArraySub[1].substring(1, 2));
						if (mFinger >= 0 && mFinger <= 2) {
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[mTmpindex], mFinger);
						}
						int mCard = Integer.parseInt(sArraySub[1].substring(2, 3));
						if (mCard >= 0 && mCard <= 2) {
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[mTmpindex], mCard);
						}
						int mRemote = Integer.parseInt(sArraySub[1].substring(0, 1));
						if (mRemote >= 0 && mRemote <= 2) {
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[mTmpindex],mRemote);
						}
					}
				} else if (sArraySub[0].equals("role")) {
					// A stored role of 3 is never overwritten by a reported role; any other stored
					// role takes the reported value.
					int isadmin=mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[mTmpindex], 0);
					if (isadmin!=3) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[mTmpindex], Integer.parseInt(sArraySub[1]));
					}
				} else if(sArraySub[0].equals("simi")) {
					mConfigurationService.putFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[mTmpindex], Float.parseFloat(sArraySub[1]));
				}
			}
			mConfigurationService.commit();
		}
		
		// Same banding as the SIP Wi-Fi reply, read from the matched slot, and shown together with
		// a toast.
		int level = NgnConfigurationEntry.DOORBELL_WIFI[mTmpindex];
		if (level <= 50) {
			mTvDbWifiNum.setText(getResources().getString(R.string.text_wifi_net_good));
			toastShow(getString(R.string.wifi_singal_state)+" : "+getString(R.string.text_wifi_net_good));
		} else if (level > 50 && level <= 70) {
			mTvDbWifiNum.setText(getResources().getString(R.string.text_wifi_net_normal));
			toastShow(getString(R.string.wifi_singal_state)+" : "+getString(R.string.text_wifi_net_normal));
		} else if (level > 70) {
			mTvDbWifiNum.setText(getResources().getString(R.string.text_wifi_net_serious));
			toastShow(getString(R.string.wifi_singal_state)+" : "+getString(R.string.text_wifi_net_serious));
		} 
		
		// The voltage label is refreshed from this screen's slot, while the values above were
		// written to the matched slot.
		mTvDbVoltage.setText(String.valueOf(NgnConfigurationEntry.DOORBELL_VOLTAGE[doorIndex])+"%");
		
		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[mTmpindex] = true;	
	}
	
	/**
	 * Role decides the outcome: 0 asks to detect the role first, 2 shows a message instead of the
	 * password, 3 and every other role copy the id and password to the clipboard.
	 */
	public void pwdlayoutlistener(View target) {
		if (networkConnectedPrompt() && registeredPrompt()) {
			int isadmin=mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
			if (isadmin==0) {
				showSeePwdDia(getString(R.string.detect_role_first));
			} else if (isadmin==2) {
				showSeePwdDia(getString(R.string.user_see_pwd));
			} else if (isadmin==3) {
				String bellpwd = mConfigurationService.getString(
						NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[doorIndex], "888888");
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				String id=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
				// The role-3 clipboard text has no space after the colons, unlike the other branch
				// below.
				cmb.setText("ID:"+id+"\nPassword:" + bellpwd);
				toastShow(getString(R.string.string_id_copyed));
			} else {		
				String bellpwd = mConfigurationService.getString(
						NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[doorIndex], "888888");
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				String id=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
				cmb.setText("ID: "+id+"\nPassword: " + bellpwd);
				toastShow(getString(R.string.string_id_copyed));
			}
		}
		
	}
	
	/**
	 * Posts this phone's identity and local Wi-Fi address to the register server's localsearch
	 * page, then looks for this slot's id in the reply.
	 */
	private void doLocalIpSearchReq() {
		RequestParams params = new RequestParams();
		String device = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		// The local address string is sent under the "date" parameter name.
		String date = Tools.getWifiLocalIpLocalStr(this);
		params.addQueryStringParameter("device", device);
		params.addQueryStringParameter("date", date);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/register/localsearch.jsp", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (DEBUG) Log.i(TAG, "ZXS local search:success");
						pBar.cancel();
						// "none" means no doorbell was found; any other reply is parsed as
						// '@'-separated "id:password" pairs.
						if (responseInfo.result.equals("none")) {
							showSeePwdDia(getString(R.string.search_doorbell_fail));
						}else {
							sArray = responseInfo.result.split("@");
							if (sArray.length > 0) {
								String mypwd="";
								String bellid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
								// Example: the reply "A1:111@B2:222" with bell id "B2" yields
								// "222"; an entry without ':' makes split(":")[1] throw.
								for (int i = 0; i < sArray.length; i++) {
									String id = sArray[i].split(":")[0];
									String pwd= sArray[i].split(":")[1];
									if(id.equals(bellid)) {
										mypwd = pwd;
										break;
									}
								}			
								// No matching id leaves mypwd empty and shows the lookup-failure
								// text instead of a password.
								if (mypwd.length()==0) {
									showSeePwdDia(getResources().getString(R.string.pwd_see_fail));
								}else {
									showSeePwdDia(getResources().getString(R.string.text_remote_pwd)+":"+mypwd);
								}
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (DEBUG) Log.i(TAG, "ZXS local search:error");
						pBar.cancel();
						showSeePwdDia(getString(R.string.search_doorbell_fail));
					}
		});
	}
	/**
	 * Shows a one-button dialog titled with the remote-password string; the button only dismisses
	 * it.
	 */
	private void showSeePwdDia(String result) {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
		builder.setMessage(result);
		builder.setTitle(getString(R.string.text_remote_pwd));
		builder.setPositiveButton(getResources().getString(R.string.text_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	
	/**
	 * Copies the bare doorbell id to the clipboard; an empty string is copied when none is stored.
	 */
	public void idlayoutlistener(View target) {
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], ""));
		toastShow(getString(R.string.string_id_copyed));
	}
	
	/**
	 * Shows the stored room id followed by the extension-number label.
	 */
	public void roomlayoutlistener(View target) {
		String roomid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
		toastShow(roomid+" "+getString(R.string.extension_number));	
	}
	
	public void modellayoutlistener(View target) {
		if (model!=null&&model.length()>0) {
			toastShow(model);
		}
		
	}
	
	/**
	 * Renames the slot locally only: nothing is sent to the device, although the network and
	 * registration checks still have to pass before the dialog opens.
	 */
	public void renamelayoutlistener(View target) {
		if (!networkConnectedPrompt()) {
			return;
		}
		if (!registeredPrompt()) {
			return;
		}		
		
		final Dialog dialog = new Dialog(DoorbellScreenDeviceInfo.this, R.style.Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dlg_device_rename);
		dialog.show();
		
		TextView mDlgTitle = (TextView)dialog.findViewById(R.id.dlg_title);
		mDlgTitle.setText(getResources().getString(R.string.doorbell_rename));
		TextView mDlgOK = (TextView)dialog.findViewById(R.id.dlg_ok);
		mEtName = (EditText)dialog.findViewById(R.id.editText);
		mEtName.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[doorIndex], ""));
		mDlgOK.setOnClickListener(new View.OnClickListener() {
			
		        @Override
		        public void onClick(View arg0) {
		        	dialog.dismiss();
					String changename = mEtName.getText().toString().trim();
					// The name is trimmed and an empty result is dropped silently after the dialog
					// has already closed.
					if (changename == null || changename.length() <= 0) {
						return;
					}
					// '&', ':', '#' and '@' are field separators in this screen's device messages,
					// so names containing them, or '?' or ',', are rejected with a tip.
					if (changename.contains("&") || changename.contains("?")
							|| changename.contains(",") || changename.contains(":")
							|| changename.contains("#") || changename.contains("@")) {
						toastShow(getString(R.string.text_special_char_tip));
						return;
					}
							
					mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[doorIndex], changename);						
					// Flags that stored bell names changed; the label is then refreshed from the
					// stored value, not from the typed text.
					mConfigurationService.putBoolean(NgnConfigurationEntry.UPDATE_BELL_NAMES, true);
					if (!mConfigurationService.commit()) {
						if (DEBUG) Log.e(TAG, "Failed to Commit() configuration");
					}
					mTvDbNewName.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[doorIndex], ""));
		        }
		    });
		
	}
	
	/**
	 * Offers two languages: the first item sends index 0, the second index 1, over MQTT or SIP,
	 * followed by the usual timeout and spinner.
	 */
	public void languagelayoutlistener(View target) {
		if (!networkConnectedPrompt()) {
			return;
		}
		if (!registeredPrompt()) {
			return;
		}		
		
		final Dialog dialog = new Dialog(DoorbellScreenDeviceInfo.this, R.style.Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dlg_device_language);
		dialog.show();
		
		LinearLayout mDlgly1 = (LinearLayout)dialog.findViewById(R.id.ly_item1);
		LinearLayout mDlgly2 = (LinearLayout)dialog.findViewById(R.id.ly_item2);
		
		mDlgly1.setOnClickListener(new View.OnClickListener() {
			
		        @Override
		        public void onClick(View arg0) {
		        	dialog.dismiss();			        	
		        	// mindex is set before sending so the reply handlers can store the chosen
		        	// index on success.
		        	mindex=0;
		        	boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		        	if (rtn) {
		        		setLanguageByMqtt(mindex);
		        	} else {
		        		doBellLanguage(mindex);
		        	}
		        	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		    		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,15000) ;		
		    		pBar = new ProgressDialog(DoorbellScreenDeviceInfo.this);
		    		pBar.setMessage(getString(R.string.text_please_wait));
		    		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    		pBar.show();
		    		
		        }
		    });
		
		mDlgly2.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View arg0) {
		        	dialog.dismiss();
		        	// Same as the first item with index 1, shown afterwards with the
		        	// doorbell_language1 label.
		        	mindex=1;
		        	boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		        	if (rtn) {
		        		setLanguageByMqtt(mindex);
		        	} else {
		        		doBellLanguage(mindex);
		        	}
		        	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		    		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,15000) ;		
		    		pBar = new ProgressDialog(DoorbellScreenDeviceInfo.this);
		    		pBar.setMessage(getString(R.string.text_please_wait));
		    		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    		pBar.show();
		        }
		    });
	}
	
	/**
	 * Publishes the language index as text, for example "1", on the "langreq" topic.
	 */
	private void setLanguageByMqtt(int value) {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected()) {
			try {
				setlangrsq = true;
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		        String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic="set/"+toid+"/"+nativeid+"/langreq";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				byte[] message =String.valueOf(value).getBytes();
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Short standard-time display name of the phone's default zone as
	 * TimeZone.getDisplayName(false, SHORT) gives it, either an abbreviation or a GMT offset form.
	 */
	private String getTimezone() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getDisplayName(false, TimeZone.SHORT);  
	}
	
	/**
	 * Sends the phone's current time and time zone as "time@zone"; the MQTT form writes the time
	 * as HH:mm:ss and the SIP form as HH-mm-ss.
	 */
	public void timesynchronizationlayoutlistener(View target) {

		if (!networkConnectedPrompt()) {
			return;
		}
		if (!registeredPrompt()) {
			return;
		}	
		boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if (rtn) {
			// MQTT carries the value as a plain payload, so colons inside the time do no harm.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());
			String strtime = formatter.format(curDate);
			String timezone=getTimezone();
			String value=strtime+"@"+timezone;
			setTimeByMqtt(value);
		} else {
			// The SIP action is colon-separated ("timesynreq:" + value), so the time uses hyphens
			// to keep the value free of colons.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			Date curDate = new Date(System.currentTimeMillis());
			String strtime = formatter.format(curDate);
			
			String timezone=getTimezone();
			String value=strtime+"@"+timezone;
			doBellTimesync(value);
		}
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
		pBar = new ProgressDialog(DoorbellScreenDeviceInfo.this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
	}
	
	/**
	 * Raises setlangrsq, which the time-sync reply branches check, then sends the time action over
	 * SIP.
	 */
	private void doBellTimesync(String value) {
		setlangrsq = true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="timesynreq:"+value;
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}
	
	/**
	 * Publishes the "time@zone" text on the "timesynreq" topic and raises setlangrsq only when the
	 * client is connected.
	 */
	private void setTimeByMqtt(String value) {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected()) {
			try {
				setlangrsq = true;
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		        String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic="set/"+toid+"/"+nativeid+"/timesynreq";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				byte[] message =String.valueOf(value).getBytes();
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Returns true when Tools reports a network; otherwise shows the no-network toast and returns
	 * false.
	 */
	public boolean networkConnectedPrompt() {
		boolean bSuccess = false ;
		
		if (!Tools.isNetworkAvailable(this)) {
			toastShow(getString(R.string.string_toast_no_network));
		} else {
			bSuccess = true ;
		}
		
		return bSuccess ;
	}
	
	/**
	 * For MQTT slots, a null, disconnected or closed client starts a reconnect, shows a connecting
	 * toast and returns false; a client in any other non-connected state falls through to the
	 * not-registered toast. SIP slots depend on the engine's registration state.
	 */
	public boolean registeredPrompt() {
		boolean bSuccess = false ;
		boolean isconnnected = false;
		boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if (rtn) {
			MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
			if(mMqttclient !=null && mMqttclient.isConnected()){
				isconnnected = true;
			} else if(mMqttclient == null || mMqttclient != null && (mMqttclient.isDisconnected() || mMqttclient.isClosed())) {
				if(DEBUG) {
					Log.e(TAG, "registeredPrompt mqtt");
				}
				NativeService.strartConnectMqttServer();
				toastShow(getString(R.string.incall_connect_prompt));
				return bSuccess;
			}
		} else {
			isconnnected=DoorbellEigine.getInstance().getSipService().isRegistered();
		}
		
		if (isconnnected) {
			bSuccess = true;
		} else {
			toastShow(getString(R.string.string_toast_no_register));
		}
		
		return bSuccess ;
	}
	
	
	/**
	 * One static Toast is reused so each new message replaces the shown text instead of queuing;
	 * it is built from the application context because it can outlive this activity.
	 */
	private static Toast mToast = null;
	private void toastShow(String mtoast) {
        if (mToast == null) {
        	mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
        } else {
        	mToast.setText(mtoast);
        }
        mToast.show();
	}
	
	public void backbuttonlistener(View target) {
		onScreenBack();
	}
	
	public void backtextlayoutlistener(View target) {
		onScreenBack();
	}
	
	/**
	 * Both back controls end up here and leave the screen through the base class's back handling.
	 */
	private void onScreenBack() {
		super.back();
	}
	
	
	

}
