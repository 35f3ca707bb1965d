/*
 * Settings screen for one doorbell's unlock options: a remote-unlock switch, a per-room key list,
 * an unlock-password toggle kept only on the phone, and an unlock delay chosen from five options.
 * A change that must reach the device sets unlockrsq and sends a request. It goes either as a SIP
 * action through NativeService or as an MQTT publish, depending on the doorbell's MQTT setting.
 * The screen then shows a spinner and arms a 15-second timeout on mHandler. The BroadcastReceiver
 * built in onCreate matches replies by action and type, clears the pending flag and timeout, and
 * writes the new value to configuration or to the shared switch list only on success. The timeout
 * handler and postPublishFailure end a request the same way when no reply comes or a publish
 * fails.
 */
package com.ralvavel.doorbell.screen;

import static org.fenvavia.ngn.utils.NgnConfigurationEntry.*;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
 * All per-doorbell state is read from configuration arrays indexed by doorIndex. sRoom, sSwitch
 * and sPwd are used as parallel lists: position i of each belongs to the same room row.
 */
public class DoorbellScreenUnlockSet extends BaseScreen implements OnChangedListener {
	private static final String TAG = DoorbellScreenUnlockSet.class.getCanonicalName();

	/**
	 * Broadcast action carrying a SIP-path reply in the "delrsp" extra as colon-separated fields,
	 * starting with uldlrsp, swirmtrsp or swrmkyrsp.
	 */
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	/**
	 * Broadcast action reporting that sending the pending SIP action failed; the receiver ends the
	 * request at once and marks the doorbell offline.
	 */
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	/**
	 * Broadcast action for MQTT-path replies, read through the extras type, msg and from.
	 */
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	private LinearLayout mLyRuleTip;
	private RelativeLayout mLytitle;
	private SlipButton mSlipUnlockSwitch,mSlipUnlockPwd;
	private TextView mTvRule,mTvDbUnlockDelay,mtvSwitch;
	private LinearLayout mRule;
	private View mln1,mln2;
	private ListView listView;
	public ProgressDialog pBar;
	private BroadcastReceiver mBroadCastRecv;
	private RemoteAdapter mAdapter;
	/**
	 * Delay choice 0 to 4 awaiting confirmation. It is written to configuration only when the
	 * device reports success, so failure or timeout leaves the stored delay unchanged.
	 */
	private int mindex=-1;
	public final static int MSG_UPDATE_VERSION = 1;
	public final static int MSG_COMMON_SETTING_TIMEOUT=3;
	private Handler handler = new Handler();
	/**
	 * Slot of this doorbell in every per-doorbell configuration array; it is set in onCreate
	 * before any array is read.
	 */
	private int doorIndex=-1;
	/**
	 * Role read from configuration. The switch handlers refuse 0 (asks to detect the role first),
	 * 2 (no permission) and 3. The delay dialog refuses only 0 and 2, and room rows are blocked
	 * only for 3.
	 */
	private int isadmin;
	/**
	 * True while the rule tip panel is hidden; rulelayoutlistener flips it together with the
	 * panel's visibility.
	 */
	private boolean Rulehiddlen=true;
	/**
	 * Remote-unlock state worked out in onCreate; for role 3 it decides which message a toggle
	 * attempt shows.
	 */
	private boolean isRoomSwitchOn = false;
	/**
	 * Row whose room key is being changed; the success handlers write myswitch back into sSwitch
	 * at this position.
	 */
	private int idpos=0;
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Role 3 cannot change rows; any other role starts a room key toggle for the tapped
			// row, which showDeleteDia reads through idpos.
			if(isadmin != 3){
				mAdapter.notifyDataSetChanged();
				idpos=position;
				showDeleteDia(idpos);
			}
		}
	};
	/**
	 * Room ID and toggled switch string of the pending room key request; showDeleteDia fills them
	 * and they are kept until the reply arrives.
	 */
	String myroom="";
	String myswitch="";
	
	/**
	 * Static, so one Toast is reused across calls and screen instances; each new message replaces
	 * the text of the one on screen instead of queueing another.
	 */
	private static Toast mToast;
	
	private RelativeLayout mlyUnlockswitch;
	private View mlnUnlockswitch;
	
	private LinearLayout mlyunlockdelay;
	private View mlnunlockdelay;
	/**
	 * True from the moment a request is sent until its reply, send failure or timeout. Replies
	 * that arrive while it is false are ignored, except the SIP delay reply uldlrsp.
	 */
	private boolean unlockrsq=false;
	/**
	 * Requested remote-unlock state, 1 for on and 0 for off; it is applied to the switch and
	 * configuration only on success.
	 */
	private int setvalue=0;
	
	 int seekbarVolume=0;
	 
	 /**
	  * Created with the constructing thread's looper, the main thread for an activity, so the
	  * timeout and posted failure runnables touch views on the UI thread.
	  */
	 private Handler mHandler = new Handler(){// setting request timeout
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_COMMON_SETTING_TIMEOUT:
					doCommonSettingTimeout();
					break;
				}
			}
		 };

	private final INgnSipService mSipService = getEngine().getSipService();
	private final INgnConfigurationService mConfigurationService = getEngine().getConfigurationService();

	public DoorbellScreenUnlockSet() {
		super(SCREEN_TYPE.DOORBELL_UNLOCKSET, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_unlockset);

		// The doorbell slot arrives as a decimal string in the "flag" extra, for example "2"
		// selects slot 2; without it the default selected doorbell is used.
		final String strindex = getIntent().getStringExtra("flag");
		if(strindex != null && strindex.length()>0){
			doorIndex = Integer.valueOf(strindex);  
		} else{
			doorIndex = PHONE_SECLECT_DOORBELL;  
		}
		

		mRule = (LinearLayout) findViewById(R.id.ly_rule);

		mLyRuleTip = (LinearLayout) findViewById(R.id.ly_ruletip); 
		mLyRuleTip.setVisibility(View.GONE);
		Rulehiddlen=true;
		// The role must be known before the switch state below is worked out and before the
		// adapter is built, since both branch on it.
		isadmin=mConfigurationService.getInt(DEFAULT_DOORBELL_ROLE[doorIndex], 0);	
		mSlipUnlockSwitch = (SlipButton) findViewById(R.id.slp_fingerprint);
		mSlipUnlockSwitch.SetOnChangedListener(this);
		// The stored remote flag defaults to 1, so a doorbell with no saved value starts with the
		// switch on, subject to the role 3 check below.
		int rst = mConfigurationService.getInt(DEFAULT_DOORBELL_REMOTE[doorIndex], 1);	
		if(rst!=0){
			isRoomSwitchOn=true;
			mSlipUnlockSwitch.setChecked(true);
			// Role 3 sees the state of its own room instead. Its room ID, which must be exactly
			// three characters, is looked up in sRoom, and the first character of the matching
			// sSwitch entry decides. For example, room "203" at index 2 with sSwitch[2] = "1xxxx"
			// turns the switch on. "0xxxx", any other digit, a string under five characters or a
			// room not found turns it off.
			if(isadmin == 3){
				String myroomid =mConfigurationService.getString(DEFAULT_DOORBELL_ROOM[doorIndex],"");
				if(myroomid != null && myroomid.length() == 3 && sRoom != null && sRoom.size() > 0){
					int myindex = sRoom.indexOf(myroomid);
					if(myindex >= 0 && myindex < sSwitch.size()){
						String strSwitch = sSwitch.get(myindex);
						if(utils.DEBUG)
							Log.i(TAG, "strSwitch="+strSwitch+"myroomid="+myroomid+"myindex="+myindex);
						if(strSwitch.length() >= 5){
							String mremote = strSwitch.substring(0, 1);
							int mRemote=Integer.parseInt(mremote);
							if(mRemote==0){
								isRoomSwitchOn=false;
								mSlipUnlockSwitch.setChecked(false);
							}else if(mRemote==1){
								isRoomSwitchOn=true;
								mSlipUnlockSwitch.setChecked(true);
							}else{
								isRoomSwitchOn=false;
								mSlipUnlockSwitch.setChecked(false);
							}
							
						}else{
							isRoomSwitchOn=false;
							mSlipUnlockSwitch.setChecked(false);
						}
					}else{
						isRoomSwitchOn=false;
						mSlipUnlockSwitch.setChecked(false);
					}
					
				}else{
					isRoomSwitchOn=false;
					mSlipUnlockSwitch.setChecked(false);
				}
			}
			
		}else{
			isRoomSwitchOn=false;
			mSlipUnlockSwitch.setChecked(false);
		}
		// These separator and header views stay hidden until UpdateAdapterData finds rooms to
		// show.
		mln1  = (View)findViewById(R.id.ln_1);
		mln2  = (View)findViewById(R.id.ln_2);
		mLytitle = (RelativeLayout)findViewById(R.id.ly_title);
		mtvSwitch =(TextView)findViewById(R.id.tv_switch);
		mln1.setVisibility(View.GONE);
		mln2.setVisibility(View.GONE);
		mLytitle.setVisibility(View.GONE);
		
		mSlipUnlockPwd = (SlipButton)findViewById(R.id.slp_unlock_need_pwd);
		mSlipUnlockPwd.SetOnChangedListener(this);
		// The password switch reflects a local setting only and sends nothing to the device.
		mSlipUnlockPwd.setChecked(mConfigurationService.getBoolean(DEFAULT_DOORBELL_UNLOCKPWD[doorIndex], false));
		
		mTvDbUnlockDelay = (TextView) findViewById(R.id.tv_unlock_delay);
		// Delay index 0 to 4 maps to the five label strings; any other stored value leaves the
		// label's layout text. The default of 1 shows the second label.
		int unlockdelay_index=mConfigurationService.getInt(DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex], 1);
        if(unlockdelay_index ==0){
        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay1));
        }else if(unlockdelay_index ==1){
        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay2));
        }else if(unlockdelay_index ==2){
        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay3));
        }else if(unlockdelay_index ==3){
        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay4));
        }else if(unlockdelay_index ==4){
        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay5));
        }
		mlyunlockdelay = (LinearLayout)findViewById(R.id.ly_unlock_delay);
		mlnunlockdelay = (View)findViewById(R.id.ln_unlock_delay);
		mlyunlockdelay.setVisibility(View.GONE);
		mlnunlockdelay.setVisibility(View.GONE);
		
		 listView = (ListView)findViewById(R.id.lvFileList);
		 // Built only after listView, the header views and isadmin are set, because the adapter's
		 // constructor immediately sets their visibility from sRoom.
		 mAdapter = new RemoteAdapter(this);
		 listView.setAdapter(mAdapter);
		 listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		 listView.setOnItemClickListener(mOnItemClickListener);
		 
		 mlyUnlockswitch = (RelativeLayout) findViewById(R.id.ly_unlock_switch);
		 mlnUnlockswitch = (View)findViewById(R.id.ln_unlock_switch);
		 // Doorbells not flagged with NEW_APP_UNLOCK get the remote-unlock row and its divider
		 // hidden.
		 boolean isNewVersion = mConfigurationService.getBoolean(NEW_APP_UNLOCK[doorIndex], false);
		 if(!isNewVersion){
			 mlyUnlockswitch.setVisibility(View.GONE);
			 mlnUnlockswitch.setVisibility(View.GONE);
		 }
		
		// Handles the replies to every request this screen sends. Each success branch stops the
		// timeout and persists the change; a failure branch only shows a message.
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(DELETE_DOORBELL_RESPONCE)) {
					if(utils.DEBUG)Log.i(TAG, "receive delrsp");
					// The reply is split on ':'. For example "uldlrsp:1" gives ["uldlrsp","1"]: a
					// delay reply where result 1 shows success and 2 shows the invalid-setting
					// failure.
					final String[] sArray = ((intent.getStringExtra("delrsp"))).split(":");
		        	 if(pBar != null)
		    			pBar.cancel();
					// Delay replies are handled even when no request is pending. On result 1 the
					// chosen mindex is stored, and the label is then refreshed from the stored
					// value.
					if(sArray[0].equals("uldlrsp")){
						unlockrsq=false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
						String ulResult = sArray[1];
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						if(ulResult.equals("1")){
							mConfigurationService.putInt(DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex],mindex);
			    			mConfigurationService.commit();
			    			int unlockdelay_index=mConfigurationService.getInt(DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex], 1);
							if(unlockdelay_index ==0){
					        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay1));
					        }else if(unlockdelay_index ==1){
					        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay2));
					        }else if(unlockdelay_index ==2){
					        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay3));
					        }else if(unlockdelay_index ==3){
					        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay4));
					        }else if(unlockdelay_index ==4){
					        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay5));
					        }
							toastShow(getString(R.string.string_setting_success));
						}else if(ulResult.equals("2")){
							toastShow(getString(R.string.string_setting_invalid_fail));
						}
						
					}else if(sArray[0].equals("swirmtrsp")){	
						if(unlockrsq){
							unlockrsq=false;
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
							final String ulResult = sArray[1];
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							if(ulResult.equals("2")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else{
								if(setvalue!=0){
									mSlipUnlockSwitch.setChecked(true);
									mConfigurationService.putInt(DEFAULT_DOORBELL_REMOTE[doorIndex], 1);
								}else{
									mSlipUnlockSwitch.setChecked(false);
									mConfigurationService.putInt(DEFAULT_DOORBELL_REMOTE[doorIndex], 0);
								}
								mConfigurationService.commit();
								// Rows repaint because getView reads the stored remote flag for
								// every row.
								mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.string_setting_success));
							}
						}
					}else if(sArray[0].equals("swrmkyrsp")){	
						if(unlockrsq){
							unlockrsq=false;
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
							if(sArray.length == 2 && sArray[1].equals("2")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else if(sArray.length >= 3){
								String ulResult = sArray[2];
								mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
								if(ulResult.equals("2")){
									toastShow(getString(R.string.string_setting_invalid_fail));
								}else if(ulResult.equals("neterror")){
									toastShow(getString(R.string.direct_network_error));
								}else if(ulResult.equals("ok")){
									// The toggled string replaces the row's entry only on "ok",
									// and the bounds check skips the write when idpos no longer
									// fits the list; saveSwitch is then called with this slot.
									if(idpos >= 0 && sSwitch != null && sSwitch.size() > idpos){
										sSwitch.set(idpos, myswitch);
										DoorbellScreenBranch.saveSwitch(doorIndex);
									}
									mAdapter.notifyDataSetChanged();
									toastShow(getString(R.string.string_setting_success));
								}
							}
						}
					}
				}else if (intent.getAction().equals(SEND_MSG_FAIL_RSP)) {
					if(pBar != null)
							pBar.cancel();
					if(unlockrsq){
						unlockrsq = false;
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
						toastShow(getString(R.string.string_setting_timeout_fail));
						
					}
				}else if (intent.getAction().equals(MQTT_MSG_RSP)) {
					String type = intent.getStringExtra("type");
					if(type.length() >0){
						
						if(type.equals("unlocktmrsp")){
							if(unlockrsq){
								if(pBar != null)
									pBar.cancel();
				        		unlockrsq = false;
				        		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				        		String msg = intent.getStringExtra("msg");
				        		String from = intent.getStringExtra("from");
				        		String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex],"");
				        		// Same persistence and label refresh as the SIP delay reply.
				        		if(msg.equals("ok") && from.equals(toid)){
				        			mConfigurationService.putInt(DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex],mindex);
					    			mConfigurationService.commit();
					    			int unlockdelay_index=mConfigurationService.getInt(DEFAULT_DOORBELL_UNLOCKDELAY[doorIndex], 1);
									if(unlockdelay_index ==0){
							        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay1));
							        }else if(unlockdelay_index ==1){
							        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay2));
							        }else if(unlockdelay_index ==2){
							        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay3));
							        }else if(unlockdelay_index ==3){
							        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay4));
							        }else if(unlockdelay_index ==4){
							        	mTvDbUnlockDelay.setText(getResources().getString(R.string.string_unlock_delay5));
							        }
									toastShow(getString(R.string.string_setting_success));
				        		}else if (msg.equals("noclient")){
				        			toastShow(getString(R.string.string_setting_invalid_fail));
				        		}
				        	
								
				        	}
						}else if(type.equals("swrmkyrsp")){
							if(unlockrsq){
								if(pBar != null)
									pBar.cancel();
								unlockrsq=false;
								mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
								String msg = intent.getStringExtra("msg");
								String from = intent.getStringExtra("from");
				        		String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex],"");
				        		if(msg.equals("ok") && from.equals(toid)){
				        			if(idpos >= 0 && sSwitch != null && sSwitch.size() > idpos){
										sSwitch.set(idpos, myswitch);
										DoorbellScreenBranch.saveSwitch(doorIndex);
									}
					    			
									mAdapter.notifyDataSetChanged();
									toastShow(getString(R.string.string_setting_success));
				        		}else if (msg.equals("noclient")){
				        			toastShow(getString(R.string.string_setting_invalid_fail));
				        		}else if (msg.equals("neterror")){
									toastShow(getString(R.string.direct_network_error));
								}
							}
			        	}else if(type.equals("swiremorsp")){
			        		if(unlockrsq){
			        			if(pBar != null)
			        				pBar.cancel();
			        			unlockrsq=false;
			        			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			        			String msg = intent.getStringExtra("msg");
			        			String from = intent.getStringExtra("from");
				        		String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex],"");
				        		if(msg.equals("ok") && from.equals(toid)){
				        			if(setvalue!=0){
				        				mSlipUnlockSwitch.setChecked(true);
				        				mConfigurationService.putInt(DEFAULT_DOORBELL_REMOTE[doorIndex], 1);
				        			}else{
				        				mSlipUnlockSwitch.setChecked(false);
				        				mConfigurationService.putInt(DEFAULT_DOORBELL_REMOTE[doorIndex], 0);
				        			}
				        			mConfigurationService.commit();
									mAdapter.notifyDataSetChanged();
									toastShow(getString(R.string.string_setting_success));
				        		}else if (msg.equals("noclient")){
				        			toastShow(getString(R.string.string_setting_invalid_fail));
				        		}
			        			
					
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
		// From API 33 the receiver is registered as not exported, so other apps cannot deliver
		// these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastRecv, intentFilter);
		}
	}
	

	 /**
	  * Click handler that shows or hides the rule tip panel on each tap.
	  */
	 public void rulelayoutlistener(View target){
			if(Rulehiddlen){
				Rulehiddlen = false;
				mLyRuleTip.setVisibility(View.VISIBLE);
			}else{
				Rulehiddlen = true;
				mLyRuleTip.setVisibility(View.GONE);
			}
			
	   }
	 
	 public void rolelayoutlistener(View target){
	 }
	 
	/**
	 * Starts a room key change for the row at idpos; the index argument is not read, so idpos must
	 * be set first, as the item click listener does. The switch string's first character is
	 * flipped and the next five are kept, dropping anything after the sixth. For example, "1abcde"
	 * becomes "0abcde" and is sent as "<room>#0abcde". Strings shorter than six characters are
	 * sent unchanged.
	 */
	private void showDeleteDia(int index) {
		if(sRoom != null && sRoom.size() > idpos){
			myroom = sRoom.get(idpos);
		}
		if(sSwitch != null && sSwitch.size() > idpos){
			myswitch = sSwitch.get(idpos);
			if(utils.DEBUG) Log.i(TAG, "aa myroom="+myroom+"myswitch="+myswitch+"idpos="+idpos);
			if(myswitch.length()>=6){
				// toggle the remote-unlock flag held in the first character
				String mRemote=myswitch.substring(0, 1);
				String stra=myswitch.substring(1, 6);
				if(mRemote.equals("0")){
					myswitch="1"+stra;
				}else{
					myswitch="0"+stra;
				}
			}
		}
		
		if(utils.DEBUG) Log.i(TAG, "bb myroom="+myroom+"myswitch="+myswitch);
		
			
		// With no room or no switch string, nothing is sent and no spinner or timeout is started.
		if(myroom.length()==0||myswitch.length()==0){
			return;
		}
		
		boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if(rtn){
			 setSwitchRoomKeyByMqtt(myroom+"#"+myswitch);
		}else{
			switchRoomKey(myroom+"#"+myswitch);
		}
		
		// The spinner is created after sending. A publish failure is posted to mHandler, so it
		// runs after the spinner and timeout exist and can cancel both.
		pBar=new ProgressDialog(this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
	
		// 15-second timeout (5000*3 ms); removing any earlier message first keeps a single pending
		// timeout.
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
     	mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,
     			5000*3);
		
	}
	 
	 /**
	  * SIP path for a room key change: the action text is "swrmkyrep:" plus room#switch, sent from
	  * this phone's IMPI to the doorbell ID.
	  */
	 private void switchRoomKey(String value){
		 unlockrsq = true;
		 String nativeid = mConfigurationService.getString(IDENTITY_IMPI,
					NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		 String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex],"");
		 String action = "swrmkyrep:"+ value ;
		 NativeService.sendDoorBellAction(this,nativeid,toid,action);	
		 
	 } 
	 
	 /**
	  * MQTT path for a room key change: publishes room#switch as bytes to
	  * set/<doorbell>/<phone>/swrmkyreq at QoS 0, not retained. When the client is missing or
	  * disconnected, nothing is sent and unlockrsq is left as it was, so the caller's spinner ends
	  * through the timeout.
	  */
	 private void setSwitchRoomKeyByMqtt(String value){
		 MqttAndroidClient mMqttclient  = NativeService.getMqttAndroidClientInstace();
	 	if(mMqttclient != null && mMqttclient.isConnected()){  		
	 		try {
	 			unlockrsq=true;
	 			String nativeid = mConfigurationService.getString(IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
	 			String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex],"");
	 			String topic = "set/"+toid+ "/"+nativeid +"/swrmkyreq";
	 			DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
	 			byte[] message =value.getBytes();
	 			mMqttclient.publish(topic, message,0, false,null, new PublishCallBackHandler(activity));
				
			} catch (MqttException e) {
				e.printStackTrace();
				// A publish exception ends the request with a network error message instead of
				// waiting out the timeout.
				postPublishFailure();
			}
	 	}
	 
	 
	 }
	
	@Override
	public void OnChanged(View v, boolean CheckState) {
		switch (v.getId()) {
		case R.id.slp_unlock_need_pwd:{
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_UNLOCKPWD[doorIndex], CheckState);
			mConfigurationService.commit();
			break;
		}
		case R.id.slp_fingerprint:{
		
			if(isadmin == 0){
				toastShow(getString(R.string.detect_role_first));
				 break;
			}else if(isadmin == 2){
				toastShow(getString(R.string.user_no_permission));
				 break;
			}else if(isadmin == 3){
				
				if(isRoomSwitchOn){
					toastShow(getString(R.string.user_no_permission));
				}else{
					toastShow(getString(R.string.switch_tip));
				}
				 break;
			}else{
				
				// setvalue records the requested state so the reply handler can apply it; the
				// stored flag is not changed here.
				if(CheckState)
					setvalue=1;	
				else
					setvalue=0;
				
				boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[doorIndex], false);
				if(rtn){
					setSwitchRemoteunlockByMqtt(CheckState);
				}else{
					swithRemoteunlock(CheckState);
				}
				
				pBar=new ProgressDialog(this);
				pBar.setMessage(getString(R.string.text_please_wait));
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show();
			
				mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		     	mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,
		     			5000*3);
				
				
				 break;
			
			}
			
		}
		default:
			break;
		}
	}
   
	/**
	 * SIP path for the remote switch: sends "swiremote:1" or "swiremote:0".
	 */
	private void swithRemoteunlock(boolean value){
			unlockrsq = true;
			String nativeid = mConfigurationService.getString(IDENTITY_IMPI,
					NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex],"");
			String action ="";
			if(value){
				 action = "swiremote:"+ 1;
			}else{
				 action = "swiremote:"+ 0;
			}
			NativeService.sendDoorBellAction(this,nativeid,toid,action);	
	}			

	
	/**
	 * MQTT path for the remote switch: publishes "1" or "0" to set/<doorbell>/<phone>/swiremoreq.
	 * As with the room key, nothing is sent when the client is not connected.
	 */
	private void setSwitchRemoteunlockByMqtt(boolean value){
		MqttAndroidClient mMqttclient  = NativeService.getMqttAndroidClientInstace();
	 	if(mMqttclient != null && mMqttclient.isConnected()){  		
	 		try {
	 			unlockrsq=true;
	 			String nativeid = mConfigurationService.getString(IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
	 			String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex],"");
	 			String topic = "set/"+toid+ "/"+nativeid +"/swiremoreq";
	 			DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
	 			byte[] message = "1".getBytes();
	 			if(!value)
	 				message = "0".getBytes();
	 			mMqttclient.publish(topic, message,0, false,null, new PublishCallBackHandler(activity));
				
			} catch (MqttException e) {
				e.printStackTrace();
				postPublishFailure();
			}
	 	}
	}
	
		/**
		 * Row-tap version of the remote switch: it requests the opposite of the switch's current
		 * state without flipping it, so a checked switch sends 0. The switch changes only when the
		 * reply confirms.
		 */
		public void remoteswitchlayoutlistener(View target){
		
		if(isadmin == 0){
			toastShow(getString(R.string.detect_role_first));
		}else if(isadmin == 2){
			toastShow(getString(R.string.user_no_permission));
		}else if(isadmin == 3){
			
			if(isRoomSwitchOn){
				toastShow(getString(R.string.user_no_permission));
			}else{
				toastShow(getString(R.string.switch_tip));
			}
		}else{
			if(mSlipUnlockSwitch.isChecked())
				setvalue=0;	
			else
				setvalue=1;
			boolean CheckState = setvalue!=0?true:false;
			
			boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[doorIndex], false);
			if(rtn){
				setSwitchRemoteunlockByMqtt(CheckState);
			}else{
				swithRemoteunlock(CheckState);
			}
			pBar=new ProgressDialog(this);
			pBar.setMessage(getString(R.string.text_please_wait));
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();
		
			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
	     	mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,
	     			5000*3);
		
		}
			
	   }
		
		
	/**
	 * Flips the local unlock-password setting and its switch together; there is no device request,
	 * so no spinner or timeout.
	 */
	public void unlockpwdlayoutlistener(View target){
		if(mSlipUnlockPwd.isChecked()){
			mSlipUnlockPwd.setChecked(false);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_UNLOCKPWD[doorIndex], false);
		}else{
			mSlipUnlockPwd.setChecked(true);
			mConfigurationService.putBoolean(DEFAULT_DOORBELL_UNLOCKPWD[doorIndex], true);
		}
		// A failed commit is only logged, and only when utils.DEBUG is set.
		if(!mConfigurationService.commit()){
			if(utils.DEBUG)
				Log.e(TAG, "Failed to Commit() configuration");
		}
     }
	
	/**
	 * Opens the five-option delay dialog after the network and registration checks; unlike the
	 * switch, role 3 may change the delay here.
	 */
	public void unlockdelaylayoutlistener(View target){
		if(!networkConnectedPrompt() || !registeredPrompt()){		    	
	    	return;
	    }
		if(isadmin == 0){
			toastShow(getString(R.string.detect_role_first));
		}else if(isadmin == 2){
			toastShow(getString(R.string.user_no_permission));
		}else{
			// Each option dismisses the dialog, records its index in mindex, and sends it by MQTT
			// or SIP. It then arms the timeout and shows a spinner the user cannot cancel, so only
			// a reply, a publish failure or the timeout closes it.
			final Dialog dialog = new Dialog(this);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setCancelable(true);
	        dialog.setContentView(R.layout.dlg_device_unlockdelay);
	        dialog.show();
	        LinearLayout mDlgly1 = (LinearLayout)dialog.findViewById(R.id.ly_item1); 
	        LinearLayout mDlgly2 = (LinearLayout)dialog.findViewById(R.id.ly_item2); 
	        LinearLayout mDlgly3 = (LinearLayout)dialog.findViewById(R.id.ly_item3); 
	        LinearLayout mDlgly4 = (LinearLayout)dialog.findViewById(R.id.ly_item4); 
	        LinearLayout mDlgly5 = (LinearLayout)dialog.findViewById(R.id.ly_item5); 

	        // The first option sends delay index 0; options two to five send 1 to 4 in the same
	        // way.
	        mDlgly1.setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v) {
	            	dialog.dismiss();
	            	mindex = 0;
	            	boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[doorIndex], false);
				 	if(rtn){
				 		setUnlockDelayByMqtt(mindex);
				 	}else{
				 		doUnlockDelay(mindex);
				 	}
	            	
	            	dialog.dismiss();		    
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				 	mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,5000*3);
				 	pBar = new ProgressDialog(DoorbellScreenUnlockSet.this);
				    pBar.setMessage(getString(R.string.string_changing_wait));
				    pBar.setCancelable(false);
				    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    pBar.show();
		        }});
	        mDlgly2.setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v) {
		            dialog.dismiss();
	            	mindex = 1;
	            	boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[doorIndex], false);
				 	if(rtn){
				 		setUnlockDelayByMqtt(mindex);
				 	}else{
				 		doUnlockDelay(mindex);
				 	}
	            	
				 	dialog.dismiss();		    
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				 	mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,5000*3);
				 	pBar = new ProgressDialog(DoorbellScreenUnlockSet.this);
				    pBar.setMessage(getString(R.string.string_changing_wait));
				    pBar.setCancelable(false);
				    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    pBar.show();
		        }});
	        
	        mDlgly3.setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v) {
		            dialog.dismiss();
	            	mindex = 2;
	            	boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[doorIndex], false);
				 	if(rtn){
				 		setUnlockDelayByMqtt(mindex);
				 	}else{
				 		doUnlockDelay(mindex);
				 	}
	            	
				 	dialog.dismiss();		    
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				 	mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,5000*3);
				 	pBar = new ProgressDialog(DoorbellScreenUnlockSet.this);
				    pBar.setMessage(getString(R.string.string_changing_wait));
				    pBar.setCancelable(false);
				    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    pBar.show();
	            	
		        }});
	        
	        mDlgly4.setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v) {
	            	dialog.dismiss();
	            	mindex = 3;
	            	boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[doorIndex], false);
				 	if(rtn){
				 		setUnlockDelayByMqtt(mindex);
				 	}else{
				 		doUnlockDelay(mindex);
				 	}
	            	
				 	dialog.dismiss();		    
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				 	mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,5000*3);
				 	pBar = new ProgressDialog(DoorbellScreenUnlockSet.this);
				    pBar.setMessage(getString(R.string.string_changing_wait));
				    pBar.setCancelable(false);
				    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    pBar.show();
		        }});
	        
	        mDlgly5.setOnClickListener(new View.OnClickListener(){
	            public void onClick(View v) {
	            	dialog.dismiss();
	            	mindex = 4;
	            	boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[doorIndex], false);
				 	if(rtn){
				 		setUnlockDelayByMqtt(mindex);
				 	}else{
				 		doUnlockDelay(mindex);
				 	}
	            	
				 	dialog.dismiss();		    
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				 	mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,5000*3);
				 	pBar = new ProgressDialog(DoorbellScreenUnlockSet.this);
				    pBar.setMessage(getString(R.string.string_changing_wait));
				    pBar.setCancelable(false);
				    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    pBar.show();
		        }});
	       
	      
	 }



}
	/**
	 * SIP path for the delay: sends "uldelay:" plus the index, for example "uldelay:3".
	 */
	private void doUnlockDelay(int index){
		unlockrsq = true;
		String nativeid = mConfigurationService.getString(IDENTITY_IMPI,
				NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex],"");
		String action = "uldelay:"+String.valueOf(index);
		NativeService.sendDoorBellAction(this,nativeid,toid,action);	
	}
	/**
	 * MQTT path for the delay: publishes the index as decimal text to
	 * set/<doorbell>/<phone>/unlocktmreq; nothing is sent when the client is not connected.
	 */
	private void setUnlockDelayByMqtt(int value){
	 	MqttAndroidClient mMqttclient  = NativeService.getMqttAndroidClientInstace();
	 	if(mMqttclient != null && mMqttclient.isConnected()){  		
	 		try {
	 			unlockrsq=true;
	 			String nativeid = mConfigurationService.getString(IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
	 			String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex],"");
	 			String topic = "set/"+toid+ "/"+nativeid +"/unlocktmreq";
	 			DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
	 			byte[] message = String.valueOf(value).getBytes();
	 			mMqttclient.publish(topic, message,0, false,null, new PublishCallBackHandler(activity));
				
			} catch (MqttException e) {
				e.printStackTrace();
				postPublishFailure();
			}
	 	}
	}
	/**
	 * Posted rather than run inline, so it runs on the UI thread after the caller has created the
	 * spinner and armed the timeout, both of which it then undoes.
	 */
	private void postPublishFailure(){
		mHandler.post(new Runnable(){
			public void run(){
				unlockrsq = false;
				mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				if(pBar != null)
					pBar.cancel();
				toastShow(getString(R.string.direct_network_error));
			}
		});
	}
	@Override
	protected void onDestroy() {
		if (utils.DEBUG) {
			Log.i(TAG, "onDestroy ++++");
		}
		mHandler.removeCallbacksAndMessages(null);
		if(pBar != null)
			pBar.dismiss();
		if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Shows the no-network message and returns false when Tools reports no network.
	 */
	public boolean networkConnectedPrompt(){
    	if (!Tools.isNetworkAvailable(this)) {
    		toastShow(getString(R.string.string_toast_no_network));
			return false;
		}
    	return true;
    }
    
    /**
     * Returns true when this doorbell's transport is ready: a connected client for MQTT, otherwise
     * a registered SIP service. A missing, disconnected or closed MQTT client starts a reconnect
     * and shows its own message. A client in any other unconnected state gets the not-registered
     * message instead.
     */
    public boolean registeredPrompt(){
    	boolean isconnnected=true;
		boolean rtn = mConfigurationService.getBoolean(DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if(rtn){
			MqttAndroidClient 	mMqttclient = NativeService.getMqttAndroidClientInstace();
			if(mMqttclient == null || !mMqttclient.isConnected()){
				isconnnected=false;
				if(mMqttclient == null ||( mMqttclient != null && (mMqttclient.isDisconnected() || mMqttclient.isClosed())) ){
					if(utils.DEBUG)Log.e(TAG,"registeredPrompt mqtt");
					NativeService.strartConnectMqttServer();
					toastShow(getString(R.string.incall_connect_prompt));
					return false;
				}
			}
		}else if(!DoorbellEigine.getInstance().getSipService().isRegistered()){
			isconnnected=false;
		}
	    if(!isconnnected){	
			toastShow(getString(R.string.string_toast_no_register));
			return false;
		}
    	return true;
    }
	/**
	 * Built with the application context, so the static toast does not keep this activity.
	 */
	private void toastShow(String mtoast){
		if(mToast == null){
			mToast = Toast.makeText(getApplicationContext(),mtoast,Toast.LENGTH_SHORT);
		}else{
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
	    
	    private void onScreenBack(){
	    	super.back();
	    }
	    /**
	     * Fires 15 seconds after a request that no reply or failure has ended; clearing unlockrsq
	     * makes later replies guarded by it be ignored.
	     */
	    private void doCommonSettingTimeout(){
	    	unlockrsq = false;
	    	pBar.cancel();
			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			toastShow(getString(R.string.string_setting_timeout_fail));
			
		}
	 /**
	  * Lists rooms from sRoom, the password from sPwd and an on/off icon from the row's switch
	  * string. It reads the shared lists directly, so notifyDataSetChanged is enough after they
	  * change.
	  */
	 public class RemoteAdapter extends BaseAdapter{
		   Context mContext;
		   public List<String> ringList;
		   public List<String> pwdList;
		   public List<String> switchList;
		   public int index;
		   public ListView ringView;
		  
		   public ViewHolder1 mHodler;
		   public int mytype;
		   
			public boolean firstItemState = true; 
			
			
		    
			public RemoteAdapter(Context context) {
				mContext = context;
				UpdateAdapterData();
				
			}
		
			/**
			 * Shows the list and its header only when rooms exist. For role 3 the switch column
			 * heading is made invisible but keeps its space.
			 */
			public void UpdateAdapterData(){
				if(sRoom != null && sRoom.size() > 0){
					listView.setVisibility(View.VISIBLE);
					mln1.setVisibility(View.VISIBLE);
					mln2.setVisibility(View.VISIBLE);
					mLytitle.setVisibility(View.VISIBLE);
					if(isadmin == 3){
						mtvSwitch.setVisibility(View.INVISIBLE);
					}else
						mtvSwitch.setVisibility(View.VISIBLE);
				}else{
					listView.setVisibility(View.GONE);
					mln1.setVisibility(View.GONE);
					mln2.setVisibility(View.GONE);
					mLytitle.setVisibility(View.GONE);
					
				}
			}
			@Override
			public int getCount() {
				// Row count follows sRoom; sPwd and sSwitch are read at the same positions.
				return ((sRoom == null) ? 0 : sRoom.size());
			}

			@Override
			public Object getItem(int position) {
				return ((sRoom == null) ? null : sRoom.get(position));
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
			

			/**
			 * Reuses row views through ViewHolder1; mHodler is overwritten on each call and is
			 * only meaningful inside it.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.key_item_adapter,null);
					
					mHodler = new ViewHolder1(convertView);
					convertView.setTag(mHodler);
				} else {
					mHodler = (ViewHolder1) convertView.getTag();
				}
			 
				
				if(sRoom != null)mHodler.tv.setText(sRoom.get(position));
				if(sPwd != null)mHodler.iv.setText(sPwd.get(position));		
				// When the stored remote flag is 0, every row shows the off icon. Otherwise each
				// row's first switch character picks on ("1") or off ("0"), and any other
				// character or a string shorter than six hides the icon. Role 3 never sees the
				// icon.
				if(isadmin != 3){
					int rstkey = mConfigurationService.getInt(DEFAULT_DOORBELL_REMOTE[doorIndex], 1);
					if(rstkey == 0){
						mHodler.imgdel.setImageResource(R.drawable.images_off);
					} else{
						if(sSwitch != null && position < sSwitch.size() ){
							String strSwitch = sSwitch.get(position);
							if(utils.DEBUG)Log.i(TAG, "strSwitch="+strSwitch);
							if(strSwitch.length() >= 6){
								String mremote=strSwitch.substring(0, 1);
								if(mremote.equals("0")){
									mHodler.imgdel.setVisibility(View.VISIBLE);
									mHodler.imgdel.setImageResource(R.drawable.images_off);
									
									
								}else if(mremote.equals("1")){
									mHodler.imgdel.setVisibility(View.VISIBLE);
									mHodler.imgdel.setImageResource(R.drawable.images_on);
									
								}else{
									mHodler.imgdel.setVisibility(View.INVISIBLE);
								}
								
							}else{
								mHodler.imgdel.setVisibility(View.INVISIBLE);
							}
								
						}
						
					}
				}else{
					mHodler.imgdel.setVisibility(View.INVISIBLE);
				}
				return convertView;
			}
			/**
			 * Holds the three views of one row so getView does not repeat findViewById on recycled
			 * rows.
			 */
			public class ViewHolder1 {
				public ViewHolder1(View v) {
					tv = (TextView) v.findViewById(R.id.select_imagebtn_ring_tv);
					iv = (TextView) v.findViewById(R.id.select_imagebtn_btn);
					imgdel = (ImageView) v.findViewById(R.id.img_del);
				}

				TextView tv;
				TextView iv;
				ImageView imgdel;
			}
			
		    
	 }

}
