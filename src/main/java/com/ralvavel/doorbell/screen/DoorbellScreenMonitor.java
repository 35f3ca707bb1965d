/*
 * Shows the rooms set up for one doorbell and lets the user turn each room's monitor flag on or
 * off. Room names and switch strings come from the shared static lists NgnConfigurationEntry.sRoom
 * and sSwitch, and KeyAdapter draws them. A tap builds a "room#switch" request with the flag
 * flipped and sends it over MQTT or through NativeService, depending on the doorbell's MQTT
 * setting. A spinner and a 15-second timeout message then wait for the reply. The receiver
 * registered in onCreate handles the reply actions and, only while fingerrsq is set, stores the
 * new switch string, saves it and redraws. Replies, send failures and the timeout all clear
 * fingerrsq, so a reply is acted on at most once.
 */
package com.ralvavel.doorbell.screen;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;

import java.util.List;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class DoorbellScreenMonitor extends BaseScreen{
	private static final String TAG = DoorbellScreenMonitor.class.getCanonicalName();
    
	private KeyAdapter mAdapter;
	private BroadcastReceiver mBroadCastRecv;
	
	private int mindex=-1;

	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	
	/**
	 * Static, so a new message replaces the text of the toast already shown instead of queuing
	 * another toast.
	 */
	private static Toast mToast = null;
	/**
	 * Static and shared by every instance of this screen. onCreate sets it, and it indexes every
	 * per-doorbell configuration array used here.
	 */
	private static int doorIndex = 0;
	private Handler handler = new Handler();
	
	private ListView listView;
	private boolean isRoomSwitchOn = false;
	private boolean Rulehiddlen = true;
	/**
	 * Row of the last tap. A successful reply writes myswitch back into sSwitch at this index.
	 */
	private int idpos=0;
	private View mln1,mln2;
	private RelativeLayout mLytitle;
	/**
	 * Role read for the current doorbell. A value of 3 makes row taps do nothing.
	 */
	private int isadmin;
	private TextView mtvSwitch;
	private LinearLayout mLyRuleTip;
	private String model;
	
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	if(isadmin !=3) {
        		mAdapter.notifyDataSetChanged();
        		idpos = position;
        		showSwitchDia(idpos);
        	}
        }
    };  
    
    public static final int MSG_UPDATE_VERSION 			= 	1;
    public static final int MSG_COMMON_SETTING_TIMEOUT 	=   3;
	public static final String MQTT_MSG_RSP				=	"com.ralvavel.doorbell.mqtt.msg.rsp";
	
   /**
    * Room and new switch string of the request in flight. They are kept here so the reply handler
    * can commit myswitch once the doorbell accepts it.
    */
   String myroom = "";
   String myswitch = "";
   private LinearLayout mRule;
   private TextView	mTvRule;
   /**
    * True from the moment a request is sent until a reply, a send failure or the timeout. The
    * receiver ignores replies while it is false.
    */
   private boolean fingerrsq = false;
   public ProgressDialog pBar;
    
    /**
     * Only MSG_COMMON_SETTING_TIMEOUT is handled. showSwitchDia posts it, and every reply path
     * removes it.
     */
    private Handler mHandler = new Handler() {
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
    
    // Lists the rooms and their monitor switch state
    public class KeyAdapter extends BaseAdapter {

        public int index;
        public boolean firstItemState = true;
        public int mytype;
        Context mContext;
        public ListView ringView;
        public ViewHolder1 mHodler;
        public List<String> switchList;
        
        public KeyAdapter(Context context) {
            mContext = context;
            UpdateAdapterData();
        }

        /**
         * Only switches the visibility of the list, both dividers and the title. The constructor
         * calls it, so onCreate must look up listView, mln1, mln2 and mLytitle before it creates
         * the adapter.
         */
        public void UpdateAdapterData() {
        	if (NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() > 0) {
        		DoorbellScreenMonitor.this.listView.setVisibility(View.VISIBLE);
        		DoorbellScreenMonitor.this.mln1.setVisibility(View.VISIBLE);
        		DoorbellScreenMonitor.this.mln2.setVisibility(View.VISIBLE);
        		DoorbellScreenMonitor.this.mLytitle.setVisibility(View.VISIBLE);
    		}
    		else {
    			DoorbellScreenMonitor.this.listView.setVisibility(View.GONE);
    			DoorbellScreenMonitor.this.mln1.setVisibility(View.GONE);
    			DoorbellScreenMonitor.this.mln2.setVisibility(View.GONE);
    			DoorbellScreenMonitor.this.mLytitle.setVisibility(View.GONE);
    		}
        }

        @Override
        public int getCount() {
        	return NgnConfigurationEntry.sRoom == null ? 0:NgnConfigurationEntry.sRoom.size();
        }

        @Override
        public Object getItem(int position) {
        	
        	return NgnConfigurationEntry.sRoom == null ? null:NgnConfigurationEntry.sRoom.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The click listener works from the position instead.
            return 0;
        }
        
        @Override
        public View getView(int position,View convertView, ViewGroup parent) {

            // Recycled rows reuse the holder stored in the view tag, so the child views are looked
            // up only once per inflated row.
            if (convertView == null) {
                
            	convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.key_item_adapter, null);
                mHodler = new ViewHolder1(convertView);
                convertView.setTag(mHodler);
            } else {
                mHodler = (ViewHolder1) convertView.getTag();
            }

            if(NgnConfigurationEntry.sRoom != null){
                mHodler.tv.setText(NgnConfigurationEntry.sRoom.get(position));
            }

           	// The second text view is hidden on every row.
           	mHodler.iv.setVisibility(View.INVISIBLE);
           	
           	// Per-doorbell key setting, defaulting to 2 when unset. A value of 0 draws every row
           	// as off, whatever its switch string says.
           	int rstkey = mConfigurationService.getInt(
               		NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex],
               		2);
           	if(rstkey == 0){
           		mHodler.imgdel.setImageResource(R.drawable.images_off);
           	}else{
           		if(NgnConfigurationEntry.sSwitch != null){
               		if(position < NgnConfigurationEntry.sSwitch.size()){
               			String strSwitch = NgnConfigurationEntry.sSwitch.get(position);
               			if(utils.DEBUG){
               				Log.i(TAG, "strSwitch="+strSwitch);
               			}
               			// The sixth character (index 5) of a switch string is the monitor flag.
               			// For example, "110101" gives 1 and the on image, while a five-character
               			// string hides the image.
               			if(strSwitch.length()>=6){
               	       		int mMonitor = Integer.parseInt(strSwitch.substring(5,6));
               	       		if(mMonitor ==0 ){//monitor rule off   
               	       			mHodler.imgdel.setImageResource(R.drawable.images_off);
               	       		}else if(mMonitor == 1) {//monitor rule on
               	       			mHodler.imgdel.setImageResource(R.drawable.images_on);
               	       		}else {
               	       			mHodler.imgdel.setVisibility(View.INVISIBLE);
               	       		}
               	       	}else {
               	       		mHodler.imgdel.setVisibility(View.INVISIBLE);
               	       	}
               		}
               	}
           	}

            return convertView;
        }
        
        public class ViewHolder1 {//item ring list
            TextView tv;
            TextView iv;        
            ImageView imgdel;

            public ViewHolder1(View v) {

                tv = (TextView) v.findViewById(R.id.select_imagebtn_ring_tv);
                iv = (TextView) v.findViewById(R.id.select_imagebtn_btn);
                imgdel = (ImageView) v.findViewById(R.id.img_del);
            }
        }
        
    }
    
    private int selectbell = 0;
    
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	
	/**
	 * Both services are taken from the engine when the screen object is built, before onCreate
	 * runs.
	 */
	public DoorbellScreenMonitor() {
		
		super(SCREEN_TYPE.DOORBELL_MONITOR, TAG);
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(utils.DEBUG){
			Log.i(TAG, "DoorbellScreenMonitor onCreate");
		}
		super.onCreate(savedInstanceState);
        setContentView(R.layout.doorbell_screen_monitor);

        // The "flag" extra carries the doorbell index as a decimal string: "1" selects doorbell 1.
        // A missing or empty extra falls back to PHONE_SECLECT_DOORBELL.
        String strindex = getIntent().getStringExtra("flag");
        if(strindex != null &&  strindex.length() > 0 ){
        	doorIndex=Integer.valueOf(strindex);
        }else{
        	doorIndex = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
        }
		
        mRule = (LinearLayout) findViewById(R.id.ly_rule);
        mLyRuleTip = (LinearLayout) findViewById(R.id.ly_ruletip);
        mLyRuleTip.setVisibility(View.GONE);
        Rulehiddlen = true;
        
        	isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
        	
        	mln1 =  findViewById(R.id.ln_1);
        	mln2 =  findViewById(R.id.ln_2);
        	mLytitle = (RelativeLayout) findViewById(R.id.ly_title);
        	mtvSwitch = (TextView) findViewById(R.id.tv_switch);
        	// Dividers and title start hidden. The adapter constructor shows them again when at
        	// least one room exists.
        	mln1.setVisibility(View.GONE);
			mln2.setVisibility(View.GONE);
			mLytitle.setVisibility(View.GONE);
		
        listView = (ListView)findViewById(R.id.lvFileList);
        mAdapter = new KeyAdapter(this);
		this.listView.setAdapter(mAdapter);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.listView.setOnItemClickListener(this.mOnItemClickListener);	
		
		mBroadCastRecv = new BroadcastReceiver() {
			 @Override
		        public void onReceive(Context context, Intent intent) {
				 
				if (intent.getAction().equals(DELETE_DOORBELL_RESPONCE)) {
					
					String result = intent.getStringExtra("delrsp");
					if(utils.DEBUG){
						Log.i(TAG, "receive delrsp="+result);
					}
					
					// delrsp is colon-separated. "swrmkyrsp:x:ok" splits into three parts, and the
					// third part, "ok", commits the switch. "swrmkyrsp:2" shows the
					// invalid-setting toast.
					String sArray[] = result.split(":");
					if(pBar != null) {
						pBar.cancel();
					}
					
					if(sArray[0].equals("swrmkyrsp") && fingerrsq){
						fingerrsq = false;
						// Any switch reply on this channel resets the manual offline check for the
						// doorbell to 0.
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
						
						if(sArray.length ==2 && sArray[1].equals("2")){
							toastShow(getString(R.string.string_setting_invalid_fail));
						}else if(sArray.length >= 3){
							String ulResult = sArray[2];
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							if(ulResult.equals("2")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else if (ulResult.equals("neterror")) {
								toastShow(getString(R.string.direct_network_error));
							}else if(ulResult.equals("ok")){
								// Bounds check before writing: sSwitch may have changed size since
								// the tap.
								if(idpos >=0 && NgnConfigurationEntry.sSwitch != null && NgnConfigurationEntry.sSwitch.size() > idpos){
									NgnConfigurationEntry.sSwitch.set(idpos,myswitch);
									DoorbellScreenBranch.saveSwitch(doorIndex);
								}
								mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.string_setting_success));
							}
						}
					}
				}else if(intent.getAction().equals(SEND_MSG_FAIL_RSP)){
					if(pBar != null) {
						pBar.cancel();
					}
					
					if(fingerrsq){
						fingerrsq = false;
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						// A failed send marks the doorbell offline and sets its manual offline
						// check to 5.
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
							toastShow(getString(R.string.string_setting_timeout_fail));
					}
				}else if(intent.getAction().equals(MQTT_MSG_RSP)){
					String type = intent.getStringExtra("type");
					if(type.length()>0 && type.equals("swrmkyrsp") && fingerrsq){
						if(pBar != null) {
							pBar.cancel();
						}
						
						fingerrsq = false;
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						String msg = intent.getStringExtra("msg");
						String from = intent.getStringExtra("from");
						String toid = mConfigurationService.getString(
								NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
						// The result is accepted only when the sender matches this doorbell's
						// configured ID. A reply from another ID still clears fingerrsq and the
						// timeout, but commits nothing and shows no toast.
						if(msg.equals("ok") && from.equals(toid)){
							if(idpos >=0 && NgnConfigurationEntry.sSwitch != null && NgnConfigurationEntry.sSwitch.size() > idpos){
								NgnConfigurationEntry.sSwitch.set(idpos,myswitch);
								DoorbellScreenBranch.saveSwitch(doorIndex);
							}
							mAdapter.notifyDataSetChanged();
							toastShow(getString(R.string.string_setting_success));
							
						}else if(msg.equals("noclient")){
							toastShow(getString(R.string.string_setting_invalid_fail));
						}else if(msg.equals("neterror")){
							toastShow(getString(R.string.direct_network_error));
						}
					}
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DELETE_DOORBELL_RESPONCE);
		intentFilter.addAction(SEND_MSG_FAIL_RSP);
		intentFilter.addAction(MQTT_MSG_RSP);

		// From Android 13 a receiver can be registered with an export flag. RECEIVER_NOT_EXPORTED
		// keeps other apps from delivering these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastRecv, intentFilter);
		}
	}
	
	/**
	 * Works from the idpos field, which the click listener sets just before calling this method.
	 */
	private void showSwitchDia(int index) {
		if(NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() >idpos){
			myroom = NgnConfigurationEntry.sRoom.get(idpos);
		}
		
		if(NgnConfigurationEntry.sSwitch != null && NgnConfigurationEntry.sSwitch.size() >idpos){
			myswitch = NgnConfigurationEntry.sSwitch.get(idpos);
			if(utils.DEBUG){
				Log.i(TAG, "aa myroom="+myroom+"myswitch="+myswitch+"idpos="+idpos);
			}
			// toggle the monitor flag at position 5
			if(myswitch.length() >= 6){
				String mKey = myswitch.substring(5,6);
				String stra = myswitch.substring(0,5);
				if(mKey.equals("0")){
					myswitch = stra+"1";
				}else{
					myswitch = stra+"0";
				}
			}
		}
		
		if(utils.DEBUG){
			Log.i(TAG, "bb myroom="+myroom+"myswitch="+myswitch);
		}
		// Nothing is sent, and no spinner is shown, when the room or the switch string is empty.
		if(myroom.length() !=0 && myswitch.length() != 0){
			String value = myroom+"#"+myswitch;
			boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
			if(rtn){
				setSwitchRoomMonitorByMqtt(value);
			}else {
				switchRoomMonitor(value);
			}
			
			pBar = new ProgressDialog(this);
			pBar.setMessage(getString(R.string.text_please_wait));
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();

			// Removing any earlier timeout first restarts the wait at a full 15 seconds (1000 * 15
			// = 15000 ms).
			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 1000 * 15);
		}
	}
	
	private void switchRoomMonitor(String value ){
		// Set before the request goes out, so that a fast reply is still recognized.
		fingerrsq = true;
		
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		// The request body is "swrmkyrep:" followed by "room#switch".
		String action = "swrmkyrep:"+value;

		NativeService.sendDoorBellAction(this, nativeid, toid,action);
	}
	
	private void setSwitchRoomMonitorByMqtt(String value) {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		// When the client is missing or not connected, nothing is published and fingerrsq stays
		// false. The spinner and timeout started by the caller still run, so the timeout closes
		// the spinner.
		if(mMqttclient !=null && mMqttclient.isConnected()){
			try {
				fingerrsq = true;
				
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				// The topic addresses this doorbell's ID and then the phone's own identity. The
				// payload is the room#switch bytes in the platform charset, sent at QoS 0 and not
				// retained.
				String topic = "set/"+toid+"/"+nativeid+"/swrmkyreq";
				DoorbellMain activity = (DoorbellMain)(DoorbellEigine.getInstance().getMainActivity());
            	
            	byte[] aa = value.getBytes();
            	mMqttclient.publish(topic, aa, 0, false, null, 
            			new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			} 
		}
	}
	
	//设置或者取消对讲通讯超时处理
	private void doCommonSettingTimeout(){
		// Clearing the flag makes any reply that arrives after the timeout be ignored.
		fingerrsq = false;
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		toastShow(getString(R.string.string_setting_timeout_fail));
	}
	/**
	 * Each call flips the rule tip panel between shown and hidden, tracked by Rulehiddlen.
	 */
	public void rulelayoutlistener(View target){
		if(Rulehiddlen) {
			Rulehiddlen = false;
			mLyRuleTip.setVisibility(View.VISIBLE);
		}else {
			Rulehiddlen = true;
			mLyRuleTip.setVisibility(View.GONE);
		}
	}
	public void rolelayoutlistener(View target){
		
	}
	
	@Override
	protected void onDestroy() {
		if(utils.DEBUG){
			Log.i(TAG, "onDestroy ++++");
		}
		
		// The field is cleared after unregistering so the receiver is not unregistered twice.
		if(mBroadCastRecv != null){
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
		
		super.onDestroy();
	}
	
	public boolean networkConnectedPrompt() {
		boolean rtn = true;
		
		if(!Tools.isNetworkAvailable(this)) {
			toastShow(getString(R.string.string_toast_no_network));
			rtn = false;
		}
		
		return rtn;
	}
	
	/**
	 * In MQTT mode, a missing, disconnected or closed client starts a new connection, shows the
	 * connecting toast and returns false. A client in any other unconnected state gets the
	 * not-registered toast instead. In SIP mode, the result is the SIP registration state.
	 */
	public boolean registeredPrompt(){
		
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		boolean isconnnected=true;
		if(rtn){
			MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
			if(mMqttclient ==null || !mMqttclient.isConnected()){
				isconnnected = false;
				if(mMqttclient ==null ||mMqttclient !=null && (mMqttclient.isDisconnected() || mMqttclient.isClosed())){
					if(utils.DEBUG){
						Log.e(TAG, "registeredPrompt mqtt");
					}
					NativeService.strartConnectMqttServer();
					toastShow(getString(R.string.incall_connect_prompt));
					return false;
				}
			}
		}else {
			isconnnected = DoorbellEigine.getInstance().getSipService().isRegistered();
		}
		
		if (!isconnnected) {
			toastShow(getString(R.string.string_toast_no_register));
			return false;
		}
		
		return true;
	}
	private void toastShow(final String mtoast) {
		// The first call creates the toast with the application context so it can outlive this
		// screen. Later calls only change its text.
		if (mToast == null) {
			mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mtoast);
		}
		mToast.show();
	}
	
	public void backbuttonlistener(View v){
			onScreenBack();
 	}
	

	public void backtextlayoutlistener(View v){
			onScreenBack();
 	}
	
	private void onScreenBack() {
		super.back();
	}
}
