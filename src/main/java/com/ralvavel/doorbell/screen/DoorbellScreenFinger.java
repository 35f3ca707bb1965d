/*
 * Manages a doorbell's fingerprint settings: an on/off switch for fingerprint unlocking, a list of
 * enrolled fingerprints with add, delete-one and clear-all, and, for roles other than 3, a
 * per-room fingerprint flag. Each change goes out either over MQTT or through
 * NativeService.sendDoorBellAction, chosen by the selected doorbell's DEFAULT_DOORBELL_MQTT flag,
 * and then a progress dialog and a 15 second timeout message are started. Replies arrive as
 * broadcasts at the receiver registered in onCreate. The fingerrsq flag lets only the first reply
 * to a pending request take effect, and that reply applies the id, name, room, switch value or
 * list index saved before sending. The fingerprint and room lists are static fields of
 * NgnConfigurationEntry, which DoorbellScreenBranch persists and FingerAdapter reads directly;
 * they are first filled from an HTTP query when the screen opens.
 */
package com.ralvavel.doorbell.screen;

import static org.fenvavia.ngn.utils.NgnConfigurationEntry.DEFAULT_DOORBELL_ID;
import static org.fenvavia.ngn.utils.NgnConfigurationEntry.sFingerid;
import static org.fenvavia.ngn.utils.NgnConfigurationEntry.sFingername;
import static org.fenvavia.ngn.utils.NgnConfigurationEntry.sFingerroom;
import static org.fenvavia.ngn.utils.NgnConfigurationEntry.sRoom;
import static org.fenvavia.ngn.utils.NgnConfigurationEntry.sSwitch;
import static org.fenvavia.utils.utils.DEBUG;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Implements OnChangedListener so that toggles of the fingerprint SlipButton are reported to
 * OnChanged.
 */
public class DoorbellScreenFinger extends BaseScreen implements OnChangedListener{
	private static final String TAG = DoorbellScreenFinger.class.getCanonicalName();
	public static final int MSG_UPDATE_VERSION = 0x01;
	public static final int MSG_COMMON_SETTING_TIMEOUT = 0x03;
	/**
	 * Progress dialog for the request in flight. Each new request replaces it, and the reply,
	 * send-failure and timeout paths cancel it.
	 */
	public ProgressDialog pBar;
	private int mindex = -1;
	private Handler handler = new Handler();
	/**
	 * Index into the per-doorbell arrays of NgnConfigurationEntry (role, room, id, MQTT flag,
	 * finger flag). It stays -1 until onCreate sets it from the "flag" extra or from
	 * PHONE_SECLECT_DOORBELL, so it must not be read before onCreate.
	 */
	private int doorIndex = -1;
	
	private ListView listView;
	
	private RelativeLayout mLytitle;
	private TextView mtvSwitch;
	private TextView mtvRoom;
	private View mln1;
	private View mln2;
	private EditText mEtName;
    private LinearLayout mRule;
    private TextView mTvRule;
	private LinearLayout mLyRuleTip;
	/**
	 * Tracks whether the rule tip panel is hidden; rulelayoutlistener flips it together with the
	 * panel's visibility.
	 */
	private boolean Rulehiddlen = true;

	private SlipButton mSlipUnlockPwd;
	/**
	 * For role 3 it mirrors the fingerprint flag of the user's own room and decides whether add,
	 * clear and delete are allowed. For other roles it only records the switch state read in
	 * onCreate.
	 */
	private boolean isRoomSwitchOn = false;
	
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	
	/**
	 * Role read once in onCreate from DEFAULT_DOORBELL_ROLE. 0 prompts the user to detect the role
	 * first, 2 is refused, 3 is limited to its own room, and 1 acts with the room "adm". The
	 * adapter's layouts and row mapping also depend on it.
	 */
	private int isadmin;
	/**
	 * Row index of the room whose fingerprint flag is being changed. The swrmkyrsp reply writes
	 * myswitch back into sSwitch at this index.
	 */
	private int idpos = 0;
	/**
	 * List index of the fingerprint being deleted, or -1 for clear-all. It is set before the
	 * request and read only when the delete reply arrives.
	 */
	private int deleteindex = 0;
	private FingerAdapter mAdapter;
	/**
	 * Broadcast action that signals the request could not be sent; handled by marking the doorbell
	 * offline.
	 */
	private final static String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	/**
	 * Broadcast action that carries non-MQTT replies as a colon-separated "delrsp" extra.
	 */
	private final static String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
   	private BroadcastReceiver mBroadCastRecv;
   	/**
   	 * Static so that one Toast is reused across calls and screens: a new message replaces the text
   	 * instead of queuing another toast.
   	 */
   	private static Toast mToast;
	/**
	 * Broadcast action that carries MQTT replies in the "type", "msg" and "from" extras.
	 */
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
   	
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};
	private String m_nUserName;
	/**
	 * Requested fingerprint switch value, 1 for on and 0 for off. It is stored as
	 * DEFAULT_DOORBELL_FINGER only when a success reply arrives.
	 */
	private int setvalue = 0;
	/**
	 * Pending fingerprint id. The add reply appends it to sFingerid, and the delete requests send
	 * it.
	 */
	private int m_nUserID = 1;
	private String m_nUserRoom = "adm";
	/**
	 * True while a request from this screen awaits its reply. Each handler checks it and clears it
	 * first, so a duplicate or late reply (after a timeout or send failure) is ignored.
	 */
	private boolean fingerrsq = false;
	private String model;
	private int selectbell = 0;
	/**
	 * Room and toggled switch string of the pending room-flag change; myswitch is written into
	 * sSwitch when the reply confirms it.
	 */
	String myroom = "";
	String myswitch = "";

	/**
	 * Services are fetched from the engine at construction, before onCreate, so every handler can
	 * use them without null checks.
	 */
	public DoorbellScreenFinger() {
		super(SCREEN_TYPE.DOORBELL_FINGER, TAG);
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_finger);
		// The extra must be a decimal string; Integer.valueOf throws NumberFormatException for
		// anything else. A missing or empty extra falls back to the selected doorbell.
		String strindex = getIntent().getStringExtra("flag");
	    if (strindex != null && strindex.length() > 0) {
	      doorIndex = Integer.valueOf(strindex).intValue();
	    } else {
	      doorIndex = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
	    }
		
	    mRule = ((LinearLayout)findViewById(R.id.ly_rule));
	    mLyRuleTip = ((LinearLayout)findViewById(R.id.ly_ruletip));
	    mLyRuleTip.setVisibility(View.GONE);
	    Rulehiddlen = true;
	    
	    // A doorbell with no stored role reads as 0, so every action only prompts the user to
	    // detect the role first.
	    isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
	    
		mSlipUnlockPwd = ((SlipButton) findViewById(R.id.slp_fingerprint));
		mSlipUnlockPwd.SetOnChangedListener(this);
		// The default of 2 means a doorbell with no stored value counts as switched on, since only
		// 0 means off.
		int rst = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[doorIndex], 2);
		if(rst != 0){
			mSlipUnlockPwd.setChecked(true);
			isRoomSwitchOn = true;
			// a room user follows the fingerprint flag of its own room
			if(isadmin == 3){
				String myroomid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
				// The stored room id must be exactly three characters; any other length, and any
				// failed lookup below, leaves the switch off.
				if(myroomid != null && myroomid.length() == 3){
				  if(sRoom != null && sRoom.size() > 0){
				    int myindex = sRoom.indexOf(myroomid);
				    // sRoom and sSwitch are parallel lists sharing indexes. Example: sRoom
				    // ["101","102"], sSwitch ["110110","100110"] and own room "102" give index 1,
				    // the string "100110", flag "0", so the switch shows off.
				    if(myindex >= 0 && myindex < sSwitch.size()){
				      String strSwitch = sSwitch.get(myindex);
				      if(DEBUG) Log.i(TAG, "strSwitch="+strSwitch+"myroomid="+myroomid+"myindex="+myindex);
				      // Only strings of at least five characters are read here; shorter ones count
				      // as off. Integer.parseInt throws if the second character is not a digit.
				      if(strSwitch.length() >= 5){
                                String mFinger = strSwitch.substring(1,2);
                                int mFinger1 = Integer.parseInt(mFinger);
                                if(mFinger1 == 0){
                                   isRoomSwitchOn = false;
                                   mSlipUnlockPwd.setChecked(false);
                                }else if(mFinger1 == 1){
                                   isRoomSwitchOn = true;
                                   mSlipUnlockPwd.setChecked(true);
                                }else{
                                   isRoomSwitchOn = false;
                                   mSlipUnlockPwd.setChecked(false);      
                                }
				      }else{
			                isRoomSwitchOn = false;
			                mSlipUnlockPwd.setChecked(false);				         
				      }
				    }else{
		                isRoomSwitchOn = false;
		                mSlipUnlockPwd.setChecked(false);
				    }
				  }else{
	                isRoomSwitchOn = false;
	                mSlipUnlockPwd.setChecked(false);		         
				  }
				}else{
		            isRoomSwitchOn = false;
		            mSlipUnlockPwd.setChecked(false);
				}
			}

		}else{
			isRoomSwitchOn = false;
			mSlipUnlockPwd.setChecked(false);			
		}	
		
		// These views must be found before the adapter is built, because FingerAdapter's
		// constructor calls UpdateAdapterData, which sets their visibility.
		mln1 = (View)findViewById(R.id.ln_1);
		mln2 = (View)findViewById(R.id.ln_2);
		mLytitle = (RelativeLayout)findViewById(R.id.ly_title);
		mtvSwitch = (TextView)findViewById(R.id.tv_switch);
		mtvRoom = (TextView)findViewById(R.id.tv_room);
		// The header lines and title row stay hidden until UpdateAdapterData finds something to
		// list.
		mln1.setVisibility(View.GONE);
		mln2.setVisibility(View.GONE);
		mLytitle.setVisibility(View.GONE);
		
		listView = (ListView) findViewById(R.id.lvFileList);
		mAdapter = new FingerAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(mOnItemClickListener);
		
		// One receiver handles all three actions. Each reply branch acts only while fingerrsq is
		// set, clears it, removes the pending timeout and then shows success or failure.
		mBroadCastRecv = new  BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	    		// The "delrsp" extra is split on ':'. The first field names the request type and
	    		// later fields carry the result.
	    		if (intent.getAction().equals(DELETE_DOORBELL_RESPONCE)){           
	    		    String result = intent.getStringExtra("delrsp");
	    			if(DEBUG)Log.i(TAG, "receive delrsp="+result);
	    			String[] sArray = result.split(":");
	    			// The progress dialog is cancelled for every reply, including ones ignored
	    			// because no request is pending.
	    			if(pBar != null)pBar.cancel();		    
	    			// For swifprsp, a second field of "2" means the doorbell rejected the change,
	    			// so the switch is restored from storage. Any other value applies setvalue.
	    			if(sArray[0].equals("swifprsp") && fingerrsq){
		    			fingerrsq = false;
		    			// Any answered request resets the doorbell's MANUAL_CHECK_OFFLINE to 0;
		    			// the send-failure path sets it to 5 instead.
		    			NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
	    			   String ulResult = sArray[1];
	    			   mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
	    			   if(ulResult.equals("2")){
	    		        toastShow(getString(R.string.string_setting_invalid_fail));
	    		        restoreFingerSwitch();
	    			   }else{
		    			// Persisting the new value keeps restoreFingerSwitch and
		    			// FingerAdapter.getView, which read DEFAULT_DOORBELL_FINGER, consistent
		    			// with the switch.
		    			if(setvalue !=0){
		    				mSlipUnlockPwd.setChecked(true);
		    				mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[doorIndex], 1);
		    			}else{
		    				mSlipUnlockPwd.setChecked(false);
		    				mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[doorIndex], 0);
		    			}
	    				mConfigurationService.commit();
		    		    toastShow(getString(R.string.string_setting_success));
	    			   }
	        		}else if((sArray[0].equals("delfp1rsp") || sArray[0].equals("delfparsp")) && fingerrsq){
	        		  fingerrsq = false;
	        		  mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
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
	        			   if(DEBUG)Log.i(TAG, "deleteindex="+deleteindex);
	        			   // deleteindex -1 comes from the clear-all dialog, so every entry is
	        			   // dropped. Otherwise one index is removed from each list.
	        			   if(deleteindex == -1){
	        				 if(sFingerid !=null)sFingerid.clear();
	        				 if(sFingername !=null)sFingername.clear();
	     					 if(sFingerroom !=null)sFingerroom.clear();
	        			   }else{
		    			     // The same index is removed from all three parallel lists so that id,
		    			     // name and room stay aligned; the size checks skip a list that is
		    			     // already shorter.
		    			     if(sFingerid !=null && sFingerid.size() > deleteindex)sFingerid.remove(deleteindex);
		    			     if(sFingername !=null && sFingername.size() > deleteindex)sFingername.remove(deleteindex);
		    			     if(sFingerroom !=null && sFingerroom.size() > deleteindex)sFingerroom.remove(deleteindex);
	        			   }
	                       // The lists are saved for this doorbell before the adapter refreshes,
	                       // so the stored copy matches what is shown.
	                       DoorbellScreenBranch.saveFingerid(doorIndex);
	        			   DoorbellScreenBranch.saveFingername(doorIndex);
	        			   DoorbellScreenBranch.saveFingerroom(doorIndex);
	        			   mAdapter.UpdateAdapterData();
	                       mAdapter.notifyDataSetChanged();
	    				   toastShow(getString(R.string.string_setting_success)); 
	        			  }		
	                  }
	    		    }else if(sArray[0].equals("sfprsp") && fingerrsq){
	    		      fingerrsq = false;
	    		      mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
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
	        	            if(sFingerid !=null){
	        	              sFingerid.add(String.valueOf(m_nUserID));
	        	              DoorbellScreenBranch.saveFingerid(doorIndex);
	        	            }
	        	            if(sFingername !=null){
	        	            	sFingername.add(m_nUserName);
	    	        	        DoorbellScreenBranch.saveFingername(doorIndex);
	        	            }
 					        if(sFingerroom !=null){
 					        	sFingerroom.add(m_nUserRoom);
							    DoorbellScreenBranch.saveFingerroom(doorIndex);
 					        }    				   
	                        mAdapter.notifyDataSetChanged();
	                        mAdapter.UpdateAdapterData();
	    				   toastShow(getString(R.string.string_setting_success)); 
	        			  }
	                  }	    			  
	    		    }else if(sArray[0].equals("swrmkyrsp") && fingerrsq){
	    		      fingerrsq = false;
	    		      mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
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
	        	            if(idpos >= 0 && sSwitch != null && sSwitch.size() > idpos){
	       	                  sSwitch.set(idpos, myswitch);
	       	                  DoorbellScreenBranch.saveSwitch(doorIndex);
	        	            }

	                        mAdapter.notifyDataSetChanged();
	    		            toastShow(getString(R.string.string_setting_success));
	        			  }
	                  }	    		       
	    		    }
	        	}else if(intent.getAction().equals(SEND_MSG_FAIL_RSP)){
	    		       if(pBar != null)pBar.cancel();
	    		       if(fingerrsq){
	    		         fingerrsq = false;
		        	     mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		        	     NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
		        	     NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
		        	     restoreFingerSwitch();
		    		     toastShow(getString(R.string.string_setting_timeout_fail));     		    		          
	    		       }
		        }else if(intent.getAction().equals(MQTT_MSG_RSP)){
		                String type = intent.getStringExtra("type");
		                if (type.length() > 0) {
		                	if(type.equals("swrmkyrsp") && fingerrsq){
			    			  if(pBar != null)pBar.cancel();
				    		  fingerrsq = false;
			        		  mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			        		  String msg = intent.getStringExtra("msg");
			        		  String from = intent.getStringExtra("from");
			        		  String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		                   	  if (msg.equals("ok") && from.equals(toid)) {
		                   		  if(idpos >= 0 && sSwitch != null && sSwitch.size() > idpos){
			       	                sSwitch.set(idpos, myswitch);
			       	                DoorbellScreenBranch.saveSwitch(doorIndex);
		                   		  }		                   		  
	                              mAdapter.notifyDataSetChanged();
		    		              toastShow(getString(R.string.string_setting_success));
		                        } else if (msg.equals("noclient")) {
		                    		toastShow(getString(R.string.string_setting_invalid_fail));
		                        } else if (msg.equals("neterror")) {
		                            toastShow(getString(R.string.direct_network_error));
		                        }		    		      
	    		    	}else if(type.equals("switchfprsp") && fingerrsq){
		    			  if(pBar != null)pBar.cancel();
			    		  fingerrsq = false;
		        		  mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		        		  String msg = intent.getStringExtra("msg");
		        		  String from = intent.getStringExtra("from");
		        		  String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
	                   	  // The switch is first reset to the stored value, so a failed reply
	                   	  // leaves it unchanged; on success it is then overwritten with setvalue
	                   	  // and persisted.
	                   	  restoreFingerSwitch();
	                   	  if (msg.equals("ok") && from.equals(toid)) {
				    			if(setvalue !=0){
				    				mSlipUnlockPwd.setChecked(true);
				    				mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[doorIndex], 1);
				    			}else{
				    				mSlipUnlockPwd.setChecked(false);
				    				mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[doorIndex], 0);
				    			}
			    				mConfigurationService.commit();
                              mAdapter.notifyDataSetChanged();
	    		              toastShow(getString(R.string.string_setting_success));
	                        } else if (msg.equals("noclient")) {
	                    		toastShow(getString(R.string.string_setting_invalid_fail));
	                        } 
	    		       }else if (type.equals("setfprsp") && fingerrsq){
			    			  if(pBar != null)pBar.cancel();
				    		  fingerrsq = false;
			        		  mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			        		  String msg = intent.getStringExtra("msg");
			        		  String from = intent.getStringExtra("from");
			        		  String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			                   if (msg.equals("ok") && from.equals(toid)) {
					        	            if(sFingerid !=null){
					        	              sFingerid.add(String.valueOf(m_nUserID));
					        	              DoorbellScreenBranch.saveFingerid(doorIndex);
					        	            }
					        	            if(sFingername !=null){
					        	            	sFingername.add(m_nUserName);
					    	        	        DoorbellScreenBranch.saveFingername(doorIndex);
					        	            }
			 					        if(sFingerroom !=null){
			 					        	sFingerroom.add(m_nUserRoom);
									        DoorbellScreenBranch.saveFingerroom(doorIndex);
			 					        }    				   
				                        mAdapter.notifyDataSetChanged();
					                    mAdapter.UpdateAdapterData();
				    		            toastShow(getString(R.string.string_setting_success));		                
				               } else if (msg.equals("noclient")) {
										toastShow(getString(R.string.string_setting_invalid_fail));
								} else if (msg.equals("neterror")) {
									toastShow(getString(R.string.direct_network_error));
								}
	    		        }else if ((type.equals("delfparsp") || type.equals("delfp1rsp")) && fingerrsq){
			    			  if(pBar != null)pBar.cancel();
				    		  fingerrsq = false;
			        		  mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			        		  String msg = intent.getStringExtra("msg");
			        		  String from = intent.getStringExtra("from");
			        		  String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			                  if (msg.equals("ok") && from.equals(toid)) {
			                	    if(DEBUG)Log.i(TAG, "deleteindex="+deleteindex);
						 			if (deleteindex == -1) {
										if (sFingerid != null)
											sFingerid.clear();
										if (sFingername != null)
											sFingername.clear();
										if (sFingerroom != null)
											sFingerroom.clear();
									} else {
										if (sFingerid != null && sFingerid.size() > deleteindex)
											sFingerid.remove(deleteindex);
										if (sFingername != null && sFingername.size() > deleteindex)
											sFingername.remove(deleteindex);
										if (sFingerroom != null&& sFingerroom.size() > deleteindex)
											sFingerroom.remove(deleteindex);
									}			                	
				      	           DoorbellScreenBranch.saveFingerid(doorIndex);
				      	           DoorbellScreenBranch.saveFingername(doorIndex);
				      	           DoorbellScreenBranch.saveFingerroom(doorIndex);
				      	           mAdapter.UpdateAdapterData();
				                   mAdapter.notifyDataSetChanged();
								   toastShow(getString(R.string.string_setting_success));
			               } else if (msg.equals("noclient")) {
									toastShow(getString(R.string.string_setting_invalid_fail));
							} else if (msg.equals("neterror")) {
								toastShow(getString(R.string.direct_network_error));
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
		// The initial fetch runs after the receiver is registered and the adapter is attached, so
		// its result refreshes a live list.
		fingerprintgetinfo();
		
	}
	/**
	 * Called by the SlipButton with its new state. Roles 0, 2 and 3 only get a toast; role 1
	 * records setvalue, sends the request and waits up to 15 s for the reply or timeout.
	 */
	@Override
	public void OnChanged(View v, boolean CheckState) {
		
		if(isadmin == 0){
			toastShow(getString(R.string.detect_role_first));
			return;
		}else if(isadmin == 2){
			toastShow(getString(R.string.user_no_permission));
			return;
		}else if(isadmin == 3){
			if(isRoomSwitchOn){
				toastShow(getString(R.string.user_no_permission));	
			}else{
				toastShow(getString(R.string.switch_tip));
			}
			return;
		}
		
		// Only the fingerprint switch sets setvalue; another view id would send the request with
		// the previous setvalue.
		switch (v.getId()) {

		case R.id.slp_fingerprint:
			if(CheckState){
				setvalue = 1;
			}else{
				setvalue = 0;
			}
			break;

		default:
			break;
		}
		// The transport follows the doorbell's MQTT flag: true publishes to the broker, false
		// sends through NativeService.
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		 if(rtn){
			setSwitchFingerprintByMqtt(CheckState);
		 }else{
			swithcFingerprint(CheckState);
		 }
	     pBar = new ProgressDialog(DoorbellScreenFinger.this);
		 pBar.setMessage(getString(R.string.text_please_wait));
		 pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 pBar.show();
	    
		 // Any earlier timeout is removed first so only one is pending. If no reply comes within
		 // 15000 ms, doCommonSettingTimeout ends the wait.
		 mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		 mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);	

	}
	/**
	 * Tapping the switch row requests the opposite of the switch's current state. For example, a
	 * checked switch gives setvalue 0 and an "off" request; the switch itself changes only when a
	 * success reply arrives.
	 */
	public void fingerprintswitchlayoutlistener(View target){
		
		if(isadmin == 0){
			toastShow(getString(R.string.detect_role_first));
			return;
		}else if(isadmin == 2){
			toastShow(getString(R.string.user_no_permission));
			return;
		}else if(isadmin == 3){
			if(isRoomSwitchOn){
				toastShow(getString(R.string.user_no_permission));	
			}else{
				toastShow(getString(R.string.switch_tip));
			}
			return;
		}
		
		if(mSlipUnlockPwd.isChecked()){
			setvalue = 0;
		}else{
			setvalue = 1;
		}
		boolean CheckState = (setvalue != 0)?true:false;
		
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		 if(rtn){
			setSwitchFingerprintByMqtt(CheckState);
		 }else{
			swithcFingerprint(CheckState);
		 }
	     pBar = new ProgressDialog(DoorbellScreenFinger.this);
		 pBar.setMessage(getString(R.string.text_please_wait));
		 pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 pBar.show();
	    
		 mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		 mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);	
		
	}
	/**
	 * Non-MQTT switch request. fingerrsq is set before sending so the reply handler accepts the
	 * answer. The action is "switchfp:1" or "switchfp:0".
	 */
	private void swithcFingerprint(boolean value){

		 fingerrsq = true;
		 String nativeid = mConfigurationService
		 .getString(NgnConfigurationEntry.IDENTITY_IMPI, 
				 NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		 String toid = mConfigurationService.getString(
				 NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		 String action = "switchfp:1";
		 if(!value){
			action = "switchfp:0";
		 }
		 NativeService.sendDoorBellAction(DoorbellScreenFinger.this,
		 nativeid, toid, action);
		 
	}
	/**
	 * Publishes "1" or "0" to "set/<doorbell id>/<own id>/switchfpreq" with QoS 0, not retained.
	 * Without a connected client nothing is sent and fingerrsq is left unchanged, so only the
	 * caller's timeout ends the wait.
	 */
	private void setSwitchFingerprintByMqtt(boolean value) {
		MqttAndroidClient mMqttclient = NativeService
				.getMqttAndroidClientInstace();
		if (mMqttclient != null && mMqttclient.isConnected()) {
			try {
				fingerrsq = true;
				String nativeid = mConfigurationService.getString(
						NgnConfigurationEntry.IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic = "set/" + toid + "/" + nativeid+ "/switchfpreq";
				// The main activity is cast to DoorbellMain to build the PublishCallBackHandler
				// that receives the publish result.
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				byte[] message = "1".getBytes();
				if (!value) {
					message = "0".getBytes();
                }
				mMqttclient.publish(topic, message, 0, false, null,
						new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Non-MQTT add request; value has the form "<id>#<name>#<room>", which the action sends as
	 * "setfp:3#front#adm".
	 */
	private void setFingerprintId(String value){

		 fingerrsq = true;
		 String nativeid = mConfigurationService
		 .getString(NgnConfigurationEntry.IDENTITY_IMPI, 
				 NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		 String toid = mConfigurationService.getString(
				 NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		 String action = "setfp:"+value;
		 NativeService.sendDoorBellAction(DoorbellScreenFinger.this,
		 nativeid, toid, action);
		 
	}
	/**
	 * Publishes the same "<id>#<name>#<room>" payload to the setfpreq topic, and is subject to the
	 * same connection rule as the other MQTT senders.
	 */
	private void setFingerprintIdByMqtt(String value) {
		MqttAndroidClient mMqttclient = NativeService
				.getMqttAndroidClientInstace();
		if (mMqttclient != null && mMqttclient.isConnected()) {
			try {
				fingerrsq = true;
				String nativeid = mConfigurationService.getString(
						NgnConfigurationEntry.IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic = "set/" + toid + "/" + nativeid+ "/setfpreq";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				byte[] message = value.getBytes();
				mMqttclient.publish(topic, message, 0, false, null,
						new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}
	
	//delete one user
	private void delete1Fingerprint(int fingerid){

		 fingerrsq = true;
		 String nativeid = mConfigurationService
		 .getString(NgnConfigurationEntry.IDENTITY_IMPI, 
				 NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		 String toid = mConfigurationService.getString(
				 NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		 // The action carries the id and room of the row being deleted, for example
		 // "delfp1rep:3#101"; m_nUserRoom was set from that row by deleteClickListener.
		 String action = "delfp1rep:"+String.valueOf(fingerid)+"#"+m_nUserRoom;
		 NativeService.sendDoorBellAction(DoorbellScreenFinger.this,
		 nativeid, toid, action);
		 
	}
	private void setdelete1FingerprintByMqtt(int fingerid) {
		MqttAndroidClient mMqttclient = NativeService
				.getMqttAndroidClientInstace();
		if (mMqttclient != null && mMqttclient.isConnected()) {
			try {
				fingerrsq = true;
				String nativeid = mConfigurationService.getString(
						NgnConfigurationEntry.IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex], "");
				// Payload "<id>#<room>" goes to the delfp1req topic, the same fields as the
				// non-MQTT delete.
				String topic = "set/" + toid + "/" + nativeid+ "/delfp1req";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				String value = String.valueOf(fingerid)+"#"+m_nUserRoom;
				byte[] message = value.getBytes();
				mMqttclient.publish(topic, message, 0, false, null,
						new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clear-all request. The room comes from the role: "adm" for role 1, the stored room for role
	 * 3. Other roles keep the previous m_nUserRoom.
	 */
	private void clearFingerprint(){

		 fingerrsq = true;
		 if(isadmin == 1){
			 m_nUserRoom = "adm";
		 }else if(isadmin == 3){
			 m_nUserRoom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
		 }		
		 String nativeid = mConfigurationService
		 .getString(NgnConfigurationEntry.IDENTITY_IMPI, 
				 NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		 String toid = mConfigurationService.getString(
				 NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		 // With role 1 this sends "delfparep:all#adm".
		 String action = "delfparep:all"+"#"+m_nUserRoom;
		 NativeService.sendDoorBellAction(DoorbellScreenFinger.this,
		 nativeid, toid, action);		
		
	}
	/**
	 * The MQTT variant resolves the room the same way and publishes "all#<room>" to the delfpareq
	 * topic.
	 */
	private void setclearFingerprintByMqtt() {
		MqttAndroidClient mMqttclient = NativeService
				.getMqttAndroidClientInstace();
		if (mMqttclient != null && mMqttclient.isConnected()) {
			try {
				fingerrsq = true;
				String nativeid = mConfigurationService.getString(
						NgnConfigurationEntry.IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic = "set/" + toid + "/" + nativeid+ "/delfpareq";
				DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
				if(isadmin == 1){
					 m_nUserRoom = "adm";
				 }else if(isadmin == 3){
					 m_nUserRoom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
				}
				String value = "all"+"#"+m_nUserRoom;
				byte[] message = value.getBytes();
				mMqttclient.publish(topic, message, 0, false, null,
						new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the enrolled fingerprints from the registration server. It needs network and
	 * registration, shows progress, and POSTs the doorbell id and room as query parameters to port
	 * 8080; the reply replaces all three lists.
	 */
	public void fingerprintgetinfo() {
		if (!networkConnectedPrompt() || !registeredPrompt())
			return;
		 pBar = new ProgressDialog(DoorbellScreenFinger.this);
		 pBar.setMessage(getString(R.string.text_please_wait));
		 pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 pBar.show();
		 RequestParams params = new RequestParams();
		 String toid = mConfigurationService.getString(
				 NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		 // Role 1 queries room "adm" and role 3 its own stored room. Other roles send whatever
		 // m_nUserRoom holds, initially "adm".
		 if(isadmin == 1){
			 m_nUserRoom = "adm";
		 }else if(isadmin == 3){
			 m_nUserRoom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
		 }
		 params.addQueryStringParameter("device", toid);
		 params.addQueryStringParameter("room", m_nUserRoom);
		 HttpUtils http = new HttpUtils();
		 http.send(HttpRequest.HttpMethod.POST,"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/unlock/fingerinfo.jsp",
				 params,new RequestCallBack<String>() {
					 @Override
					 public void onSuccess(ResponseInfo<String> responseInfo) {
						 if(pBar != null)pBar.cancel();	
						 if(DEBUG) Log.i(TAG, "get finger info success:" + responseInfo.result);
						 if(responseInfo.result !=null && !responseInfo.result.equals("")){
							 //has info
							 String[] sArray = responseInfo.result.split("@");
							 if(sFingerid !=null)sFingerid.clear();
							 if(sFingername !=null)sFingername.clear();
	     					 if(sFingerroom !=null)sFingerroom.clear();
							 if(sArray != null){
							   for(int i=0;i<sArray.length; i++){
								  if(sArray[i] != null && sArray[i].length() > 0){
									 String[] sArraysub = sArray[i].split(":");
									 // A record without exactly three fields is skipped, so the
									 // three lists always grow together.
									 if(sArraysub != null && sArraysub.length == 3){
										 sFingerroom.add(sArraysub[0]);
										 sFingerid.add(sArraysub[1]);
										 sFingername.add(sArraysub[2]);
									 }
								  }
							   }
							 }
					      }else{
							 // An empty or null reply means no fingerprints, so the lists are
							 // cleared.
							 if(sFingerid !=null)sFingerid.clear();
							 if(sFingername !=null)sFingername.clear();
	     					 if(sFingerroom !=null)sFingerroom.clear();
						  }
						  // The lists are saved and the adapter is refreshed in both branches, so
						  // storage and the screen follow the server's reply.
						  DoorbellScreenBranch.saveFingerid(doorIndex);
     				 	  DoorbellScreenBranch.saveFingername(doorIndex);
     				 	  DoorbellScreenBranch.saveFingerroom(doorIndex);
     				 	  mAdapter.UpdateAdapterData();
     				 	  mAdapter.notifyDataSetChanged();
					}
					 @Override
					 public void onFailure(HttpException error, String msg) {
					 if(pBar != null)pBar.cancel();	 
					 if(DEBUG) Log.i(TAG, "get face info failure");
					}
					 });
	}
	
	/**
	 * Clear-all is allowed for role 1, and for role 3 only while its room's fingerprint flag is
	 * on.
	 */
	public void fingerprintclearlayoutlistener(View target){
		if (!networkConnectedPrompt() || !registeredPrompt())
			return;
		if(isadmin == 0){
			toastShow(getString(R.string.detect_role_first));
			return;
		}else if(isadmin == 2){
			toastShow(getString(R.string.user_no_permission));
			return;
		}else if(isadmin == 3){
			if(!isRoomSwitchOn){
			  toastShow(getString(R.string.switch_tip));
			  return;
			}
		}
        showClearDia();
				
	}
	/**
	 * Confirmation dialog for clear-all. OK sets deleteindex to -1 before sending, so the reply
	 * clears every list entry.
	 */
	private void showClearDia(){
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
        builder.setTitle(getResources().getString(R.string.fingerprint_clear_all));
        builder.setMessage(getResources().getString(R.string.delete_all_tip));
        builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					     pBar = new ProgressDialog(DoorbellScreenFinger.this);
						 pBar.setMessage(getString(R.string.fingerprint_clear_all));
						 pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						 pBar.show();
						 deleteindex = -1;
						 boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
						 if(rtn){
							 setclearFingerprintByMqtt();
						 }else{
						     clearFingerprint();
						 }
						 mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						 mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);	
					}
				});
        builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
		 });
        builder.create().show();		
	}
	/**
	 * Add flow: role checks, then a name dialog. Its OK button validates the name, picks the
	 * lowest free id, saves the pending values and sends the add request.
	 */
	public void fingerprintaddlayoutlistener(View target){
		if (!networkConnectedPrompt() || !registeredPrompt()){
			return;
		}
		if(isadmin == 0){
			toastShow(getString(R.string.detect_role_first));
			return;
		}else if(isadmin == 2){
			toastShow(getString(R.string.user_no_permission));
			return;
		}else if(isadmin == 3){
			if(!isRoomSwitchOn){
			  toastShow(getString(R.string.switch_tip));
			  return;
			  }
		}
		final Dialog dialog = new Dialog(this,R.style.Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dlg_device_fingername);
		dialog.show();
		TextView mDlgTitle = (TextView) dialog.findViewById(R.id.dlg_title);
		mDlgTitle.setText(getResources().getString(R.string.add_user_name));
		TextView mDlgOK = (TextView) dialog.findViewById(R.id.dlg_ok);
		mEtName = (EditText) dialog.findViewById(R.id.editText);
		mEtName.setText("");
		mDlgOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
				String changename = mEtName.getText().toString().trim();
				// The trimmed name must have 1 to 10 characters.
				if(changename.length() <= 0 || changename.length() > 10){
					 showErrorTip(getResources().getString(R.string.add_user_error), getResources().getString(R.string.finger_name_tip));
					 return;
				}
                // These characters are refused because the requests and the server reply use '#',
                // ':' and '@' as field separators; a name containing one would split into extra
                // fields.
                if(isContainsspecialchars(changename)){
					showErrorTip(getResources().getString(R.string.add_user_error),getResources().getString(R.string.text_special_char_tip));
                	return;
                }
				if(isFingernameExist(changename)){
				    showErrorTip(getResources().getString(R.string.add_user_error),getResources().getString(R.string.name_exist));
					return;
				}
				// Ids are chosen as the lowest unused number. For example, existing ids {1,2,4}
				// give 3, and a full set 1..500 gives 501, which the next check rejects.
				int myid = getFingerid();
				if(getFingerid() > 500){
				    showErrorTip(getResources().getString(R.string.add_user_error),getResources().getString(R.string.finger_full));
					return;
				}

				if(isadmin == 1){
					m_nUserRoom = "adm";
				}else if(isadmin == 3){
					// Role 3 is refused once sFingerid already holds eight or more entries.
					if(sFingerid != null && sFingerid.size() >= 8){
						showErrorTip(getResources().getString(R.string.add_user_error),getResources().getString(R.string.finger_room_full));
						return;
					}
					m_nUserRoom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
				}

				// These pending values are what the add reply appends to the lists, so they must
				// be set before the request is sent.
				m_nUserName = changename;
				m_nUserID = myid;
				pBar = new ProgressDialog(DoorbellScreenFinger.this);
				pBar.setMessage(getString(R.string.text_please_wait));
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show();
				boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
				if(rtn){
				   // Payload example for role 1 with a free id of 3: "3#front#adm".
				   setFingerprintIdByMqtt(String.valueOf(m_nUserID)+"#"+m_nUserName+"#"+m_nUserRoom);
				}else{
					setFingerprintId(String.valueOf(m_nUserID)+"#"+m_nUserName+"#"+m_nUserRoom);
				}
				mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
             }
		});
	}
	/**
	 * Shows a one-button dialog with the given title and message; used for add validation errors.
	 */
	private void showErrorTip(String title,String content){
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
		builder.setMessage(content);
		builder.setTitle(title);
		builder.setPositiveButton(getResources().getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();		
	}
	/**
	 * Case-sensitive exact match against every enrolled name; an empty or null list means no
	 * match.
	 */
	private boolean isFingernameExist(String value) {
		boolean rst = false;
		if(sFingername == null || sFingername.size() <= 0){
			return rst;
		}
		for(int j = 0; j< sFingername.size(); j++){
			String strname = sFingername.get(j);
			if(strname.equals(value)) return true;
		}
		return rst;
	}
	/**
	 * Returns true if any field-separator character used in the request and reply formats appears
	 * in the value.
	 */
	private boolean isContainsspecialchars(String value){
			  return	(
					          value.contains("#")
					     || value.contains(":")
					     || value.contains("@")
					     || value.contains(".")
					     || value.contains(",")
					     || value.contains("&")
					     || value.contains("?")
				      	);		
	}
	/**
	 * Counts up from 1 and returns the first id not already in sFingerid. The loop makes at most
	 * 500 checks, so the result is never above 501.
	 */
	private int getFingerid(){
		int tempid = 1;
		if(sFingerid == null || sFingerid.size() <= 0){
			return tempid;
		}
		for(int j = 0; j< 500;j++){
			String strid = String.valueOf(tempid);
			if(!isFingeridExist(strid)){
				return tempid;
			}else{
				tempid++;
			}
		}
		return tempid;
	}
	/**
	 * Compares ids as strings, so an entry "01" does not match "1".
	 */
	private boolean isFingeridExist(String value) {
		boolean rst = false;
		if(sFingerid == null || sFingerid.size() <= 0){
			return rst;
		}
		for(int j = 0; j< sFingerid.size(); j++){
			String strname = sFingerid.get(j);
			if(strname.equals(value)) return true;
		}
		return rst;
	}
	

	/**
	 * Runs 15 s after the last request if no reply has cleared the timer. Clearing fingerrsq makes
	 * a later reply be ignored, and the switch returns to its stored value.
	 */
	private void doCommonSettingTimeout() {
		fingerrsq = false;
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		restoreFingerSwitch();
		toastShow(getString(R.string.string_setting_timeout_fail));
	}

	/**
	 * Resets the switch to the stored DEFAULT_DOORBELL_FINGER value, where only 0 means off. Role
	 * 3 is skipped because its switch follows the room flag set in onCreate.
	 */
	private void restoreFingerSwitch() {
		if (isadmin != 3) {
			mSlipUnlockPwd.setChecked(mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[doorIndex], 2) != 0);
		}
	}

	/**
	 * Created on the thread that builds the activity, so the timeout runs on the UI thread and can
	 * touch views and the dialog.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COMMON_SETTING_TIMEOUT: {
				doCommonSettingTimeout();
			}
				break;
			}
		};
	};
	/**
	 * Toggles the rule tip panel on each tap.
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
	private void showDeleteTip(){
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
		builder.setMessage(getResources().getString(R.string.fingerprint_delete_tip));
		builder.setTitle(getResources().getString(R.string.fingerprint_delete));
		builder.setPositiveButton(getResources().getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				pBar = new ProgressDialog(DoorbellScreenFinger.this);
				pBar.setMessage(getString(R.string.string_changing_wait));
				pBar.setCancelable(false);
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.text_cancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * For role 3 each row is one fingerprint. For other roles all rooms from sRoom come first,
	 * followed by all fingerprints from sFingerroom. The adapter reads the shared static lists
	 * directly, so callers must run UpdateAdapterData and notifyDataSetChanged after changing
	 * them.
	 */
	public class FingerAdapter extends BaseAdapter {
		public FingerAdapter(Context context) {
			mContext = context;
			UpdateAdapterData();
		}
		/**
		 * Only changes visibility and copies no data. Role 3 shows the list when any fingerprint
		 * exists; other roles show it when there are fingerprints or rooms. The room and switch
		 * header columns are removed for role 3.
		 */
		public void UpdateAdapterData() {
			
			boolean mSize = false;
			if(isadmin == 3){
				if(sFingerroom != null && sFingerroom.size() > 0){
					mSize = true;
				}
			}else{
				if(sFingerroom != null && sFingerroom.size() > 0){
					mSize = true;
				}else if(sRoom != null && sRoom.size() > 0){
					mSize = true;
				}
			}
			if (mSize) {
				listView.setVisibility(View.VISIBLE);
				mln1.setVisibility(View.VISIBLE);
				mln2.setVisibility(View.VISIBLE);
				mLytitle.setVisibility(View.VISIBLE);
				if(isadmin == 3){
					mtvSwitch.setVisibility(View.INVISIBLE);
					mtvRoom.setVisibility(View.GONE);
				}else{
					mtvSwitch.setVisibility(View.VISIBLE);
					mtvRoom.setVisibility(View.VISIBLE);
				}
			} else {
				listView.setVisibility(View.GONE);
				mln1.setVisibility(View.GONE);
				mln2.setVisibility(View.GONE);
				mLytitle.setVisibility(View.GONE);
			}
		}
		/**
		 * For roles other than 3, the count is rooms plus fingerprints; for example, 2 rooms and 3
		 * fingerprints give 5 rows.
		 */
		@Override
		public int getCount() {
			int count = 0;
			if (isadmin != 3) {
				int count1 = 0;
				count = 0;
				if (sRoom != null) {
					count1 = sRoom.size();
				}
				if (sFingerroom != null) {
					count = sFingerroom.size();
				}
				count += count1;
			} else {
				if (sFingerroom == null)
					count = 0;
				else
					count = sFingerroom.size();
			}
			return count;
		}
		/**
		 * Maps positions as getView does: with 2 rooms, position 1 returns sRoom[1] and position 3
		 * returns sFingerroom[1].
		 */
		@Override
		public Object getItem(int position) {
			Object o = null;
			if (isadmin != 3) {
				if (sRoom == null && sFingerroom == null)
					return o;
				int mRoomsize = 0;
				if (sRoom != null) {
					mRoomsize = sRoom.size();
				}
				if (sRoom != null && position < mRoomsize) {
					o = sRoom.get(position);
				} else if (sFingerroom != null && position >= mRoomsize) {
					o = sFingerroom.get(position - mRoomsize);
				}
			} else {
				if (sFingerroom != null)
					o = sFingerroom.get(position);
			}
			return o;
		}
		/**
		 * Always 0; rows are identified by the position tags set in getView instead.
		 */
		@Override
		public long getItemId(int position) {
			return 0;	
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The layout depends on the role. The role is fixed after onCreate, so recycled views
			// always match the holder type.
			if (convertView == null) {
				if (isadmin == 3) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.finger_room_item_adapter, null);
				} else {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.finger_item_adapter, null);
				}
				mHodler = new ViewHolder1(convertView);
				convertView.setTag(mHodler);
			} else {
				mHodler = (ViewHolder1) convertView.getTag();
			}
			// For role 3, the position indexes the fingerprint lists directly, and the delete
			// icon's tag is that index.
			if (isadmin == 3) {
				if (sFingername != null){
					mHodler.iv.setText(sFingername.get(position));
				}
				mHodler.imgdel.setTag(position);
				mHodler.imgdel.setOnClickListener(deleteClickListener);
			} else {
				int mRoomsize = 0;
				if (sRoom != null){
					 mRoomsize = sRoom.size();
				}
				// Room rows show the room name and a switch icon instead of a delete icon.
				if (sRoom != null && position < mRoomsize) {
					mHodler.tv.setText(sRoom.get(position));
					mHodler.iv.setText("");
					mHodler.imgdel.setVisibility(View.INVISIBLE);
					mHodler.imgswitch.setVisibility(View.VISIBLE);
				    // When fingerprint unlocking is off for the doorbell, every room shows off
				    // whatever its own flag says.
				    int rstkey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[doorIndex], 2);
				    if(rstkey == 0){				    	
				    	mHodler.imgswitch.setImageResource(R.drawable.images_off);
				    }else{
					 if(sSwitch != null && position < sSwitch.size()){
						 String strSwitch = sSwitch.get(position);
						 // The second character of the room's switch string is the flag: "0" shows
						 // off, "1" shows on. Any other value, or a string shorter than six
						 // characters, hides the icon.
						 if(strSwitch.length() >= 6){
							 String mFinger = strSwitch.substring(1, 2);
							 if(mFinger.equals("0")){
								 mHodler.imgswitch.setImageResource(R.drawable.images_off);
							 }
							 else if(mFinger.equals("1")){
								 mHodler.imgswitch.setImageResource(R.drawable.images_on);
							 }
							 else{
								 mHodler.imgswitch.setVisibility(View.INVISIBLE);  
							 }
						 }else{
							 mHodler.imgswitch.setVisibility(View.INVISIBLE);   
						} 
					 }else{
					     mHodler.imgswitch.setImageResource(R.drawable.images_off);	 
					 }
				    }
				    // The tag is the room index that switchClickListener uses as idpos.
				    mHodler.imgswitch.setTag(position);
				    mHodler.imgswitch.setOnClickListener(switchClickListener);
				} else if (sFingerroom != null && position >= mRoomsize && sFingerroom.size() > (position - mRoomsize)) {
					// The admin room "adm" is shown with an empty room column.
					if(sFingerroom.get(position-mRoomsize).equals("adm")){
						mHodler.tv.setText("");
					}else{
					    mHodler.tv.setText(sFingerroom.get(position- mRoomsize));
					}
					if (sFingername != null && sFingername.size() > (position - mRoomsize))
						mHodler.iv.setText(sFingername.get(position- mRoomsize));
					mHodler.imgswitch.setVisibility(View.INVISIBLE);
					mHodler.imgdel.setVisibility(View.VISIBLE);
					mHodler.imgdel.setTag(position - mRoomsize);
					mHodler.imgdel.setOnClickListener(deleteClickListener);
				}
			}

			return convertView;
		}

		Context mContext;
		public ViewHolder1 mHodler;

		/**
		 * Records the tapped entry's room, id and list index, then asks for confirmation. An empty
		 * stored id aborts without a dialog.
		 */
		private View.OnClickListener deleteClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!networkConnectedPrompt() || !registeredPrompt()){
					return;
				}
					int i = (Integer) v.getTag();
					if(DEBUG) Log.i(TAG, "onClick i="+i);
					m_nUserRoom = sFingerroom.get(i);
					String struserid = sFingerid.get(i);
					if(struserid == null || struserid.length() <= 0){
					   return;
					}					
					// Integer.parseInt throws if the stored id is not numeric.
					m_nUserID = Integer.parseInt(struserid);
					deleteindex = i;
					showDeleteDia();
			}
		};
		/**
		 * Room-flag tap. Roles 0 and 2 are refused; otherwise the tagged room index becomes idpos,
		 * and showSwitchDia runs only if sSwitch has that index.
		 */
		private View.OnClickListener switchClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!networkConnectedPrompt() || !registeredPrompt()){
					return;
				}
				if(isadmin == 0){
					toastShow(getString(R.string.detect_role_first));
					return;
				}else if(isadmin == 2){
					toastShow(getString(R.string.user_no_permission));
					return;
				}
					int i = (Integer) v.getTag();
					if(DEBUG) Log.i(TAG, "onClick i="+i);
					idpos = i;
					if(idpos >= 0 && sSwitch != null && sSwitch.size() > idpos)showSwitchDia(idpos);
			}
		};
		/**
		 * Role checks match the add and clear flows. On OK, the id is re-read from sFingerid at
		 * deleteindex, and the request is sent with a 15 s timeout.
		 */
		private void showDeleteDia(){
			if(isadmin == 0){
				toastShow(getString(R.string.detect_role_first));
				return;
			}else if(isadmin == 2){
				toastShow(getString(R.string.user_no_permission));
				return;
			}else if(isadmin == 3){
				if(!isRoomSwitchOn){
				  toastShow(getString(R.string.switch_tip));
				  return;
				  }
			}
			CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenFinger.this);
			builder.setMessage(getResources().getString(R.string.fingerprint_delete_tip));
			builder.setTitle(getResources().getString(R.string.fingerprint_delete));
			builder.setPositiveButton(getResources().getString(R.string.text_ok),
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(sFingerid !=null && sFingerid.size() > 0){
					  m_nUserID = Integer.parseInt(sFingerid.get(deleteindex));
					  pBar = new ProgressDialog(DoorbellScreenFinger.this);
					  pBar.setMessage(getString(R.string.text_please_wait));
					  pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					  pBar.show();
					  boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					  if(rtn){
						 setdelete1FingerprintByMqtt(m_nUserID);
					  }else{
					 	 delete1Fingerprint(m_nUserID);
					  }
				     mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				     mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);	
						 
				   }
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.text_cancel),
					new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();	
		}
		
		public ListView ringView;
		public int index;
		public int mytype;
		public boolean firstItemState = true;
		/**
		 * Sends immediately, without a confirmation dialog. It flips the second character of the
		 * room's switch string and sends "<room>#<switch>". For example, "100110" splits into "1",
		 * flag "0" and "0110", giving "110110".
		 */
		private void showSwitchDia(int index){
				if(sRoom != null && sRoom.size() > idpos)myroom = sRoom.get(idpos);				
				if(sSwitch != null && sSwitch.size() > idpos){
					myswitch = sSwitch.get(idpos);
					if(DEBUG) Log.i(TAG, "aa myroom="+myroom+"myswitch="+myswitch+"idpos="+idpos);
					 // toggle the fingerprint flag (second character) of the room switch string
					 if(myswitch.length() >= 6){
		                  String mFinger = myswitch.substring(1, 2);
		                  String stra = myswitch.substring(0,1);
		                  String strb = myswitch.substring(2, 6);
		                  if(mFinger.equals("0")){	                	  
		                      myswitch = stra+"1"+strb;
		                  }else{
		                	  myswitch = stra+"0"+strb;
		                  }
					 }
				}
				if(DEBUG) Log.i(TAG, "bb myroom="+myroom+"myswitch="+myswitch);
				// An empty room name sends nothing and starts no progress dialog or timeout.
				if(myroom.length() == 0) return;
				// Only switch strings of five or more characters are sent.
				if(myswitch.length() >= 5){			
			     String value = myroom+"#"+myswitch;
			     boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
			      if(rtn){
				     setSwitchRoomKeyByMqtt(value);
			      }else{
		            switchRoomKey(value);
			      }
	              pBar = new ProgressDialog(DoorbellScreenFinger.this);
		          pBar.setMessage(getString(R.string.text_please_wait));
		          pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		          pBar.show();
		          mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		          mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);				
				}
				
		}
		/**
		 * Non-MQTT room-flag request, for example "swrmkyrep:101#110110".
		 */
		private void switchRoomKey(String value){

			 fingerrsq = true;
			 String nativeid = mConfigurationService
			 .getString(NgnConfigurationEntry.IDENTITY_IMPI, 
					 NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			 String toid = mConfigurationService.getString(
					 NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			 String action = "swrmkyrep:"+value;
			 NativeService.sendDoorBellAction(DoorbellScreenFinger.this,
			 nativeid, toid, action);
			 
		}
		/**
		 * Publishes "<room>#<switch>" to the swrmkyreq topic; without a connected client nothing
		 * is sent.
		 */
		private void setSwitchRoomKeyByMqtt(String value) {
			MqttAndroidClient mMqttclient = NativeService
					.getMqttAndroidClientInstace();
			if (mMqttclient != null && mMqttclient.isConnected()) {
				try {
					fingerrsq = true;
					String nativeid = mConfigurationService.getString(
							NgnConfigurationEntry.IDENTITY_IMPI,
							NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
					String toid = mConfigurationService.getString(DEFAULT_DOORBELL_ID[doorIndex], "");
					String topic = "set/" + toid + "/" + nativeid+ "/swrmkyreq";
					DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
					byte[] message = value.getBytes();
					mMqttclient.publish(topic, message, 0, false, null,
							new PublishCallBackHandler(activity));
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
		

		/**
		 * The role 3 layout binds only the name text and the delete icon. tv and imgswitch stay
		 * null, and the role 3 code in getView never touches them.
		 */
		public class ViewHolder1 {
			TextView iv;
			TextView tv;
			ImageView imgswitch;
			ImageView imgdel;// delete
			public ViewHolder1(View v) {
				if (isadmin == 3) {
					iv = (TextView) v.findViewById(R.id.tv_fingerid);
					imgdel = (ImageView) v.findViewById(R.id.img_del);
				} else {
					tv = (TextView) v.findViewById(R.id.tv_fingerroom);
					iv = (TextView) v.findViewById(R.id.tv_fingerid);
					imgswitch = (ImageView) v.findViewById(R.id.img_switch);
					imgdel = (ImageView) v.findViewById(R.id.img_del);
				}
			}
		}
	}

	/**
	 * Removing the timeout first keeps doCommonSettingTimeout from running on a destroyed screen.
	 * Unregistering stops replies from reaching its views.
	 */
	@Override
	protected void onDestroy() {
	    	if(DEBUG){
	    		Log.i(TAG, "onDestroy ++++");
	    	}      
	    	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
	    	if(mBroadCastRecv != null)
	    	{
	    	   unregisterReceiver(mBroadCastRecv);
	    	   mBroadCastRecv = null;
	    	}
	        super.onDestroy();
		}
	
	/**
	 * The toast is built with the application context because the static reference outlives this
	 * activity.
	 */
	private void toastShow(String mtoast) {
		if (mToast == null) {
			mToast = Toast.makeText(getApplicationContext(), mtoast,
					Toast.LENGTH_SHORT);
		} else {
			mToast.setText(mtoast);
		}
		mToast.show();
	}


    public void backbuttonlistener(View target){
    	onScreenBack();
    }
    public void backtextlayoutlistener(View target){
    	onScreenBack();
    }
	/**
	 * Both back listeners end here and delegate to BaseScreen.back.
	 */
	private void onScreenBack() {
        super.back();
	}
	
	/**
	 * Returns false and shows a toast when Tools reports no network.
	 */
	public boolean networkConnectedPrompt()
	{
		boolean z = true;
		if(!Tools.isNetworkAvailable(this))
		{
			toastShow(getString(R.string.string_toast_no_network));
			z = false;
		}
		return z;
	}
	
	/**
	 * In MQTT mode the doorbell counts as reachable only while the client is connected. A missing,
	 * disconnected or closed client starts a new connection, shows a connecting prompt and returns
	 * false. In SIP mode the SIP registration state decides.
	 */
	public boolean registeredPrompt(){
		boolean z = false;
		boolean isconnnected = true;
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if(rtn){
			MqttAndroidClient mMqttclient = NativeService
					.getMqttAndroidClientInstace();
			// A client that exists but is neither connected, disconnected nor closed skips the
			// reconnect and falls through to the "not registered" toast.
			if (mMqttclient == null || (mMqttclient != null && !mMqttclient.isConnected())){
				isconnnected = false;
				if(mMqttclient == null || (mMqttclient != null && (mMqttclient.isDisconnected() || mMqttclient.isClosed()))){
	        	    if(DEBUG) Log.e(TAG, "registeredPrompt mqtt");
					NativeService.strartConnectMqttServer();
					toastShow(getString(R.string.incall_connect_prompt));					
				    return z;
				}
			}
		}else{
			isconnnected = DoorbellEigine.getInstance().getSipService()
					.isRegistered();
		}
		if (!isconnnected) {
			toastShow(getString(R.string.string_toast_no_register));			
		} else {
			z = true;
		}
		return z;
		
	}	
}
