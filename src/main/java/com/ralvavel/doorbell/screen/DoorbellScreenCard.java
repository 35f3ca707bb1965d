/*
 * Manages the access cards registered on one selected doorbell. The screen lists the cards and the
 * per-room switch rows, and lets a permitted user turn card unlocking on or off, add a card,
 * delete one card or all cards, and flip a room's card flag. Each change goes to the doorbell
 * either as an MQTT publish on a "set/<doorbell>/<self>/<op>req" topic or through
 * NativeService.sendDoorBellAction, depending on the doorbell's MQTT setting. Sending a request
 * sets cardrsq, shows a spinner and starts a 15 s timeout on mHandler. Replies come back as
 * broadcasts; the receiver acts only while cardrsq is set, then updates the shared static lists in
 * NgnConfigurationEntry, saves them through DoorbellScreenBranch and refreshes the adapter. On
 * open, cardgetinfo loads the card list over HTTP and replaces those lists.
 */
package com.ralvavel.doorbell.screen;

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
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Receives SlipButton toggles through OnChangedListener. Almost all state lives in fields that
 * connect an outgoing request to its later broadcast reply, so only one request should be pending
 * at a time.
 */
public class DoorbellScreenCard extends BaseScreen implements OnChangedListener{
	private static final String TAG = DoorbellScreenCard.class.getCanonicalName();
	/**
	 * Action of a broadcast received when sending a doorbell message failed. The receiver treats
	 * it like a failed request and also marks the doorbell offline.
	 */
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	/**
	 * Action of MQTT reply broadcasts. Their extras "type", "msg" and "from" give the operation,
	 * the result and the sender id.
	 */
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	public static final int MSG_UPDATE_VERSION = 1;
	/**
	 * The "what" code posted 15000 ms after each request; handleMessage sends it to
	 * doCommonSettingTimeout.
	 */
	public static final int MSG_COMMON_SETTING_TIMEOUT = 3;	
	/**
	 * Action of replies on the non-MQTT path. The "delrsp" extra is a colon-separated string whose
	 * first field names the kind of reply.
	 */
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	
	/**
	 * Both services are read once, when the instance is constructed, from the engine that
	 * BaseScreen exposes.
	 */
	private final INgnConfigurationService mConfigurationService = getEngine().getConfigurationService();
	private final INgnSipService mSipService = getEngine().getSipService();
	
	private ListView listView;
	private SlipButton mSlipUnlockPwd;
	private LinearLayout mLyRuleTip,mRule;
	private TextView mTvRule;
	private CardAdapter mAdapter;
	public ProgressDialog pBar;;
	private int mindex=-1;
	private Handler handler=new Handler();
	/**
	 * Index of the doorbell this screen edits. It picks the entry from every per-doorbell array,
	 * such as DEFAULT_DOORBELL_ID[doorIndex], so it must be set before any of them is read.
	 */
	private int doorIndex=-1;
	/**
	 * True while the rule tip panel is hidden; rulelayoutlistener flips it.
	 */
	private boolean Rulehiddlen=true;
	/**
	 * For room users (role 3), whether their own room's card flag is on. Add, clear and single
	 * delete are refused while it is false.
	 */
	private boolean isRoomSwitchOn=false;
	/**
	 * idpos is the room row of a pending switch toggle. deleteindex is the card-list index of a
	 * pending delete, and -1 means delete all.
	 */
	private int idpos=0,deleteindex=0;
	private BroadcastReceiver mBroadCastRecv;
	private RelativeLayout mLytitle;
	private TextView mtvSwitch,mtvRoom;
	private View mln1,mln2;
	/**
	 * Clicking a row does nothing; rows act only through their delete and switch icons.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener =new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	};
	/**
	 * The card-unlock value last requested, 1 for on and 0 for off. The success handlers read it
	 * to decide what to store, so it must be set before the request is sent.
	 */
	private int setvalue=0;
	/**
	 * Static, so one Toast is shared by every instance of this screen; toastShow changes its text
	 * instead of creating a new one.
	 */
	private static Toast mToast=null;
	/**
	 * Card being added or deleted. The success handlers append these values to the card lists.
	 * "adm" is the room value the code uses for admin-owned cards.
	 */
	private String m_nUserID=" ",m_nUserName,m_nUserRoom="adm" ;
	private EditText mEtName;
	/**
	 * Role read from DEFAULT_DOORBELL_ROLE. The code treats 0 as role not detected yet, 2 as no
	 * permission, 3 as a room user limited to its own room, and any other value, as 1, as full
	 * access.
	 */
	private int isadmin;
	/**
	 * Set when a request is sent and cleared by its reply, by a send failure or by the timeout.
	 * Because the receiver ignores replies while it is false, a reply arriving after the timeout
	 * has no effect.
	 */
	private boolean cardrsq=false;
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity, the main thread, where UI calls in doCommonSettingTimeout are allowed.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){				
				case MSG_COMMON_SETTING_TIMEOUT:
					doCommonSettingTimeout();
					break;
				default:
					break;
			
			}
		}
	
	};
	private int selectbell=0;
	private String model;
	/**
	 * Room id and toggled switch string of the pending room-switch request. On success, myswitch
	 * is written into sSwitch at idpos.
	 */
	String myroom="",myswitch="";

	public DoorbellScreenCard() {
		super(BaseScreen.SCREEN_TYPE.DOORBELL_CARD, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_card);
		// The "flag" extra holds the doorbell index as decimal text; if it is missing or empty,
		// the default PHONE_SECLECT_DOORBELL is used.
		String strindex=getIntent().getStringExtra("flag");
		
		if((strindex != null)&&(strindex.length()>0)){
		     doorIndex=Integer.valueOf(strindex);
		}else{
		     doorIndex = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
		}
		
		mRule=(LinearLayout)findViewById(R.id.ly_rule);
		mLyRuleTip=(LinearLayout)findViewById(R.id.ly_ruletip);
		mLyRuleTip.setVisibility(View.GONE);
		Rulehiddlen=true;
		mLytitle=(RelativeLayout)findViewById(R.id.ly_title);
		// The role is read before the slip button is set up, because the room-user branch below
		// decides the switch state from it.
		isadmin=mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex],0);
		mSlipUnlockPwd= (SlipButton)findViewById(R.id.slp_card);
		mSlipUnlockPwd.SetOnChangedListener(this);
		// A missing entry gives 2, so any nonzero value, the default included, starts the switch
		// checked.
		int rst=mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[doorIndex],2);
		if(rst !=0){
			mSlipUnlockPwd.setChecked(true);
			isRoomSwitchOn=true;
			// For a room user, the stored doorbell setting is overridden by the user's own room
			// entry. The room id must be three characters and must appear in sRoom with a matching
			// sSwitch entry; every failed check leaves the switch off.
			if(isadmin==3){
				String myroomid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex],"");
				if((myroomid!=null)&&(myroomid.length()==3)){
					if((NgnConfigurationEntry.sRoom!=null)&&(NgnConfigurationEntry.sRoom.size()>0)){
						int myindex;
						String strSwitch;
						myindex=NgnConfigurationEntry.sRoom.indexOf(myroomid);
						if((myindex>=0)&&(myindex<NgnConfigurationEntry.sSwitch.size())){
							strSwitch=NgnConfigurationEntry.sSwitch.get(myindex);
							if(utils.DEBUG){
								Log.i(TAG, "strSwitch="+strSwitch+"myroomid="+myroomid+"myindex="+myindex);
							}
							// The card flag is the third character of the room's switch string.
							// For example, "10100" gives substring(2,3) = "1", so the switch is on
							// and changes are allowed.
							if(strSwitch.length()>=5){
								int mCard=Integer.parseInt(strSwitch.substring(2, 3));
								if(mCard==0){
									isRoomSwitchOn=false;
									mSlipUnlockPwd.setChecked(false);
								}else if(mCard==1){
									isRoomSwitchOn=true;
									mSlipUnlockPwd.setChecked(true);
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
				}else{
					isRoomSwitchOn=false;
					mSlipUnlockPwd.setChecked(false);
				}
				
			}
			
		}else{
			isRoomSwitchOn=false;
			mSlipUnlockPwd.setChecked(false);
			
		}
		// These views must be found before the CardAdapter below is built, because its constructor
		// calls UpdateAdapterData, which changes their visibility.
		mln1=(View)findViewById(R.id.ln_1);
		mln2=(View)findViewById(R.id.ln_2);
		mtvSwitch=(TextView)findViewById(R.id.tv_switch);
		mtvRoom=(TextView)findViewById(R.id.tv_room);
		// The header and divider lines start hidden; UpdateAdapterData shows them once there are
		// rooms or cards to list.
		mln1.setVisibility(View.GONE);
		mln2.setVisibility(View.GONE);
		mLytitle.setVisibility(View.GONE);
		
		listView=(ListView)findViewById(R.id.lvFileList);
		mAdapter=new CardAdapter(this);
		listView.setAdapter(mAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    listView.setOnItemClickListener(mOnItemClickListener);
	    // Every branch checks cardrsq, so only a reply to this screen's own pending request
	    // changes state. Each handled reply clears the flag and cancels the timeout.
	    mBroadCastRecv=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			    // Non-MQTT reply. For example, "scardrsp:x:ok:A1" splits into kind "scardrsp",
			    // result "ok" in field 2 and a card id in field 3.
			    if(intent.getAction().equals(DELETE_DOORBELL_RESPONCE)){
			    	String result=intent.getStringExtra("delrsp");
			    	if(utils.DEBUG){
					    Log.i(TAG, "receive delrsp="+result);
					}
					String[] sArray=result.split(":");
					// The spinner is closed for any delrsp, even when no request of this screen is
					// pending.
					if(pBar!=null){
					   pBar.cancel();
					}
			    	// Card-unlock toggle reply, where the result is field 1. "2" means refused and
			    	// the switch reverts to the stored value; any other result is treated as
			    	// success and stores setvalue as 1 or 0.
			    	if(sArray[0].equals("swicardrsp")){
						if(cardrsq){
							cardrsq=false;
							// Any reply resets this doorbell's offline counter to 0; a send
							// failure sets it to 5.
							NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex]=0;
							String ulResult=sArray[1];
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							if(ulResult.equals("2")){
								toastShow(getString(R.string.string_setting_invalid_fail));
								restoreCardSwitch();
							}else{
								if(setvalue!=0){
									mSlipUnlockPwd.setChecked(true);
									mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[doorIndex], 1);
								}else{
									mSlipUnlockPwd.setChecked(false);
									mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[doorIndex], 0);
								}
								mConfigurationService.commit();
								toastShow(getString(R.string.string_setting_success));
							}
							
						}
			    	}else if(sArray[0].equals("delcard1rsp")||sArray[0].equals("delcardarsp")){
						if(cardrsq){
							 cardrsq=false;
				              NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex]=0;
							  if((sArray.length==2)&&(sArray[1].equals("2"))){
								   toastShow(getString(R.string.string_setting_invalid_fail));
								}else if(sArray.length>=3){
									String ulResult=sArray[2];
									mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
									if(ulResult.equals("2")){
										toastShow(getString(R.string.string_setting_invalid_fail));
									}else if(ulResult.equals("neterror")){
										toastShow(getString(R.string.direct_network_error));
									}else if(ulResult.equals("ok")){
										 if(utils.DEBUG){
										     Log.i(TAG, "deleteindex="+deleteindex);
										 }
										 // A deleteindex of -1, set by showClearDia, empties all
										 // three lists. Otherwise the same index is removed from
										 // each list so that id, name and room stay aligned by
										 // position.
										 if(deleteindex==-1){
												if(NgnConfigurationEntry.sCardid!=null){
													NgnConfigurationEntry.sCardid.clear();
												 }
												if(NgnConfigurationEntry.sCardname!=null){
													NgnConfigurationEntry.sCardname.clear();
												 }
												if(NgnConfigurationEntry.sCardroom!=null){
													NgnConfigurationEntry.sCardroom.clear();
												}
										    }else{
										    	if((NgnConfigurationEntry.sCardid!=null)&&(NgnConfigurationEntry.sCardid.size()>deleteindex)){
												     NgnConfigurationEntry.sCardid.remove(deleteindex);
												 }
												if((NgnConfigurationEntry.sCardname!=null)&&(NgnConfigurationEntry.sCardname.size()>deleteindex)){
													NgnConfigurationEntry.sCardname.remove(deleteindex);
												 }
												if((NgnConfigurationEntry.sCardroom!=null)&&(NgnConfigurationEntry.sCardroom.size()>deleteindex)){
													NgnConfigurationEntry.sCardroom.remove(deleteindex);
												}
										    }
										// All three lists are saved for this doorbell before the
										// adapter recomputes visibility and redraws.
										DoorbellScreenBranch.saveCardid(doorIndex);
										DoorbellScreenBranch.saveCardname(doorIndex);
										DoorbellScreenBranch.saveCardroom(doorIndex);
							    		mAdapter.UpdateAdapterData();
										mAdapter.notifyDataSetChanged();
							    		toastShow(getString(R.string.string_setting_success));
									} 
								} 
						}
			    	}else if(sArray[0].equals("scardrsp")){
			    		if(cardrsq){
			    			cardrsq=false;
			    			NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex]=0;
			    			if((sArray.length==2)&&(sArray[1].equals("2"))){
			    				toastShow(getString(R.string.string_setting_invalid_fail));
			    			}else if(sArray.length>=3){
			    				String ulResult=sArray[2];
									mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
									if(ulResult.equals("2")){
										toastShow(getString(R.string.string_setting_invalid_fail));
									}else if(ulResult.equals("neterror")){
										toastShow(getString(R.string.direct_network_error));
									}else if(ulResult.equals("ok")){
										if(NgnConfigurationEntry.sCardid!=null){
											if(sArray.length>=4){
												NgnConfigurationEntry.sCardid.add(sArray[3]);
											}else{
												NgnConfigurationEntry.sCardid.add(m_nUserID);
											}
											
											DoorbellScreenBranch.saveCardid(doorIndex); 
										}
										if(NgnConfigurationEntry.sCardname!=null){
											NgnConfigurationEntry.sCardname.add(m_nUserName);
											DoorbellScreenBranch.saveCardname(doorIndex); 
										}
										if(NgnConfigurationEntry.sCardroom!=null){
											NgnConfigurationEntry.sCardroom.add(m_nUserRoom);
											DoorbellScreenBranch.saveCardroom(doorIndex); 
										}
										mAdapter.notifyDataSetChanged();
							    		mAdapter.UpdateAdapterData();
										toastShow(getString(R.string.string_setting_success));
									} 
			    			}
			    		}
			    	}else if(sArray[0].equals("swrmkyrsp")){
			    		if(cardrsq){
			    			cardrsq=false;
			    			NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex]=0;
			    			if((sArray.length==2)&&(sArray[1].equals("2"))){
			    				toastShow(getString(R.string.string_setting_invalid_fail));
			    			}else if(sArray.length>=3){
			    				String ulResult=sArray[2];
									mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
									if(ulResult.equals("2")){
										toastShow(getString(R.string.string_setting_invalid_fail));
									}else if(ulResult.equals("neterror")){
										toastShow(getString(R.string.direct_network_error));
									}else if(ulResult.equals("ok")){
										if((idpos>=0)&&(NgnConfigurationEntry.sSwitch!=null)&&(NgnConfigurationEntry.sSwitch.size()>idpos)){
											NgnConfigurationEntry.sSwitch.set(idpos, myswitch);
											DoorbellScreenBranch.saveSwitch(doorIndex);	
										}
										mAdapter.notifyDataSetChanged();
										toastShow(getString(R.string.string_setting_success));
									} 
			    			}
			    		}
			    	}
				}else if(intent.getAction().equals(SEND_MSG_FAIL_RSP)){
					if(pBar!=null){
					   pBar.cancel();
					}
			    	if(cardrsq){
			    		cardrsq=false;
			    		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			    		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex]=false;
					    NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex]=5;
			    		restoreCardSwitch();
			    		toastShow(getString(R.string.string_setting_timeout_fail));
			    	}
				}else if(intent.getAction().equals(MQTT_MSG_RSP)){
					String type=intent.getStringExtra("type");
					if(type.length()>0){
						if(type.equals("swrmkyrsp")&&cardrsq){
							if(pBar!=null){
							   pBar.cancel();
							}
							cardrsq=false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg=intent.getStringExtra("msg");
							String from=intent.getStringExtra("from");
							String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
							if(msg.equals("ok")&&from.equals(toid)){
								if((idpos>=0)&&(NgnConfigurationEntry.sSwitch!=null)&&(NgnConfigurationEntry.sSwitch.size()>idpos)){
									NgnConfigurationEntry.sSwitch.set(idpos, myswitch);
									DoorbellScreenBranch.saveSwitch(doorIndex);	
								}
								mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.string_setting_success));
							}else if(msg.equals("noclient")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else if(msg.equals("neterror")){
								toastShow(getString(R.string.direct_network_error));
							}
						}else if(type.equals("switchcardrsp")&&cardrsq){
							if(pBar!=null){
							   pBar.cancel();
							}
							cardrsq=false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg=intent.getStringExtra("msg");
							String from=intent.getStringExtra("from");
							String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
							// The switch is reset to its stored value first; only an "ok" from the
							// doorbell then sets the requested value. Any other reply therefore
							// leaves the previous state visible.
							restoreCardSwitch();
							if(msg.equals("ok")&&from.equals(toid)){
								if(setvalue!=0){
									mSlipUnlockPwd.setChecked(true);
									mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[doorIndex], 1);
								}else{
									mSlipUnlockPwd.setChecked(false);
									mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[doorIndex], 0);
								}
								mConfigurationService.commit();
								mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.string_setting_success));
							}else if(msg.equals("noclient")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}
						}else if(type.equals("setcardrsp")&&cardrsq){
							if(pBar!=null){
							   pBar.cancel();
							}
							cardrsq=false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg=intent.getStringExtra("msg");
							String from=intent.getStringExtra("from");
							String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
							if(msg.equals("ok")&&from.equals(toid)){
								if(NgnConfigurationEntry.sCardid!=null){
										NgnConfigurationEntry.sCardid.add(m_nUserID);
										DoorbellScreenBranch.saveCardid(doorIndex); 
								}
								if(NgnConfigurationEntry.sCardname!=null){
									NgnConfigurationEntry.sCardname.add(m_nUserName);
									DoorbellScreenBranch.saveCardname(doorIndex); 
								}
								if(NgnConfigurationEntry.sCardroom!=null){
									NgnConfigurationEntry.sCardroom.add(m_nUserRoom);
									DoorbellScreenBranch.saveCardroom(doorIndex); 
								}

								mAdapter.notifyDataSetChanged();
								mAdapter.UpdateAdapterData();
								toastShow(getString(R.string.string_setting_success));
							}else if(msg.equals("noclient")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else if(msg.equals("neterror")){
								toastShow(getString(R.string.direct_network_error));
							}
							
						}else if((type.equals("delcardarsp")||type.equals("delcard1rsp"))&&cardrsq){
							if(pBar!=null){
							   pBar.cancel();
							}
							cardrsq=false;
						    mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						    String msg=intent.getStringExtra("msg");
							String from=intent.getStringExtra("from");
							String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex],"");
							if(msg.equals("ok")&&from.equals(toid)){
								if(utils.DEBUG){
								     Log.i(TAG, "deleteindex="+deleteindex);
								 }
								if(deleteindex==-1){
										if(NgnConfigurationEntry.sCardid!=null){
											NgnConfigurationEntry.sCardid.clear();
										 }
										if(NgnConfigurationEntry.sCardname!=null){
											NgnConfigurationEntry.sCardname.clear();
										 }
										if(NgnConfigurationEntry.sCardroom!=null){
											NgnConfigurationEntry.sCardroom.clear();
										}
								    }else{
								    	if((NgnConfigurationEntry.sCardid!=null)&&(NgnConfigurationEntry.sCardid.size()>deleteindex)){
										     NgnConfigurationEntry.sCardid.remove(deleteindex);
										 }
										if((NgnConfigurationEntry.sCardname!=null)&&(NgnConfigurationEntry.sCardname.size()>deleteindex)){
											NgnConfigurationEntry.sCardname.remove(deleteindex);
										 }
										if((NgnConfigurationEntry.sCardroom!=null)&&(NgnConfigurationEntry.sCardroom.size()>deleteindex)){
											NgnConfigurationEntry.sCardroom.remove(deleteindex);
										}
								    }
								DoorbellScreenBranch.saveCardid(doorIndex);
								DoorbellScreenBranch.saveCardname(doorIndex);
								DoorbellScreenBranch.saveCardroom(doorIndex);
								
								mAdapter.UpdateAdapterData();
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
			}
		};
		// The receiver hears only these three actions, and it stays registered until onDestroy.
		IntentFilter intentFilter=new IntentFilter();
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
	    // The card list is loaded once when the screen opens.
	    cardgetinfo();
		
	}	
	@Override
	public void OnChanged(View v, boolean CheckState) {
		if(isadmin==0){
			toastShow(getString(R.string.detect_role_first));
		}else if(isadmin==2){
			toastShow(getString(R.string.user_no_permission));
		}else if(isadmin==3){
			if(isRoomSwitchOn){
				toastShow(getString(R.string.user_no_permission));
			}else{
				toastShow(getString(R.string.switch_tip));
			}
		}else{
			switch(v.getId()){
			case R.id.slp_card:
				if(CheckState){
					setvalue=1;
				}else{
					setvalue=0;
				}
				break;
			default:
				break;
			}
			// The per-doorbell MQTT flag picks the transport, and every request on this screen
			// makes the same check.
			boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
			if(rtn){
				setSwitchCardByMqtt(CheckState);
			}else{
				swithCard(CheckState);
			}
			pBar=new ProgressDialog(DoorbellScreenCard.this);
			pBar.setMessage(getString(R.string.text_please_wait));
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();
			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			// Removing any earlier timeout first keeps only one pending, so each new request gets
			// a full 15 s.
			mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000); 
			
		}
		
	}
	
	/**
	 * Tapping the row asks for the opposite of the current switch state. If it is checked,
	 * setvalue is 0 and "off" is requested. The slip button itself changes only when the reply
	 * arrives.
	 */
	public void cardswitchlayoutlistener(View target) {
		if(isadmin==0){
			toastShow(getString(R.string.detect_role_first));
		}else if(isadmin==2){
			toastShow(getString(R.string.user_no_permission));
		}else if(isadmin==3){
			if(isRoomSwitchOn){
				toastShow(getString(R.string.user_no_permission));
			}else{
				toastShow(getString(R.string.switch_tip));
			}
		}else{
			if(mSlipUnlockPwd.isChecked()){
				setvalue=0;
			}else{
				setvalue=1;
			}
			boolean CheckState;
			if(setvalue!=0){
				CheckState=true;
			}else{
				CheckState=false;
			}
			boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
			if(rtn){
				setSwitchCardByMqtt(CheckState);
			}else{
				swithCard(CheckState);
			}
			pBar=new ProgressDialog(DoorbellScreenCard.this);
			pBar.setMessage(getString(R.string.text_please_wait));
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();
			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000); 
			
		} 
	}
	/**
	 * Sends "switchcard:1" or "switchcard:0" from this phone's IMPI identity to the doorbell id.
	 * cardrsq is set first so the reply is accepted.
	 */
	private void swithCard(boolean value){
		cardrsq=true;
		String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="switchcard:1";
		if(!value){
			action="switchcard:0";
		}
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
		
		
	}
	private void setSwitchCardByMqtt(boolean value){
		// Publishes only when the client exists and is connected. Otherwise nothing is sent and
		// cardrsq stays false, so the spinner ends only when the 15 s timeout fires.
		MqttAndroidClient mMqttclient=NativeService.getMqttAndroidClientInstace();
		if((mMqttclient != null)&&(mMqttclient.isConnected())){
			try {
				cardrsq=true;
				String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				// For doorbell id "D1" and own id "U1", the topic is "set/D1/U1/switchcardreq".
				// The payload is "1" or "0", sent with QoS 0 and not retained.
				String topic="set/"+toid+"/"+nativeid+"/switchcardreq";	
				DoorbellMain activity=(DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
				byte[] message="1".getBytes();
				if(!value){
					message="0".getBytes();
				}
			
				mMqttclient.publish(topic, message, 0, false,null,new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * value is already "id#name#room", built by the add dialog; for example, " #guest#101" is sent
	 * as "setcard: #guest#101".
	 */
	private void setCardId(String value){
		cardrsq=true;
		String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="setcard:"+value;
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
		
	}
	/**
	 * MQTT form of setCardId, published on the setcardreq topic with the same "id#name#room"
	 * payload.
	 */
	private void setCardIdByMqtt(String value){
		MqttAndroidClient mMqttclient=NativeService.getMqttAndroidClientInstace();
		if((mMqttclient != null)&&(mMqttclient.isConnected())){
			try {
				cardrsq=true;
				String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic="set/"+toid+"/"+nativeid+"/setcardreq";	
				DoorbellMain activity=(DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
				byte[] message=value.getBytes();
				mMqttclient.publish(topic, message, 0, false,null,new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Deletes one card by name. The room comes from that card's sCardroom entry, which
	 * deleteClickListener copied into m_nUserRoom.
	 */
	private void delete1Card(String cardname){
		cardrsq=true;
		String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="delcard1rep:"+cardname+"#"+m_nUserRoom;
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
		
	}
	/**
	 * MQTT form of delete1Card; the payload is "<name>#<room>" on the delcard1req topic.
	 */
	private void setdelete1CardByMqtt(String cardname){
		MqttAndroidClient mMqttclient=NativeService.getMqttAndroidClientInstace();
		if((mMqttclient != null)&&(mMqttclient.isConnected())){
			try {
				cardrsq=true;
				String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic="set/"+toid+"/"+nativeid+"/delcard1req";	
				DoorbellMain activity=(DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
				String value=cardname+"#"+m_nUserRoom;
				byte[] message=value.getBytes();
				mMqttclient.publish(topic, message, 0, false,null,new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Works out the room from the role before sending: "adm" for role 1, the user's own room for
	 * role 3, and for any other role the current m_nUserRoom is left unchanged. The action is
	 * "delcardarep:all#<room>".
	 */
	private void clearCard(){
		cardrsq=true;
        if(isadmin==1){
        	m_nUserRoom="adm";
		}else if(isadmin==3){
			m_nUserRoom=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex],"");
		}
		String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action="delcardarep:all#"+m_nUserRoom;
		NativeService.sendDoorBellAction(this, nativeid, toid, action);
		
	}
	/**
	 * MQTT form of clearCard. It uses the same room rule and sends payload "all#<room>" on the
	 * delcardareq topic.
	 */
	private void setclearCardByMqtt(){
		MqttAndroidClient mMqttclient=NativeService.getMqttAndroidClientInstace();
		if((mMqttclient != null)&&(mMqttclient.isConnected())){
			try {
				cardrsq=true;
				String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				String topic="set/"+toid+"/"+nativeid+"/delcardareq";	
				DoorbellMain activity=(DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
				if(isadmin==1){
		        	m_nUserRoom="adm";
				}else if(isadmin==3){
					m_nUserRoom=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex],"");
				}
				String value="all#"+m_nUserRoom;
				byte[] message=value.getBytes();
				mMqttclient.publish(topic, message, 0, false,null,new PublishCallBackHandler(activity));
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Runs only when the network is up and the transport is registered. It POSTs the doorbell id
	 * and the room as query parameters to cardinfo.jsp on the registration server's port 8080.
	 */
	public void cardgetinfo(){
		if(networkConnectedPrompt()&&registeredPrompt()){
			pBar=new ProgressDialog(DoorbellScreenCard.this);
			pBar.setMessage(getString(R.string.text_please_wait));
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();
			RequestParams params=new RequestParams();
			String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			// The room sent depends on the role, as in clearCard; for other roles the current
			// value is kept.
			if(isadmin==1){
				m_nUserRoom="adm";
		    }else if(isadmin==3){
		    	m_nUserRoom=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex],"");
		    }
			params.addQueryStringParameter("device", toid);
			params.addQueryStringParameter("room", m_nUserRoom);
			HttpUtils http=new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST,"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/unlock/cardinfo.jsp", params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if(pBar!=null){
					   pBar.cancel();
					}
					if(utils.DEBUG){
					   Log.i(TAG, "get card info success:"+responseInfo.result);
					}
					// The three lists are cleared before parsing, so the response fully replaces
					// them. With "101:A1:guest@adm:B2:door", two cards are added; an entry that
					// does not split into exactly three fields is skipped.
					if((responseInfo.result!=null)&&(!responseInfo.result.equals(""))){
						// entries are separated by '@', each one is room:id:name
						String[] sArray=responseInfo.result.split("@");
						if(NgnConfigurationEntry.sCardid!=null){
							NgnConfigurationEntry.sCardid.clear();
						 }
						if(NgnConfigurationEntry.sCardname!=null){
							NgnConfigurationEntry.sCardname.clear();
						 }
						if(NgnConfigurationEntry.sCardroom!=null){
							NgnConfigurationEntry.sCardroom.clear();
						 }
						if(sArray !=null){
							for(int i=0;i<sArray.length;i++){
								if((sArray[i]!=null)&&(sArray[i].length()>0)){
									String[] sArraysub=sArray[i].split(":");
									if((sArraysub!=null)&&(sArraysub.length==3)){
										NgnConfigurationEntry.sCardroom.add(sArraysub[0]);
										NgnConfigurationEntry.sCardid.add(sArraysub[1]);
										NgnConfigurationEntry.sCardname.add(sArraysub[2]);
									}	 
								}
							}
						}
						

					}else{
						if(NgnConfigurationEntry.sCardid!=null){
							NgnConfigurationEntry.sCardid.clear();
						 }
						if(NgnConfigurationEntry.sCardname!=null){
							NgnConfigurationEntry.sCardname.clear();
						 }
						if(NgnConfigurationEntry.sCardroom!=null){
							NgnConfigurationEntry.sCardroom.clear();
						 }
						
					}
					// In both cases the lists are saved and the adapter recomputes visibility
					// before redrawing.
					DoorbellScreenBranch.saveCardid(doorIndex);
					DoorbellScreenBranch.saveCardname(doorIndex);
					DoorbellScreenBranch.saveCardroom(doorIndex);
		    		mAdapter.UpdateAdapterData();
					mAdapter.notifyDataSetChanged();
				}
				@Override
					public void onFailure(HttpException error, String msg) {
					if(pBar!=null){
					   pBar.cancel();
					}
					if(utils.DEBUG){
					   Log.i(TAG,"get face info failure");
					}
					
				}						
			});
		}
	}
	/**
	 * Network and registration are checked before the role; a room user may clear cards only while
	 * their room's card flag is on.
	 */
	public void cardclearlayoutlistener(View target) {
		if(networkConnectedPrompt()&&registeredPrompt()){
			if(isadmin==0){
				toastShow(getString(R.string.detect_role_first));
			}else if(isadmin==2){
				toastShow(getString(R.string.user_no_permission));
			}else if(isadmin==3&&!isRoomSwitchOn){
				toastShow(getString(R.string.switch_tip));
			}else{
				showClearDia();	
			}
			
		}
		
	}
	/**
	 * After confirmation, deleteindex is set to -1 so that the delete reply clears every list
	 * instead of removing one entry.
	 */
	private void showClearDia(){
		 CustomDialogNor.Builder builder=new CustomDialogNor.Builder(this);
		 builder.setTitle(getResources().getString(R.string.card_delete_all));
		 builder.setMessage(getResources().getString(R.string.delete_all_tip));
		 builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				pBar=new ProgressDialog(DoorbellScreenCard.this);
				pBar.setMessage(getString(R.string.card_delete_all));
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show();
				deleteindex=-1;
				boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
				if(rtn){
					setclearCardByMqtt();
				}else{
					clearCard();
				}
				mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
			}
		 });
		 builder.setNegativeButton(getResources().getString(R.string.text_cancel),
				  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
		 builder.create().show();
	}
	/**
	 * Uses the same network, registration and role checks as the clear action, then asks for a
	 * card name in a dialog.
	 */
	public void cardaddlayoutlistener(View target) {
		if(networkConnectedPrompt()&&registeredPrompt()){
			if(isadmin==0){
				toastShow(getString(R.string.detect_role_first));
			}else if(isadmin==2){
				toastShow(getString(R.string.user_no_permission));
			}else if(isadmin==3&&!isRoomSwitchOn){
				toastShow(getString(R.string.switch_tip));
			}else{
				final Dialog dialog = new Dialog(this,R.style.Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dlg_device_cardname);
				dialog.show();
				TextView mDlgTitle=(TextView)dialog.findViewById(R.id.dlg_title);
				mDlgTitle.setText(getResources().getString(R.string.add_user_name));
				TextView mDlgOK=(TextView)dialog.findViewById(R.id.dlg_ok);
				mEtName=(EditText)dialog.findViewById(R.id.editText);
				mEtName.setText("");
				mDlgOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						String changename=mEtName.getText().toString().trim();
					
						// The name is trimmed and must be 1 to 10 characters long, contain none of
						// the reserved characters, and not match any existing card name.
						if((changename.length()==0)||(changename.length()>10)){
							 showErrorTip(getResources().getString(R.string.add_user_error),
										getResources().getString(R.string.finger_name_tip));
						}else if(isContainsspecialchars(changename)){
							showErrorTip(getResources().getString(R.string.add_user_error),
										getResources().getString(R.string.text_special_char_tip));
						}else if(isCardnameExist(changename)){
							showErrorTip(getResources().getString(R.string.add_user_error),
										getResources().getString(R.string.name_exist));
						}else{
							if(isadmin==1){
					        	m_nUserRoom="adm";
							}else if(isadmin==3){
								// A room user cannot add once sCardid holds 8 or more entries;
								// role 1 has no such limit.
								if((NgnConfigurationEntry.sCardid!=null)&&(NgnConfigurationEntry.sCardid.size()>=8)){
									 showErrorTip(getResources().getString(R.string.add_user_error),
												getResources().getString(R.string.finger_room_full));
										return;
								}
								m_nUserRoom=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex],"");
							}
						    // The id is a single-space placeholder; a scardrsp reply can replace
						    // it with the id the doorbell assigns.
						    m_nUserName=changename;
						    m_nUserID=" ";
							pBar=new ProgressDialog(DoorbellScreenCard.this);
							pBar.setMessage(getString(R.string.text_please_wait));
							pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pBar.show();
							boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
							if(rtn){
								// The payload is "id#name#room", for example " #guest#adm" for an
								// admin.
								setCardIdByMqtt(m_nUserID+"#"+m_nUserName+"#"+m_nUserRoom);
							}else{
								setCardId(m_nUserID+"#"+m_nUserName+"#"+m_nUserRoom);
							}
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
						}
						
				        
					}
				});
			}
			
		}
			
	}
	 private void showErrorTip(String title,String content){
			CustomDialogNor.Builder builder=new CustomDialogNor.Builder(this);
			builder.setMessage(content);
		    builder.setTitle(title);
		    builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener(){
		    	   public void onClick(DialogInterface dialog, int id) {
		               dialog.dismiss();
		           }
		    	});
		    builder.create().show();
		}
	 /**
	  * Linear scan for an exact, case-sensitive match; returns false when the list is null or
	  * empty.
	  */
	 private boolean isCardnameExist(String value){
		 boolean rst=false;
		 if((NgnConfigurationEntry.sCardname!=null)&&(NgnConfigurationEntry.sCardname.size()>0)){
		    for(int j=0;j<NgnConfigurationEntry.sCardname.size();j++){
		    	String strname=NgnConfigurationEntry.sCardname.get(j);
		    	if(strname.equals(value)){
		    		return true;
		    	}
		    }
		 }
		 return rst;
	}
	 /**
	  * Rejects '#', ':' and '@', which separate fields in requests, replies and the HTTP card
	  * list, along with '.', ',', '&' and '?'.
	  */
	 private boolean isContainsspecialchars(String value){
		 return (value.contains("#")||value.contains(":")||value.contains("@")||
				 value.contains(".")||value.contains(",")||value.contains("&")||value.contains("?"));
	 }
	 /**
	  * Same exact-match scan as isCardnameExist, run over sCardid.
	  */
	 private boolean isCardidExist(String value){
		 boolean rst=false;
		 if((NgnConfigurationEntry.sCardid!=null)&&(NgnConfigurationEntry.sCardid.size()>0)){
		    for(int j=0;j<NgnConfigurationEntry.sCardid.size();j++){
		    	String strname=NgnConfigurationEntry.sCardid.get(j);
		    	if(strname.equals(value)){
		    		return true;
		    	}
		    }
		 }
		 return rst;
	}
	/**
	 * Timeout path. Clearing cardrsq makes the receiver ignore any later reply to this request;
	 * the spinner closes and the slip button returns to the stored value.
	 */
	private void doCommonSettingTimeout(){
		cardrsq=false;
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		restoreCardSwitch();
		toastShow(getString(R.string.string_setting_timeout_fail));
	}

	/**
	 * For roles other than 3, the slip button is set back to the stored DEFAULT_DOORBELL_CARD
	 * value, where the default 2 counts as on. A room user's switch state comes from sSwitch in
	 * onCreate, so it is left unchanged.
	 */
	private void restoreCardSwitch() {
		if (isadmin != 3) {
			mSlipUnlockPwd.setChecked(mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[doorIndex], 2) != 0);
		}
	}
	/**
	 * Click handler that shows or hides the rule tip panel and keeps Rulehiddlen in step.
	 */
	public void rulelayoutlistener(View target) {
		if(Rulehiddlen){
			Rulehiddlen=false;
			mLyRuleTip.setVisibility(View.VISIBLE);
		}else{
			Rulehiddlen=true;
			mLyRuleTip.setVisibility(View.GONE);
		}
	}
	public void rolelayoutlistener(View target) {
	}
	
	private void showDeleteTip(){
		 CustomDialogNor.Builder builder=new CustomDialogNor.Builder(this);
		 builder.setMessage(getResources().getString(R.string.fingerprint_delete_tip));
		 builder.setTitle(getResources().getString(R.string.card_delete));
		 builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				pBar=new ProgressDialog(DoorbellScreenCard.this);
				pBar.setMessage(getString(R.string.string_changing_wait));
				pBar.setCancelable(false);
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show();
				
			}
		 });
		 builder.setNegativeButton(getResources().getString(R.string.text_cancel),
				  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
		 builder.create().show();
	}
	/**
	 * Unregistering the receiver stops broadcasts from reaching this destroyed activity, and
	 * setting it to null prevents a second unregister.
	 */
	@Override
	protected void onDestroy() {
		if(utils.DEBUG){
		   Log.i(TAG, "onDestroy ++++");
		}
		if(mBroadCastRecv!= null){ 
	    	unregisterReceiver(mBroadCastRecv);
	    	mBroadCastRecv = null; 
	     } 
		super.onDestroy();
	}

	/**
	 * Shows a toast and returns false when Tools reports no network.
	 */
	public boolean networkConnectedPrompt(){
		boolean rsq = true;
		if(!Tools.isNetworkAvailable(this)){
			rsq = false;
			toastShow(getString(R.string.string_toast_no_network));
		}
		return rsq;
	}
	/**
	 * In MQTT mode a connected client passes. A null, disconnected or closed client starts a
	 * reconnect, shows the connect prompt and returns false. Any other unconnected state falls
	 * through to the not-registered toast. In SIP mode, the SIP registration status decides.
	 */
	public boolean registeredPrompt(){
		boolean rsq = false;
		boolean isconnnected=true;
		boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if(rtn){
			MqttAndroidClient mMqttclient=NativeService.getMqttAndroidClientInstace();
			if((mMqttclient != null)&&(mMqttclient.isConnected())){
				isconnnected=true;
			}else{
				isconnnected=false;
			}
			if(!isconnnected&&((mMqttclient == null)||((mMqttclient != null)&&(mMqttclient.isDisconnected()||(mMqttclient.isClosed()))))){
				if(utils.DEBUG){
				   Log.e(TAG, "registeredPrompt mqtt");
				}
				NativeService.strartConnectMqttServer();
				toastShow(getString(R.string.incall_connect_prompt));
				return rsq;
			}
			
		}else{
			boolean rst=DoorbellEigine.getInstance().getSipService().isRegistered();
			if(rst){
				isconnnected=true;
			}else{
				isconnnected=false;
			}
		}
		if(!isconnnected){
			toastShow(getString(R.string.string_toast_no_register));
		}else{
			rsq=true;
		}
		return rsq;
	}
	/**
	 * Reuses the shared static Toast so that a new message replaces the current text instead of
	 * queuing another toast.
	 */
	private void toastShow(String mtoast){
		if(mToast == null){
			mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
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
	/**
	 * Leaves the screen through BaseScreen.back(); both back views call this.
	 */
	private void onScreenBack(){
		super.back();
	}
	/**
	 * For roles other than 3, the first sRoom.size() rows are room-switch rows and the rest are
	 * card rows. With 2 rooms and 3 cards there are 5 rows, and position 3 shows card index 1. For
	 * room users, every row is a card row.
	 */
	public class CardAdapter extends BaseAdapter {
		Context mContext;
		public int index;
		public ViewHolder1 mHodler;
		public ListView ringView;
		public int mytype;
		public boolean firstItemState = true;
		String m_Username="";
		/**
		 * The row's delete icon carries the card-list index as its tag, already shifted past the
		 * room rows, so the card lists are indexed directly.
		 */
		private View.OnClickListener deleteClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(networkConnectedPrompt()&&registeredPrompt()){
					int i=(Integer) v.getTag();
					if(utils.DEBUG){
						Log.i(TAG, "onClick i="+i);
					}
					m_nUserRoom=NgnConfigurationEntry.sCardroom.get(i);
					String struserid=NgnConfigurationEntry.sCardid.get(i);
					// Only a card with a non-empty id can be deleted; deleteindex and m_nUserID
					// are set here for showDeleteDia and the later reply.
					if((struserid!=null)&&(struserid.length()>0)){
						m_nUserID=struserid;
						deleteindex=i;
						showDeleteDia();
					}
				}
			}
		};
		/**
		 * The switch icon's tag is the room row index, and it is kept in idpos so the reply
		 * handler can update that sSwitch entry.
		 */
		private View.OnClickListener switchClickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(networkConnectedPrompt()&&registeredPrompt()){
					if(isadmin==0){
						toastShow(getString(R.string.detect_role_first));
					}else if(isadmin==2){
						toastShow(getString(R.string.user_no_permission));
					}else{
						int i=(Integer) v.getTag();
						if(utils.DEBUG){
							Log.i(TAG, "onClick i="+i);
						}
						idpos=i;
						if((idpos>=0)&&(NgnConfigurationEntry.sSwitch!=null)&&(NgnConfigurationEntry.sSwitch.size()>idpos)){
							showSwitchDia(idpos);
						}
					}
				}
			}
		};
       	
        public CardAdapter(Context context){
        	mContext = context;
        	UpdateAdapterData();
        }
        /**
         * Shows the list and its header when there is anything to display. For room users only
         * cards count, and the switch and room header columns are hidden; for other roles, rooms
         * count as well.
         */
        public void UpdateAdapterData(){
        	boolean mSize=false;
        	if(isadmin==3){
        		if((NgnConfigurationEntry.sCardroom!=null)&&(NgnConfigurationEntry.sCardroom.size()>0)){
        			mSize=true;
        		}
        	}else{
        		if((NgnConfigurationEntry.sCardroom!=null)&&(NgnConfigurationEntry.sCardroom.size()>0)){
        			mSize=true;
        		}
        		if((NgnConfigurationEntry.sRoom!=null)&&(NgnConfigurationEntry.sRoom.size()>0)){
        			mSize=true;
        		}
        	}
        	if(mSize){
			   listView.setVisibility(View.VISIBLE);
			   mln1.setVisibility(View.VISIBLE);
			   mln2.setVisibility(View.VISIBLE);
			   mLytitle.setVisibility(View.VISIBLE);
			   if(isadmin==3){
				   mtvSwitch.setVisibility(View.INVISIBLE);
				   mtvRoom.setVisibility(View.GONE);
			   }else{
				   mtvSwitch.setVisibility(View.VISIBLE);
				   mtvRoom.setVisibility(View.VISIBLE);
			   }
			   
			}else{
			   listView.setVisibility(View.GONE);
			   mln1.setVisibility(View.GONE);
			   mln2.setVisibility(View.GONE);
			   mLytitle.setVisibility(View.GONE);
			  
			}
        	
        }
		/**
		 * Row count is the card count for room users, and rooms plus cards for other roles; a null
		 * list counts as 0.
		 */
		@Override
		public int getCount() {
			int count=0,mRoomsize=0;
			if(isadmin==3){
				if(NgnConfigurationEntry.sCardroom==null){
				   count=0;
				}else{
				   count=NgnConfigurationEntry.sCardroom.size();	
				}
			}else{
				if((NgnConfigurationEntry.sRoom!=null)){
					mRoomsize=NgnConfigurationEntry.sRoom.size();
				}
				if((NgnConfigurationEntry.sCardroom!=null)){
					count=NgnConfigurationEntry.sCardroom.size();
				}
				count=mRoomsize+count;
			}
			return count;
		}

		/**
		 * Maps a position onto sRoom first and then onto sCardroom, using the same offset as
		 * getView.
		 */
		@Override
		public Object getItem(int position) {	
			Object o=null;
			if(isadmin==3){
				if(NgnConfigurationEntry.sCardroom!=null){
			       o= NgnConfigurationEntry.sCardroom.get(position);
			    }
			}else{
				if(NgnConfigurationEntry.sRoom!=null||NgnConfigurationEntry.sCardroom!=null){
					int mRoomsize=0;
					if((NgnConfigurationEntry.sRoom!=null)){
						mRoomsize=NgnConfigurationEntry.sRoom.size();
					}
					if(NgnConfigurationEntry.sRoom!=null && position<mRoomsize){
						o=NgnConfigurationEntry.sRoom.get(position);
					}else if(NgnConfigurationEntry.sCardroom!=null && position>=mRoomsize){
						
						o=NgnConfigurationEntry.sCardroom.get(position-mRoomsize);
					}
					
			    }
			}
			return o;
		}

		/**
		 * Every row reports id 0.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
		

		/**
		 * The layout is chosen by role when a row is inflated. The role does not change while the
		 * screen is open, so recycled views always match the holder layout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int mRoomsize=0;
			if (convertView == null) {
				if(isadmin==3){
				    convertView = LayoutInflater.from(mContext).inflate(R.layout.finger_room_item_adapter, null);
				}else{
				    convertView = LayoutInflater.from(mContext).inflate(R.layout.finger_item_adapter, null);
				}
            	mHodler = new ViewHolder1(convertView);
				convertView.setTag(mHodler);
			}else{
				mHodler = (ViewHolder1) convertView.getTag();
			}
			if(isadmin==3){
				if(NgnConfigurationEntry.sCardname!=null){
					   mHodler.iv.setText(NgnConfigurationEntry.sCardname.get(position));
				}
				mHodler.imgdel.setTag(position);
		        mHodler.imgdel.setOnClickListener(deleteClickListener);
			}else{
				   if((NgnConfigurationEntry.sRoom!=null)){
					  mRoomsize=NgnConfigurationEntry.sRoom.size();
				   }
				   if((NgnConfigurationEntry.sRoom!=null)&& position<mRoomsize){
					    mHodler.tv.setText(NgnConfigurationEntry.sRoom.get(position));
						mHodler.iv.setText("");
						mHodler.imgdel.setVisibility(View.INVISIBLE);
						mHodler.imgswitch.setVisibility(View.VISIBLE);
						// When card unlock is off for the whole doorbell, every room icon shows
						// off. Otherwise the third character of the room's switch string sets the
						// icon: "0" is off, "1" is on, and any other value, or a string shorter
						// than 6 characters, hides it.
						int rstkey=mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[doorIndex], 2);
						if(rstkey==0){
							mHodler.imgswitch.setImageResource(R.drawable.images_off);
						}else{
							if((NgnConfigurationEntry.sSwitch!=null)&&(position<NgnConfigurationEntry.sSwitch.size())){
								String strSwitch=NgnConfigurationEntry.sSwitch.get(position);
								if(strSwitch.length()>=6){
									String mCard=strSwitch.substring(2, 3);
									if(mCard.equals("0")){
										mHodler.imgswitch.setImageResource(R.drawable.images_off);
									}else if(mCard.equals("1")){
										mHodler.imgswitch.setImageResource(R.drawable.images_on);
									}else{
										mHodler.imgswitch.setVisibility(View.INVISIBLE);
									}
								}else{
									mHodler.imgswitch.setVisibility(View.INVISIBLE);
								}
								
							}else{
								mHodler.imgswitch.setImageResource(R.drawable.images_off);
							}
						}
						mHodler.imgswitch.setTag(position);
						mHodler.imgswitch.setOnClickListener(switchClickListener);
	                    
	  			}else if((NgnConfigurationEntry.sCardroom!=null)&& position>=mRoomsize&&(NgnConfigurationEntry.sCardroom.size()>(position-mRoomsize))){
	  				// Cards whose room is "adm" are shown with a blank room column.
	  				if(NgnConfigurationEntry.sCardroom.get(position-mRoomsize).equals("adm")){
	  					mHodler.tv.setText("");
	  				}else{
	  					mHodler.tv.setText(NgnConfigurationEntry.sCardroom.get(position-mRoomsize));
	  				}
	  					  
	  				if((NgnConfigurationEntry.sCardname!=null)&&(NgnConfigurationEntry.sCardname.size()>(position-mRoomsize))){
	  					mHodler.iv.setText(NgnConfigurationEntry.sCardname.get(position-mRoomsize));
	  				}
					
					mHodler.imgswitch.setVisibility(View.INVISIBLE);
					mHodler.imgdel.setVisibility(View.VISIBLE);
  					// The tag is the card-list index, position minus the number of rooms, which
  					// deleteClickListener expects.
  					mHodler.imgdel.setTag(position-mRoomsize);
  					mHodler.imgdel.setOnClickListener(deleteClickListener);
  			  	}
				
			}
			
			return convertView;
		}
		
		
		/**
		 * For room users the layout has no room column or switch icon, so tv and imgswitch stay
		 * null; getView never touches them in that role.
		 */
		public class ViewHolder1{
		    
		    ImageView imgswitch,imgdel;
		    TextView tv,iv;
		    public ViewHolder1(View v) {
		    	if(isadmin==3){
		    		iv = (TextView) v.findViewById(R.id.tv_fingerid);
		    		imgdel= (ImageView) v.findViewById(R.id.img_del);
		    	}else{
		    	   tv = (TextView) v.findViewById(R.id.tv_fingerroom);
		    	   iv = (TextView) v.findViewById(R.id.tv_fingerid);
		    	   imgswitch = (ImageView) v.findViewById(R.id.img_switch);
		    	   imgdel= (ImageView) v.findViewById(R.id.img_del);
		    	}
			}
		}
		/**
		 * Repeats the role gate because it is reached from the row icon. The card name at
		 * deleteindex, set by deleteClickListener, is sent with the room already held in
		 * m_nUserRoom.
		 */
		private void showDeleteDia(){
			if(isadmin==0){
				toastShow(getString(R.string.detect_role_first));
			}else if(isadmin==2){
				toastShow(getString(R.string.user_no_permission));
			}else if(isadmin==3&&!isRoomSwitchOn){
				toastShow(getString(R.string.switch_tip));
			}else{
				 CustomDialogNor.Builder builder=new CustomDialogNor.Builder(DoorbellScreenCard.this);
				 builder.setMessage(getResources().getString(R.string.fingerprint_delete_tip));
				 builder.setTitle(getResources().getString(R.string.card_delete));
				 builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if((NgnConfigurationEntry.sCardname!=null)&&(NgnConfigurationEntry.sCardname.size()>0)){
						   m_Username=NgnConfigurationEntry.sCardname.get(deleteindex);
						   pBar=new ProgressDialog(DoorbellScreenCard.this);
						   pBar.setMessage(getString(R.string.text_please_wait));
						   pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						   pBar.show();
						   boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
						   if(rtn){
							   setdelete1CardByMqtt(m_Username);
						   }else{
							   delete1Card(m_Username);
						   }
						   mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						   mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
						
						}
					 }
				    });
					builder.setNegativeButton(getResources().getString(R.string.text_cancel),
						new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.dismiss();
		                }
		            });
					builder.create().show();
			}
		}
		/**
		 * Sends the room-switch request right away, without a confirmation dialog. It reads idpos,
		 * which the caller sets to the same value as index.
		 */
		private void showSwitchDia(int index){
			 if((NgnConfigurationEntry.sRoom!=null)&&(NgnConfigurationEntry.sRoom.size()>idpos)){
				 myroom=NgnConfigurationEntry.sRoom.get(idpos);
		     }
			 if((NgnConfigurationEntry.sSwitch!=null)&&(NgnConfigurationEntry.sSwitch.size()>idpos)){
				    myswitch=NgnConfigurationEntry.sSwitch.get(idpos);
				    if(utils.DEBUG){
						 Log.i(TAG, "aa myroom="+myroom+"myswitch="+myswitch+"idpos="+idpos);
				    }
					// toggle the card flag (third character) of the room switch string
					if(myswitch.length()>=6){
						// For example, "110101" gives stra "11", mCard "0" and strb "101", so the
						// result is "111101". Characters after the sixth are dropped.
						String mCard=myswitch.substring(2, 3);
						String stra=myswitch.substring(0, 2);
						String strb=myswitch.substring(3, 6);
						if(mCard.equals("0")){
							myswitch=stra+"1"+strb;
						}else{
							myswitch=stra+"0"+strb;
						}
					}
					
				}
			 if(utils.DEBUG){
				 Log.i(TAG, "bb myroom="+myroom+"myswitch="+myswitch);
			}
			 // Nothing is sent, and no spinner or timeout is started, when the room is empty or
			 // the switch string is shorter than 5 characters.
			 if((myroom.length() == 0)||(myswitch.length()<5)){
				 return;
			 }
			 // The payload is "room#switch", for example "101#111101"; on success the receiver
			 // writes myswitch into sSwitch at idpos.
			 String value=myroom+"#"+myswitch;
			  boolean rtn=mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
			  if(rtn){
				  setSwitchRoomKeyByMqtt(value);
			  }else{
				  switchRoomKey(value);
			  }
			  pBar=new ProgressDialog(DoorbellScreenCard.this);
			  pBar.setMessage(getString(R.string.text_please_wait));
			  pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			  pBar.show();
			  mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
			  mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000);
				
		}
		/**
		 * Non-MQTT form, sent as the action "swrmkyrep:<room>#<switch>".
		 */
		private void switchRoomKey(String value){
			cardrsq=true;
			String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			String action="swrmkyrep:"+value;
			NativeService.sendDoorBellAction(DoorbellScreenCard.this, nativeid, toid, action);
			
		}
		/**
		 * MQTT form, published on the swrmkyreq topic only while the client is connected;
		 * otherwise just the timeout ends the wait.
		 */
		private void setSwitchRoomKeyByMqtt(String value){
			MqttAndroidClient mMqttclient=NativeService.getMqttAndroidClientInstace();
			if((mMqttclient != null)&&(mMqttclient.isConnected())){
				try {
					cardrsq=true;
					String nativeid=mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
					String toid=mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
					String topic="set/"+toid+"/"+nativeid+"/swrmkyreq";	
					DoorbellMain activity=(DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
					byte[] message=value.getBytes();
					mMqttclient.publish(topic, message, 0, false,null,new PublishCallBackHandler(activity));
				} catch (MqttException e) {
					e.printStackTrace();
				}
				}
			
		}
	}
	
}
