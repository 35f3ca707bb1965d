/*
 * Shows and edits the face-recognition settings of one doorbell: a global face switch, the match
 * similarity threshold, the list of enrolled faces and, for most roles, a per-room face switch.
 * Each user action checks network, registration and the role stored in config, then sends a
 * request as a SIP doorbell action through NativeService or as an MQTT publish, chosen by the
 * doorbell's MQTT flag. The action shows a progress dialog and usually queues a 15-second timeout.
 * A broadcast receiver registered in onCreate accepts replies only while fingerrsq is set, and on
 * success updates configuration and the shared static lists in NgnConfigurationEntry. FaceAdapter
 * draws those lists, and the face list is first loaded over HTTP when the screen opens, provided
 * the network and registration checks pass.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Implements OnChangedListener so the SlipButton reports drags of the face switch through
 * OnChanged.
 */
public class DoorbellScreenFace extends BaseScreen implements OnChangedListener{

	private static final String TAG = DoorbellScreenFace.class.getCanonicalName();
	private int mindex = -1;
	private Handler handler = new Handler();
	/**
	 * Index into the per-doorbell configuration arrays such as DEFAULT_DOORBELL_ID, _ROLE, _FACE
	 * and _MQTT; it holds -1 only until onCreate sets it.
	 */
	private int doorIndex = -1;
	/**
	 * True while the rule tip panel is hidden; rulelayoutlistener flips it.
	 */
	private boolean Rulehiddlen = true;
	private FaceAdapter mAdapter;
	private LinearLayout mLyRuleTip;
	/**
	 * Role value read from config in onCreate and not changed afterwards. With 0, change requests
	 * only show the detect-role tip. With 2, they are refused as no permission. Role 1 uses the
	 * room "adm". Role 3 works on the single room stored in DEFAULT_DOORBELL_ROOM and has extra
	 * limits.
	 */
	private int isadmin;
	private String model;
	/**
	 * Progress dialog of the current request. Each new request replaces it, and the receiver, the
	 * timeout or the HTTP callbacks cancel it.
	 */
	public ProgressDialog pBar;
	private SlipButton mSlipUnlockPwd;
	/**
	 * Index into sFacename and sFaceroom of the face being deleted. The value -1 stands for the
	 * whole set and makes a successful delete reply clear both lists.
	 */
	private int deleteindex = 0;
	/**
	 * For role 3, whether its own room's face switch is on. It is set in onCreate and gates the
	 * add, delete and clear actions for that role.
	 */
	private boolean isRoomSwitchOn = false;
	/**
	 * Static, so one Toast is reused and toastShow replaces its text instead of queueing another
	 * message.
	 */
	private static Toast mToast;
	private View mln1,mln2;
	private ListView listView;
	private RelativeLayout mLytitle;
	private EditText mEtName;
	/**
	 * Name of the face being added or deleted. It is kept until the reply, which appends it to
	 * sFacename when an add succeeds.
	 */
	private String m_nUserName;
	private TextView mtvRoom,mtvSwitch;
	/**
	 * Row in sRoom and sSwitch whose room switch is being changed; the success handlers write
	 * myswitch back at this index.
	 */
	private int idpos = 0;
	/**
	 * Requested state of the face switch, 1 for on and 0 for off. The switch reply handlers apply
	 * it to the SlipButton and to DEFAULT_DOORBELL_FACE.
	 */
	private int setvalue = 0;
	/**
	 * Similarity threshold. It is loaded from config in onCreate and set to the entered value
	 * before the request is sent, but it is written to config only on a successful reply.
	 */
	float SIMILAR_THRESHOLD = 0.80f;
	private TextView mTvSimilarity;
	/**
	 * Room sent with the add, clear, delete and face-info requests: "adm" for role 1 and the
	 * configured room for role 3. Other roles keep whatever value it last held.
	 */
	private String m_nUserRoom = "adm";
	private RelativeLayout mLysimi;
	private View mlnsimi;
	private int selectbell = 0;
	/**
	 * Room id and new switch string of the pending room-switch request, both filled by
	 * showSwitchDia.
	 */
	String myroom = "";
	String myswitch = "";
	/**
	 * Local folder for face images on external storage, used by the file helpers below.
	 */
	String imgpath = Environment.getExternalStorageDirectory().getPath() + File.separator + "DoorBell" + File.separator + "imgs";
	
	/**
	 * What values handled by mHandler. MSG_UPDATE_VERSION has no case, so the handler passes over
	 * it.
	 */
	public static final int MSG_UPDATE_VERSION = 1;
	public static final int MSG_REFRESH_ICON = 2;
	public static final int MSG_COMMON_SETTING_TIMEOUT = 3;
	/**
	 * Broadcast actions the receiver listens for. MQTT replies carry the extras type, msg and
	 * from. Send failures carry nothing that is read. SIP replies carry one colon-separated string
	 * under "delrsp".
	 */
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	private BroadcastReceiver mBroadCastRecv;
	/**
	 * True while a request waits for its reply. Every send method sets it, and the receiver
	 * ignores replies that arrive while it is false, so a reply that comes after the timeout
	 * changes nothing.
	 */
	private boolean fingerrsq = false;
	/**
	 * Created with the activity on the UI thread, so its messages run there; downFaceImg uses it
	 * to have the adapter refreshed from a worker thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) 
		{	
			switch(msg.what)
			{
				case MSG_REFRESH_ICON:
				{
					doUpdateIcons();
					break;
				}
				case MSG_COMMON_SETTING_TIMEOUT:
				{
					doCommonSettingTimeout();
					break;
				}
				default:
					break;
			}
	       	
	    }  
	};
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	
	/**
	 * The SIP and configuration services are taken from the engine in the constructor, so they
	 * exist before onCreate reads any configuration.
	 */
	public DoorbellScreenFace() {
		super(SCREEN_TYPE.DOORBELL_FACE, TAG);
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.doorbell_screen_face);
		
		// The "flag" string extra picks the doorbell and must be a decimal integer. Without it,
		// the doorbell selected on the phone is used.
		String strindex = getIntent().getStringExtra("flag");
		if(strindex != null && strindex.length() > 0){
			doorIndex = Integer.valueOf(strindex);
		}else{
			doorIndex = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;
		}
		mRule = (LinearLayout)findViewById(R.id.ly_rule);
		mLyRuleTip = (LinearLayout)findViewById(R.id.ly_ruletip);
		// The rule tip starts hidden, in step with Rulehiddlen.
		mLyRuleTip.setVisibility(View.GONE);
		Rulehiddlen = true;
		
		isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		
		mSlipUnlockPwd = (SlipButton)findViewById(R.id.slp_fingerprint);
		mSlipUnlockPwd.SetOnChangedListener(this);
		
		// The stored face setting defaults to 2, which counts as on; only 0 shows the switch off.
		int rst = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[doorIndex], 2);
		if (rst != 0) {
			mSlipUnlockPwd.setChecked(true);
			isRoomSwitchOn = true;
			// Role 3 also depends on its own room's switch. The room id must be three characters
			// long and appear in sRoom, and the character at index 3 of the matching sSwitch entry
			// decides. Example: room "101" at index 2 with sSwitch[2] = "00010" gives "1", so the
			// switch stays on. "0", any other digit, a room that is not found, or a string shorter
			// than five characters turns it off.
			if(isadmin == 3){
				String myroomid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
				if(myroomid != null && myroomid.length() == 3 && NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() > 0){
					int  myindex = NgnConfigurationEntry.sRoom.indexOf(myroomid);
					if(myindex >= 0 && myindex < NgnConfigurationEntry.sSwitch.size()){
						String strSwitch = NgnConfigurationEntry.sSwitch.get(myindex);
						if(utils.DEBUG){
							Log.i(TAG, "strSwitch="+strSwitch +"myroomid="+myroomid+"myindex="+myindex);
						}
						if(strSwitch.length() >= 5){
							int mFace = Integer.parseInt(strSwitch.substring(3, 4));
							if (mFace == 0) {
								isRoomSwitchOn = false;
								mSlipUnlockPwd.setChecked(false);
								}
							else if (mFace == 1){
								isRoomSwitchOn = true;
								mSlipUnlockPwd.setChecked(true);
								}
							else{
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
		} else {
			isRoomSwitchOn = false;
			mSlipUnlockPwd.setChecked(false);
		}
		mTvSimilarity = (TextView)findViewById(R.id.tv_similarity);
		// The threshold shown on screen comes from config, with 0.8 as the default.
		SIMILAR_THRESHOLD = mConfigurationService.getFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[doorIndex], 0.8F);
		mTvSimilarity.setText(Float.toString(SIMILAR_THRESHOLD));
		mln1 = findViewById(R.id.ln_1);
		mln2 = findViewById(R.id.ln_2);
		mLytitle = (RelativeLayout)findViewById(R.id.ly_title);
		mtvSwitch = (TextView)findViewById(R.id.tv_switch);
		mtvRoom = (TextView)findViewById(R.id.tv_room);
		mLysimi  = (RelativeLayout)findViewById(R.id.ly_simi);
		mlnsimi = findViewById(R.id.ln_simi);
		
		// The list header and separators stay hidden until UpdateAdapterData finds rows to show.
		mln1.setVisibility(View.GONE);
		mln2.setVisibility(View.GONE);
		mLytitle.setVisibility(View.GONE);
		
		listView=(ListView)findViewById(R.id.lvFileList);
		mAdapter = new FaceAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);
        
        // Receiver for every reply path. A branch acts only when fingerrsq is set and the reply
        // type matches. It then clears fingerrsq, removes the pending timeout and applies the
        // result. SIP reply branches also reset MANUAL_CHECK_OFFLINE to 0.
        mBroadCastRecv = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
        		
            	if(intent.getAction().equals(DELETE_DOORBELL_RESPONCE)){

            		String result = intent.getStringExtra("delrsp");
            		if(utils.DEBUG){
            			Log.i(TAG, "receive delrsp=" + result);
            		}
            		// The SIP reply is split on ':' and its first field is the reply type. For
            		// add, delete and room-switch replies the result is the third field; for
            		// face-switch and similarity replies it is the second. A reply of exactly two
            		// fields whose second field is "2" means invalid settings. Example:
            		// "addfacersp:x:ok" gives the result "ok".
            		String sArray[] = result.split(":");
            		
            		// The dialog is cancelled for every delrsp reply, including one the checks
            		// below ignore.
            		if(pBar != null){
            			pBar.cancel();
            		}
            		
            		if(fingerrsq == true && sArray[0].equals("addfacersp")){
            			fingerrsq = false;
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
            				}else if(ulResult.equals("fail")){
            					toastShow(getString(R.string.add_fail));
            				}else if(ulResult.equals("ok")){
            					
    							// sFacename and sFaceroom are parallel lists, so the pending name
    							// and room are appended together, and each list is saved for this
    							// doorbell.
    							if(NgnConfigurationEntry.sFacename != null){
    								NgnConfigurationEntry.sFacename.add(m_nUserName);
    								DoorbellScreenBranch.saveFacename(doorIndex);
    							}
    							if(NgnConfigurationEntry.sFaceroom != null){
    									NgnConfigurationEntry.sFaceroom.add(m_nUserRoom);
    									DoorbellScreenBranch.saveFaceroom(doorIndex);
    							}
    							
    							mAdapter.notifyDataSetChanged();
    							mAdapter.UpdateAdapterData();
            					toastShow(getString(R.string.string_setting_success));
            				}
            			}
                    		
                		}else if(fingerrsq == true && sArray[0].equals("swifarsp")){
                			// Face-switch reply. Any result other than "2" counts as success and
                			// applies setvalue to the switch and to DEFAULT_DOORBELL_FACE. A "2"
                			// puts the switch back to its stored state.
                			fingerrsq = false;
                			NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
                			String ulResult = sArray[1];
                			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                			if(ulResult.equals("2")){
                				toastShow(getString(R.string.string_setting_invalid_fail));
                				restoreFaceSwitch();
                			}else{
                				if(setvalue != 0){
                					mSlipUnlockPwd.setChecked(true);
                					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[doorIndex], 1);
                					
                				}else{
                					mSlipUnlockPwd.setChecked(false);
                					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[doorIndex], 0);
                				}
                				mConfigurationService.commit();
                				toastShow(getString(R.string.string_setting_success));
                			}
            	        }else if(fingerrsq == true && (sArray[0].equals("delfacersp") || sArray[0].equals("del1farsp"))){
            	        	
            	        	// Handles both the delete-all and the delete-one reply; the
            	        	// deleteindex set before sending decides which lists change.
            	        	fingerrsq = false;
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
            	        		if(utils.DEBUG){
            	        			Log.i(TAG, "deleteindex="+deleteindex);
            	        		}
            	        		// A deleteindex of -1 comes from showClearDia and clears both
            	        		// lists. Otherwise, removing the same index from both lists keeps
            	        		// them aligned; for example, deleteindex 2 removes the third name
            	        		// and the third room. The size checks skip an index past the end.
            	        		if(deleteindex == -1){
            	        			if(NgnConfigurationEntry.sFacename != null){
            							NgnConfigurationEntry.sFacename.clear();
            	        			}
            						if(NgnConfigurationEntry.sFaceroom != null){
            							NgnConfigurationEntry.sFaceroom.clear();
            						}
            					}
            					else{
            						if(NgnConfigurationEntry.sFacename != null && NgnConfigurationEntry.sFacename.size() > deleteindex){
            							NgnConfigurationEntry.sFacename.remove(deleteindex);
            	        			}
            						if(NgnConfigurationEntry.sFaceroom != null && NgnConfigurationEntry.sFaceroom.size() > deleteindex){
            							NgnConfigurationEntry.sFaceroom.remove(deleteindex);
            						}
            					}
            					DoorbellScreenBranch.saveFacename(doorIndex);
            					DoorbellScreenBranch.saveFaceroom(doorIndex);
            					mAdapter.UpdateAdapterData();
            					mAdapter.notifyDataSetChanged();
            					toastShow(getString(R.string.string_setting_success));
            	        		}
            	        	}
            	           
                	    }else if(fingerrsq == true && sArray[0].equals("similarityrsp")){
                			// Similarity reply, with the result in the second field. Only "ok"
                			// writes SIMILAR_THRESHOLD, which was set before sending, to config
                			// and to the label.
                			fingerrsq = false;
                			NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
                			String ulResult = sArray[1];
                			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
                			if(ulResult.equals("2")){
                				toastShow(getString(R.string.string_setting_invalid_fail));
                			}else if(ulResult.equals("ok")){
                				mConfigurationService.putFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[doorIndex], SIMILAR_THRESHOLD);
            					mConfigurationService.commit();
            					mTvSimilarity.setText(Float.toString(SIMILAR_THRESHOLD));
            					toastShow(getString(R.string.string_setting_success));
                			}
                	
                	   }else if(sArray[0].equals("swrmkyrsp") && fingerrsq == true){
                   			// Room-switch reply. On "ok", the switch string built by showSwitchDia
                   			// replaces sSwitch[idpos] and is saved, and the list redraws so
                   			// getView shows the new icon for that room.
                   			fingerrsq = false;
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
                					if(idpos >= 0 && NgnConfigurationEntry.sSwitch != null && NgnConfigurationEntry.sSwitch.size() > idpos){
                						NgnConfigurationEntry.sSwitch.set(idpos, myswitch);
                						DoorbellScreenBranch.saveSwitch(doorIndex);
                					}
                					mAdapter.notifyDataSetChanged();
                					toastShow(getString(R.string.string_setting_success));
                				}
                   			}
                       	
            	       }
            	}else if(intent.getAction().equals(SEND_MSG_FAIL_RSP)){
        			// A send failure while a request is pending marks this doorbell offline, sets
        			// MANUAL_CHECK_OFFLINE to 5, puts the face switch back to its stored state and
        			// reports a timeout.
        			if(pBar != null){
            			pBar.cancel();
            		}
        			if(fingerrsq == true){
        				fingerrsq = false;
        				mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
        				NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
    					NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
        				restoreFaceSwitch();
        				toastShow(getString(R.string.string_setting_timeout_fail));
        			}
        		}else if(intent.getAction().equals(MQTT_MSG_RSP)){
    				// MQTT replies give the result in "msg" and the sender in "from". A success is
    				// applied only when the sender equals this doorbell's configured ID;
    				// "noclient" and "neterror" only show a toast.
    				String type = intent.getStringExtra("type");
    				if(type.length() > 0){
    					if(type.equals("swrmkyrsp") && fingerrsq == true){
    						
    						if(pBar != null){
    	            			pBar.cancel();
    	            		}
    		    			fingerrsq = false;
    		       			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
    		       			String msg = intent.getStringExtra("msg");
    		       			String from = intent.getStringExtra("from");
    		       			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    						if(msg.equals("ok") && from.equals(toid)){
    							if(idpos >= 0 && NgnConfigurationEntry.sSwitch != null && NgnConfigurationEntry.sSwitch.size() > idpos){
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
    						
    		       		}else if(type.equals("swifacersp") && fingerrsq == true){
    		       			if(pBar != null){
    	            			pBar.cancel();
    	            		}
    		    			fingerrsq = false;
    		       			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
    		       			String msg = intent.getStringExtra("msg");
    		       			String from = intent.getStringExtra("from");
    		       			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    						// The switch is reset to its stored state before msg is checked. Any
    						// result other than a matching "ok" therefore leaves it as it was, and
    						// on "ok" setvalue then overrides it.
    						restoreFaceSwitch();
    						if(msg.equals("ok") && from.equals(toid)){
    							if(setvalue != 0){
                					mSlipUnlockPwd.setChecked(true);
                					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[doorIndex], 1);
                					
                				}else{
                					mSlipUnlockPwd.setChecked(false);
                					mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[doorIndex], 0);
                				}
                				mConfigurationService.commit();
    							mAdapter.notifyDataSetChanged();
    							toastShow(getString(R.string.string_setting_success));
    						}else if(msg.equals("noclient")){
    							toastShow(getString(R.string.string_setting_invalid_fail));
    						}
    						
    		       		}else if(type.equals("simiarityrsp") && fingerrsq == true){
    		       			if(pBar != null){
    	            			pBar.cancel();
    	            		}
    		    			fingerrsq = false;
    		       			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
    		       			String msg = intent.getStringExtra("msg");
    		       			String from = intent.getStringExtra("from");
    		       			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    						if(msg.equals("ok") && from.equals(toid)){
    							mConfigurationService.putFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[doorIndex], SIMILAR_THRESHOLD);
    							mConfigurationService.commit();
    							mTvSimilarity.setText(Float.toString(SIMILAR_THRESHOLD));
    							toastShow(getString(R.string.string_setting_success));
    						}else if(msg.equals("noclient")){
    							toastShow(getString(R.string.string_setting_invalid_fail));
    						}
    						
    		       		}else if(type.equals("addfacersp") && fingerrsq == true){
    		       			if(pBar != null){
    	            			pBar.cancel();
    	            		}
    		    			fingerrsq = false;
    		       			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
    		       			String msg = intent.getStringExtra("msg");
    		       			String from = intent.getStringExtra("from");
    		       			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    						if(msg.equals("ok") && from.equals(toid)){
    							if(NgnConfigurationEntry.sFacename != null){
    								NgnConfigurationEntry.sFacename.add(m_nUserName);
									DoorbellScreenBranch.saveFacename(doorIndex);
    							}
    							if(NgnConfigurationEntry.sFaceroom != null){
    									NgnConfigurationEntry.sFaceroom.add(m_nUserRoom);
    									DoorbellScreenBranch.saveFaceroom(doorIndex);
    							}
    							
    							mAdapter.notifyDataSetChanged();
    							mAdapter.UpdateAdapterData();
    							toastShow(getString(R.string.string_setting_success));
    						}else if(msg.equals("noclient")){
    							toastShow(getString(R.string.string_setting_invalid_fail));
    						}else if(msg.equals("neterror")){
    							toastShow(getString(R.string.direct_network_error));
    						}
    						
    		       		}else if((type.equals("delfacersp") || type.equals("del1farsp")) && fingerrsq == true){
    		       			
    		       			if(pBar != null){
    	            			pBar.cancel();
    	            		}
    		    			fingerrsq = false;
    		       			mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
    		       			String msg = intent.getStringExtra("msg");
    		       			String from = intent.getStringExtra("from");
    		       			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    						if(msg.equals("ok") && from.equals(toid)){
    							if(utils.DEBUG){
    	                			Log.i(TAG, "deleteindex="+deleteindex);
    	                		}
    							// Same list handling as the SIP delete branch: -1 clears both
    							// lists, and any other index removes that entry from both.
    							if(deleteindex == -1){
    	                			if(NgnConfigurationEntry.sFacename != null){
    	    							NgnConfigurationEntry.sFacename.clear();
    	                			}
    								if(NgnConfigurationEntry.sFaceroom != null){
    									NgnConfigurationEntry.sFaceroom.clear();
    								}
    							}
    							else{
    								if(NgnConfigurationEntry.sFacename != null && NgnConfigurationEntry.sFacename.size() > deleteindex){
    									NgnConfigurationEntry.sFacename.remove(deleteindex);
    	                			}
    								if(NgnConfigurationEntry.sFaceroom != null && NgnConfigurationEntry.sFaceroom.size() > deleteindex){
    									NgnConfigurationEntry.sFaceroom.remove(deleteindex);
    								}
    							}
    							DoorbellScreenBranch.saveFacename(doorIndex);
    							DoorbellScreenBranch.saveFaceroom(doorIndex);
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
		 
		// The receiver listens for three actions. From TIRAMISU (API 33) on, registerReceiver
		// needs an export flag, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DELETE_DOORBELL_RESPONCE);
		intentFilter.addAction(SEND_MSG_FAIL_RSP);
		intentFilter.addAction(MQTT_MSG_RSP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastRecv,intentFilter);
		}
		
       	// Runs last, so the adapter and the receiver already exist when the HTTP callback updates
       	// them.
       	getFaceInfo();
	}

	/**
	 * Called by the SlipButton after the user drags it. Roles 0, 2 and 3 only get a toast, nothing
	 * is sent and the switch is not moved back here. For the other roles, the new state is sent
	 * over MQTT or SIP, a progress dialog is shown and a 15-second timeout is queued.
	 */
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
        // setvalue records the requested state so that the reply handler can apply it.
        switch(v.getId()){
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
        // The doorbell's MQTT flag picks the transport. Every request on this screen makes the
        // same choice.
        boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if(rtn){
			setSwitchFaceByMqtt(CheckState);
		}else{
			switchFace(CheckState);
		}
		pBar = new ProgressDialog(this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		// Removing the pending message first leaves only one timeout queued when requests follow
		// each other quickly.
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000L);
	}
	
    private LinearLayout mRule;
    /**
     * Row click for the face switch. It requests the opposite of the current checked state and
     * sends it the way OnChanged does, but the switch does not move until a reply or the timeout
     * handles it.
     */
    public void faceswitchlayoutlistener(View target)
	{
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
    	 if(mSlipUnlockPwd.isChecked()) {
    		
    		setvalue = 0;
    		
         }else{
        	
        		 setvalue = 1;
        	
         }
    	 boolean CheckState = false;
		if (setvalue != 0)
			CheckState = true;
		boolean rtn = mConfigurationService.getBoolean(
				NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex],
				false);
		if (rtn) {
			setSwitchFaceByMqtt(CheckState);
		} else {
			switchFace(CheckState);
		}
		pBar = new ProgressDialog(this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,
				15000L);
	}
	/**
	 * SIP path: sends "swiface:1" or "swiface:0" from this phone's IDENTITY_IMPI to the doorbell
	 * ID through NativeService. fingerrsq is set first so the receiver will accept the reply.
	 */
	private void switchFace(boolean value){
		fingerrsq = true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "swiface:1";
        if(!value)
        {
        	action = "swiface:0";
        }
		NativeService.sendDoorBellAction(DoorbellScreenFace.this,nativeid, toid, action);
	}
	
	/**
	 * MQTT path: publishes a one-byte payload, '1' or '0', to
	 * set/<doorbellId>/<phoneId>/swifacereq with QoS 0 and no retain. If the client is null or not
	 * connected, nothing is published and fingerrsq is not set, so the caller's 15-second timeout
	 * closes the dialog. A MqttException is only logged.
	 */
	private void setSwitchFaceByMqtt(boolean value){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null){
			if(mMqttclient.isConnected()){
				try {
					fingerrsq = true;
					String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
					String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
					String topic = "set/" + toid+"/"+nativeid+ "/swifacereq";
					DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
					byte[] message = {'1'};
					if(!value){
						message[0] = '0';
					}
					mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * SIP delete-all request. The payload "delfacerep:all#<room>" carries the room chosen by role:
	 * adm for role 1, the configured room for role 3.
	 */
	private void clearFace(){
		fingerrsq = true;
		
		if(isadmin == 1){
			m_nUserRoom = "adm";
		}else if(isadmin == 3){
			m_nUserRoom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
		}
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "delfacerep:all#" + m_nUserRoom;
		NativeService.sendDoorBellAction(DoorbellScreenFace.this,nativeid, toid, action);
	}
	
	/**
	 * MQTT form of clearFace. It publishes the same "all#<room>" value to the delfacereq topic and
	 * sends nothing when the client is absent or disconnected.
	 */
	private void setclearFaceByMqtt(){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null){
			if(mMqttclient.isConnected()){
				try {
					fingerrsq = true;
					String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
					String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
					String topic = "set/" + toid+"/"+nativeid+ "/delfacereq";
					DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
					if(isadmin == 1){
						m_nUserRoom = "adm";
					}else if(isadmin == 3){
						m_nUserRoom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
					}
					String value = "all#" + m_nUserRoom;
					byte[] message = value.getBytes();
					mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * value is the "name#room" string built by faceaddlayoutlistener, so the action becomes
	 * "addfacerep:name#room".
	 */
	private void addFace(String value){
		fingerrsq = true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "addfacerep:" + value;
		NativeService.sendDoorBellAction(DoorbellScreenFace.this,nativeid, toid, action);
	}
	
	/**
	 * MQTT form of addFace. It publishes "name#room" to the addfacereq topic, and only while the
	 * client is connected.
	 */
	private void setaddFaceByMqtt(String value){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null){
			if(mMqttclient.isConnected()){
				try {
					fingerrsq = true;
					String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
					String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
					String topic = "set/" + toid+"/"+nativeid+ "/addfacereq";
					DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
					byte[] message = value.getBytes();
					mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * value is the text the user typed, not the parsed float, so "0.80" is sent exactly as
	 * entered.
	 */
	private void setFaceSimilarity(String value){
		fingerrsq = true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "simiarityrep:" + value;
		NativeService.sendDoorBellAction(DoorbellScreenFace.this,nativeid, toid, action);
	}
	
	/**
	 * MQTT form of setFaceSimilarity, published to the simiarityreq topic.
	 */
	private void setFaceSimilarityByMqtt(String value){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null){
			if(mMqttclient.isConnected()){
				try {
					fingerrsq = true;
					String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
					String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
					String topic = "set/" + toid+"/"+nativeid+ "/simiarityreq";
					DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
					byte[] message = value.getBytes();
					mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Deletes one face named by "name#room". deleteindex must already point at its entry in the
	 * face lists, because the reply handler removes that index.
	 */
	private void delete1Face(String value){
		fingerrsq = true;
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "del1farep:" + value;
		NativeService.sendDoorBellAction(DoorbellScreenFace.this,nativeid, toid, action);
	}
	
	/**
	 * MQTT form of delete1Face, published to the del1fareq topic.
	 */
	private void setdelete1FaceByMqtt(String value){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient != null){
			if(mMqttclient.isConnected()){
				try {
					fingerrsq = true;
					String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
					String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
					String topic = "set/" + toid+"/"+nativeid+ "/del1fareq";
					DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
					byte[] message = value.getBytes();
					mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Clear-all entry point. After the network and registration checks, roles 0 and 2 are refused,
	 * and role 3 may go on only while its room switch is on.
	 */
	public void faceclearlayoutlistener(View target)
	{
		if (!networkConnectedPrompt())
			return;

		if (!registeredPrompt())
			return;

		if (isadmin == 0) {
			toastShow(getString(R.string.detect_role_first));
			return;
		} else if (isadmin == 2) {
			toastShow(getString(R.string.user_no_permission));
			return;
		} else if (isadmin == 3) {
			if (!isRoomSwitchOn) {
				toastShow(getString(R.string.switch_tip));
				return;
			}
		}
		showClearDia();
    }

	/**
	 * Confirmation dialog. Only OK sets deleteindex to -1, sends the clear request and queues the
	 * 15-second timeout.
	 */
	private void showClearDia() {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
		builder.setTitle(getResources().getString(R.string.clear_face));
		builder.setMessage(getResources().getString(R.string.delete_all_tip));
		builder.setPositiveButton(getResources().getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						pBar = new ProgressDialog(DoorbellScreenFace.this);
						pBar.setMessage(getString(R.string.text_please_wait));
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pBar.show();

						deleteindex = -1;
						boolean rtn = mConfigurationService.getBoolean(
								NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex],
								false);
						if (rtn) {
							setclearFaceByMqtt();
						} else {
							clearFace();
						}
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,
								15000L);
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.text_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		builder.create().show();
    }

    /**
     * Similarity editor. Roles 0, 2 and 3 are refused; any other role gets a dialog showing the
     * stored threshold.
     */
    public void facesimilaritylayoutlistener(View target)
    {
    	if (!networkConnectedPrompt())
			return;

		if (!registeredPrompt())
			return;
		if(isadmin == 0){
        	toastShow(getString(R.string.detect_role_first));
        	return;
        }else if(isadmin == 2 || isadmin == 3){
        	toastShow(getString(R.string.user_no_permission));
        	return;
        }
		
		Dialog dialog = new Dialog(DoorbellScreenFace.this, R.style.Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dlg_device_similarity);
		dialog.show();
		TextView mDlgTitle = (TextView) dialog.findViewById(R.id.dlg_title);// 标题
		mDlgTitle.setText(getResources().getString(R.string.face_similarity));

		final Dialog finaldlg = dialog;
		TextView mDlgOK = (TextView) dialog.findViewById(R.id.dlg_ok);
		mEtName = (EditText) dialog.findViewById(R.id.editText);
		mEtName.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Read again from config, so the field shows the last value confirmed by a successful
		// reply rather than one left by an unanswered request.
		SIMILAR_THRESHOLD = mConfigurationService.getFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[doorIndex], 0.8F);	
		mEtName.setText(Float.toString(SIMILAR_THRESHOLD));

		mDlgOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finaldlg.dismiss();
				String changename = mEtName.getText().toString().trim();
				// an unparsable entry falls through to the range tip below
				float value = 0;
				try {
					value = Float.parseFloat(changename);
				} catch (NumberFormatException e) {
					value = 0;
				}
				// The accepted range is above 0.69 up to 1.0. Example: "0.75" passes, while "0.6",
				// "1.2", an empty field and "abc" (parsed as 0) show the range tip.
				if (changename.length() > 0 && (value > 0.69) && value <= 1.0) {
					pBar = new ProgressDialog(DoorbellScreenFace.this);
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
					SIMILAR_THRESHOLD = value;
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setFaceSimilarityByMqtt(changename);
					}else{
						setFaceSimilarity(changename);
					}
					mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000L);
				}else{
					toastShow(getString(R.string.face_similarity_tip2));
				}
				
			}
		});
    }
    
    /**
     * Opens DoorbellScreenAddFace for this doorbell, passing doorIndex as a string.
     */
    public void faceappaddlayoutlistener(View target)
    {
    	mScreenService.show(DoorbellScreenAddFace.class, null, String.valueOf(doorIndex));
    }
    
    /**
     * Adds a face by name. The role checks match those for clearing, and then a dialog asks for
     * the name.
     */
    public void faceaddlayoutlistener(View target)
    {
    	if (!networkConnectedPrompt())
			return;

		if (!registeredPrompt())
			return;

		if (isadmin == 0) {
			toastShow(getString(R.string.detect_role_first));
			return;
		} else if (isadmin == 2) {
			toastShow(getString(R.string.user_no_permission));
			return;
		} else if (isadmin == 3) {
			if (!isRoomSwitchOn) {
				toastShow(getString(R.string.switch_tip));
				return;
			}
		}
		
		Dialog dialog = new Dialog(DoorbellScreenFace.this, R.style.Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dlg_device_face);
		dialog.show();
		TextView mDlgTitle = (TextView) dialog.findViewById(R.id.dlg_title);// 标题
		mDlgTitle.setText(getResources().getString(R.string.add_user_name));
		
		final Dialog finaldlg = dialog;
		TextView mDlgOK = (TextView) dialog.findViewById(R.id.dlg_ok); 
		mEtName = (EditText) dialog.findViewById(R.id.editText);
        mEtName.setText("");
        mDlgOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finaldlg.dismiss();
				String changename = mEtName.getText().toString().trim();// 得到改名后的名字
				// The name must be 1 to 10 characters after trimming, contain none of # : @ . , &
				// ?, and be new in sFacename, and the list must not already exceed 500 entries.
				// Role 3 is held to fewer than 8 faces. The excluded characters include '#' and
				// ':', which build "name#room" and the action strings, and '@' and ':', which
				// split the face-info reply.
				if (changename.length() > 0 && changename.length() <= 10) {
					if(isContainsspecialchars(changename)){
						showErrorTip(getResources().getString(R.string.add_user_error),getResources().getString(R.string.text_special_char_tip));
						return;
					}else if(isFacenameExist(changename)){
						showErrorTip(getResources().getString(R.string.add_user_error),getResources().getString(R.string.name_exist));
						return;
					}else if(NgnConfigurationEntry.sFacename != null && NgnConfigurationEntry.sFacename.size() > 500){
						showErrorTip(getResources().getString(R.string.add_user_error),getResources().getString(R.string.face_full));
						return;
					}
					if(isadmin == 1){
						m_nUserRoom = "adm";
					}else if(isadmin == 3){
						if(NgnConfigurationEntry.sFacename != null && NgnConfigurationEntry.sFacename.size() >= 8){
							showErrorTip(getResources().getString(R.string.add_user_error),getResources().getString(R.string.face_room_full));
							return;
						}else{
							m_nUserRoom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
						}
					}
					// m_nUserName and m_nUserRoom stay set until the reply, which appends them on
					// success. No timeout message is queued for this request, so the dialog closes
					// only on a reply or a send-failure broadcast.
					m_nUserName = changename;
					pBar = new ProgressDialog(DoorbellScreenFace.this);
					pBar.setMessage(getString(R.string.add_face_tip));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
					if(rtn){
						setaddFaceByMqtt(m_nUserName + "#" + m_nUserRoom);
					}else{
						addFace(m_nUserName + "#" + m_nUserRoom);
					}
				}else{
					showErrorTip(getResources().getString(R.string.add_user_error),getResources().getString(R.string.finger_name_tip));
				}
				
			}
		});
    	
    }
    /**
     * One-button error dialog used by the add flow.
     */
    private void showErrorTip(String title ,String content){
    	
		CustomDialogNor.Builder builder =  new CustomDialogNor.Builder(this);
		builder.setMessage(content);
		builder.setTitle(title);
		builder.setPositiveButton(getResources().getString(R.string.text_ok),new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			 	}});
		
		builder.create().show();
    }
    
    /**
     * Exact, case-sensitive match against the names loaded for this doorbell; returns false when
     * the list is null or empty.
     */
    private boolean isFacenameExist(String value){
    	
    	boolean rst = false; 
    	
    	if(NgnConfigurationEntry.sFacename != null && NgnConfigurationEntry.sFacename.size() > 0){
        	
        	for(int j = 0;j < NgnConfigurationEntry.sFacename.size();j++){
        		
        		String strname = NgnConfigurationEntry.sFacename.get(j);
        		if(strname.equals(value)){
        			return true;
        		}
        	}
    	}
    	
    	return rst;
    }
    
    /**
     * True if the value contains any of the seven separator characters checked below.
     */
    private boolean isContainsspecialchars(String value){
    	if(value.contains("#") || value.contains(":") || value.contains("@") || value.contains(".") 
    		|| value.contains(",") || value.contains("&") || value.contains("?")){
    		
    		return true;
    	}
    	return false;
    }
    
    /**
     * Fetches this doorbell's face list. It POSTs device and room as query parameters to
     * faceinfo.jsp on REGISTER_SERVER_DOMAIN at port 8080 through xUtils HttpUtils, after the same
     * network and registration checks as the other actions.
     */
    private void getFaceInfo(){
    	
    	if (!networkConnectedPrompt())
			return;

		if (!registeredPrompt())
			return;
		pBar = new ProgressDialog(this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		RequestParams params = new RequestParams();
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		if(isadmin == 1){
			m_nUserRoom = "adm";
		}else if(isadmin == 3){
			m_nUserRoom = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[doorIndex], "");
		}
		params.addQueryStringParameter("device",toid);
		params.addQueryStringParameter("room",m_nUserRoom);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/unlock/faceinfo.jsp",
				params,
				new RequestCallBack<String>(){

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						
						if(utils.DEBUG){
							Log.i(TAG, "get face info success:"+responseInfo.result);
						}
						
						if(pBar != null){
		        			pBar.cancel();
		        		}
						
						// The reply is a list of "room:name" pairs joined by '@'. Example:
						// "adm:n1@101:n2" gives sFaceroom [adm, 101] and sFacename [n1, n2]. A
						// pair that does not split into exactly two parts, such as "101:a:b", is
						// skipped, and an empty or null reply clears both lists.
						if (responseInfo.result != null && !responseInfo.result.equals("")) {
							String sArray[] = responseInfo.result.split("@");
							if(NgnConfigurationEntry.sFacename != null){
								NgnConfigurationEntry.sFacename.clear();
							}
							if(NgnConfigurationEntry.sFaceroom != null){
								NgnConfigurationEntry.sFaceroom.clear();
							}
							if (sArray != null) {
								for (int i = 0; i < sArray.length; i++) {

									if (sArray[i] != null && sArray[i].length() > 0) {
										String sArraysub[] = sArray[i].split(":");
										if (sArraysub != null && sArraysub.length == 2) {
											NgnConfigurationEntry.sFaceroom.add(sArraysub[0]);
											NgnConfigurationEntry.sFacename.add(sArraysub[1]);

										}
									}

								}
							}
						} else {
							if(NgnConfigurationEntry.sFacename != null){
								NgnConfigurationEntry.sFacename.clear();
							}
							if(NgnConfigurationEntry.sFaceroom != null){
								NgnConfigurationEntry.sFaceroom.clear();
							}

						}
						
						// Both lists are saved and the list redrawn in every success case, the
						// empty one included.
						DoorbellScreenBranch.saveFaceroom(doorIndex);
						DoorbellScreenBranch.saveFacename(doorIndex);
						mAdapter.UpdateAdapterData();
					    mAdapter.notifyDataSetChanged();
					}

					// On failure the dialog closes and the lists keep their earlier contents.
					@Override
					public void onFailure(HttpException error, String msg) {
						if(pBar != null){
		        			pBar.cancel();
		        		}
						if(utils.DEBUG){
							Log.i(TAG, "get face info failure");
						}
						
					}
					
				});
    }

    /**
     * Returns true if a file with exactly this name is in imgpath. When imgpath is missing or is
     * not a folder, it calls mkdir, which creates only the last folder level, and returns false.
     */
    private boolean isFileExist(String value){

    	boolean z = false;
    	
    	File imgPathFile = new File(imgpath);
    	if(imgPathFile.exists() && imgPathFile.isDirectory())
    	{
    		File[] imgFiles = imgPathFile.listFiles();
    		if(imgFiles != null && imgFiles.length != 0)
    		{
    			for(File imgfile : imgFiles)
    			{
    				String  fileName= imgfile.getName();
    				if(fileName.equals(value)){
    					return true;
    				}
    			}
               
    		}
    	}else{
			imgPathFile.mkdir();
    	}
    	
    	return z;
    
    }
    
    /**
     * Deletes every entry listed in imgpath; does nothing when the folder is absent.
     */
    private void doDeleteAllImgs()
    {

    	File featureFileDir = new File(imgpath);
    	if(featureFileDir.exists() && featureFileDir.isDirectory())
    	{
    		File[] featureFiles = featureFileDir.listFiles();
    		if(featureFiles != null && featureFiles.length > 0)
    		{
    			for(File featureFile : featureFiles)
    			{
    				featureFile.delete();
    			}
               
    		}

    	}
    }
    
    /**
     * Deletes imgpath/name only when it exists and is not a folder.
     */
    private void doDeleteOneImgs(String name)
    {
    	File file = new File(imgpath,name);
    	if(file.exists() && ! file.isDirectory())
    	{
    		file.delete() ;
    	}
    }
    
    /**
     * Downloads url on a new thread with the Apache HttpClient and streams the body into
     * imgpath/filename in 1 KB chunks. It then asks the UI thread to refresh the list. Removing
     * any pending MSG_REFRESH_ICON first merges several finished downloads into one refresh.
     * Protocol and I/O errors are only logged.
     */
    private void downFaceImg(final String url, final String filename){

    	new Thread()
    	{
    		@Override
			public void run() {
				
				
	    		HttpClient client = new DefaultHttpClient();
	    		HttpGet get = new HttpGet(url);
	    		HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
						
		    		InputStream	is = entity.getContent();
		    		FileOutputStream fileOutputStream = null;
		    		if (is != null) {
	
		    			File file = new File(imgpath ,filename);
	
		    			if(utils.DEBUG){
		    				Log.i(TAG, "down filename="+filename);
		    			}
		    			fileOutputStream = new FileOutputStream(file); 
		    			byte[] buf = new byte[1024];
		    			int ch = -1;
		    			int count = 0;
		    			while ((ch = is.read(buf)) != -1) {
		    				fileOutputStream.write(buf, 0, ch);
		    				count += ch;
		    			}
	
		    		}
		    	    
		    	    fileOutputStream.flush();
		    	    if (fileOutputStream != null) {
		    	         fileOutputStream.close();
		    	    }
		    	    
		    	    mHandler.removeMessages(MSG_REFRESH_ICON);
		    		mHandler.sendEmptyMessage(MSG_REFRESH_ICON);
						
				} catch (ClientProtocolException e) {
					
					e.printStackTrace();
				} catch (IOException e) {
					
					e.printStackTrace();
				} 
				
				
	    	  
    			
    		}
    		
    	}.start();
    }
    
    /**
     * Reruns the visibility logic before notifying, so the header shows or hides along with the
     * data.
     */
    private void doUpdateIcons()
    {
    	mAdapter.UpdateAdapterData();
    	mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Runs 15 seconds after a request unless a reply removed it first. It stops accepting that
     * reply, closes the dialog, puts the switch back and reports a timeout. pBar is always set
     * before this message is queued.
     */
    private void doCommonSettingTimeout(){
        fingerrsq = false;
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		restoreFaceSwitch();
		toastShow(getString(R.string.string_setting_timeout_fail));
    }

    /**
     * Resets the SlipButton to the stored DEFAULT_DOORBELL_FACE, where the default of 2 shows as
     * on. Role 3 is left alone, since onCreate also ties its state to the room switch.
     */
    private void restoreFaceSwitch() {
    	if (isadmin != 3) {
    		mSlipUnlockPwd.setChecked(mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[doorIndex], 2) != 0);
    	}
    }
    
    /**
     * Shows or hides the rule tip panel in turn.
     */
    public void rulelayoutlistener(View target)
    {
    	if(Rulehiddlen){
			Rulehiddlen = false;
			mLyRuleTip.setVisibility(View.VISIBLE);
		}else
		{
			Rulehiddlen = true;
			mLyRuleTip.setVisibility(View.GONE);
		}

    }
    
    public void rolelayoutlistener(View target)
    {
    	
    }
    
    private void showDeleteTip(){
    	
		CustomDialogNor.Builder builder =  new CustomDialogNor.Builder(this);
		builder.setMessage(getResources().getString(R.string.fingerprint_delete_tip));
		builder.setTitle(getResources().getString(R.string.fingerprint_delete));
		builder.setPositiveButton(getResources().getString(R.string.text_ok),new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			        pBar = new ProgressDialog(DoorbellScreenFace.this);
			        pBar.setMessage(getString(R.string.string_changing_wait));
			        pBar.setCancelable(false);
			        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			        pBar.show();
			 	}});
		builder.setNegativeButton(getResources().getString(R.string.text_cancel),new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
		
		builder.create().show();
    }
    
    /**
     * Lists rooms and faces from the static lists in NgnConfigurationEntry. For role 3, each row
     * is one face from sFacename. For other roles, the first sRoom.size() rows are rooms with a
     * switch icon and the rows after them are faces with a delete icon.
     */
    public class FaceAdapter extends BaseAdapter{

		 
		 Context mContext;
		 public ViewHolder1 mHodler;
		 public int index;
		 public ListView ringView;
		 public  boolean firstItemState = true;
		 public int   mytype;  
		 
		 public FaceAdapter(Context context) {
			 mContext = context;
		 }
		 
		 /**
		  * Shows the list and its header when there is anything to list: faces for role 3, faces
		  * or rooms for the other roles. For role 3 it also hides the switch and room headings and
		  * the similarity row.
		  */
		 public void UpdateAdapterData(){
			boolean mSize = false;
			if(isadmin == 3){
				if(NgnConfigurationEntry.sFaceroom != null && NgnConfigurationEntry.sFaceroom.size() > 0){
					mSize = true;
				}
			}else{
				if(NgnConfigurationEntry.sFaceroom != null && NgnConfigurationEntry.sFaceroom.size() > 0){
					mSize = true;
				}
				if(NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() > 0){
					mSize = true;
				}
			}
				
			if(mSize){
				listView.setVisibility(View.VISIBLE);
				mln1.setVisibility(View.VISIBLE);
				mln2.setVisibility(View.VISIBLE);
				mLytitle.setVisibility(View.VISIBLE);
				if(isadmin == 3){
					mtvSwitch.setVisibility(View.INVISIBLE);
					mtvRoom.setVisibility(View.GONE);
					mLysimi.setVisibility(View.INVISIBLE);
					mlnsimi.setVisibility(View.INVISIBLE);
				}else{
					mtvSwitch.setVisibility(View.VISIBLE);
					mtvRoom.setVisibility(View.VISIBLE);
					mLysimi.setVisibility(View.VISIBLE);
					mlnsimi.setVisibility(View.VISIBLE);
				}
				
		    }else{
		    	listView.setVisibility(View.GONE);
		    	mln1.setVisibility(View.GONE);
		    	mln2.setVisibility(View.GONE);
		    	mLytitle.setVisibility(View.GONE);
		    }
		}
	    
	     /**
	      * Row count: rooms plus faces for roles other than 3, faces only for role 3. Example: 2
	      * rooms and 3 faces give 5 rows.
	      */
	     @Override
	     public int getCount() {
	    	 int count = 0;
	         int count2 = 0;
	         int count1 = 0;
	    	 if(isadmin != 3){
	    		 if(NgnConfigurationEntry.sRoom != null){
	    			 count2= NgnConfigurationEntry.sRoom.size() ;
	    		 }
        		 if(NgnConfigurationEntry.sFaceroom != null){
        			 count1 = NgnConfigurationEntry.sFaceroom.size();
        		 }
        		 count = count1 + count2;
	    	 }else{
	    		 if(NgnConfigurationEntry.sFaceroom == null){
	    			 count = 0;
	    		 }else{
	    			 count = NgnConfigurationEntry.sFaceroom.size(); 
	    		 }	 
	    	 }
	    	 
	         return count;
	     }
	 
	     /**
	      * Maps a row with the same scheme as getView; with 2 rooms, row 1 is sRoom[1] and row 3
	      * is sFaceroom[1].
	      */
	     @Override
	     public Object getItem(int position) {
	    	Object o = null;
	    	if(isadmin != 3){
	    		if(NgnConfigurationEntry.sRoom != null || NgnConfigurationEntry.sFaceroom != null){
	    			int  mRoomsize = 0;
	    			if(NgnConfigurationEntry.sRoom != null){
	    				mRoomsize = NgnConfigurationEntry.sRoom.size();
	    			}
	    			
      			  	if(NgnConfigurationEntry.sRoom != null && position < mRoomsize){
      			  		o = NgnConfigurationEntry.sRoom.get(position);
      			  	}else if(NgnConfigurationEntry.sFaceroom != null && position >= mRoomsize){
      			  			o = NgnConfigurationEntry.sFaceroom.get(position - mRoomsize);
      			  	}
	    		}
	    		
      		}else{
      			if(NgnConfigurationEntry.sFaceroom != null){
    				o = NgnConfigurationEntry.sFaceroom.get(position);
    			}
      		}

	        return o;
	     }
	 
	     @Override
	     public long getItemId(int position) {
	         return 0;
	     }
	 
	     /**
	      * Recycles rows through ViewHolder1. isadmin does not change after onCreate, so a
	      * recycled view always has the layout for the current role.
	      */
	     @Override
	     public View getView(final int position, View convertView, ViewGroup parent) {
	 		

	     	if (convertView == null) {
	     		if(isadmin == 3){
	     			convertView = LayoutInflater.from(mContext).inflate(R.layout.finger_room_item_adapter, null);
	     		}else{
	     			convertView = LayoutInflater.from(mContext).inflate(R.layout.finger_item_adapter, null);
	     		}
	     		mHodler = new ViewHolder1(convertView);
	     		convertView.setTag(mHodler);
	     	}else {
	     		mHodler = (ViewHolder1) convertView.getTag();
	     	}
	         
	         // Role 3 rows show only the face name and a delete button tagged with the row index
	         // into the face lists.
	         if(isadmin == 3){
	        	 if(NgnConfigurationEntry.sFacename != null){
	        		 mHodler.iv.setText(NgnConfigurationEntry.sFacename.get(position));
	        	 }
	        	 mHodler.imgdel.setTag(position);
	        	 mHodler.imgdel.setOnClickListener(deleteClickListener);
	         }else{
	        	 int  mRoomsize = 0;
	        	 if(NgnConfigurationEntry.sRoom != null){
	        		 mRoomsize = NgnConfigurationEntry.sRoom.size();
	        	 }
	        	 // Room row. The icon follows the global face setting first. When that setting is
	        	 // on, the character at index 3 of the room's sSwitch entry picks on ('1') or off
	        	 // ('0'), and any other value or a string shorter than six characters hides the
	        	 // icon. Example: "000100" shows on.
	        	 if(NgnConfigurationEntry.sRoom != null && position < mRoomsize){
	        		 mHodler.tv.setText(NgnConfigurationEntry.sRoom.get(position));
	        		 mHodler.iv.setText("");
	        		 mHodler.imgdel.setVisibility(View.INVISIBLE);
	        		 mHodler.imgswitch.setVisibility(View.VISIBLE);
	        		 int rstkey = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[doorIndex], 2);
	     			 if (rstkey == 0) 
	     			 {
	     				 mHodler.imgswitch.setImageResource(R.drawable.images_off);
	     			 } 
	     			 else 
	     			 {
	     				if(NgnConfigurationEntry.sSwitch != null && position < NgnConfigurationEntry.sSwitch.size()){
	     					 String strSwitch = NgnConfigurationEntry.sSwitch.get(position);
		        	    	 if(strSwitch.length() >= 6){
		        				String mFinger = strSwitch.substring(3, 4);
		        				if(mFinger.equals("0")){
		        					mHodler.imgswitch.setImageResource(R.drawable.images_off);
		        				}else if(mFinger.equals("1")){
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
					 // The tag carries the row position, which for room rows equals the index into
					 // sRoom and sSwitch.
					 mHodler.imgswitch.setTag(position);
					 mHodler.imgswitch.setOnClickListener(switchClickListener);
	        	 }else if(NgnConfigurationEntry.sFaceroom != null && position >= mRoomsize
	        			 && NgnConfigurationEntry.sFaceroom.size() > position - mRoomsize){
	        		 // Face row. Its index into the face lists is the position minus the room
	        		 // count, and the room "adm" is shown blank. The delete tag stores that
	        		 // face-list index, not the row position.
	        		 if(NgnConfigurationEntry.sFaceroom.get(position - mRoomsize).equals("adm")){
	        			 mHodler.tv.setText("");
	        		 }else{
	        			 mHodler.tv.setText(NgnConfigurationEntry.sFaceroom.get(position - mRoomsize));
	        		 }
	        		 if(NgnConfigurationEntry.sFacename != null && NgnConfigurationEntry.sFacename.size() > position - mRoomsize){
	        			 mHodler.iv.setText(NgnConfigurationEntry.sFacename.get(position - mRoomsize));
	        		 }
	        		 mHodler.imgswitch.setVisibility(View.INVISIBLE);
	        		 mHodler.imgdel.setVisibility(View.VISIBLE);
	        		 mHodler.imgdel.setTag(position - mRoomsize);
		        	 mHodler.imgdel.setOnClickListener(deleteClickListener);
	        	 }
	         }
	        
	         return convertView;

	         
	     }


		/**
		 * Reads the face-list index from the tag and keeps that face's name and room for the
		 * request. A row with an empty name does not open the dialog.
		 */
		private View.OnClickListener deleteClickListener = new View.OnClickListener() {
			
			public void onClick(View v) {

				if (!networkConnectedPrompt())
					return;

				if (!registeredPrompt())
					return;

				int i = (Integer) v.getTag();
				if (utils.DEBUG) {
					Log.i(TAG, "onClick i=" + i);
				}
				
				m_nUserRoom = NgnConfigurationEntry.sFaceroom.get(i);
				m_nUserName = NgnConfigurationEntry.sFacename.get(i);
				if (m_nUserName != null && m_nUserName.length() > 0) {
					deleteindex = i;
					showDeleteDia();
				}

			}
		};
		/**
		 * Room-switch click. Roles 0 and 2 are refused, and the switch icon gets this listener
		 * only in the room rows of the layout for roles other than 3. The row index is stored in
		 * idpos before showSwitchDia runs.
		 */
		private View.OnClickListener switchClickListener = new View.OnClickListener() {

			public void onClick(View v) {

				if (!networkConnectedPrompt())
					return;

				if (!registeredPrompt())
					return;

				if (isadmin == 0) {
					toastShow(getString(R.string.detect_role_first));
					return;
				} else if (isadmin == 2) {
					toastShow(getString(R.string.user_no_permission));
					return;
				}
				int i = (Integer) v.getTag();
				if (utils.DEBUG) {
					Log.i(TAG, "onClick i=" + i);
				}
				idpos = i;
				if (idpos >= 0 && NgnConfigurationEntry.sSwitch != null &&  NgnConfigurationEntry.sSwitch.size() > idpos){
					showSwitchDia(idpos);
				}

			}
		};
	    
		/**
		 * Confirmation for deleting one face. It repeats the role checks, then on OK sends
		 * "name#room" with the delete-one request and queues the 15-second timeout.
		 */
		private void showDeleteDia() {
			
			if (isadmin == 0) {
				toastShow(getString(R.string.detect_role_first));
				return;
			} else if (isadmin == 2) {
				toastShow(getString(R.string.user_no_permission));
				return;
			} else if (isadmin == 3) {
				if (!isRoomSwitchOn) {
					toastShow(getString(R.string.switch_tip));
					return;
				}
			}
			
			CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenFace.this);
			builder.setMessage(getResources().getString(R.string.fingerprint_delete_tip));
			builder.setTitle(getResources().getString(R.string.delete_face));
			builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			        if (NgnConfigurationEntry.sFacename != null && NgnConfigurationEntry.sFacename.size() > 0) {
						
						pBar = new ProgressDialog(DoorbellScreenFace.this);
						pBar.setMessage(getString(R.string.text_please_wait));
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pBar.show();
						boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
						if(rtn){
							setdelete1FaceByMqtt(m_nUserName+"#"+m_nUserRoom);
						}else{
							delete1Face(m_nUserName+"#"+m_nUserRoom);
						}
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000L);
					}
			    }
			});
			builder.setNegativeButton(getResources().getString(R.string.text_cancel),new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});
			
			builder.create().show();
		}
		
		/**
		 * Builds the flipped switch string for row idpos and sends it right away; no dialog is
		 * shown.
		 */
		private void showSwitchDia(int index) {
			if(NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() > idpos){
				myroom = NgnConfigurationEntry.sRoom.get(idpos);
			}
			
			if(NgnConfigurationEntry.sSwitch != null && NgnConfigurationEntry.sSwitch.size() > idpos){
				myswitch = NgnConfigurationEntry.sSwitch.get(idpos);
				if(utils.DEBUG){
					Log.i(TAG, "aa myroom="+myroom + "myswitch="+myswitch+"idpos="+idpos);
				}
				// Only the character at index 3 changes: '0' becomes '1' and anything else becomes
				// '0'. The first three characters and the two after it are kept, and anything past
				// index 5 is dropped. Example: "101011" becomes "101111".
				if(myswitch.length() >= 6){
					String mFace = myswitch.substring(3, 4);
					String stra = myswitch.substring(0, 3);
					String strb = myswitch.substring(4, 6);
					if(mFace.equals("0")){
						myswitch = stra + "1" + strb;
					}else{
						myswitch = stra + "0" + strb;
					}
				}
			}
			
			if(utils.DEBUG){
				Log.i(TAG, "bb myroom="+myroom + "myswitch="+myswitch);
			}
			
			// Sends "room#switch" only when a room id was found and the switch string has at least
			// five characters. Otherwise nothing is sent and no progress dialog or timeout is set.
			if(myroom.length() != 0 && myswitch.length()>= 5){
				
				String value = myroom + "#" +  myswitch;
				boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
				if(rtn){
					setSwitchRoomKeyByMqtt(value);
				}else{
					switchRoomKey(value);
				}
				pBar = new ProgressDialog(DoorbellScreenFace.this);
				pBar.setMessage(getString(R.string.text_please_wait));
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show();
				
				mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 15000L);
			}
			
		
		}
        /**
         * SIP form of the room-switch request: "swrmkyrep:room#switch".
         */
        private void switchRoomKey(String value){
        	fingerrsq = true;
    		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
    		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    		String action = "swrmkyrep:" + value;
    		NativeService.sendDoorBellAction(DoorbellScreenFace.this,nativeid, toid, action);
    	}
    	
    	/**
    	 * MQTT form of the room-switch request, published to the swrmkyreq topic; nothing is sent
    	 * when the client is absent or disconnected.
    	 */
    	private void setSwitchRoomKeyByMqtt(String value){
    		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
    		if(mMqttclient != null){
    			if(mMqttclient.isConnected()){
    				try {
    					fingerrsq = true;
    					String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
    					String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
    					String topic = "set/" + toid+"/"+nativeid+ "/swrmkyreq";
    					DoorbellMain activity = (DoorbellMain) DoorbellEigine.getInstance().getMainActivity();
    					byte[] message = value.getBytes();
    					mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
    				} catch (MqttException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}
	    
	     /**
	      * Holds the views of one row. The role-3 layout has no room text or switch icon, so tv
	      * and imgswitch stay null for that role, and getView never touches them there.
	      */
	     public class ViewHolder1 {
	     	
	     		
	     		ImageView imgdel;
	     		TextView  tv,iv;
	     		ImageView imgswitch;
	     		
			public ViewHolder1(View v) {
				if(isadmin == 3){
					iv		 = (TextView)v.findViewById(R.id.tv_fingerid);
					imgdel 	 = (ImageView) v.findViewById(R.id.img_del);
				}else{
					tv = (TextView)v.findViewById(R.id.tv_fingerroom);
					iv		 = (TextView)v.findViewById(R.id.tv_fingerid);
					imgswitch = (ImageView) v.findViewById(R.id.img_switch);
					imgdel 	 = (ImageView) v.findViewById(R.id.img_del);
				}
				
			}
			
	     }
	 
	}

    /**
     * Unregisters the receiver registered in onCreate and clears the field before the activity
     * goes away.
     */
    @Override
	protected void onDestroy() 
	{
	   if(utils.DEBUG){
		   Log.i(TAG, "onDestroy ++++");
	   }
	   if(mBroadCastRecv != null){
		   unregisterReceiver(mBroadCastRecv);
		   mBroadCastRecv = null;
	   }
	   super.onDestroy();
	   
	}
	
    /**
     * Returns false and shows a toast when Tools reports no network.
     */
    public boolean networkConnectedPrompt() 
	{

		boolean isconnnected = true;

		if (!Tools.isNetworkAvailable(this)) {
			isconnnected = false;
			
			toastShow(getString(R.string.string_toast_no_network));
		}

		return isconnnected;
	}

	/**
	 * Checks that the doorbell's transport is ready. In MQTT mode, a missing, disconnected or
	 * closed client starts a reconnect and shows the connecting prompt. A client that exists but
	 * is neither connected nor disconnected, for example one still connecting, gets the
	 * not-registered toast. In SIP mode, the engine's registration is checked.
	 */
	public boolean registeredPrompt() {

		boolean isconnnected = true;
		boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
		if(rtn){

			MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
			if(mMqttclient == null || !(mMqttclient.isConnected())){
				isconnnected = false;
				if(mMqttclient == null || 
				mMqttclient != null && (mMqttclient.isDisconnected() || mMqttclient.isClosed())){
					if(utils.DEBUG){
						Log.e(TAG, "registeredPrompt mqtt");
					}
					NativeService.strartConnectMqttServer();
					toastShow(getString(R.string.incall_connect_prompt));
					return false;
				}	
			}
		}else{
			if (!DoorbellEigine.getInstance().getSipService().isRegistered()) {
				isconnnected = false;
			}
		}
		
		if (!isconnnected) {

			toastShow(getString(R.string.string_toast_no_register));
		}
		return isconnnected;
	}
    
	/**
	 * Uses the application context because the Toast sits in a static field that outlives this
	 * screen.
	 */
	private void toastShow(String mtoast){
		if(mToast == null){
			mToast = Toast.makeText(getApplicationContext(), mtoast,Toast.LENGTH_SHORT);
		}else{
			mToast.setText(mtoast);
		}
		mToast.show();
	}
	public void backbuttonlistener(View target)
	{
		
		onScreenBack();

	}
	public void backtextlayoutlistener(View target)
	{
		onScreenBack();
	}
	/**
	 * Both back controls end here and hand over to BaseScreen.back.
	 */
	private void onScreenBack() 
	{
		super.back();
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		

		}

	};
}
