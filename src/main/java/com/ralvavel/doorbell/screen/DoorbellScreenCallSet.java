/*
 * Shows and edits the call settings of one doorbell, chosen by the numeric "flag" extra that
 * indexes every per-doorbell configuration array. Open-video mode, ring wait time, call timer and
 * the speed toggle are written straight to the configuration service when picked. Video size is
 * different: the choice is sent to the doorbell over MQTT or through NativeService, kept in
 * mindex, and stored only when a broadcast reply confirms it. A spinner and a 15-second handler
 * timeout cover that wait, and the broadcast receiver and the timeout message both end it by
 * cancelling the spinner and removing the pending timeout.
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
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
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

/**
 * Implements OnChangedListener so the speed SlipButton reports its toggles to OnChanged.
 */
public class DoorbellScreenCallSet extends BaseScreen implements OnChangedListener{

	private static final String TAG = DoorbellScreenCallSet.class.getCanonicalName();
	/**
	 * Both services are fetched from the engine once, when the instance is constructed, and are
	 * reused by every handler below.
	 */
	private final INgnSipService mSipService = getEngine().getSipService();
	private final INgnConfigurationService mConfigurationService = getEngine().getConfigurationService();
	/**
	 * Video size index picked in the dialog, -1 until a pick; the reply handlers store this value,
	 * so it must be set before the request is sent.
	 */
	private int mindex = -1;

    private Handler handler = new Handler();
    
    /**
     * Parsed from the "flag" extra in onCreate; used as the index into every per-doorbell
     * configuration array, so it must be in range for them.
     */
    private int doorIndex = -1;

    private TextView mTvDbWaitTime;
    private TextView mTvDbOpenVideo;
    private TextView mTvCallTimer;
    private TextView mTvDbVideoSize;
    private SlipButton mSlipSpeed;
    private EditText mEtName;
	/**
	 * Actions the receiver registered in onCreate listens for.
	 */
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	
	/**
	 * Spinner shown while a video size request waits; a new one is created for each request.
	 */
	public ProgressDialog pBar;
    private BroadcastReceiver mBroadCastRecv;
    /**
     * Set true only by doVideoSize; the send-failure branch acts only while it is true, and
     * replies and the timeout reset it.
     */
    private boolean recordqualityrsq = false;
    /**
     * Static so one Toast is reused: a new message replaces the text of the shown toast instead of
     * queuing another.
     */
    private static Toast mToast;

	public DoorbellScreenCallSet() {
		super(BaseScreen.SCREEN_TYPE.DOORBELL_CALLSET, TAG);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_callset);
		
		String strindex = getIntent().getStringExtra("flag");
		// Integer.valueOf throws NumberFormatException if the extra is missing or not a number.
		doorIndex = Integer.valueOf(strindex);
		mTvDbOpenVideo = (TextView)findViewById(R.id.tv_openvideo_option);
		// Default 1 shows the monitor text; stored values other than 0 or 1 leave the label as the
		// layout set it.
		int openvideo_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[doorIndex], 1);
		if(openvideo_index == 0)
			mTvDbOpenVideo.setText(getResources().getString(R.string.text_home_open_video));
		else if(openvideo_index == 1)
			mTvDbOpenVideo.setText(getResources().getString(R.string.text_home_video_minitor));
		
		mTvCallTimer = (TextView)findViewById(R.id.tv_call_timer);
		// Default 60, shown as the number followed by the seconds string, e.g. 60 plus the unit
		// text.
		mTvCallTimer.setText(mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_CALL_TIME[doorIndex], 60)+getResources().getString(R.string.string_second));
		
		mTvDbWaitTime = (TextView)findViewById(R.id.tv_ringtime);
		// Default 1; indexes 0 to 5 map to six strings, though the wait dialog only offers 0 to 3.
		int wait_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[doorIndex], 1);
		if(wait_index == 0)
			mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time1));
		else if(wait_index == 1)
			mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time2));
		else if(wait_index == 2)
			mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time3));
		else if(wait_index == 3)
			mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time4));
		else if(wait_index == 4)
			mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time5));
		else if(wait_index == 5)
			mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time6));
		mSlipSpeed = (SlipButton)findViewById(R.id.slp_net_speed);
		mSlipSpeed.SetOnChangedListener(this);
		mSlipSpeed.setChecked(mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_SPEED[doorIndex], true));

		mTvDbVideoSize = (TextView)findViewById(R.id.tv_call_video);
		// Default 0 shows the 360p label; 1 and 2 map to 480p and 720p.
		int recordquality_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[doorIndex], 0);
		if(recordquality_index == 0)
			mTvDbVideoSize.setText(getResources().getString(R.string.string_video_360p));
		else if(recordquality_index == 1)
			mTvDbVideoSize.setText(getResources().getString(R.string.string_video_480p));
		else if(recordquality_index == 2)
			mTvDbVideoSize.setText(getResources().getString(R.string.string_video_720p));
		
		// One receiver handles the non-MQTT video size reply, the send failure and the MQTT reply.
		mBroadCastRecv = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(DELETE_DOORBELL_RESPONCE)){
					if(utils.DEBUG) Log.i(TAG, "receive delrsp");
					String delrsp = intent.getStringExtra("delrsp");
					// The reply is "kind:result", e.g. "svideorsp:1" gives sArray[0] "svideorsp"
					// and sArray[1] "1".
					String[] sArray = delrsp.split(":");
					if(pBar != null) pBar.cancel();
					if(sArray[0].equals("svideorsp")){
						recordqualityrsq = false;
						// Any svideorsp reply clears the offline check state for this doorbell; a
						// send failure sets it to 5 instead.
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
						String qlResult = sArray[1];
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						// Result "1" stores mindex, "2" reports an invalid setting; any other
						// result only closes the spinner and stops the timeout.
						if(qlResult.equals("1")){
			            	mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[doorIndex], mindex);
		            		mConfigurationService.commit();
		            		// The label is rebuilt from the stored value rather than from mindex,
		            		// so it shows what was actually saved.
		            		int recordquality_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[doorIndex], 0);
		            		if(recordquality_index == 0)
		            			mTvDbVideoSize.setText(getResources().getString(R.string.string_video_360p));
		            		else if(recordquality_index == 1)
		            			mTvDbVideoSize.setText(getResources().getString(R.string.string_video_480p));
		            		else if(recordquality_index == 2)
		            			mTvDbVideoSize.setText(getResources().getString(R.string.string_video_720p));
		            		
		            		toastShow(getString(R.string.string_setting_success));
			            }
			            else if(qlResult.equals("2")){
			            	toastShow(getString(R.string.string_setting_invalid_fail));
			            }
					}
				}
				else if(intent.getAction().equals(SEND_MSG_FAIL_RSP)){
						if (pBar != null) pBar.cancel();
						// Acts only when a doVideoSize request is pending: marks the doorbell
						// offline, stops the timeout and reports failure.
						if (recordqualityrsq) {
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
							recordqualityrsq = false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
							toastShow(getString(R.string.string_setting_timeout_fail));
						}
					
				}
				else if(intent.getAction().equals(DoorbellScreenCallSet.MQTT_MSG_RSP)){
					String type = intent.getStringExtra("type");
					// getStringExtra returns null when "type" is absent, so this branch needs the
					// sender to always include it.
					if (type.length() > 0) {
						if (type.equals("vidszrsp")) {
							if (pBar != null) pBar.cancel();
							recordqualityrsq = false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
							// The change is saved only if the reply is "ok" and comes from the
							// configured doorbell ID; the spinner is closed either way.
							if (msg.equals("ok") && from.equals(toid)) {
				            	mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[doorIndex], mindex);
			            		mConfigurationService.commit();
			            		int recordquality_index = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[doorIndex], 0);
			            		if(recordquality_index == 0)
			            			mTvDbVideoSize.setText(getResources().getString(R.string.string_video_360p));
			            		else if(recordquality_index == 1)
			            			mTvDbVideoSize.setText(getResources().getString(R.string.string_video_480p));
			            		else if(recordquality_index == 2)
			            			mTvDbVideoSize.setText(getResources().getString(R.string.string_video_720p));
			            		
			            		toastShow(getString(R.string.string_setting_success));
							} else if (msg.equals("noclient")) {
								toastShow(getString(R.string.string_setting_invalid_fail));
							}
						}
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DELETE_DOORBELL_RESPONCE);
		intentFilter.addAction(SEND_MSG_FAIL_RSP);
		intentFilter.addAction(DoorbellScreenCallSet.MQTT_MSG_RSP);
		// From API 33 the flag is passed so the receiver is not exported and takes only broadcasts
		// sent within the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastRecv, intentFilter);
		}

	}
	
	public static final int MSG_COMMON_SETTING_TIMEOUT = 3;
	/**
	 * Created with the no-argument constructor on the thread building the activity, so
	 * handleMessage runs on the UI thread with the click handlers.
	 */
	private Handler mHandler = new Handler(){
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
     * Runs when 15 seconds pass with no reply; pBar is set by then because the click handler that
     * schedules the message also creates it before returning on the same thread.
     */
    private void doCommonSettingTimeout(){
		recordqualityrsq = false;
		pBar.cancel();
    	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		toastShow(getString(R.string.string_setting_timeout_fail));
    }
	
	
	/**
	 * Unregisters the receiver, drops any pending timeout so it cannot fire after destruction, and
	 * dismisses the spinner so its window is not left attached.
	 */
	protected void onDestroy(){
		if(utils.DEBUG) Log.i(TAG, "onDestroy ++++");
		if(mBroadCastRecv != null){
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		if(pBar != null) pBar.dismiss();
    	super.onDestroy();
	}

	/**
	 * Flips both the button state and the stored speed flag, then commits; a failed commit is only
	 * logged in debug builds.
	 */
	public void NetSpeedlayoutlistener(View target) {
		if (mSlipSpeed.isChecked()) {
			mSlipSpeed.setChecked(false);
			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_SPEED[doorIndex], false);
		} else {
			mSlipSpeed.setChecked(true);
			mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_SPEED[doorIndex], true);
		}
		if (!mConfigurationService.commit()) {
            if (utils.DEBUG) {
                Log.e(TAG, "Failed to Commit() configuration");
            }
		}
	}
	
	/**
	 * Needs a network and a connected MQTT client; the pick is saved locally and the label
	 * updated, with nothing sent to the doorbell.
	 */
	public void openvideolayoutlistener(View target) {
		if(networkConnectedPrompt()){
			if(registeredPrompt()){
				final Dialog dialog = new Dialog(this,R.style.Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dlg_device_callstate);
				dialog.show();
				LinearLayout mDlgly1 = (LinearLayout)dialog.findViewById(R.id.ly_item1);
				LinearLayout mDlgly2 = (LinearLayout)dialog.findViewById(R.id.ly_item2);

				mDlgly1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						// Item 1 stores 0 (open video), item 2 stores 1 (monitor), matching the
						// mapping used in onCreate.
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[doorIndex], 0);
            			mConfigurationService.commit();
            			mTvDbOpenVideo.setText(getResources().getString(R.string.text_home_open_video));
					}
				});
				mDlgly2.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
            			mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[doorIndex], 1);
            			mConfigurationService.commit();
            			mTvDbOpenVideo.setText(getResources().getString(R.string.text_home_video_minitor));
					}
				});
			}
		}
	}
	
	/**
	 * Offers four wait times stored as 0 to 3; the label is set before the value is saved.
	 */
	public void ringwaitlayoutlistener(View target) {
		if(networkConnectedPrompt()){
			if(registeredPrompt()){
				final Dialog dialog = new Dialog(this,R.style.Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dlg_device_waittime);
				dialog.show();
				
				LinearLayout mDlgly1 = (LinearLayout)dialog.findViewById(R.id.ly_item1);
				LinearLayout mDlgly2 = (LinearLayout)dialog.findViewById(R.id.ly_item2);
				LinearLayout mDlgly3 = (LinearLayout)dialog.findViewById(R.id.ly_item3);
				LinearLayout mDlgly4 = (LinearLayout)dialog.findViewById(R.id.ly_item4);
				
				mDlgly1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time1));
            			mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[doorIndex], 0);
            			mConfigurationService.commit();
					}
				});
				mDlgly2.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time2));
            			mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[doorIndex], 1);
            			mConfigurationService.commit();
				}
			});
			mDlgly3.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time3));
        			mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[doorIndex], 2);
        			mConfigurationService.commit();
					}
				});
				mDlgly4.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						mTvDbWaitTime.setText(getResources().getString(R.string.ring_wait_time4));
            			mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[doorIndex], 3);
            			mConfigurationService.commit();
					}
				});
			}
		}
	}
	
	/**
	 * Reuses the rename dialog layout with a new title and fills it with the stored call time
	 * (default 60).
	 */
	public void calltimelayoutlistener(View target) {
		if(networkConnectedPrompt()){
			if(registeredPrompt()){
				final Dialog dialog = new Dialog(this,R.style.Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dlg_device_rename);
				dialog.show();
				TextView mDlgTitle = (TextView)dialog.findViewById(R.id.dlg_title);
				mDlgTitle.setText(getResources().getString(R.string.string_call_time));
				TextView mDlgOK = (TextView)dialog.findViewById(R.id.dlg_ok);
				mEtName = (EditText)dialog.findViewById(R.id.editText);
				mEtName.setText(Integer.toString(mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_CALL_TIME[doorIndex], 60)));
				// Digits only, with no sign and no decimal point, so the text parses as a
				// non-negative whole number.
				mEtName.setKeyListener(new DigitsKeyListener(false,false));
				mDlgOK.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						// Empty input, 0 or anything above 300 shows the prompt; e.g. "120" is
						// stored and the label reads 120 seconds.
						String changename = mEtName.getText().toString().trim();
						if(changename.length() > 0){
							int value = Integer.valueOf(changename);
							if(value > 0 && value <=300){
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CALL_TIME[doorIndex], Integer.valueOf(changename));
			            		if (!mConfigurationService.commit())
				        		{
				                    if (utils.DEBUG) {
				                        Log.e(TAG, "Failed to Commit() configuration");
				                    }
				        		}
			            		// The label is rebuilt from the stored value after commit rather
			            		// than from the typed text.
			            		mTvCallTimer.setText(mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_CALL_TIME[doorIndex], 60)+getResources().getString(R.string.string_second));
							}
							else {
								toastShow(getString(R.string.string_call_time_prompt));
							}
						}
						else{
							toastShow(getString(R.string.string_call_time_prompt));
						}
					}
				});
			}
		}
	}

	/**
	 * Sends "svideo:<index>" from the local identity to the doorbell ID, e.g. index 2 gives
	 * "svideo:2"; the receiver's svideorsp branch handles the matching reply.
	 */
	private void doVideoSize(int index){
		recordqualityrsq = true; //mark send responce waiting
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
		String action = "svideo"+":"+String.valueOf(index);
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}
	
	/**
	 * Each of the three items sets mindex to 0, 1 or 2, picks the transport by the per-doorbell
	 * MQTT flag, restarts the timeout and shows the spinner.
	 */
	public void callvideosizelayoutlistener(View target) {
		if(networkConnectedPrompt()){
			if(registeredPrompt()){
				final Dialog dialog = new Dialog(this,R.style.Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dlg_device_videosize);
				dialog.show();
				
				LinearLayout mDlgly1 = (LinearLayout)dialog.findViewById(R.id.ly_item1);
				LinearLayout mDlgly2 = (LinearLayout)dialog.findViewById(R.id.ly_item2);
				LinearLayout mDlgly3 = (LinearLayout)dialog.findViewById(R.id.ly_item3);

				mDlgly1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						mindex = 0;
						
			            boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
			        	if(rtn)
			        		setVideoSizeByMqtt(mindex);
			        	else doVideoSize(mindex);
						
						// Removing first keeps a single timeout pending when requests are
						// repeated, so an earlier one cannot close the new spinner.
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
						pBar = new ProgressDialog(DoorbellScreenCallSet.this);  
						pBar.setMessage(getString(R.string.text_please_wait));
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
						pBar.show();
					}
				});
				mDlgly2.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						mindex = 1;
						
						boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
			        	if(rtn)
			        		setVideoSizeByMqtt(mindex);
			        	else doVideoSize(mindex);
						
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
						pBar = new ProgressDialog(DoorbellScreenCallSet.this);  
						pBar.setMessage(getString(R.string.text_please_wait));
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
						pBar.show();
					}
				});
				mDlgly3.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						mindex = 2;
						
						boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
			        	if(rtn)
			        		setVideoSizeByMqtt(mindex);
			        	else doVideoSize(mindex);
						
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
						pBar = new ProgressDialog(DoorbellScreenCallSet.this);  
						pBar.setMessage(getString(R.string.text_please_wait));
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
						pBar.show();
					}
				});
			}
		}
	}
	
	/**
	 * Publishes the index as text, e.g. 1 becomes "1", to "set/<doorbell id>/<own id>/vidszreq" at
	 * QoS 0, not retained; if the client is absent or disconnected nothing is sent and only the
	 * timeout ends the wait.
	 */
	private void setVideoSizeByMqtt(int value) {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if((mMqttclient != null) && mMqttclient.isConnected())
		{
			try {
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
				String topic = "set/"+toid+"/"+nativeid+"/vidszreq";
				// The main activity is cast to DoorbellMain and handed to the publish callback.
				DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();	
				byte[] message = String.valueOf(value).getBytes();
				// An MqttException is only printed; the spinner stays until a reply or the
				// timeout.
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			} catch (MqttException e) { e.printStackTrace(); }
		}
	}
    
    /**
     * Returns false and shows a toast when Tools reports no network, which stops the dialog from
     * opening.
     */
    public boolean networkConnectedPrompt(){
    	boolean rtn = true;
    	if(!Tools.isNetworkAvailable(this)){
        	toastShow(getString(R.string.string_toast_no_network));
            rtn = false;
        }
    	return rtn;
    }
    
    /**
     * Counts a connected MQTT client as registered; otherwise shows the not-registered toast and
     * returns false.
     */
    public boolean registeredPrompt(){
    	boolean rtn = false;
    	MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if((mMqttclient != null) && mMqttclient.isConnected()) //register success
			rtn = true;
		else{	//register fail	
			toastShow(getString(R.string.string_toast_no_register));	
			rtn = false;
		}
		return rtn;
    }
    
    /**
     * The first call builds the toast with the application context; later calls only change its
     * text and show it again.
     */
    private void toastShow(String mtoast){
    	if (mToast == null) 
    		mToast = Toast.makeText(getApplicationContext(), mtoast,Toast.LENGTH_SHORT);  
        else  mToast.setText(mtoast);
        mToast.show();
    }
    
	public void backbuttonlistener(View target) {
		onScreenBack();
	}
	
	public void backtextlayoutlistener(View target) {
		onScreenBack();
	}
	
	/**
	 * Both back listeners route through here to the base screen's back handling.
	 */
	private void onScreenBack(){
		super.back();
    }

	/**
	 * Only the speed button is handled, but the commit runs for any view id, even one that changed
	 * nothing.
	 */
	@Override
	public void OnChanged(View v, boolean CheckState) {
		switch (v.getId()) 
		{
    	case R.id.slp_net_speed:
    		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_SPEED[doorIndex], CheckState);
    		break;
    	}
		if (!mConfigurationService.commit())
		{
            if (utils.DEBUG) {
                Log.e(TAG, "Failed to Commit() configuration");
            }
		}
	}

}
