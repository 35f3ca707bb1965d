/*
 * Lets the user turn a doorbell's key feature on or off, either for the whole doorbell or per
 * room, and lists the rooms with their key state. A change goes out as a text command through
 * NativeService or as an MQTT publish, depending on the doorbell's MQTT setting. A progress dialog
 * is then shown and a 15 s timeout is armed. The reply comes back as a broadcast to the receiver
 * registered in onCreate, and that reply, a send failure or the timeout ends the wait. The
 * fingerrsq flag and the shared NgnConfigurationEntry lists tie these steps together.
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

/**
 * Registered as the SlipButton's change listener in onCreate, so toggling the switch lands in
 * OnChanged.
 */
public class DoorbellScreenKey extends BaseScreen implements OnChangedListener{
	private static final String TAG = DoorbellScreenKey.class
			.getCanonicalName();
	
	/**
	 * Despite its name, this action carries the "delrsp" replies for both the whole-doorbell
	 * request and the per-room key request.
	 */
	private final static String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	/**
	 * Broadcast when a NativeService send fails; ends the pending request with a timeout message.
	 */
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	/**
	 * Public so the MQTT side can broadcast replies here with "type", "msg" and "from" extras.
	 */
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	
	private KeyAdapter mAdapter;
	private int mindex = -1;

	
	private BroadcastReceiver mBroadCastRecv;
	private Handler handler = new Handler();
	private SlipButton mSlipUnlockPwd;
	/**
	 * For role 3, true only when this user's own room has key flag 1; it chooses which toast a tap
	 * gives.
	 */
	private  boolean isRoomSwitchOn=false;
	
	
	private boolean Rulehiddlen = true;
	/**
	 * Static, so every instance shares the doorbell index last set by onCreate; all per-doorbell
	 * arrays are indexed by it.
	 */
	private static int doorIndex = 0;
	
	/**
	 * Row last tapped; a successful room reply writes the new switch string back at this position.
	 */
	private int idpos=0;
	private RelativeLayout mLytitle;
	private LinearLayout mLyRuleTip;
	private LinearLayout mRule;
	public static final int MSG_UPDATE_VERSION = 1;

	/**
	 * Posted 15 s after each request; cancelled by every reply path that clears fingerrsq.
	 */
	public static final int  MSG_COMMON_SETTING_TIMEOUT = 0x03;

	public ProgressDialog pBar;
	private static Toast mToast;
    private ListView listView;
	private android.view.View mln1;
	private android.view.View mln2;
	/**
	 * Rows react only for roles other than 3; the tapped position drives the per-room key toggle.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener =  new AdapterView.OnItemClickListener(){
		 
        @Override
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
        	if (isadmin !=3){
            mAdapter.notifyDataSetChanged();
           
            idpos=position;
    		
    			showDeleteDia(idpos);
        	}
           
        }
    };
    
	/**
	 * Filled by showDeleteDia with the tapped room and its already-flipped switch string; myswitch
	 * is stored into sSwitch only once the reply reports success.
	 */
	String myroom="";
	String myswitch="";
	private TextView mtvSwitch;
	/**
	 * Requested whole-doorbell state (1 on, 0 off), read back when the success reply decides what
	 * to store.
	 */
	private int setvalue=0;
	/**
	 * Role read from DEFAULT_DOORBELL_ROLE: 0 and 2 only get a toast, 3 is limited to room view,
	 * any other value may send requests.
	 */
	private int isadmin;
	/**
	 * True while a request is outstanding; replies arriving while it is false are ignored, so late
	 * or duplicate replies change nothing.
	 */
	private boolean fingerrsq=false;
    
	/**
	 * Runs on the thread that created the screen, so the timeout handler can touch views directly.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_COMMON_SETTING_TIMEOUT:
				doCommonSettingTimeout();
				break;
			default:
				break;
			}
		}
	};
	private int selectbell = 0;
	

	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	/**
	 * Engine services are fetched at construction and reused by every request and reply handler.
	 */
	public DoorbellScreenKey() {
		super(SCREEN_TYPE.DOORBELL_KEY, TAG);

		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (utils.DEBUG) Log.i(TAG, "DoorbellScreenKey onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_key);
		
		// A "flag" extra selects the doorbell by index; it must parse as an integer, otherwise
		// Integer.valueOf throws NumberFormatException. Without the extra, the configured selected
		// doorbell is used.
		String strindex = getIntent().getStringExtra("flag");
		if (strindex != null && strindex.length() > 0){
			doorIndex = Integer.valueOf(strindex);
		}else{
			doorIndex = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
		}
	
		mRule = (LinearLayout)findViewById(R.id.ly_rule);
		mLyRuleTip = (LinearLayout)findViewById(R.id.ly_ruletip);
		mLyRuleTip.setVisibility(View.GONE);
		Rulehiddlen = true;
		isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		mSlipUnlockPwd = (SlipButton) findViewById(R.id.slp_fingerprint);
		mSlipUnlockPwd.SetOnChangedListener(this);
		
		
		
		// Default 2 counts as on: any non-zero stored value checks the switch, so a doorbell with
		// no saved key value starts checked.
		int rst = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 2);
			if (rst != 0){
				mSlipUnlockPwd.setChecked(true);
				isRoomSwitchOn=true;
				// For role 3 the whole-doorbell value is overridden by the user's own room.
				// Example: room "101" found at index 2 with switch "00001X" gives flag 1, so the
				// switch stays on; any other outcome turns it off.
				if (isadmin == 3){
					String myroomid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
					// Each lookup failure (room id not three characters, empty room list, room not
					// found, index beyond sSwitch, switch shorter than five characters) falls back
					// to off.
					if (myroomid !=null && myroomid.length()==3){
					if (NgnConfigurationEntry.sRoom !=null && NgnConfigurationEntry.sRoom.size() > 0){
					int myindex = NgnConfigurationEntry.sRoom.indexOf(myroomid);
					if (myindex >=0 && myindex < NgnConfigurationEntry.sSwitch.size()){
					  String strSwitch = NgnConfigurationEntry.sSwitch.get(myindex);
					  if (utils.DEBUG)Log.i(TAG,"strSwitch="+strSwitch+"myroomid="+myroomid+"myindex="+myindex);
					  if (strSwitch.length() >= 5){
					  // the room's key flag is the fifth character of its switch string
					  int mKey=Integer.parseInt(strSwitch.substring(4, 5));
					 
					   if (mKey == 0){
						 isRoomSwitchOn=false;
						 mSlipUnlockPwd.setChecked(false);
					   }else if (mKey == 1) {
							isRoomSwitchOn=true;
							 mSlipUnlockPwd.setChecked(true);
						    }
					      else{
						  isRoomSwitchOn=false;
						  mSlipUnlockPwd.setChecked(false);
					  } 
					  }else{
						  isRoomSwitchOn=false;
						  mSlipUnlockPwd.setChecked(false);
					  }
					}else{
						isRoomSwitchOn=false;
						mSlipUnlockPwd.setChecked(false);
					}
					}else{
						isRoomSwitchOn=false;
						mSlipUnlockPwd.setChecked(false);
					}
					}else{
						isRoomSwitchOn=false;
						mSlipUnlockPwd.setChecked(false);
					}
				}
				
			}
			else
				{
				
				isRoomSwitchOn=false;
				mSlipUnlockPwd.setChecked(false);
				
				}
		
		mln1= findViewById(R.id.ln_1);
	    mln2 = findViewById(R.id.ln_2);
		mLytitle = (RelativeLayout) findViewById(R.id.ly_title );
		mtvSwitch = (TextView) findViewById(R.id.tv_switch );
	
		
		mln1.setVisibility(View.GONE);
		mln2.setVisibility(View.GONE);
		mLytitle.setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.lvFileList);

		// The adapter's constructor sets visibility on listView, mln1, mln2 and mLytitle, so those
		// views must be found before this point.
		mAdapter = new KeyAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(mOnItemClickListener);
		// Handles three reply sources; each one acts only while fingerrsq is set and clears it
		// first, so one request is answered once.
		mBroadCastRecv = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(DELETE_DOORBELL_RESPONCE)) {
					String result = intent.getStringExtra("delrsp");
					if (utils.DEBUG) Log.i(TAG, "receive delrsp="+result);
					// Replies look like "swikeyrsp:<result>" or "swrmkyrsp:<x>:<result>"; the
					// first field picks the request type.
					String[] sArray=result.split(":");
					if (pBar != null) pBar.cancel();
					
					if (sArray[0].equals("swikeyrsp") && fingerrsq){
						fingerrsq=false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
						String ulResult = sArray[1];
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						// Result "2" shows the invalid-setting toast and puts the switch back to
						// the stored state; "ok" stores 1 or 0 from setvalue and commits.
						if (ulResult.equals("2")){
							toastShow(getString(R.string.string_setting_invalid_fail));
							restoreKeySwitch();
				
						} else {
							if (ulResult.equals("ok")){
                                if (setvalue!=0){
                                	
									 mSlipUnlockPwd.setChecked(true);
									 mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 1);
	                            	 }else{
	                            		mSlipUnlockPwd.setChecked(false);	
	                            		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 0);
	                            	 }
                                	mConfigurationService.commit();
                                	mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.string_setting_success));
							} 
						}
					}
					else if (sArray[0].equals("swrmkyrsp") && fingerrsq){
						fingerrsq=false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
						// A two-field reply "swrmkyrsp:2" fails straight away; only replies with
						// three or more fields carry a result in the third field.
						if ((sArray.length == 2) && sArray[1].equals("2")){
							toastShow(getString(R.string.string_setting_invalid_fail));
						}
						else if (sArray.length >= 3){
						String ulResult = sArray[2];
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						if (ulResult.equals("2")){
							toastShow(getString(R.string.string_setting_invalid_fail));
				
						} else if(ulResult.equals("neterror")) {
							toastShow(getString(R.string.direct_network_error));
							
						}
						else {
							if (ulResult.equals("ok")){
								   // The bounds check guards against sSwitch having shrunk since
								   // the tap; saveSwitch persists the updated list for this
								   // doorbell.
								   if (idpos >=0 && NgnConfigurationEntry.sSwitch !=null && NgnConfigurationEntry.sSwitch.size()> idpos){
								       NgnConfigurationEntry.sSwitch.set(idpos, myswitch);
								       DoorbellScreenBranch.saveSwitch(doorIndex);
								  }
								   mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.string_setting_success));
							} 
						}
						}
					}
				}
				else if (intent.getAction().equals(SEND_MSG_FAIL_RSP)) {
					if (pBar != null) pBar.cancel();

					// A send failure marks the doorbell offline, sets its manual-check value to 5
					// and restores the switch, unlike a normal reply, which sets that value to 0.
					if (fingerrsq){
					fingerrsq=false;
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
					NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
					NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
					restoreKeySwitch();
					toastShow(getString(R.string.string_setting_timeout_fail));
					}
				}
				else if(intent.getAction().equals(MQTT_MSG_RSP))
				{
			        String type = intent.getStringExtra("type");
					// MQTT replies carry the result in "msg" and the sender in "from"; "ok" is
					// accepted only if the sender equals the stored doorbell id.
					if(type.length() >0)
					{
						if(type.equals("swrmkyrsp") && fingerrsq )
						{
							if (pBar != null) pBar.cancel();
							fingerrsq=false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg = intent.getStringExtra("msg");
						    String from = intent.getStringExtra("from");
						    String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
							if(msg.equals("ok") && from.equals(toid))
						     {
								if (idpos >=0 && NgnConfigurationEntry.sSwitch !=null && NgnConfigurationEntry.sSwitch.size()> idpos){
							       NgnConfigurationEntry.sSwitch.set(idpos, myswitch);
							       DoorbellScreenBranch.saveSwitch(doorIndex);
							  }
							   mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.string_setting_success));
						     }
							else if(msg.equals("noclient"))
							{
								toastShow(getString(R.string.string_setting_invalid_fail));
							}
							else if(msg.equals("neterror"))
							{
								toastShow(getString(R.string.direct_network_error));
							}
						
						}
						else if(type.equals("swikeyrsp") && fingerrsq )
						{
							if (pBar != null) pBar.cancel();
						    fingerrsq=false;
						    mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						    String msg = intent.getStringExtra("msg");
						    String from = intent.getStringExtra("from");
						    String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
						    // The switch is reset to the stored value first, then set again if the
						    // reply is "ok", so any reply other than "ok" leaves the last saved
						    // state showing.
						    restoreKeySwitch();
						    if(msg.equals("ok") && from.equals(toid))
						     {
						    	if (setvalue!=0){
                                	
									 mSlipUnlockPwd.setChecked(true);
									 mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 1);
	                            	 }else{
	                            		mSlipUnlockPwd.setChecked(false);	
	                            		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 0);
	                            	 }
							 mConfigurationService.commit();
							 mAdapter.notifyDataSetChanged();
							 toastShow(getString(R.string.string_setting_success));
						     }
							else if(msg.equals("noclient"))
							{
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
	 * Callback from the SlipButton. Roles 0, 2 and 3 only get a toast and nothing is sent; other
	 * roles send the new state and wait for a reply.
	 */
	public void OnChanged(View v, boolean CheckState) {
        
		if(isadmin==0){
			toastShow(getString(R.string.detect_role_first));
		}
		else if(isadmin==2){
			toastShow(getString(R.string.user_no_permission));
		}
		else if(isadmin==3)
			{
	        if (isRoomSwitchOn){
	        	toastShow(getString(R.string.user_no_permission));
	        }
	        else{
	        	toastShow(getString(R.string.switch_tip));}
			}
		else {
			// Only the key switch's id sets setvalue; a change from another view sends with the
			// old setvalue.
			switch (v.getId()) {
			case R.id.slp_fingerprint:
				if (CheckState) {
					 setvalue=1;
				} else {
					setvalue=0;
				}
				break;
			default:
				break;
			}
		
		// The per-doorbell MQTT flag picks the transport. If MQTT is chosen but the client is not
		// connected, nothing is published and the 15 s timeout ends the wait.
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);	
		if(rtn){
			setSwitchKeyByMqtt(CheckState);
		}
		else{
			switchKey(CheckState);
		}
		// A new dialog per request; the reply handlers and the timeout cancel whichever dialog
		// pBar holds last.
		pBar = new ProgressDialog(this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
		}
	}
	/**
	 * Builds the per-room request from idpos rather than its index argument: reads the room and
	 * its switch string and flips the key flag.
	 */
	private void showDeleteDia(int index){
		if (NgnConfigurationEntry.sRoom !=null && NgnConfigurationEntry.sRoom.size()> idpos){
			myroom=NgnConfigurationEntry.sRoom.get(idpos);
		  }
			if (NgnConfigurationEntry.sSwitch !=null && NgnConfigurationEntry.sSwitch.size()> idpos){
				myswitch=NgnConfigurationEntry.sSwitch.get(idpos);
				if (utils.DEBUG)Log.i(TAG,"aa myroom="+myroom+"myswitch="+myswitch+"idpos="+idpos);
				// Only switches of at least six characters are flipped, and just the first six are
				// kept. Example: "12340X9" becomes "12341X". Shorter strings are sent unchanged.
				if (myswitch.length() >=6){
					// flip the key flag at index 4, keeping the surrounding characters
					String mKey=myswitch.substring(4, 5);
					String stra=myswitch.substring(0, 4);
					String strb=myswitch.substring(5, 6);
					if  (mKey.equals("0")){
						 myswitch=stra+"1"+strb;
					}
					else{ myswitch=stra+"0"+strb;}
				}
			}
			if (utils.DEBUG)Log.i(TAG,"bb myroom="+myroom+"myswitch="+myswitch);
			// If no room or switch was found, nothing is sent and no dialog or timeout is started.
			if (myroom.length() != 0&& myswitch.length() != 0) {
				
				// Payload format is "<room>#<switch>", e.g. "101#12341X".
				String value=myroom+"#"+myswitch;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);	
			
			if(rtn){
				setSwitchRoomKeyByMqtt(value);
			}
			else{
				switchRoomKey(value);
				}
			
			pBar = new ProgressDialog(this);
			pBar.setMessage(getString(R.string.text_please_wait));
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();
			
			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
		} 

		}
	/**
	 * Sends "swrmkyrep:<room>#<switch>" to the stored doorbell id through NativeService; fingerrsq
	 * is set first so the reply is accepted.
	 */
	private void switchRoomKey(String value) {
		fingerrsq=true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "swrmkyrep:"+value;
			
			NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}

	/**
	 * fingerrsq is set only inside the connected branch, so with no connection any reply is
	 * ignored until a new request.
	 */
	private void setSwitchRoomKeyByMqtt(String value){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected())
		{
			try {
				fingerrsq=true;
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				// Topic is "set/<doorbell id>/<own IMPI>/swrmkyreq".
				String topic = "set/"+toid+"/"+ nativeid+"/swrmkyreq";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				
				byte[] message = value.getBytes();
				// Published at QoS 0 and not retained; a MqttException is only printed, and the
				// timeout then ends the wait.
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Tap handler for the key row: applies the same role checks as OnChanged, then requests the
	 * opposite of the switch's current checked state.
	 */
	public void keyswitchlayoutlistener(View target) {
		if(isadmin==0){
			toastShow(getString(R.string.detect_role_first));
		}
		else if(isadmin==2){
			toastShow(getString(R.string.user_no_permission));
		}
		else if(isadmin==3)
			{
	        if (isRoomSwitchOn){
	        	toastShow(getString(R.string.user_no_permission));
	        }
	        else{
	        	toastShow(getString(R.string.switch_tip));}
			}
		else{
			
			if(mSlipUnlockPwd.isChecked()){
				setvalue=0;
			}
			else{
				setvalue=1;
			}
			boolean CheckState=false;
	        if (setvalue != 0) {
	           CheckState=true;
		    } else {
			   CheckState=false;
		}
		
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if(rtn){
			setSwitchKeyByMqtt(CheckState);
		}
		else{
			switchKey(CheckState);
		}
		
		pBar = new ProgressDialog(this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
		
		}
	}

	/**
	 * Non-MQTT whole-doorbell command: "swikeyrep:1" to enable, "swikeyrep:0" to disable.
	 */
	private void switchKey(boolean  value) {
		fingerrsq=true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "swikeyrep:1";
		if(value == false)
		{
			action = "swikeyrep:0";
		}
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
	}
	
	/**
	 * Publishes "1" or "0" to "set/<doorbell id>/<own IMPI>/swikeyreq"; on success the reply
	 * arrives as an MQTT_MSG_RSP broadcast of type "swikeyrsp".
	 */
	private void setSwitchKeyByMqtt(boolean value){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected())
		{
			try {
				fingerrsq=true;
				String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic = "set/"+toid+"/"+ nativeid+"/swikeyreq";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				
				byte[] message = "1".getBytes();
				if(value == false)
				{
					message = "0".getBytes();
				}
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}
	 
	/**
	 * Clearing fingerrsq here makes any reply that arrives after 15 s be ignored.
	 */
	private void doCommonSettingTimeout() {
		fingerrsq=false;
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);

		restoreKeySwitch();
		toastShow(getString(R.string.string_setting_timeout_fail));

	}

	/**
	 * Sets the switch back to the saved whole-doorbell value, non-zero or unset counting as on;
	 * role 3 keeps its room-based state.
	 */
	private void restoreKeySwitch() {
		if (isadmin != 3) {
			mSlipUnlockPwd.setChecked(mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 2) != 0);
		}
	}
	/**
	 * Toggles the rule tip between shown and hidden, with Rulehiddlen tracking the current state.
	 */
	public void rulelayoutlistener(View target) {
		if (Rulehiddlen){
			Rulehiddlen=false;
			mLyRuleTip.setVisibility(View.VISIBLE);
		}
		else{
			Rulehiddlen=true;
			mLyRuleTip.setVisibility(View.GONE);
		}
				
				
	}
	public void rolelayoutlistener(View target) {
				
	}
	
	/**
	 * Unregisters the receiver registered in onCreate; nulling it keeps a second onDestroy from
	 * unregistering twice.
	 */
	@Override
	protected void onDestroy() {
		if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");
		if(mBroadCastRecv != null){
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
		
		super.onDestroy();
	}

	/**
	 * Returns false and shows a toast when no network is available.
	 */
	public boolean networkConnectedPrompt() {
		if (!Tools.isNetworkAvailable(this)) {
			toastShow(getString(R.string.string_toast_no_network));
			return false;
		}
		return true;
	}
	/**
	 * True only when the shared MQTT client exists and is connected; otherwise shows the
	 * not-registered toast.
	 */
	public boolean registeredPrompt(){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null && mMqttclient.isConnected())
		{
			return true;
		}
		else
		{
			toastShow(getString(R.string.string_toast_no_register));
			return false;
		}
	}
	
	/**
	 * One static Toast is reused, so a new message replaces the text on screen instead of queueing
	 * behind the last one.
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
	 * Adapts the shared room list: one row per entry in sRoom, with the sPwd entry at the same
	 * position and a key icon from sSwitch.
	 */
	public class KeyAdapter extends BaseAdapter {

		Context mContext;

		public boolean firstItemState=true;

		public ViewHolder1 mHodler;
		public int index;
		public List<String> switchList;
		public ListView ringView;
		public int mytype;
		public KeyAdapter(Context context) {
			mContext = context;
			UpdateAdapterData();
		}

		/**
		 * Hides the list, dividers and title when there are no rooms; role 3 also has its switch
		 * column label hidden.
		 */
		public void UpdateAdapterData() {

			if (NgnConfigurationEntry.sRoom == null || NgnConfigurationEntry.sRoom.size() <= 0) {
		
				listView.setVisibility(View.GONE);
				mln1.setVisibility(View.GONE);
				mln2.setVisibility(View.GONE);
				mLytitle.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.VISIBLE);
				
				mln1.setVisibility(View.VISIBLE);
				mln2.setVisibility(View.VISIBLE);
				mLytitle.setVisibility(View.VISIBLE);
				if(isadmin == 3){
				mtvSwitch.setVisibility(View.INVISIBLE);
				}
				else{
					mtvSwitch.setVisibility(View.VISIBLE);	
				}
			}
		}

		@Override
		public int getCount() {
			// Row count follows sRoom, so sPwd and sSwitch are read at the same positions.
			return (NgnConfigurationEntry.sRoom == null ? 0 : NgnConfigurationEntry.sRoom.size());
		}

		@Override
		public Object getItem(int position) {
			return (NgnConfigurationEntry.sRoom == null ? null : NgnConfigurationEntry.sRoom.get(position));
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; clicks are handled by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and reused through the ViewHolder1 tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.key_item_adapter, null);
				mHodler = new ViewHolder1(convertView);
				convertView.setTag(mHodler);
				
			} else {
				mHodler = (ViewHolder1) convertView.getTag();
				
			}
			
			if (NgnConfigurationEntry.sRoom != null){
				mHodler.tv.setText(NgnConfigurationEntry.sRoom.get(position));
			}
			if (NgnConfigurationEntry.sPwd != null){
				mHodler.iv.setText(NgnConfigurationEntry.sPwd.get(position));
			}
				
			// When the whole-doorbell key is off, every row shows the off icon whatever its own
			// flag; otherwise the flag at index 4 picks on or off, and any other value hides the
			// icon.
			if (isadmin !=3)
				{
				 int rstkey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[doorIndex], 2);
				 if (rstkey ==0){
					 mHodler.imgdel.setImageResource(R.drawable.images_off);
				 }else{
				
				if (NgnConfigurationEntry.sSwitch !=null  && position < NgnConfigurationEntry.sSwitch.size()){
					String  strSwitch  = NgnConfigurationEntry.sSwitch.get(position);
					if (utils.DEBUG)Log.i(TAG,"strSwitch="+strSwitch);
					// Needs six characters here, the same length showDeleteDia needs before it
					// flips a flag.
					if (strSwitch.length() >= 6){
						String mKey=strSwitch.substring(4, 5);
						
							if (mKey.equals("0")){
								mHodler.imgdel.setImageResource(R.drawable.images_off);
							}
							else if(mKey.equals("1")){mHodler.imgdel.setImageResource(R.drawable.images_on);}
						else
						{
							mHodler.imgdel.setVisibility(View.INVISIBLE);
							}
					}
					else
					{
						mHodler.imgdel.setVisibility(View.INVISIBLE);
					}
				}
				
				 }
				}
			
			else{mHodler.imgdel.setVisibility(View.INVISIBLE);}
			
			return convertView;
		}
		
		/**
		 * Holds the three row views looked up once in the constructor.
		 */
		public class ViewHolder1 extends Object{
			TextView tv;
			TextView iv;
			ImageView imgdel;
			
			public ViewHolder1(View v) {
				tv = (TextView) v.findViewById(R.id.select_imagebtn_ring_tv);
				iv = (TextView) v.findViewById(R.id.select_imagebtn_btn);
				imgdel= (ImageView)v.findViewById(R.id.img_del);
			}
		}
		

	}
	
/**
 * The back button and the back text both go to onScreenBack.
 */
public void backbuttonlistener(View target) {
	onScreenBack();
}


public void backtextlayoutlistener(View target) {
	onScreenBack();
}
/**
 * Leaves through BaseScreen's back handling.
 */
private void onScreenBack() {
	super.back();
}

	

}
