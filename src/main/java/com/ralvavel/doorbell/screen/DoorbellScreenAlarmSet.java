/*
 * Shows and changes the motion-alarm settings of one doorbell, chosen by the static doorIndex: the
 * PIR alert switch, alarm mode, record time, record quality, sensitivity and the alarm time
 * window. The PIR switch is saved locally at once. The four device settings go out either as an
 * MQTT publish or as a sendDoorBellAction text command, and the per-door DEFAULT_DOORBELL_MQTT
 * flag picks which. Each request sets the shared mindex (and mRecordTimeIndex for record time),
 * queues a 15 second timeout on mHandler and shows the pBar spinner. The receiver registered in
 * onCreate then matches the device's reply, stores the pending value, refreshes the label and
 * removes the timeout; a send-failure broadcast or the timeout itself clears the pending flags and
 * shows a failure toast.
 */
package com.ralvavel.doorbell.screen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class DoorbellScreenAlarmSet extends BaseScreen implements OnChangedListener{
	private static final String TAG = DoorbellScreenAlarmSet.class.getCanonicalName();
	private SlipButton mSlipPirAlarm;

	/**
	 * Static, so it outlives each instance of this screen and keeps the last door number parsed in
	 * onCreate. Every per-door configuration array read or written in this class is indexed by it,
	 * so it must hold a valid door number before any of those accesses.
	 */
	private static int doorIndex = -1;

	private TextView mTvDbRecordTime;
	private TextView mTvDbRecordQuality;
	private TextView mTvDbAlarmTimeSwitch;
	private TextView mTvDbAlarmMode;
	private TextView mTvDbAlarmSensitivity;
	
	/**
	 * Separator and two rows that matter only when the alarm records video; alarm mode 1 hides all
	 * three, and any other mode shows them.
	 */
	private View ln_recordtime;
	private LinearLayout ly_recordtime;
	private LinearLayout ly_recordqua;
	
	/**
	 * Spinner shown while a device setting is pending. Each new request replaces it, and the reply
	 * paths, the send-failure path and the timeout cancel it.
	 */
	public  ProgressDialog pBar;
	/**
	 * Static and reused, so a new message replaces the text of the toast already showing instead
	 * of queueing another toast behind it.
	 */
	private static Toast mToast;
	/**
	 * Option picked in the latest dialog, shared by all four settings. The alarm mode, quality and
	 * sensitivity reply handlers store this value under their own key, so it must still hold the
	 * user's choice when the reply arrives.
	 */
	private int mindex = -1;
	/**
	 * Value sent by the last record-time request; the "rdtmrsp" and "recordtmrsp" replies store
	 * this value.
	 */
	private int mRecordTimeIndex = -1;
	private Handler handler = new Handler();


    /**
     * Action carrying a "tag:result" reply from the text-command channel in its "delrsp" extra.
     */
    private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
    /**
     * Action received when a text command could not be sent; the receiver matches it against
     * whichever pending flag is set.
     */
    private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
    private BroadcastReceiver mBroadCastRecv;
    
    /**
     * These flags are set by the text-command senders and cleared by a matching reply, by the
     * send-failure branch or by the timeout. The MQTT senders never set them.
     */
    private boolean alarmmodersq = false;
    private boolean recordtimersq = false;
    private boolean recordqualityrsq = false;
    private boolean recordsenrsq = false;
	
	
	/**
	 * Action for replies from the MQTT channel, which carry "type", "msg" and "from" extras.
	 */
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
    
	
	public static final int MSG_UPDATE_VERSION = 1;
	/**
	 * Posted 15000 ms after each settings request. If it is still queued when that time passes,
	 * the request is treated as failed.
	 */
	public static final int MSG_COMMON_SETTING_TIMEOUT = 3;  //通用的定时处理
	
	
	/**
	 * Created on the UI thread with no looper argument, so the timeout runs there and can touch
	 * views and pBar directly.
	 */
	private Handler mHandler=new Handler(){
		public void  handleMessage(android.os.Message msg) {
			switch(msg.what){

			case MSG_COMMON_SETTING_TIMEOUT:
				doCommonSettingTimeout();
				break;
			default:
				break;
			}
		};
	};
	
	
	/**
	 * Fetched once in the constructor from the engine and used for every read and write of
	 * per-door settings.
	 */
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	
	public DoorbellScreenAlarmSet() {
		super(SCREEN_TYPE.DOORBELL_ALARMSET, TAG);
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_alarmset);
		
		// The door number arrives as a decimal string. An absent or empty extra leaves doorIndex
		// at its previous value, which starts at -1.
		String strindex = getIntent().getStringExtra("flag");
		if(strindex != null && strindex.length() != 0){
			doorIndex  = Integer.valueOf(strindex);
		}

		mSlipPirAlarm = (SlipButton) findViewById(R.id.slp_pir_msg_alarm);
		mSlipPirAlarm.SetOnChangedListener(this);
		// The PIR switch defaults to on when nothing is stored for this door.
		boolean ret = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[doorIndex], true);
		mSlipPirAlarm.setChecked(ret);
		
		
		mTvDbRecordTime = (TextView) findViewById(R.id.tv_pir_record_time);
		// Any index outside 0..2 leaves the label with its layout text. Both reply handlers repeat
		// this same mapping, so a new duration must be added in all three places.
		int recordtime_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[doorIndex],0); //0:10s; 1 :20s ;2 :30s
		if(recordtime_index == 0){
	    	mTvDbRecordTime.setText(getResources().getString(R.string.string_ten_seconds));
	    }else if(recordtime_index == 1){
	    	mTvDbRecordTime.setText(getResources().getString(R.string.string_trenty_seconds));
	    }else if(recordtime_index == 2){
	    	mTvDbRecordTime.setText(getResources().getString(R.string.string_thirty_seconds));
	    }
		
		
		mTvDbRecordQuality = (TextView) findViewById(R.id.tv_pir_record_quality);
		// Values other than 0 and 1 leave the label untouched. The text-command and MQTT quality
		// replies repeat this mapping.
		int recordquality_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[doorIndex],0); //0:480p; 1 :720p
		if(recordquality_index == 0){
			mTvDbRecordQuality.setText(getResources().getString(R.string.string_video_480p));
	    }else if(recordquality_index == 1){
	    	mTvDbRecordQuality.setText(getResources().getString(R.string.string_video_720p));
	    }
		
		
		mTvDbAlarmTimeSwitch = (TextView) findViewById(R.id.tv_alarm_time);
		// The default "1#" splits to the single token "1", which getAlarmTimeSwitchString renders
		// as the alarm-on text.
		String timeSwitchValue = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[doorIndex], "1#");
		mTvDbAlarmTimeSwitch.setText(getAlarmTimeSwitchString(timeSwitchValue));
		
		
		ln_recordtime = (View) findViewById( R.id.ln_recordtime);
		ly_recordtime = (LinearLayout) findViewById(R.id.ly_recordtime);
		ly_recordqua = (LinearLayout) findViewById(R.id.ly_recordquality);
		mTvDbAlarmMode = (TextView) findViewById(R.id.tv_alarm_mode);
		// Mode defaults to 1 when unset, so a door with no stored mode starts with the record rows
		// hidden.
		int alarmmode = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[doorIndex],1);
		if(alarmmode == 1){
	    	mTvDbAlarmMode.setText(getResources().getString(R.string.setting_alarm_call));
	    	ln_recordtime.setVisibility(View.GONE);
	    	ly_recordtime.setVisibility(View.GONE);
	    	ly_recordqua.setVisibility(View.GONE);
	    }else {
	    	mTvDbAlarmMode.setText(getResources().getString(R.string.setting_alarm_record));
	    	ln_recordtime.setVisibility(View.VISIBLE);
	    	ly_recordtime.setVisibility(View.VISIBLE);
	    	ly_recordqua.setVisibility(View.VISIBLE);
	    }
		mTvDbAlarmSensitivity = (TextView) findViewById(R.id.tv_alarm_sensitivity);
		// Sensitivity defaults to index 1, the middle level. Both reply handlers repeat this
		// three-way mapping.
		int sensitivity_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[doorIndex],1); //0:high; 1 :niddle; 2 :low
		if(sensitivity_index == 0){
	    	mTvDbAlarmSensitivity.setText(getResources().getString(R.string.string_sensitivity_high));
	    }else if(sensitivity_index == 1){
	    	mTvDbAlarmSensitivity.setText(getResources().getString(R.string.string_sensitivity_niddle));
	    }else if(sensitivity_index == 2){
	    	mTvDbAlarmSensitivity.setText(getResources().getString(R.string.string_sensitivity_low));
	    }
		
		// One receiver handles three reply channels. It runs on the main thread, so it can update
		// views and the spinner without posting.
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(DELETE_DOORBELL_RESPONCE)){
			    	if (utils.DEBUG) {
						Log.i(TAG, "receive delrsp");
					}
					// Replies look like "tag:result". For example, "rdtmrsp:1" splits to
					// ["rdtmrsp", "1"], where 1 means the device applied the value and 2 means it
					// rejected it.
					String delrsp = intent.getStringExtra("delrsp");
					if (delrsp == null) {
						return;
					}
					String[] sArray = delrsp.split(":");
					// The spinner is cancelled before the length check, so even a reply without a
					// colon closes it, though the timeout is then left to fire.
					if (pBar != null) {
						pBar.cancel();
					}
					if (sArray.length < 2) {
						return;
					}
					if(sArray[0].equals("stmarsp")){//设置星图设备告警模式
				    	alarmmodersq = false;
				    	NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0; //重置手动检测离线次数
				    	
						 String senResult = sArray[1];
						 if (utils.DEBUG) {
				             Log.e(TAG,"ZXS stmarsp");
						 }

				    	// The timeout is removed before the result is examined, so any result code
				    	// stops the 15 second failure toast. A code other than 1 or 2 then shows
				    	// nothing and saves nothing.
				    	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						 if(senResult.equals("1")){ //设置成功
							  // Stores mindex, the option last picked, then reads it back with
							  // default 1 to choose the label and row visibility, as onCreate
							  // does.
							  mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[doorIndex], mindex);
							  mConfigurationService.commit();
							   int alarmmode = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[doorIndex],1);
							    if(alarmmode == 1){
							    	mTvDbAlarmMode.setText(getResources().getString(R.string.setting_alarm_call));
							    	ln_recordtime.setVisibility(View.GONE);
							    	ly_recordtime.setVisibility(View.GONE);
							    	ly_recordqua.setVisibility(View.GONE);
							    }else {
							    	mTvDbAlarmMode.setText(getResources().getString(R.string.setting_alarm_record));
							    	ln_recordtime.setVisibility(View.VISIBLE);
							    	ly_recordtime.setVisibility(View.VISIBLE);
							    	ly_recordqua.setVisibility(View.VISIBLE);
							    }
							    toastShow(getString(R.string.string_setting_success));
						 }else if(senResult.equals("2")){
							 toastShow(getString(R.string.string_setting_invalid_fail));
						 }
					
					}else if(sArray[0].equals("rdtmrsp")){//设置录像时长返回
                    	// Record-time reply from the text-command channel; it clears only its own
                    	// pending flag.
                    	recordtimersq = false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0; //重置手动检测离线次数
				    	String timResult = sArray[1];
				    	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						if(timResult.equals("1")){ //设置成功
							// Uses mRecordTimeIndex rather than mindex; doRecordTime set it when
							// the request was sent.
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[doorIndex], mRecordTimeIndex);
							mConfigurationService.commit();
							
							int recordtime_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[doorIndex],0); //0:10s; 1 :20s ;2 :30s
							if(recordtime_index == 0){
								mTvDbRecordTime.setText(getResources().getString(R.string.string_ten_seconds));
						    }else if(recordtime_index == 1){
						    	mTvDbRecordTime.setText(getResources().getString(R.string.string_trenty_seconds));
						    }else if(recordtime_index == 2){
						    	mTvDbRecordTime.setText(getResources().getString(R.string.string_thirty_seconds));
						    }
							toastShow(getString(R.string.string_setting_success));
	                    }else if(timResult.equals("2")){
	                    	toastShow(getString(R.string.string_setting_invalid_fail));
	                   }
					}else if(sArray[0].equals("rdsersp")){
						recordsenrsq = false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0; //重置手动检测离线次数
							
						String timResult = sArray[1];
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						if(timResult.equals("1")){ //设置成功
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[doorIndex], mindex);
							mConfigurationService.commit();
							
							int sensitivity_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[doorIndex],1); //0:high; 1 :niddle; 2 :low
							if(sensitivity_index == 0){
						    	mTvDbAlarmSensitivity.setText(getResources().getString(R.string.string_sensitivity_high));
						    }else if(sensitivity_index == 1){
						    	mTvDbAlarmSensitivity.setText(getResources().getString(R.string.string_sensitivity_niddle));
						    }else if(sensitivity_index == 2){
						    	mTvDbAlarmSensitivity.setText(getResources().getString(R.string.string_sensitivity_low));
						    }
							
	                    	toastShow(getString(R.string.string_setting_success));
						}else if(timResult.equals("2")){
                    			toastShow(getString(R.string.string_setting_invalid_fail));
                		}	
					
					}else if(sArray[0].equals("rdqlrsp")){//设置录像画质
                    	recordqualityrsq = false;
                    	NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0; //重置手动检测离线次数
						String qlResult = sArray[1];
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						// Quality is stored from mindex, which the quality dialog set before
						// sending.
						if(qlResult.equals("1")){//设置成功
							
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[doorIndex], mindex);
							mConfigurationService.commit();
							
							int recordquality_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[doorIndex],0); //0:480p; 1 :720p
							if(recordquality_index == 0){
								mTvDbRecordQuality.setText(getResources().getString(R.string.string_video_480p));
						    }else if(recordquality_index == 1){
						    	mTvDbRecordQuality.setText(getResources().getString(R.string.string_video_720p));
						    }
							toastShow(getString(R.string.string_setting_success));
	                    }else if(qlResult.equals("2")){
	                    		toastShow(getString(R.string.string_setting_invalid_fail));
	                    }
					}
					
				}else if(intent.getAction().equals(SEND_MSG_FAIL_RSP)){
					if(pBar != null){
						pBar.cancel();
					}
					if(alarmmodersq){
			    		// Besides the counter, a failed send flags the door offline in the static
			    		// DEFAULT_DOORBELL_ONLINE array and removes the timeout, so only one
			    		// failure toast appears.
			    		NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5; //将手动检测离线次数置为5
			    		alarmmodersq = false; 
			    		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			    		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
			    		toastShow(getString(R.string.string_setting_timeout_fail));
			    	}else if(recordtimersq){
			    		NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5; //将手动检测离线次数置为5
			    		recordtimersq = false; 
			    		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			    		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
			    		toastShow(getString(R.string.string_setting_timeout_fail));
			    	}else if(recordsenrsq){
			    		NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5; //将手动检测离线次数置为5
			    		recordsenrsq = false; 
			    		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			    		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
			    		toastShow(getString(R.string.string_setting_timeout_fail));
			    	}else if(recordqualityrsq){
			    		NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5; //将手动检测离线次数置为5
			    		recordqualityrsq = false; 
			    		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			    		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
			    		toastShow(getString(R.string.string_setting_timeout_fail));
			    	}										
				}else if(intent.getAction().equals(MQTT_MSG_RSP)){
			    	String type = intent.getStringExtra("type");
					String msg;
					String from;
					String toid;
			    	// A missing or empty type is ignored, which leaves the spinner and the timeout
			    	// running.
			    	if(type != null && type.length()>0){
				    	if(type.equals("alarmmodersp")){
				    		if(pBar != null){
				    			pBar.cancel();
							}
				    		msg = intent.getStringExtra("msg");
							from = intent.getStringExtra("from");
							// The stored doorbell id is the expected sender. It is read afresh on
							// each reply, with an empty-string default.
							toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				    		alarmmodersq = false;
					    	NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0; //重置手动检测离线次数
					    	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
					    	if(msg.equals("ok") && from.equals(toid)){
					    		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[doorIndex], mindex);
							    mConfigurationService.commit();
							    int alarmmode = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[doorIndex],1);
							    if(alarmmode == 1){
							    	mTvDbAlarmMode.setText(getResources().getString(R.string.setting_alarm_call));
							    	ln_recordtime.setVisibility(View.GONE);
							    	ly_recordtime.setVisibility(View.GONE);
							    	ly_recordqua.setVisibility(View.GONE);
							    }else {
							    	mTvDbAlarmMode.setText(getResources().getString(R.string.setting_alarm_record));
							    	ln_recordtime.setVisibility(View.VISIBLE);
							    	ly_recordtime.setVisibility(View.VISIBLE);
							    	ly_recordqua.setVisibility(View.VISIBLE);
							    }
							    toastShow(getString(R.string.string_setting_success));
					    	}else if(msg.equals("noclient")){
					    		toastShow(getString(R.string.string_setting_invalid_fail));
					    	}
				    	
				    	}else if(type.equals("recordtmrsp")){
				    		if(pBar != null){
				    			pBar.cancel();
							}
				    		msg = intent.getStringExtra("msg");
							from = intent.getStringExtra("from");
							toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
							recordtimersq = false;
					    	NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0; //重置手动检测离线次数
					    	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
					    	if(msg.equals("ok") && from.equals(toid)){
							    // Stores mRecordTimeIndex, which setRecordTimeByMqtt set before
							    // publishing.
							    mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[doorIndex], mRecordTimeIndex);
								mConfigurationService.commit();
								int recordtime_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[doorIndex],0); //0:10s; 1 :20s ;2 :30s
								if(recordtime_index == 0){
									mTvDbRecordTime.setText(getResources().getString(R.string.string_ten_seconds));
							    }else if(recordtime_index == 1){
							    	mTvDbRecordTime.setText(getResources().getString(R.string.string_trenty_seconds));
							    }else if(recordtime_index == 2){
							    	mTvDbRecordTime.setText(getResources().getString(R.string.string_thirty_seconds));
							    }
							    toastShow(getString(R.string.string_setting_success));
					    	}else if(msg.equals("noclient")){
					    		toastShow(getString(R.string.string_setting_invalid_fail));
					    	}
				    	}else if(type.equals("recordqursp")){
				    		if(pBar != null){
				    			pBar.cancel();
							}
				    		msg = intent.getStringExtra("msg");
							from = intent.getStringExtra("from");
							toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
							recordqualityrsq = false;
					    	NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0; //重置手动检测离线次数
					    	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
					    	if(msg.equals("ok") && from.equals(toid)){
					    		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[doorIndex], mindex);
							    mConfigurationService.commit();
							    int recordquality_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[doorIndex],0); //0:480p; 1 :720p
							    if(recordquality_index == 0){
									mTvDbRecordQuality.setText(getResources().getString(R.string.string_video_480p));
							    	}else if(recordquality_index == 1){
							    		mTvDbRecordQuality.setText(getResources().getString(R.string.string_video_720p));
							    	}
							    toastShow(getString(R.string.string_setting_success));
					    	}else if(msg.equals("noclient")){
					    		toastShow(getString(R.string.string_setting_invalid_fail));
					    	}
				    	}else if(type.equals("sentirsp")){
				    		if(pBar != null){
				    			pBar.cancel();
							}
				    		msg = intent.getStringExtra("msg");
							from = intent.getStringExtra("from");
							toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
							recordsenrsq = false;
					    	NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0; //重置手动检测离线次数
					    	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
					    	if(msg.equals("ok") && from.equals(toid)){
					    		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[doorIndex], mindex);
								mConfigurationService.commit();
								int sensitivity_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[doorIndex],1); //0:high; 1 :niddle; 2 :low
								if(sensitivity_index == 0){
							    	mTvDbAlarmSensitivity.setText(getResources().getString(R.string.string_sensitivity_high));
							    }else if(sensitivity_index == 1){
							    	mTvDbAlarmSensitivity.setText(getResources().getString(R.string.string_sensitivity_niddle));
							    }else if(sensitivity_index == 2){
							    	mTvDbAlarmSensitivity.setText(getResources().getString(R.string.string_sensitivity_low));
							    }
								toastShow(getString(R.string.string_setting_success));
					    	}else if(msg.equals("noclient")){
					    		toastShow(getString(R.string.string_setting_invalid_fail));
					    	}
				    	}
				    }	
				}
			}
		};
		
		// All three actions share one filter, so a single receiver is registered here and
		// unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DELETE_DOORBELL_RESPONCE);
		intentFilter.addAction(SEND_MSG_FAIL_RSP);
		intentFilter.addAction(MQTT_MSG_RSP);
		// From Android 13 (API 33) the receiver is registered as not exported, so only broadcasts
		// from this app reach it. Older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastRecv, intentFilter);
		}
	}


	protected void onDestroy() {
		if (utils.DEBUG) {
			Log.i(TAG, "onDestroy ++++");
		}
		// Removing the queued timeout keeps doCommonSettingTimeout from running after the screen
		// is gone.
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		if(mBroadCastRecv != null){
			unregisterReceiver(mBroadCastRecv);
			// Nulled so the check above prevents a second call from unregistering the receiver
			// again.
			mBroadCastRecv = null;
		}
		super.onDestroy();
	}


	@Override
	public void OnChanged(View v, boolean CheckState) {
		switch (v.getId()) {
		case R.id.slp_pir_msg_alarm:
			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[doorIndex],CheckState);
			break;
		}

		if (!mConfigurationService.commit()) {
			if (utils.DEBUG) {
				Log.e(TAG, "Failed to Commit() configuration");
			}
		}
	}
	
	
	/**
	 * Parses the stored alarm-time value, whose fields are separated by '#'. Token "1" gives the
	 * on text and "2" gives the off text. A first token "3" with at least four more fields gives a
	 * zero-padded range, for example "3#8#5#17#30" becomes "08:05 - 17:30". Any other shape,
	 * including two to four fields, falls back to the on text. A non-numeric hour or minute field
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private String getAlarmTimeSwitchString(String value){
		// String.split drops trailing empty strings, so the default "1#" yields one element, not
		// two.
		String[] sArray = value.split("#");
		 if(sArray.length == 1){
			 if(sArray[0].equals("1")){
				 return getResources().getString(R.string.text_alarm_open);
			 }else if(sArray[0].equals("2")){
				 return getResources().getString(R.string.text_alarm_close);
			 }
		 }else if(sArray.length >=5){
			 if(sArray[0].equals("3")){
					int hour1 = Integer.parseInt(sArray[1]);
					String strhour1 = String.valueOf(hour1);
					// Single-digit values get a leading zero, so 9 becomes "09". Values of 10 and
					// above are printed as they are.
					if(hour1 < 10){
						strhour1 = "0"+strhour1;
					}
					int min1 = Integer.parseInt(sArray[2]);
					String strmin1 = String.valueOf(min1);
					if(min1 < 10){
						strmin1 = "0"+strmin1;
					}
					int hour2 = Integer.parseInt(sArray[3]);
					String strhour2 = String.valueOf(hour2);
					if(hour2 < 10){
						strhour2 = "0"+strhour2;
					}
					int min2 = Integer.parseInt(sArray[4]);
					String strmin2 = String.valueOf(min2);
					if(min2 < 10){
						strmin2 = "0"+strmin2;
					}
					return strhour1+":"+strmin1+" - "+strhour2+":"+strmin2;
			 }
		 }
		return getResources().getString(R.string.text_alarm_open);
	}
	
	
    /**
     * PIR报警提示
     * @param target
     */
	public void pirmsgalarmlayoutlistener(View target){
		if (mSlipPirAlarm.isChecked()) {
			mSlipPirAlarm.setChecked(false);
			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[doorIndex], false);
		}else{
			mSlipPirAlarm.setChecked(true);
			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[doorIndex], true);
		}
		
		if(!mConfigurationService.commit()){
			if(utils.DEBUG){
				Log.e(TAG, "Failed to Commit() configuration");
			}
		}
	}
	
	
	/*
	 * 告警模式设置
	 */
	
	public void alarmmodelayoutlistener(View target){
		// Both checks show their own toast when they fail, so the empty branches simply stop here.
		if(!networkConnectedPrompt()){
			
		}else{  //已注册才能设置
			if(!registeredPrompt()){		
			}else{
			// Choice dialog for the alarm mode. Item 1 sends mode 0, and item 2 sends mode 1,
			// which onCreate shows as call mode with the record rows hidden.
			final Dialog dialog = new Dialog(this, R.style.Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dlg_device_alarmmode);
			dialog.show();
			
			LinearLayout mDlgly1 = (LinearLayout) dialog.findViewById(R.id.ly_item1);
			LinearLayout mDlgly2 = (LinearLayout) dialog.findViewById(R.id.ly_item2);

			mDlgly1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// mindex must be set before sending, because the reply handlers store mindex,
					// not the argument that was sent.
					mindex = 0;
					// The per-door MQTT flag picks the channel. The same flag decides which check
					// registeredPrompt made before this dialog opened.
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
					   setAlarmModeByMqtt(mindex);
					}else{
						doBellAlarmMode(mindex);
					}
					// Clearing any queued timeout first leaves exactly one pending, so picking
					// again restarts the 15 second window.
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	// The spinner is created right after the request is sent; every reply path
				   	// cancels it through pBar.
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
				}
			});

			mDlgly2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 1;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						   setAlarmModeByMqtt(mindex);
						}else{
							doBellAlarmMode(mindex);
						}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
				}
			});
			}
		}
	}
	
	/**
	 * Publishes the mode as decimal text, so 0 becomes the payload "0", to set/<doorbell id>/<own
	 * identity>/alarmmodereq at QoS 0, not retained. If the client is missing or disconnected,
	 * nothing is sent and only the 15 second timeout reports the failure. Publish errors are
	 * printed and otherwise ignored.
	 */
	private void setAlarmModeByMqtt(int value){
    	MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
    	if(mMqttclient != null && mMqttclient.isConnected()){
    		try {
    			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
    			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
    	        String topic = "set/"+toid+"/"+nativeid+"/alarmmodereq";
    	        // The publish callback is built around the engine's main activity; the cast
    	        // requires that activity to be a DoorbellMain.
    	        DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
    	        byte[] message = String.valueOf(value).getBytes();
    	        mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
    	    } catch (MqttException e) {
    	        e.printStackTrace();
    	    }
    	}
    }
	
	
	
	
	
	private void setRecordTimeByMqtt(int value){
		// Set before the connection check so that the record-time reply handlers, which read
		// mRecordTimeIndex, find this value.
		mRecordTimeIndex = value;
    	MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
    	if(mMqttclient != null && mMqttclient.isConnected()){
    		try {
    			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
    			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
    	        String topic = "set/"+toid+"/"+nativeid+"/recordtmreq";
    	        DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
    	        byte[] message = String.valueOf(value).getBytes();
    	        mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
    	    } catch (MqttException e) {
    	        e.printStackTrace();
    	    }
    	}
    }
	
	/**
	 * Works like setAlarmModeByMqtt with topic suffix recordqureq; mindex already holds the value
	 * that the reply handler will store.
	 */
	private void setRecordQualityByMqtt(int value){
    	MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
    	if(mMqttclient != null && mMqttclient.isConnected()){
    		try {
    			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
    			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
    	        String topic = "set/"+toid+"/"+nativeid+"/recordqureq";
    	        DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
    	        byte[] message = String.valueOf(value).getBytes();
    	        mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
    	    } catch (MqttException e) {
    	        e.printStackTrace();
    	    }
    	}
    }
	
	/**
	 * Works like setAlarmModeByMqtt with topic suffix sentireq; the "sentirsp" reply stores
	 * mindex.
	 */
	private void setRecordSensitivityByMqtt(int value){
    	MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
    	if(mMqttclient != null && mMqttclient.isConnected()){
    		try {
    			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
    			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
    	        String topic = "set/"+toid+"/"+nativeid+"/sentireq";
    	        DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
    	        byte[] message = String.valueOf(value).getBytes();
    	        mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
    	    } catch (MqttException e) {
    	        e.printStackTrace();
    	    }
    	}
    }

	/**
	 * Text-command path: sends "setalmd:<value>", for example "setalmd:1", and sets alarmmodersq
	 * so that a send-failure broadcast is attributed to this request. The reply arrives as
	 * "stmarsp:<result>".
	 */
	private void doBellAlarmMode(int value){
    	alarmmodersq = true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
		String action = "setalmd:"+String.valueOf(value);
		NativeService.sendDoorBellAction(this,nativeid,toid,action);
	}
	
	/**
	 * Opens the alarm-time screen for the same door and passes doorIndex as a decimal string.
	 * mTvDbAlarmTimeSwitch is set only in onCreate.
	 */
	public void alarmtimelayoutlistener(View target){
		mScreenService.show(DoorbellScreenAlarmDate.class, null, String.valueOf(doorIndex));
	}
	
	
	/**
	 * Sends "rdtim:<index>" and records both the pending flag and mRecordTimeIndex. The reply
	 * comes back as "rdtmrsp:<result>".
	 */
	private void doRecordTime(int index){
		recordtimersq = true;
		mRecordTimeIndex = index;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
		String action = "rdtim:"+String.valueOf(index);
		NativeService.sendDoorBellAction(this,nativeid,toid,action);
	}
	
	
	
	/*
	 * 录像时长
	 */
	public void recordtimelayoutlistener(View target){
		if(!networkConnectedPrompt()){
			
		}else{  //已注册才能设置
			if(!registeredPrompt()){		
			}else{
			final Dialog dialog = new Dialog(this, R.style.Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dlg_device_recordtime);
			dialog.show();
			
			LinearLayout mDlgly1 = (LinearLayout) dialog.findViewById(R.id.ly_item1);
			LinearLayout mDlgly2 = (LinearLayout) dialog.findViewById(R.id.ly_item2);
			LinearLayout mDlgly3 = (LinearLayout) dialog.findViewById(R.id.ly_item3);

			mDlgly1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 0;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setRecordTimeByMqtt(mindex);
					}else{
					doRecordTime(mindex);
					}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
				}
			});

			mDlgly2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 1;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setRecordTimeByMqtt(mindex);
					}else{
					doRecordTime(mindex);
					}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
				}
			});
			
			mDlgly3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 2;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setRecordTimeByMqtt(mindex);
					}else{
					doRecordTime(mindex);
					}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
				}
			});
			}
		}
	}
	
	/**
	 * Sends "rdql:<index>". The reply comes back as "rdqlrsp:<result>", and its handler stores
	 * mindex.
	 */
	private void doRecordQuality(int index){
		recordqualityrsq = true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
		String action = "rdql:"+String.valueOf(index);
		NativeService.sendDoorBellAction(this,nativeid,toid,action);
	}
	
	/*
	 * 录像画质
	 */
	public void recordqualitylayoutlistener(View target){
		if(!networkConnectedPrompt()){
			
		}else{  //已注册才能设置
			if(!registeredPrompt()){		
			}else{
			final Dialog dialog = new Dialog(this, R.style.Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dlg_device_recordquality);
			dialog.show();
			
			LinearLayout mDlgly1 = (LinearLayout) dialog.findViewById(R.id.ly_item1);
			LinearLayout mDlgly2 = (LinearLayout) dialog.findViewById(R.id.ly_item2);

			mDlgly1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 0;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setRecordQualityByMqtt(mindex);
					}else{
					doRecordQuality(mindex);
					}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
				}
			});

			mDlgly2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 1;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setRecordQualityByMqtt(mindex);
					}else{
					doRecordQuality(mindex);
					}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
				}
			});
		  }
		}
	}
	
	
	
	/**
	 * Sends "rdsen:<index>". The matching reply tag is "rdsersp"; on the MQTT channel the reply
	 * type is "sentirsp".
	 */
	private void doRecordSensitivity(int index){
		recordsenrsq = true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
		String action = "rdsen:"+String.valueOf(index);
		NativeService.sendDoorBellAction(this,nativeid,toid,action);
	}
	
	
	
	
	/*
	 * 报警灵敏度
	 */
	public void alarmsensitivitylayoutlistener(View target){
		if(!networkConnectedPrompt()){
		
		}else{  //已注册才能设置
			if(!registeredPrompt()){		
			}else{
			final Dialog dialog = new Dialog(this, R.style.Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dlg_device_recordsensitivity);
			dialog.show();
			
			LinearLayout mDlgly1 = (LinearLayout) dialog.findViewById(R.id.ly_item1);
			LinearLayout mDlgly2 = (LinearLayout) dialog.findViewById(R.id.ly_item2);
			LinearLayout mDlgly3 = (LinearLayout) dialog.findViewById(R.id.ly_item3);

			mDlgly1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 0;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setRecordSensitivityByMqtt(mindex);
					}else{
					doRecordSensitivity(mindex);
					}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();

				}
			});

			mDlgly2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 1;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setRecordSensitivityByMqtt(mindex);
					}else{
					doRecordSensitivity(mindex);
					}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
				}
			});
			
			mDlgly3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 2;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setRecordSensitivityByMqtt(mindex);
					}else{
					doRecordSensitivity(mindex);
					}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				    mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);  //检测是否设置失败
				   	pBar = new ProgressDialog(DoorbellScreenAlarmSet.this);  //旋转进度条
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
				}
			});
			}
		}
	}
	
	/**
	 * Shows the no-network toast and returns false when Tools reports no network. The dialog
	 * openers show nothing else in that case.
	 */
	public boolean networkConnectedPrompt(){      //网络是否可用
		if (!Tools.isNetworkAvailable(DoorbellScreenAlarmSet.this)) {
			toastShow(getString(R.string.string_toast_no_network));
			return false;
		}
		return true;
	}
	
	
	/**
	 * For MQTT doors, returns true only when the shared client exists and is connected. For other
	 * doors, returns true only when the SIP service is registered. A false result has always
	 * already shown a toast.
	 */
	public boolean registeredPrompt(){     //是否注册
		boolean isconnnected = true;
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
	    if(rtn){
	    	MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
	    	if(mMqttclient != null && mMqttclient.isConnected()){
	    		isconnnected = true;
	    	}else{
	    		isconnnected = false;
	    		// When the client is absent, disconnected or closed, a reconnect is started and
	    		// the connect prompt is shown instead of the not-registered toast. A client in any
	    		// other state, such as connecting, falls through to the not-registered toast.
	    		if (mMqttclient == null ||(mMqttclient != null && (mMqttclient.isDisconnected() || mMqttclient.isClosed()))){
                   if (utils.DEBUG) {
                       Log.e(TAG,"registeredPrompt mqtt");
                   }
                   NativeService.strartConnectMqttServer();
                   toastShow(getString(R.string.incall_connect_prompt));
                   return false;
                }
	    	}
	    }else{
	    	if(!DoorbellEigine.getInstance().getSipService().isRegistered()){
				isconnnected = false;
			}
	    }
		if(!isconnnected){
			toastShow(getString(R.string.string_toast_no_register));
			return false;
		}
		return true;
	}
	
    
	/**
	 * Built from the application context because the static toast outlives each instance of this
	 * screen.
	 */
	private void toastShow(String mtoast){
		if(mToast== null){
			mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(mtoast);
		}
		mToast.show();
	}
	
	
	public void backbuttonlistener(View target) {
		onScreenBack();
	}
	
	public void backtextlayoutlistener(View target){
		onScreenBack();
	}
	
	/**
	 * Both back controls end up in BaseScreen.back.
	 */
	private void onScreenBack(){
		super.back();
	}
	
	
	
	/**
	 * Runs when neither a reply nor a send-failure broadcast removed the timeout within 15
	 * seconds. It clears every pending flag, not only the one in use, and unlike the send-failure
	 * branch it leaves the offline counter and online flag unchanged. A late reply still saves its
	 * value, because the reply handlers do not check these flags. pBar is set here because each
	 * request creates it right after queueing this message.
	 */
	private void doCommonSettingTimeout(){
		
		alarmmodersq = false;
		recordtimersq = false;
		recordqualityrsq = false;
		recordsenrsq = false;
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		toastShow(getString(R.string.string_setting_timeout_fail));
		
	}
}
