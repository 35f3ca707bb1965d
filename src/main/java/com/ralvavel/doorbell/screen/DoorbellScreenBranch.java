package com.ralvavel.doorbell.screen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.ralvavel.doorbell.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Every state-changing action here first reads the slot's DEFAULT_DOORBELL_ROLE: 0 asks the user
 * to detect the role first, 2 refuses for lack of permission, and any other value lets the action
 * go ahead.
 */
public class DoorbellScreenBranch extends BaseScreen {
	private static final String TAG = DoorbellScreenBranch.class.getCanonicalName();
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	private LinearLayout mLyRuleTip;
	private ListView listView;
	private LinearLayout mRule;
	private TextView mTvRule;
	/**
	 * Broadcast actions the receiver registered in onCreate listens for. DELETE_DOORBELL_RESPONCE
	 * carries a colon-separated "delrsp" extra with SIP replies, SEND_MSG_FAIL_RSP reports that a
	 * SIP send failed, and MQTT_MSG_RSP carries "type", "msg" and "from" extras for MQTT replies.
	 */
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";
	public static final String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	/**
	 * Position in sArrayBranch of the extension picked in the detail dialog. The eight row
	 * listeners set it to 0 through 7, and showDeleteRoomItem and deleteRoomitem read it, so it
	 * must be set before either runs; it starts at -1.
	 */
	private int mindex = -1;
	/**
	 * Doorbell slot this screen works on. It is static, so the static get/save helpers and
	 * RoomAdapter see the same value. The preference file, the sp array and the per-slot
	 * configuration keys used here are all indexed by it, and getDeviceRooms only loads when it is
	 * between 0 and 3.
	 */
	private static int doorIndex = 0;
	private Handler handler = new Handler();
	private BroadcastReceiver mBroadCastRecv;
	private RoomAdapter mAdapter;
	/**
	 * True while the rule tip panel is hidden; rulelayoutlistener flips it together with the
	 * panel's visibility, so the two must stay in step.
	 */
	private boolean Rulehiddlen = true;
	private EditText mEtName;
	private EditText mEtExtenid;
	private EditText mEtExtenpwd;
	/**
	 * A single static Toast reused by toastShow, so a new message replaces the text of the one on
	 * screen instead of queueing behind it.
	 */
	private static Toast mToast;
	public ProgressDialog pBar;
	/**
	 * Message codes for mHandler: MSG_UPDATE_VERSION re-fetches room info from the server and
	 * MSG_COMMON_SETTING_TIMEOUT ends a device request that got no reply in time.
	 */
	public static final int MSG_UPDATE_VERSION = 1;
	public static final int MSG_COMMON_SETTING_TIMEOUT = 3;
    /**
     * Room number typed in the create dialog. It is held here until the device confirms, because
     * the receiver appends this value to sRoom when the "croomrsp" reply arrives.
     */
    private String mRoomid;
    private String mPwd;
    private String model;
	/**
	 * List position of the last tapped room row; getRoomDetail and showdetaildlg read sRoom at
	 * this position to know which room to query and to title the dialog.
	 */
	private int idpos=0;
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Redraws the rows for the single-choice list before recording the tapped position and
			// asking the server for that room's extensions.
			mAdapter.notifyDataSetChanged();
			idpos = position;
			getRoomDetail();
		}
	};

	private int setvalue = 0;
	private String m_nUserName;
	private int m_nUserID=1;
	/**
	 * True while a request to the device is outstanding. Each sender sets it just before sending,
	 * and the first matching reply, a send-failure broadcast or the timeout clears it. Receiver
	 * branches act only while it is true, so a reply that arrives after the timeout changes
	 * nothing.
	 */
	private boolean fingerrsq = false;
	
	/**
	 * The Handler's no-argument constructor binds it to the looper of the creating thread, the
	 * activity's main thread here, so both messages may touch views, pBar and the adapter.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_VERSION:
				getRoominfo();
				break;
			case MSG_COMMON_SETTING_TIMEOUT:
				doCommonSettingTimeout();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Services are taken from the engine at construction, before onCreate, so every later method
	 * can use them without null checks.
	 */
	public DoorbellScreenBranch() {
		super(SCREEN_TYPE.DOORBELL_BRANCH, TAG);

		/** Get the SIP service */
		mSipService = getEngine().getSipService();

		/** Get the configuration service */
		mConfigurationService = getEngine().getConfigurationService();
	}

	private int selectbell=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.doorbell_screen_branch);
		
        // The "flag" extra picks the slot as a decimal string, e.g. "2" gives doorIndex 2. If it
        // is absent or empty the configured PHONE_SECLECT_DOORBELL slot is used. Integer.valueOf
        // throws NumberFormatException on a non-numeric value.
        String strindex = getIntent().getStringExtra("flag");   
        if(strindex!=null&&strindex.length()>0){
        	doorIndex = Integer.valueOf(strindex);
        }else{
            doorIndex = NgnConfigurationEntry.PHONE_SECLECT_DOORBELL;    	
        }
		mRule= (LinearLayout) findViewById(R.id.ly_rule);
		mLyRuleTip= (LinearLayout) findViewById(R.id.ly_ruletip);
		mLyRuleTip.setVisibility(View.GONE);
		Rulehiddlen=true;

		// Allocates and loads the shared lists before the adapter exists. The adapter constructor
		// calls getRoom and getNum, which append to sRoom and sNum and would fail on a null list.
		getDeviceRooms(doorIndex); 

		listView = (ListView) findViewById(R.id.lvFileList);
		// The adapter is built after listView is found, because its constructor hides or shows
		// listView depending on whether any room is stored.
		mAdapter = new RoomAdapter(this);
		listView.setAdapter(mAdapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(mOnItemClickListener);
		// One receiver serves all replies for room create, room delete and extension add. Each
		// branch acts only while fingerrsq is true; it then clears the flag, cancels pBar, removes
		// the pending timeout and updates the lists, preferences and adapter to match the device's
		// answer.
		mBroadCastRecv = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The "delrsp" extra is colon-separated. The first field names the reply type. A
				// two-field reply whose second field is "2" is a failure. Otherwise the third
				// field holds the result, and for "croomrsp" the fourth and fifth fields carry the
				// room password and switch value. For example "croomrsp:x:ok:1234:1" appends
				// mRoomid with num "0", password "1234" and switch "1".
				if (intent.getAction().equals(DELETE_DOORBELL_RESPONCE)) {
					String result = intent.getStringExtra("delrsp");
					if (utils.DEBUG) {
						Log.i(TAG, "receive delrsp=" + result);
					}
					String[] sArray = result.split(":");
					// The spinner is cancelled on any reply of this action, even one that does not
					// match a pending request.
					if(pBar != null ){
						pBar.cancel();
					}
					if(sArray[0].equals("croomrsp")&&fingerrsq==true){
						fingerrsq=false;
						// A reply resets this slot's MANUAL_CHECK_OFFLINE counter to 0; the
						// send-failure branch below sets it to 5 instead.
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex]=0;
						if(sArray.length==2&&sArray[1].equals("2")){
							toastShow(getString(R.string.string_setting_invalid_fail));
						}else if(sArray.length>=3){
							String ulResult =sArray[2];
							// The timeout is removed only once a result field is present, so
							// doCommonSettingTimeout does not fire after a handled reply.
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							if(ulResult.equals("2")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else if(ulResult.equals("neterror")){
								toastShow(getString(R.string.direct_network_error));
							}else if(ulResult.equals("ok")){
								// Each list is appended and saved in turn. sPwd and sSwitch grow
								// only when the reply carries a fourth and a fifth field. A new
								// room starts with num "0", which marks it as having no
								// extensions.
								NgnConfigurationEntry.sRoom.add(mRoomid);
								saveRoom(doorIndex);
								NgnConfigurationEntry.sNum.add("0");
								saveNum(doorIndex);
								if (sArray.length >= 4) {
									NgnConfigurationEntry.sPwd.add(sArray[3]);
									savePwd(doorIndex);
								}
								if (sArray.length >= 5) {
									NgnConfigurationEntry.sSwitch.add(sArray[4]);
									saveSwitch(doorIndex);
								}
								// UpdateAdapterData reloads sRoom and sNum from the preferences
								// just written, and notifyDataSetChanged then redraws the rows
								// from those lists.
								mAdapter.UpdateAdapterData();
					 			mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.create_room_tip3));
							}
						}
					}else if(sArray[0].equals("delroomrsp")&&fingerrsq==true){
						fingerrsq=false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex]=0;
						if(sArray.length==2&&sArray[1].equals("2")){
							toastShow(getString(R.string.string_setting_invalid_fail));
						}else if(sArray.length>=3){
							String ulResult =sArray[2];
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							if(ulResult.equals("2")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else if(ulResult.equals("neterror")){
								toastShow(getString(R.string.direct_network_error));
							}else if(ulResult.equals("ok")){
								// A deleteindex of -1 was set by the clear-all action, so every
								// list is emptied. Otherwise it is the row chosen in
								// avatarClickListener, and the size guards skip any list shorter
								// than that index.
								if(deleteindex==-1){
									if(NgnConfigurationEntry.sRoom!=null){
										NgnConfigurationEntry.sRoom.clear();									
									}
									if(NgnConfigurationEntry.sNum!=null){
										NgnConfigurationEntry.sNum.clear();									
									}
									if(NgnConfigurationEntry.sPwd!=null){
										NgnConfigurationEntry.sPwd.clear();									
									}
									if(NgnConfigurationEntry.sSwitch!=null){
										NgnConfigurationEntry.sSwitch.clear();									
									}
								}else{
									if (NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() > deleteindex) {
										NgnConfigurationEntry.sRoom.remove(deleteindex);
									}
									if (NgnConfigurationEntry.sNum != null && NgnConfigurationEntry.sNum.size() > deleteindex) {
										NgnConfigurationEntry.sNum.remove(deleteindex);
									}
									if (NgnConfigurationEntry.sPwd != null && NgnConfigurationEntry.sPwd.size() > deleteindex) {
										NgnConfigurationEntry.sPwd.remove(deleteindex);
									}
									if (NgnConfigurationEntry.sSwitch != null && NgnConfigurationEntry.sSwitch.size() > deleteindex) {
										NgnConfigurationEntry.sSwitch.remove(deleteindex);
									}
								}
								// All four lists are saved after either branch, so the preference
								// file reflects the shortened lists and the next getRoom reads the
								// same rows.
								saveRoom(doorIndex);
								saveNum(doorIndex);
								savePwd(doorIndex);
								saveSwitch(doorIndex);
								mAdapter.UpdateAdapterData();
					 			mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.delete_doorbell_success));
							}
						}
					}else if(sArray[0].equals("addextenrsp")&&fingerrsq==true){
						fingerrsq=false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex]=0;
						if(sArray.length==2&&sArray[1].equals("2")){
							toastShow(getString(R.string.string_setting_invalid_fail));
						}else if(sArray.length>=3){
							String ulResult =sArray[2];
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							if(ulResult.equals("2")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else if(ulResult.equals("neterror")){
								toastShow(getString(R.string.direct_network_error));
							}else if(ulResult.equals("ok")){
								// A successful add marks the room's num entry as "1". The adapter
								// then shows a branch count, and getEmptyRoomNum stops counting
								// the room as empty. For example sNum ["0","2"] with deleteindex 0
								// becomes ["1","2"].
								if (deleteindex >= 0 && NgnConfigurationEntry.sNum != null && NgnConfigurationEntry.sNum.size() > deleteindex) {
									NgnConfigurationEntry.sNum.set(deleteindex, "1");				
								}
								saveNum(doorIndex);	
								mAdapter.UpdateAdapterData();
					 			mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.add_extension_success));
							}
						}
					}
				}else if(intent.getAction().equals(SEND_MSG_FAIL_RSP)){
					// A failed SIP send cancels the spinner. If a request was pending, the slot is
					// marked offline with MANUAL_CHECK_OFFLINE set to 5 and a timeout failure is
					// reported at once instead of waiting for the timer.
					if(pBar!=null){
					     pBar.cancel();
					}
					if(fingerrsq==true){
						fingerrsq=false;
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex]=false;
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex]=5;
						toastShow(getString(R.string.string_setting_timeout_fail));
					}
				}else if (intent.getAction().equals(MQTT_MSG_RSP)) {
					// MQTT replies name their type in "type" and their result in "msg". "from" is
					// compared with the configured doorbell id on create and delete, so an "ok"
					// from any other sender leaves the lists untouched.
					String type = intent.getStringExtra("type");
					if (type.length() > 0) {
						if (type.equals("croomrsp") && fingerrsq == true) {
							if (pBar != null) {
								pBar.cancel();
							}
							fingerrsq = false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							// The doorbell id is read afresh from configuration at reply time; an
							// unset id yields "", which no real sender id matches.
							String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
							if(msg.equals("noclient")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else{
								// An MQTT create reply "msg" looks like "result:password:switch"
								// and is acted on only with at least three fields. For example
								// "ok:1234:0" from the doorbell appends mRoomid with num "0",
								// password "1234" and switch "0".
								String[] sArray = msg.split(":");
								if (sArray.length >= 3) {
									if (sArray[0].equals("ok")&&from.equals(toid)) {
										NgnConfigurationEntry.sRoom.add(mRoomid);
										saveRoom(doorIndex);
										NgnConfigurationEntry.sNum.add("0");
										saveNum(doorIndex);
										if (sArray.length >= 2) {
											NgnConfigurationEntry.sPwd.add(sArray[1]);
											savePwd(doorIndex);
										}
										if (sArray.length >= 3) {
											NgnConfigurationEntry.sSwitch.add(sArray[2]);
											saveSwitch(doorIndex);
										}
										mAdapter.UpdateAdapterData();
										mAdapter.notifyDataSetChanged();
										toastShow(getString(R.string.create_room_tip3));
									} else if (sArray[0].equals("neterror")) {
										toastShow(getString(R.string.direct_network_error));
									}
								}
							}
						} else if (type.equals("delroomrsp") && fingerrsq == true) {
							if (pBar != null) {
								pBar.cancel();
							}
							fingerrsq = false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");

							// A plain "ok" from the configured doorbell confirms the delete. It is
							// applied to the lists exactly as in the SIP branch: all cleared when
							// deleteindex is -1, otherwise the one row removed.
							if (msg.equals("ok")&&from.equals(toid)) {
								if (deleteindex == -1) {
									if (NgnConfigurationEntry.sRoom != null) {
										NgnConfigurationEntry.sRoom.clear();
									}
									if (NgnConfigurationEntry.sNum != null) {
										NgnConfigurationEntry.sNum.clear();
									}
									if (NgnConfigurationEntry.sPwd != null) {
										NgnConfigurationEntry.sPwd.clear();
									}
									if (NgnConfigurationEntry.sSwitch != null) {
										NgnConfigurationEntry.sSwitch.clear();
									}
								} else {
									if (NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() > deleteindex) {
										NgnConfigurationEntry.sRoom.remove(deleteindex);
									}
									if (NgnConfigurationEntry.sNum != null && NgnConfigurationEntry.sNum.size() > deleteindex) {
										NgnConfigurationEntry.sNum.remove(deleteindex);
									}
									if (NgnConfigurationEntry.sPwd != null && NgnConfigurationEntry.sPwd.size() > deleteindex) {
										NgnConfigurationEntry.sPwd.remove(deleteindex);
									}
									if (NgnConfigurationEntry.sSwitch != null && NgnConfigurationEntry.sSwitch.size() > deleteindex) {
										NgnConfigurationEntry.sSwitch.remove(deleteindex);
									}
								}
								saveRoom(doorIndex);
								saveNum(doorIndex);
								savePwd(doorIndex);
								saveSwitch(doorIndex);
								mAdapter.UpdateAdapterData();
								mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.delete_doorbell_success));
							}else if(msg.equals("noclient")){
								toastShow(getString(R.string.string_setting_invalid_fail));
							}else if(msg.equals("neterror")){
								toastShow(getString(R.string.direct_network_error));
							}
						} else if (type.equals("addextenrsp") && fingerrsq == true) {
							if (pBar != null) {
								pBar.cancel();
							}
							fingerrsq = false;
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
							String msg = intent.getStringExtra("msg");
							String from = intent.getStringExtra("from");
							// Each known result code of an extension add maps to its own toast; a
							// code not listed here only dismisses the spinner and clears the
							// pending state.
							if (msg.equals("ok")) {
								if (deleteindex >= 0 && NgnConfigurationEntry.sNum != null
										&& NgnConfigurationEntry.sNum.size() > deleteindex) {
									NgnConfigurationEntry.sNum.set(deleteindex, "1");
								}
								saveNum(doorIndex);
								mAdapter.UpdateAdapterData();
								mAdapter.notifyDataSetChanged();
								toastShow(getString(R.string.add_extension_success));
							} else if (msg.equals("pwderror")) {
								toastShow(getString(R.string.binding_fail));
							} else if (msg.equals("againerr")) {
								toastShow(getString(R.string.again_error));
							} else if (msg.equals("neterror")) {
								toastShow(getString(R.string.binding_write_server_error));
							} else if (msg.equals("full")) {
								toastShow(getString(R.string.text_doorbell_add_full));
							} else if (msg.equals("none")) {
								toastShow(getString(R.string.text_add_doorbell_timeout_fail));
							}
						}
					}
				}
			}

		};

		// One filter covers the three actions; they are told apart by comparing intent.getAction()
		// in the receiver.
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
		
		// After the UI and receiver exist, the room list is refreshed from the server. The
		// callback uses mAdapter, so this call must stay after the adapter is created.
		getRoominfo();

	}
	
	/**
	 * Allocates new empty lists for all twelve shared collections, then reloads each one from the
	 * "unlock" plus index preference file. Allocation comes first because each get* helper clears
	 * and appends to its list. If doorIndex is outside 0 to 3, nothing is loaded and the previous
	 * lists remain.
	 */
	public static void getDeviceRooms(int index) {
		if(doorIndex >= 0 && doorIndex < 4){
		 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
	    	NgnConfigurationEntry.sRoom = new ArrayList<String>();
	    	NgnConfigurationEntry.sNum = new ArrayList<String>();
	    	NgnConfigurationEntry.sPwd = new ArrayList<String>();
	    	NgnConfigurationEntry.sSwitch = new ArrayList<String>();
	    	NgnConfigurationEntry.sFingerid= new ArrayList<String>();
	    	NgnConfigurationEntry.sFingername= new ArrayList<String>();
	    	NgnConfigurationEntry.sFingerroom= new ArrayList<String>();
	    	NgnConfigurationEntry.sCardid= new ArrayList<String>();
	    	NgnConfigurationEntry.sCardname= new ArrayList<String>();
	    	NgnConfigurationEntry.sCardroom= new ArrayList<String>();
	    	NgnConfigurationEntry.sFacename= new ArrayList<String>();
	    	NgnConfigurationEntry.sFaceroom= new ArrayList<String>();
		    getRoom(index);
		    getNum(index);
		    getPwd(index);
		    getSwitch(index);
		    getFingerid(index);
		    getFingername(index);
		    getFingerroom(index);
		    getCardid(index);
		    getCardname(index);
		    getCardroom(index);
		    getFacename(index);
		    getFaceroom(index);
		}
	}
	
	/**
	 * Replaces all twelve shared lists with empty ones, then saves each. Every *_size key is
	 * written as 0, so later reads return no entries. Older "room_0"-style keys stay in the file
	 * but are never read, because readers stop at the stored size.
	 */
	public static void saveDeviceRooms(int index) {
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
    	NgnConfigurationEntry.sRoom = new ArrayList<String>();
    	NgnConfigurationEntry.sNum = new ArrayList<String>();
    	NgnConfigurationEntry.sPwd = new ArrayList<String>();
    	NgnConfigurationEntry.sSwitch = new ArrayList<String>();
    	NgnConfigurationEntry.sFingerid= new ArrayList<String>();
    	NgnConfigurationEntry.sFingername= new ArrayList<String>();
    	NgnConfigurationEntry.sFingerroom= new ArrayList<String>();
    	NgnConfigurationEntry.sCardid= new ArrayList<String>();
    	NgnConfigurationEntry.sCardname= new ArrayList<String>();
    	NgnConfigurationEntry.sCardroom= new ArrayList<String>();
    	NgnConfigurationEntry.sFacename= new ArrayList<String>();
    	NgnConfigurationEntry.sFaceroom= new ArrayList<String>();
		saveRoom(index);
		savePwd(index);
		saveNum(index);
		saveSwitch(index);
		saveFingerid(index);
		saveFingername(index);
		saveFingerroom(index);
		saveCardid(index);
		saveCardname(index);
		saveCardroom(index);
		saveFacename(index);
		saveFaceroom(index);
	}
	
	/**
	 * Extension entries from the last roomdetail reply, split on "#", each in the form "id@name".
	 * It is kept in a field so the delete confirmation and the delete request can still find the
	 * entry at mindex after the detail dialog is gone.
	 */
	String[] sArrayBranch;
	/**
	 * Requires role, network and registration, a non-empty sRoom and a three-character room id at
	 * idpos. It then posts the device id and room to roomdetail.jsp and shows the reply in
	 * showdetaildlg.
	 */
	public void getRoomDetail(){	
		int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		if(isadmin==0){
			toastShow(getString(R.string.detect_role_first));
		}else if(isadmin==2){
			toastShow(getString(R.string.user_no_permission));
		}else{	
		 if (!networkConnectedPrompt() || !registeredPrompt()) {
				return;
		 }
		 if(utils.DEBUG){
			 Log.i(TAG, "getRoomDetail idpos="+idpos);
		 }
         if(NgnConfigurationEntry.sRoom == null || NgnConfigurationEntry.sRoom.size()==0 || idpos < 0){
        	    return;
          }
		  String strroom = NgnConfigurationEntry.sRoom.get(idpos);	
		  if(utils.DEBUG){
			 Log.i(TAG, "getRoomDetail strroom="+strroom+"len="+strroom.length());
		  }
		// Only three-character room ids are queried, the same length the create dialog enforces;
		// any other entry returns without showing a spinner.
		if(strroom==null || strroom.length()!=3){
			  return;
		}
		// The new spinner is stored in the shared pBar field, and the callbacks cancel whatever
		// pBar holds when the reply arrives.
		pBar = new ProgressDialog(this);				
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();					 
		RequestParams params = new RequestParams();
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		params.addQueryStringParameter("device", toid);
		params.addQueryStringParameter("room", strroom);
		if(utils.DEBUG){
			Log.i(TAG, "getRoomDetail====");
		}
		HttpUtils http = new HttpUtils();
		// POSTs to port 8080 of the register server with "device" and "room" as query parameters;
		// the body is read as a String.
		http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":8080"
					                                   + "/unlock/roomdetail.jsp", params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if(pBar != null ){
						pBar.cancel();
					}
					if(utils.DEBUG){
					    Log.i(TAG, "get room detail success:" + responseInfo.result);
					}
					// A null body, an empty body or the literal text "null" all mean the room has
					// no extensions.
					if (responseInfo.result == null || responseInfo.result.length() == 0 || responseInfo.result.equals("null")){
						   toastShow(getString(R.string.room_no_branch));
					}else{
						   // For example "idA@nameA#idB@nameB" splits into two entries, and the
						   // dialog shows two rows.
						   sArrayBranch = responseInfo.result.split("#");
		      			   if(sArrayBranch!=null){
		      			       showdetaildlg(sArrayBranch);				   
		      			   }
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if(pBar != null ){
						pBar.cancel();
					}
					if(utils.DEBUG){
					    Log.i(TAG, "get room detail  failure");
					}
				}
			});

		}
	}
	
	/**
	 * Builds the extension dialog for the room at idpos. The first count rows are shown, where
	 * count is the number of entries, and the close row (ly_item9) is shown in every case from 0
	 * to 8. A count above eight falls to the default branch, which leaves the inflated
	 * visibilities untouched. For example three entries show rows 1 to 3.
	 */
	public void showdetaildlg(final String[] sArray){
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dlg_device_extension);
		dialog.show();
		RelativeLayout mDlgly1 = (RelativeLayout) dialog.findViewById(R.id.ly_item1);
		RelativeLayout mDlgly2 = (RelativeLayout) dialog.findViewById(R.id.ly_item2);
		RelativeLayout mDlgly3 = (RelativeLayout) dialog.findViewById(R.id.ly_item3);
		RelativeLayout mDlgly4 = (RelativeLayout) dialog.findViewById(R.id.ly_item4);
		RelativeLayout mDlgly5 = (RelativeLayout) dialog.findViewById(R.id.ly_item5);
		RelativeLayout mDlgly6 = (RelativeLayout) dialog.findViewById(R.id.ly_item6);
		RelativeLayout mDlgly7 = (RelativeLayout) dialog.findViewById(R.id.ly_item7);
		RelativeLayout mDlgly8 = (RelativeLayout) dialog.findViewById(R.id.ly_item8);
		LinearLayout mDlgly9 = (LinearLayout) dialog.findViewById(R.id.ly_item9);
		
		int count=sArray.length;
		
		TextView name_item0 = (TextView)dialog.findViewById(R.id.dlg_item0);
		String strroom = "";
	    // The header shows the room at idpos, the row tapped before the detail request was sent.
	    strroom = NgnConfigurationEntry.sRoom.get(idpos);
		name_item0.setText(getString(R.string.room_name)+": "+strroom);
		
		TextView name_item9 = (TextView)dialog.findViewById(R.id.dlg_item9);
		// An empty first entry is treated like no entries, so the dialog shows only the "no
		// branch" text and the close row.
		if(sArray==null||sArray[0]==null||sArray[0].length()==0){
			count = 0;
		}
		
		if(count==0){
			name_item9.setText(getString(R.string.room_no_branch));
		}			
		switch (count) {
		case 0:
			mDlgly1.setVisibility(View.GONE);
			mDlgly2.setVisibility(View.GONE);
			mDlgly3.setVisibility(View.GONE);
			mDlgly4.setVisibility(View.GONE);
			mDlgly5.setVisibility(View.GONE);
			mDlgly6.setVisibility(View.GONE);
			mDlgly7.setVisibility(View.GONE);
			mDlgly8.setVisibility(View.GONE);
			mDlgly9.setVisibility(View.VISIBLE);
			break;
		case 1:
			mDlgly1.setVisibility(View.VISIBLE);
			mDlgly2.setVisibility(View.GONE);
			mDlgly3.setVisibility(View.GONE);
			mDlgly4.setVisibility(View.GONE);
			mDlgly5.setVisibility(View.GONE);
			mDlgly6.setVisibility(View.GONE);
			mDlgly7.setVisibility(View.GONE);
			mDlgly8.setVisibility(View.GONE);
			mDlgly9.setVisibility(View.VISIBLE);
			break;
		case 2:
			mDlgly1.setVisibility(View.VISIBLE);
			mDlgly2.setVisibility(View.VISIBLE);
			mDlgly3.setVisibility(View.GONE);
			mDlgly4.setVisibility(View.GONE);
			mDlgly5.setVisibility(View.GONE);
			mDlgly6.setVisibility(View.GONE);
			mDlgly7.setVisibility(View.GONE);
			mDlgly8.setVisibility(View.GONE);
			mDlgly9.setVisibility(View.VISIBLE);
			break;
		case 3:
			mDlgly1.setVisibility(View.VISIBLE);
			mDlgly2.setVisibility(View.VISIBLE);
			mDlgly3.setVisibility(View.VISIBLE);
			mDlgly4.setVisibility(View.GONE);
			mDlgly5.setVisibility(View.GONE);
			mDlgly6.setVisibility(View.GONE);
			mDlgly7.setVisibility(View.GONE);
			mDlgly8.setVisibility(View.GONE);
			mDlgly9.setVisibility(View.VISIBLE);
			break;
		case 4:
			mDlgly1.setVisibility(View.VISIBLE);
			mDlgly2.setVisibility(View.VISIBLE);
			mDlgly3.setVisibility(View.VISIBLE);
			mDlgly4.setVisibility(View.VISIBLE);
			mDlgly5.setVisibility(View.GONE);
			mDlgly6.setVisibility(View.GONE);
			mDlgly7.setVisibility(View.GONE);
			mDlgly8.setVisibility(View.GONE);
			mDlgly9.setVisibility(View.VISIBLE);
			break;
		case 5:
			mDlgly1.setVisibility(View.VISIBLE);
			mDlgly2.setVisibility(View.VISIBLE);
			mDlgly3.setVisibility(View.VISIBLE);
			mDlgly4.setVisibility(View.VISIBLE);
			mDlgly5.setVisibility(View.VISIBLE);
			mDlgly6.setVisibility(View.GONE);
			mDlgly7.setVisibility(View.GONE);
			mDlgly8.setVisibility(View.GONE);
			mDlgly9.setVisibility(View.VISIBLE);
			break;
		case 6:
			mDlgly1.setVisibility(View.VISIBLE);
			mDlgly2.setVisibility(View.VISIBLE);
			mDlgly3.setVisibility(View.VISIBLE);
			mDlgly4.setVisibility(View.VISIBLE);
			mDlgly5.setVisibility(View.VISIBLE);
			mDlgly6.setVisibility(View.VISIBLE);
			mDlgly7.setVisibility(View.GONE);
			mDlgly8.setVisibility(View.GONE);
			mDlgly9.setVisibility(View.VISIBLE);
			break;
		case 7:
			mDlgly1.setVisibility(View.VISIBLE);
			mDlgly2.setVisibility(View.VISIBLE);
			mDlgly3.setVisibility(View.VISIBLE);
			mDlgly4.setVisibility(View.VISIBLE);
			mDlgly5.setVisibility(View.VISIBLE);
			mDlgly6.setVisibility(View.VISIBLE);
			mDlgly7.setVisibility(View.VISIBLE);
			mDlgly8.setVisibility(View.GONE);
			mDlgly9.setVisibility(View.VISIBLE);
			break;
		case 8:
			mDlgly1.setVisibility(View.VISIBLE);
			mDlgly2.setVisibility(View.VISIBLE);
			mDlgly3.setVisibility(View.VISIBLE);
			mDlgly4.setVisibility(View.VISIBLE);
			mDlgly5.setVisibility(View.VISIBLE);
			mDlgly6.setVisibility(View.VISIBLE);
			mDlgly7.setVisibility(View.VISIBLE);
			mDlgly8.setVisibility(View.VISIBLE);
			mDlgly9.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		                 
		
	// Rows are filled before their listeners are attached; each listener reads the stored
	// sArrayBranch rather than the filled views.
	showdetailitem(sArray,dialog);
	
	// Each row dismisses the dialog, stores its own zero-based index in mindex and asks for delete
	// confirmation. The null argument is not read by showDeleteRoomItem.
	mDlgly1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 0;
					showDeleteRoomItem(null);
				}
			});

			mDlgly2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 1;
					showDeleteRoomItem(null);
				}
			});

			mDlgly3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 2;
					showDeleteRoomItem(null);
				}
			});
			
			mDlgly4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 3;
					showDeleteRoomItem(null);
				}
			});
			
			mDlgly5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 4;
					showDeleteRoomItem(null);
				}
			});
			
			mDlgly6.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 5;
					showDeleteRoomItem(null);
				}
			});
			
			mDlgly7.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 6;
					showDeleteRoomItem(null);
				}
			});
			
			mDlgly8.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					mindex = 7;
					showDeleteRoomItem(null);
				}
			});
			
			// The close row only dismisses the dialog; no request is sent.
			mDlgly9.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();	
				}
			});

		}
	
	
	/**
	 * Fills up to eight rows from the entries. Each entry is split on "@": the first field becomes
	 * the id text and the second, if present, the name. The icon is the ios drawable when the id
	 * begins with "ios" and the android drawable otherwise. For example "ios01@Hall" gives id
	 * "ios01", name "Hall" and the ios icon. Entries past the eighth are not shown.
	 */
	public void showdetailitem(String[] sArray,Dialog dialog){
		ImageView icon_item1 = (ImageView) dialog.findViewById(R.id.icon_item1);
		ImageView icon_item2 = (ImageView) dialog.findViewById(R.id.icon_item2);
		ImageView icon_item3 = (ImageView) dialog.findViewById(R.id.icon_item3);
		ImageView icon_item4 = (ImageView) dialog.findViewById(R.id.icon_item4);
		ImageView icon_item5 = (ImageView) dialog.findViewById(R.id.icon_item5);
		ImageView icon_item6 = (ImageView) dialog.findViewById(R.id.icon_item6);
		ImageView icon_item7 = (ImageView) dialog.findViewById(R.id.icon_item7);
		ImageView icon_item8 = (ImageView) dialog.findViewById(R.id.icon_item8);
		
		TextView name_item1 = (TextView) dialog.findViewById(R.id.name_item1);
		TextView name_item2 = (TextView) dialog.findViewById(R.id.name_item2);
		TextView name_item3 = (TextView) dialog.findViewById(R.id.name_item3);
		TextView name_item4 = (TextView) dialog.findViewById(R.id.name_item4);
		TextView name_item5 = (TextView) dialog.findViewById(R.id.name_item5);
		TextView name_item6 = (TextView) dialog.findViewById(R.id.name_item6);
		TextView name_item7 = (TextView) dialog.findViewById(R.id.name_item7);
		TextView name_item8 = (TextView) dialog.findViewById(R.id.name_item8);
		
		TextView id_item1 = (TextView) dialog.findViewById(R.id.id_item1);
		TextView id_item2 = (TextView) dialog.findViewById(R.id.id_item2);
		TextView id_item3 = (TextView) dialog.findViewById(R.id.id_item3);
		TextView id_item4 = (TextView) dialog.findViewById(R.id.id_item4);
		TextView id_item5 = (TextView) dialog.findViewById(R.id.id_item5);
		TextView id_item6 = (TextView) dialog.findViewById(R.id.id_item6);
		TextView id_item7 = (TextView) dialog.findViewById(R.id.id_item7);
		TextView id_item8 = (TextView) dialog.findViewById(R.id.id_item8);
		
		int count=sArray.length;

		if(count>=1){
			String[] sArraysub1 = sArray[0].split("@");	
			if (sArraysub1 != null&&sArraysub1.length >= 1) {
				id_item1.setText(sArraysub1[0]);
				if(sArraysub1.length >= 2){
				   name_item1.setText(sArraysub1[1]);
				}
				if(sArraysub1[0] != null && sArraysub1[0].length()>=3 && sArraysub1[0].substring(0,3).equals("ios")){
					icon_item1.setImageResource(R.drawable.ios);	
				}else{
					icon_item1.setImageResource(R.drawable.android);	
				}
			}
		}
		
		if(count>=2){
			String[] sArraysub2 = sArray[1].split("@");	
			if (sArraysub2 != null&&sArraysub2.length >= 1) {
				id_item2.setText(sArraysub2[0]);
				if(sArraysub2.length >= 2){
				   name_item2.setText(sArraysub2[1]);
				}
				if(sArraysub2[0] != null && sArraysub2[0].length()>=3 && sArraysub2[0].substring(0,3).equals("ios")){
					icon_item2.setImageResource(R.drawable.ios);	
				}else{
					icon_item2.setImageResource(R.drawable.android);	
				}
			}
		}
		
		if(count>=3){
			String[] sArraysub3 = sArray[2].split("@");	
			if (sArraysub3 != null&&sArraysub3.length >= 1) {
				id_item3.setText(sArraysub3[0]);
				if(sArraysub3.length >= 2){
				   name_item3.setText(sArraysub3[1]);
				}
				if(sArraysub3[0] != null && sArraysub3[0].length()>=3 && sArraysub3[0].substring(0,3).equals("ios")){
					icon_item3.setImageResource(R.drawable.ios);	
				}else{
					icon_item3.setImageResource(R.drawable.android);	
				}
			}
		}
		
		if(count>=4){
			String[] sArraysub4 = sArray[3].split("@");	
			if (sArraysub4 != null&&sArraysub4.length >= 1) {
				id_item4.setText(sArraysub4[0]);
				if(sArraysub4.length >= 2){
				   name_item4.setText(sArraysub4[1]);
				}
				if(sArraysub4[0] != null && sArraysub4[0].length()>=3 && sArraysub4[0].substring(0,3).equals("ios")){
					icon_item4.setImageResource(R.drawable.ios);	
				}else{
					icon_item4.setImageResource(R.drawable.android);	
				}
			}
		}
		
		if(count>=5){
			String[] sArraysub5 = sArray[4].split("@");	
			if (sArraysub5 != null&&sArraysub5.length >= 1) {
				id_item5.setText(sArraysub5[0]);
				if(sArraysub5.length >= 2){
				   name_item5.setText(sArraysub5[1]);
				}
				if(sArraysub5[0] != null && sArraysub5[0].length()>=3 && sArraysub5[0].substring(0,3).equals("ios")){
					icon_item5.setImageResource(R.drawable.ios);	
				}else{
					icon_item5.setImageResource(R.drawable.android);	
				}
			}
		}
		
		if(count>=6){
			String[] sArraysub6 = sArray[5].split("@");	
			if (sArraysub6 != null&&sArraysub6.length >= 1) {
				id_item6.setText(sArraysub6[0]);
				if(sArraysub6.length >= 2){
				   name_item6.setText(sArraysub6[1]);
				}
				if(sArraysub6[0] != null && sArraysub6[0].length()>=3 && sArraysub6[0].substring(0,3).equals("ios")){
					icon_item6.setImageResource(R.drawable.ios);	
				}else{
					icon_item6.setImageResource(R.drawable.android);	
				}
			}
		}
		
		if(count>=7){
			String[] sArraysub7 = sArray[6].split("@");	
			if (sArraysub7 != null&&sArraysub7.length >= 1) {
				id_item7.setText(sArraysub7[0]);
				if(sArraysub7.length >= 2){
				   name_item7.setText(sArraysub7[1]);
				}				
				if(sArraysub7[0] != null && sArraysub7[0].length()>=3 && sArraysub7[0].substring(0,3).equals("ios")){
					icon_item7.setImageResource(R.drawable.ios);	
				}else{
					icon_item7.setImageResource(R.drawable.android);	
				}
			}
		}
		
		if(count>=8){
			String[] sArraysub8 = sArray[7].split("@");	
			if (sArraysub8 != null&&sArraysub8.length >= 1) {
				id_item8.setText(sArraysub8[0]);
				if(sArraysub8.length >= 2){
				   name_item8.setText(sArraysub8[1]);
				}				
				if(sArraysub8[0] != null && sArraysub8[0].length()>=3 && sArraysub8[0].substring(0,3).equals("ios")){
					icon_item8.setImageResource(R.drawable.ios);	
				}else{
					icon_item8.setImageResource(R.drawable.android);	
				}
			}
		}
		
	}
	
	/**
	 * Row the next room-level action targets, shared by the room listeners, the receiver,
	 * mRemoteAddDevice and doCheckDeviceQR. It is set to the tapped row position, or to -1 by
	 * clear-all, which the receiver reads as "every room".
	 */
	private int deleteindex = -1;
	
	/**
	 * The confirmation title carries the extension name, the second "@" field of entry mindex, and
	 * stays blank when the entry has no name. OK hands over to deleteRoomitem; Cancel only closes.
	 */
	private void showDeleteRoomItem(String result) {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);

		String name = "";
		String[] sArraysub1 = sArrayBranch[mindex].split("@");
		if (sArraysub1 != null && sArraysub1.length >= 2) {
			name = sArraysub1[1];
		}

		builder.setMessage(getResources().getString(R.string.extension_delete_tip));
		builder.setTitle(getResources().getString(R.string.extension_delete) + ": " + name);

		builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteRoomitem();
			}

		});

		builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Sends the room and the extension id (the first "@" field of entry mindex) to
	 * roombranchdel.jsp. On "ok" it schedules a room-info refresh so the room's branch count is
	 * reloaded.
	 */
	public void deleteRoomitem(){
		pBar = new ProgressDialog(this);				
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();						
	     if(NgnConfigurationEntry.sRoom == null || NgnConfigurationEntry.sRoom.size()==0 || idpos < 0){
	    	    return;
	      }
	      String strroom = NgnConfigurationEntry.sRoom.get(idpos);	
		  if(strroom==null || strroom.length()!=3){
			  return;
		  }			  
		  if(sArrayBranch==null||sArrayBranch.length < (mindex+1)){
			  return;
		  }
		  String[] sArraysub1 = sArrayBranch[mindex].split("@");	
		  if(sArraysub1 != null||sArraysub1.length >= 1){
			  String branchid = sArraysub1[0];
				if(utils.DEBUG){
					Log.i(TAG, "roombranchdel mindex="+mindex+"sArraysub1[0]="+sArraysub1[0]);
				}
				RequestParams params = new RequestParams();
				String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
				params.addQueryStringParameter("device", toid);
				params.addQueryStringParameter("room", strroom);	
				params.addQueryStringParameter("branch", branchid);
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":8080"
							                                   + "/unlock/roombranchdel.jsp", params, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if(pBar != null ){
								pBar.cancel();
							}
							if(utils.DEBUG){
								Log.i(TAG, "roombranchdel success:" + responseInfo.result);
							}
							if (responseInfo.result != null &&responseInfo.result.equals("ok")){
		                           // removeMessages first collapses repeated successes into one
		                           // pending refresh; the message then runs getRoominfo on the
		                           // main thread.
		                           mHandler.removeMessages(MSG_UPDATE_VERSION);
		      				       mHandler.sendEmptyMessage(MSG_UPDATE_VERSION);		      				   
		      				       toastShow(getString(R.string.delete_doorbell_success));		      				   
							}
						}
		
						@Override
						public void onFailure(HttpException error, String msg) {
							if(pBar != null ){
								pBar.cancel();
							}
							if(utils.DEBUG){
								Log.i(TAG, "roombranchdel failure");
							}
						}
					});
		  }

	}
	
	/**
	 * SIP form of room creation. fingerrsq is set before sending so the reply can be accepted. The
	 * action text is "croomrep:" followed by the room number, sent from this client's IMPI to the
	 * slot's doorbell id.
	 */
	private void setRoomId(String value){
		fingerrsq=true;				
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "croomrep:"+value;
		NativeService.sendDoorBellAction(this, nativeid, toid, action);	
	}

	/**
	 * MQTT form of room creation. It publishes the raw room number bytes to
	 * "set/<doorbell>/<self>/croomreq" with QoS 0, not retained. If the client is missing or
	 * disconnected it returns without setting fingerrsq; the caller has already shown the spinner
	 * and armed the timeout, which then ends the attempt.
	 */
	private void setRoomIdByMqtt(String value) {
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if (mMqttclient == null || mMqttclient.isConnected() == false)
			return;
		try {
			fingerrsq = true;
			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			String topic = "set/"+toid+"/"+nativeid+"/croomreq";
			DoorbellMain activity = (DoorbellMain)(DoorbellEigine.getInstance().getMainActivity());
			byte[] message = value.getBytes();
			mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * SIP form of room deletion. The value is either one room number or "all", as sent by
	 * clear-all; the receiver uses deleteindex, not this value, to decide what to remove locally.
	 */
	private void delRoomId(String value){
		fingerrsq=true;				
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		String action = "delroomrep:"+value;
		NativeService.sendDoorBellAction(this, nativeid, toid, action);	
	}
	
	/**
	 * MQTT form of room deletion on topic "set/<doorbell>/<self>/delroomreq". As with creation,
	 * nothing is published and fingerrsq stays false if the client is not connected.
	 */
	private void setdelRoomIdByMqtt(String value){
	   MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
	   if(mMqttclient==null || mMqttclient.isConnected()==false)	
		   return;	
	   try {
			fingerrsq=true;				
			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
			String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
			String topic = "set/"+toid+"/"+nativeid+"/delroomreq";
			DoorbellMain activity = (DoorbellMain)(DoorbellEigine.getInstance().getMainActivity());
			byte[] message = value.getBytes(); 
		    mMqttclient.publish(topic, message, 0, false, null,new PublishCallBackHandler(activity));						
		} catch (MqttException e) {
			e.printStackTrace();		
		}		
	}
	
	/**
	 * Fetches the room table from roominfo.jsp and rebuilds the four room lists from it. Entries
	 * are separated by "@" and have the form "room[:num[:pwd[:switch]]]". A missing num becomes
	 * "0", a missing password gets the fixed default string, and a missing switch becomes "". For
	 * example "101:2@102" gives rooms [101,102] and nums [2,0]. Entries with more than four fields
	 * are skipped.
	 */
	public void getRoominfo(){	 
		 
		if (!networkConnectedPrompt() || !registeredPrompt()) {
				return;
		 }
		pBar = new ProgressDialog(this);				
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();					 
		RequestParams params = new RequestParams();
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		params.addQueryStringParameter("device", toid);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":8080"
				                                   + "/unlock/roominfo.jsp", params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(pBar != null ){
					pBar.cancel();
				}
				if(utils.DEBUG){
				     Log.i(TAG, "get room info success:" + responseInfo.result);
				}
				if(responseInfo.result == null || responseInfo.result.equals("")) {
					if (NgnConfigurationEntry.sRoom != null) {
						NgnConfigurationEntry.sRoom.clear();                      
					}
					if (NgnConfigurationEntry.sNum != null) {
						NgnConfigurationEntry.sNum.clear();
					}
					if (NgnConfigurationEntry.sPwd != null) {
						NgnConfigurationEntry.sPwd.clear();
					}
					if (NgnConfigurationEntry.sSwitch != null) {
						NgnConfigurationEntry.sSwitch.clear();
					}
				}else{
				   String[] sArray = responseInfo.result.split("@");
			       if (NgnConfigurationEntry.sRoom != null) {
					    NgnConfigurationEntry.sRoom.clear();
			       }
				   if (NgnConfigurationEntry.sNum != null) {
				        NgnConfigurationEntry.sNum.clear();
				   }
					if (NgnConfigurationEntry.sPwd != null) {
				       NgnConfigurationEntry.sPwd.clear();
					}
					if (NgnConfigurationEntry.sSwitch != null) {
						NgnConfigurationEntry.sSwitch.clear();
					}
					if (sArray != null) {
						// Empty pieces from a leading, trailing or doubled "@" are skipped, so
						// they never become blank rooms.
						for (int i = 0; i < sArray.length; i++) {
							if (sArray[i] == null || sArray[i].length() <= 0) {
								continue;
							}
							String[] sArraysub = sArray[i].split(":");
							if (sArraysub != null) {
								if (sArraysub.length == 1) {
									NgnConfigurationEntry.sRoom.add(sArraysub[0]);
									NgnConfigurationEntry.sNum.add("0");
									NgnConfigurationEntry.sPwd.add("888888");
									NgnConfigurationEntry.sSwitch.add("");
								} else if (sArraysub.length == 2) {
									NgnConfigurationEntry.sRoom.add(sArraysub[0]);
									NgnConfigurationEntry.sNum.add(sArraysub[1]);
									NgnConfigurationEntry.sPwd.add("888888");
									NgnConfigurationEntry.sSwitch.add("");
								} else if (sArraysub.length == 3) {
									NgnConfigurationEntry.sRoom.add(sArraysub[0]);
									NgnConfigurationEntry.sNum.add(sArraysub[1]);
									NgnConfigurationEntry.sPwd.add(sArraysub[2]);
									NgnConfigurationEntry.sSwitch.add("");
								} else if (sArraysub.length == 4) {
									NgnConfigurationEntry.sRoom.add(sArraysub[0]);
									NgnConfigurationEntry.sNum.add(sArraysub[1]);
									NgnConfigurationEntry.sPwd.add(sArraysub[2]);
									NgnConfigurationEntry.sSwitch.add(sArraysub[3]);
								}
							}
						}
					}
				}
				// Saving runs after either path, so an empty reply also empties the stored lists,
				// and the adapter is reloaded from preferences afterwards.
				saveRoom(doorIndex);
				saveNum(doorIndex);
				savePwd(doorIndex);
				saveSwitch(doorIndex);
				mAdapter.UpdateAdapterData();
	 			mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(pBar != null ){
					pBar.cancel();
				}
				// On failure the cached lists and preferences are kept as they were; only the
				// spinner is cleared.
				if(utils.DEBUG){
				     Log.i(TAG, "get face info failure");
				}
			}
		});

	} 
	
	/**
	 * Clears every room after confirmation. It needs network, registration, a permitted role and
	 * at least one room. On OK, deleteindex becomes -1 so the receiver clears all lists, "all"
	 * goes out by MQTT or SIP according to the slot flag, and the 30*500 = 15000 ms timeout is
	 * armed.
	 */
	public void roomclearlayoutlistener(View target){
		 if (!networkConnectedPrompt() || !registeredPrompt()) {
				return;
		 }
		int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		if(isadmin==0){
			toastShow(getString(R.string.detect_role_first));
		}else if(isadmin==2){
			toastShow(getString(R.string.user_no_permission));
		}else{	
	        if(NgnConfigurationEntry.sRoom == null || NgnConfigurationEntry.sRoom.size()==0){
	        	toastShow(getString(R.string.room_no_branch));
	        	return;
	        }
			CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
			builder.setMessage(getResources().getString(R.string.extension_clear_tip));
			builder.setTitle(getResources().getString(R.string.extension_clear));
			builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					pBar = new ProgressDialog(DoorbellScreenBranch.this);
					pBar.setMessage(getString(R.string.text_please_wait));
					pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pBar.show();
					deleteindex = -1;
				   boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
				   if(rtn==true){
					      setdelRoomIdByMqtt("all");
				   }else{
		                   delRoomId("all");
				   }
		           mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);	
				   mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,30*500);  
				}

			});

			builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		    
        }		
	}
	
	/**
	 * HTTP form of room deletion via roomdel.jsp. On "ok" it clears sRoom when deleteindex is -1,
	 * otherwise removes that row, and saves only the room list, so sNum, sPwd and sSwitch are left
	 * as they are.
	 */
	public void deleteRoom(final String room) {
		pBar = new ProgressDialog(this);
		pBar.setMessage(getString(R.string.text_please_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		RequestParams params = new RequestParams();
		String toid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		params.addQueryStringParameter("device", toid);
		params.addQueryStringParameter("room", room);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":8080"
				                                   + "/unlock/roomdel.jsp", params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(pBar != null ){
					pBar.cancel();
				}
				if(utils.DEBUG){
				     Log.i(TAG, "roomdel success:" + responseInfo.result);
				}
				if (responseInfo.result != null &&responseInfo.result.equals("ok")){
					if(deleteindex==-1){
					    NgnConfigurationEntry.sRoom.clear();
					}else{
					    NgnConfigurationEntry.sRoom.remove(deleteindex);
					}
					saveRoom(doorIndex);					   
					mAdapter.UpdateAdapterData();
		 			mAdapter.notifyDataSetChanged();						   
					toastShow(getString(R.string.delete_doorbell_success));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(pBar != null ){
					pBar.cancel();
				}
				if(utils.DEBUG){
				     Log.i(TAG, "roomdel failure");
				}
			}
		});
	}
	
	/**
	 * Rebuilds sRoom from the preference file. It reads "room_size", then "room_0" up to
	 * "room_<size-1>"; a missing key adds null. For example room_size 2 reads room_0 and room_1.
	 * The list must already exist, since it is cleared and appended, not created.
	 */
	public static void getRoom(int index) {
		if(NgnConfigurationEntry.sRoom != null){
	          NgnConfigurationEntry.sRoom.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("room_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sRoom.add(NgnConfigurationEntry.sp[index].getString("room_" + i, null));
		}
		if(NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sRoom.size();j++)
			{
				if(utils.DEBUG){
				     Log.i(TAG, "getRoom j=" + j + "sRoom[j]=" + NgnConfigurationEntry.sRoom.get(j));
				}
			}
		}

	}
	/**
	 * Writes "room_size" and then each entry under "room_<i>". Keys at or beyond the new size stay
	 * in the file but are ignored, because readers stop at room_size. commit writes synchronously
	 * and returns whether the write succeeded.
	 */
	public static boolean saveRoom(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "saveRoom  sRoom.size=" + NgnConfigurationEntry.sRoom.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("room_size" , NgnConfigurationEntry.sRoom.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sRoom.size(); i++) {  
	    	mEdit1.remove("room_" +i);   
	        mEdit1.putString("room_" + i, NgnConfigurationEntry.sRoom.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveRoom  sRoom=" + NgnConfigurationEntry.sRoom.get(i));
			}
	    }   
	    return mEdit1.commit();
	}

	/**
	 * Compares room entries numerically, so "101" matches 101. Entries that are not integers are
	 * logged and skipped. For example ["101","abc"] with roomid 101 returns true.
	 */
	public static boolean isRoomExist(int roomid) {
		boolean rst = false;
		int j;
		for(j = 0; j < NgnConfigurationEntry.sRoom.size(); j ++) {
			String strid = NgnConfigurationEntry.sRoom.get(j);
			try {
				int a = Integer.parseInt(strid);
				if(a == roomid){
					rst = true;
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return rst;
	}
	/**
	 * Same scheme as getRoom for the per-room extension counts, using the "num_size" and "num_<i>"
	 * keys.
	 */
	public static void getNum(int index) {
		if(NgnConfigurationEntry.sNum != null){
	          NgnConfigurationEntry.sNum.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("num_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sNum.add(NgnConfigurationEntry.sp[index].getString("num_" + i, null));
		}
		if(NgnConfigurationEntry.sNum != null && NgnConfigurationEntry.sNum.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sNum.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getNum j=" + j + "getNum[j]=" + NgnConfigurationEntry.sNum.get(j));
				}
			}
		}

	}
	/**
	 * Same scheme as saveRoom for sNum under "num_size" and "num_<i>".
	 */
	public static boolean saveNum(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "saveNum  sNum.size=" + NgnConfigurationEntry.sNum.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("num_size" , NgnConfigurationEntry.sNum.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sNum.size(); i++) {  
	    	mEdit1.remove("num_" +i);   
	        mEdit1.putString("num_" + i, NgnConfigurationEntry.sNum.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveNum  sNum=" + NgnConfigurationEntry.sNum.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Loads room passwords from "pwd_size" and "pwd_<i>". The debug log prints only the index, not
	 * the stored value.
	 */
	public static void getPwd(int index) {
		if(NgnConfigurationEntry.sPwd != null){
	          NgnConfigurationEntry.sPwd.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("pwd_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sPwd.add(NgnConfigurationEntry.sp[index].getString("pwd_" + i, null));
		}
		if(NgnConfigurationEntry.sPwd != null && NgnConfigurationEntry.sPwd.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sPwd.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getPwd j=" + j);
				}
			}
		}

	}
	
	/**
	 * Saves room passwords under "pwd_<i>"; like getPwd, it logs only the size and index, never
	 * the stored value.
	 */
	public static boolean savePwd(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "savePwd  sPwd.size=" + NgnConfigurationEntry.sPwd.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("pwd_size" , NgnConfigurationEntry.sPwd.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sPwd.size(); i++) {  
	    	mEdit1.remove("pwd_" +i);   
	        mEdit1.putString("pwd_" + i, NgnConfigurationEntry.sPwd.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "savePwd  i=" + i);
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Returns true on the first sPwd entry equal to pwd and false if none matches or the list is
	 * empty.
	 */
	public boolean isPwdExist(int index,String pwd) {
		boolean rst = false;
		int j;
		for(j = 0; j < NgnConfigurationEntry.sPwd.size(); j ++) {
			String strid = NgnConfigurationEntry.sPwd.get(j);
			if(strid.equals(pwd)){
				rst = true;
				break;
			}
		}
		return rst;
	}
	
	/**
	 * Loads the per-room switch values from "switch_size" and "switch_<i>"; getRoominfo fills ""
	 * when the server sends none.
	 */
	public static void getSwitch(int index) {
		if(NgnConfigurationEntry.sSwitch != null){
	          NgnConfigurationEntry.sSwitch.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("switch_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sSwitch.add(NgnConfigurationEntry.sp[index].getString("switch_" + i, null));
		}
		if(NgnConfigurationEntry.sSwitch != null && NgnConfigurationEntry.sSwitch.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sSwitch.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getSwitch j=" + j + "sSwitch[j]=" + NgnConfigurationEntry.sSwitch.get(j));
				}
			}
		}

	}
	
	/**
	 * Saves the switch list under "switch_size" and "switch_<i>", keeping it aligned with the room
	 * rows by position.
	 */
	public static boolean saveSwitch(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "saveSwitch  sSwitch.size=" + NgnConfigurationEntry.sSwitch.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("switch_size" , NgnConfigurationEntry.sSwitch.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sSwitch.size(); i++) {  
	    	mEdit1.remove("switch_" +i);   
	        mEdit1.putString("switch_" + i, NgnConfigurationEntry.sSwitch.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveSwitch  sSwitch=" + NgnConfigurationEntry.sSwitch.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Loads fingerprint ids from "fingerid_size" and "fingerid_<i>". This screen only loads and
	 * saves these; it does not change them.
	 */
	public static void getFingerid(int index) {
		if(NgnConfigurationEntry.sFingerid != null){
	          NgnConfigurationEntry.sFingerid.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("fingerid_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sFingerid.add(NgnConfigurationEntry.sp[index].getString("fingerid_" + i, null));
		}
		if(NgnConfigurationEntry.sFingerid != null && NgnConfigurationEntry.sFingerid.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sFingerid.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getFingerid j=" + j + "sFingerid[j]=" + NgnConfigurationEntry.sFingerid.get(j));
				}
			}
		}

	}
	
	/**
	 * Saves fingerprint ids with the same size-then-entries layout.
	 */
	public static boolean saveFingerid(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "saveFingerid  sFingerid.size=" + NgnConfigurationEntry.sFingerid.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("fingerid_size" , NgnConfigurationEntry.sFingerid.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sFingerid.size(); i++) {  
	    	mEdit1.remove("fingerid_" +i);   
	        mEdit1.putString("fingerid_" + i, NgnConfigurationEntry.sFingerid.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveFingerid  sFingerid=" + NgnConfigurationEntry.sFingerid.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Loads fingerprint names from "fingername_size" and "fingername_<i>".
	 */
	public static void getFingername(int index) {
		if(NgnConfigurationEntry.sFingername != null){
	          NgnConfigurationEntry.sFingername.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("fingername_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sFingername.add(NgnConfigurationEntry.sp[index].getString("fingername_" + i, null));
		}
		if(NgnConfigurationEntry.sFingername != null && NgnConfigurationEntry.sFingername.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sFingername.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getFingername j=" + j + "sFingername[j]=" + NgnConfigurationEntry.sFingername.get(j));
				}
			}
		}

	}
	
	/**
	 * Saves fingerprint names under "fingername_size" and "fingername_<i>".
	 */
	public static boolean saveFingername(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "saveFingername  sFingername.size=" + NgnConfigurationEntry.sFingername.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("fingername_size" , NgnConfigurationEntry.sFingername.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sFingername.size(); i++) {  
	    	mEdit1.remove("fingername_" +i);   
	        mEdit1.putString("fingername_" + i, NgnConfigurationEntry.sFingername.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveFingername  sFingername=" + NgnConfigurationEntry.sFingername.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Loads the room each fingerprint belongs to from "fingerroom_size" and "fingerroom_<i>".
	 */
	public static void getFingerroom(int index) {
		if(NgnConfigurationEntry.sFingerroom != null){
	          NgnConfigurationEntry.sFingerroom.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("fingerroom_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sFingerroom.add(NgnConfigurationEntry.sp[index].getString("fingerroom_" + i, null));
		}
		if(NgnConfigurationEntry.sFingerroom != null && NgnConfigurationEntry.sFingerroom.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sFingerroom.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getFingerroom j=" + j + "sFingerroom[j]=" + NgnConfigurationEntry.sFingerroom.get(j));
				}
			}
		}

	}
	
	/**
	 * Saves fingerprint rooms under "fingerroom_size" and "fingerroom_<i>".
	 */
	public static boolean saveFingerroom(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "saveFingername  sFingername.size=" + NgnConfigurationEntry.sFingerroom.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("fingerroom_size" , NgnConfigurationEntry.sFingerroom.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sFingerroom.size(); i++) {  
	    	mEdit1.remove("fingerroom_" +i);   
	        mEdit1.putString("fingerroom_" + i, NgnConfigurationEntry.sFingerroom.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveFingerroom  sFingerroom=" + NgnConfigurationEntry.sFingerroom.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Loads card ids from "cardid_size" and "cardid_<i>".
	 */
	public static void getCardid(int index) {
		if(NgnConfigurationEntry.sCardid != null){
	          NgnConfigurationEntry.sCardid.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("cardid_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sCardid.add(NgnConfigurationEntry.sp[index].getString("cardid_" + i, null));
		}
		if(NgnConfigurationEntry.sCardid != null && NgnConfigurationEntry.sCardid.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sCardid.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getCardid j=" + j + "sCardid[j]=" + NgnConfigurationEntry.sCardid.get(j));
				}
			}
		}

	}
	
	/**
	 * Saves card ids under "cardid_size" and "cardid_<i>".
	 */
	public static boolean saveCardid(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "saveCardid  sCardid.size=" + NgnConfigurationEntry.sCardid.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("cardid_size" , NgnConfigurationEntry.sCardid.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sCardid.size(); i++) {  
	    	mEdit1.remove("cardid_" +i);   
	        mEdit1.putString("cardid_" + i, NgnConfigurationEntry.sCardid.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveCardid  sCardid=" + NgnConfigurationEntry.sCardid.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Loads card names from "cardname_size" and "cardname_<i>".
	 */
	public static void getCardname(int index) {
		if(NgnConfigurationEntry.sCardname != null){
	          NgnConfigurationEntry.sCardname.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("cardname_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sCardname.add(NgnConfigurationEntry.sp[index].getString("cardname_" + i, null));
		}
		if(NgnConfigurationEntry.sCardname != null && NgnConfigurationEntry.sCardname.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sCardname.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getCardname j=" + j + "sCardname[j]=" + NgnConfigurationEntry.sCardname.get(j));
				}
			}
		}

	}
	
	/**
	 * Saves card names under "cardname_size" and "cardname_<i>".
	 */
	public static boolean saveCardname(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "saveCardname  sCardname.size=" + NgnConfigurationEntry.sCardname.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("cardname_size" , NgnConfigurationEntry.sCardname.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sCardname.size(); i++) {  
	    	mEdit1.remove("cardname_" +i);   
	        mEdit1.putString("cardname_" + i, NgnConfigurationEntry.sCardname.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveCardname  sCardname=" + NgnConfigurationEntry.sCardname.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Loads the room each card belongs to from "cardroom_size" and "cardroom_<i>".
	 */
	public static void getCardroom(int index) {
		if(NgnConfigurationEntry.sCardroom != null){
	          NgnConfigurationEntry.sCardroom.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("cardroom_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sCardroom.add(NgnConfigurationEntry.sp[index].getString("cardroom_" + i, null));
		}
		if(NgnConfigurationEntry.sCardroom != null && NgnConfigurationEntry.sCardroom.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sCardroom.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getCardroom j=" + j + "sCardroom[j]=" + NgnConfigurationEntry.sCardroom.get(j));
				}
			}
		}

	}
	
	/**
	 * Saves card rooms under "cardroom_size" and "cardroom_<i>".
	 */
	public static boolean saveCardroom(int index) {
		if(utils.DEBUG){
		     Log.i(TAG, "saveCardname  sCardname.size=" + NgnConfigurationEntry.sCardroom.size());
		}
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("cardroom_size" , NgnConfigurationEntry.sCardroom.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sCardroom.size(); i++) {  
	    	mEdit1.remove("cardroom_" +i);   
	        mEdit1.putString("cardroom_" + i, NgnConfigurationEntry.sCardroom.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveCardroom  sCardroom=" + NgnConfigurationEntry.sCardroom.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Loads face names from "facename_size" and "facename_<i>".
	 */
	public static void getFacename(int index) {
		if(NgnConfigurationEntry.sFacename != null){
	          NgnConfigurationEntry.sFacename.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("facename_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sFacename.add(NgnConfigurationEntry.sp[index].getString("facename_" + i, null));
		}
		if(NgnConfigurationEntry.sFacename != null && NgnConfigurationEntry.sFacename.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sFacename.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getFacename j=" + j + "sFacename[j]=" + NgnConfigurationEntry.sFacename.get(j));
				}
			}
		}

	}
	
	/**
	 * Saves face names with the same layout.
	 */
	public static boolean saveFacename(int index) {
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("facename_size" , NgnConfigurationEntry.sFacename.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sFacename.size(); i++) {  
	    	mEdit1.remove("facename_" +i);   
	        mEdit1.putString("facename_" + i, NgnConfigurationEntry.sFacename.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveFacename  sFacename=" + NgnConfigurationEntry.sFacename.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Loads the room each face entry belongs to from "faceroom_size" and "faceroom_<i>".
	 */
	public static void getFaceroom(int index) {
		if(NgnConfigurationEntry.sFaceroom != null){
	          NgnConfigurationEntry.sFaceroom.clear();			
		}
	 	NgnConfigurationEntry.sp[index] = NgnApplication.getContext().getSharedPreferences("unlock" + String.valueOf(index),0);
		int size = NgnConfigurationEntry.sp[index].getInt("faceroom_size", 0);
		for(int i = 0; i < size; i++) {
			NgnConfigurationEntry.sFaceroom.add(NgnConfigurationEntry.sp[index].getString("faceroom_" + i, null));
		}
		if(NgnConfigurationEntry.sFaceroom != null && NgnConfigurationEntry.sFaceroom.size() > 0)
		{
			for(int j = 0;j < NgnConfigurationEntry.sFaceroom.size();j++)
			{
				if(utils.DEBUG){
				   Log.i(TAG, "getFaceroom j=" + j + "sFaceroom[j]=" + NgnConfigurationEntry.sFaceroom.get(j));
				}
			}
		}

	}
	
	/**
	 * Saves face rooms under "faceroom_size" and "faceroom_<i>".
	 */
	public static boolean saveFaceroom(int index) {
		SharedPreferences.Editor mEdit1 = NgnConfigurationEntry.sp[index].edit();   
	    mEdit1.putInt("faceroom_size" , NgnConfigurationEntry.sFaceroom.size());   
	    for(int i = 0; i < NgnConfigurationEntry.sFaceroom.size(); i++) {  
	    	mEdit1.remove("faceroom_" +i);   
	        mEdit1.putString("faceroom_" + i, NgnConfigurationEntry.sFaceroom.get(i));
			if(utils.DEBUG){
				 Log.i(TAG, "saveFaceroom  sFaceroom=" + NgnConfigurationEntry.sFaceroom.get(i));
			}
	    }   
	    return mEdit1.commit();
	}
	
	/**
	 * Counts rooms whose num entry is null, "" or "0", stopping at 5. For example ["1","0",""]
	 * gives 2. The only caller here tests for a result of at least 1.
	 */
	private int getEmptyRoomNum(int index) {
		int rst=0;
		int j;
		if(NgnConfigurationEntry.sNum != null && NgnConfigurationEntry.sNum.size() > 0){
		    for(j = 0; j < NgnConfigurationEntry.sNum.size(); j ++) {
			     String strnum = NgnConfigurationEntry.sNum.get(j);
			     if(strnum==null||strnum.equals("")||strnum.equals("0")){
					 rst++;
					 if(rst>=5){
						 break;
					 }
			     }
		   }
		}
		return rst;
	}
	
	/**
	 * Opens the create-room dialog once network, registration and role checks pass and no room is
	 * still empty. The typed text must be three digits, in range and not already stored. It is
	 * then kept in mRoomid and sent by MQTT or SIP, and the 15-second timeout is armed.
	 */
	public void createroomlayoutlistener(View target){
		 if (!networkConnectedPrompt() || !registeredPrompt()) {
				return;
		     }
		int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
		if(isadmin==0){
			toastShow(getString(R.string.detect_role_first));
		}else if(isadmin==2){
			toastShow(getString(R.string.user_no_permission));
		}else{	
		     int roomnum = getEmptyRoomNum(doorIndex);
		     // a new room may only be created while no existing room is still empty
		     if(roomnum>=1){ 
				   CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
				   builder.setMessage(getResources().getString(R.string.empti_room_tip));
				   builder.setTitle(getResources().getString(R.string.create_room_error));
				   builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				   }
				});
				builder.create().show(); 
				return;
			}
			 
			// The dialog is cancelable, so dismissing it sends nothing; only the OK view starts a
			// request.
			final Dialog dialog = new Dialog(this, R.style.Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dlg_device_room);
			dialog.show();
			
			TextView mDlgTitle =(TextView) dialog.findViewById(R.id.dlg_title);
			mDlgTitle.setText(getResources().getString(R.string.create_room));
			TextView mDlgOK =(TextView) dialog.findViewById(R.id.dlg_ok);
			mEtName = (EditText) dialog.findViewById(R.id.editText);
			mEtName.setText("");
			mDlgOK.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					String changename = mEtName.getText().toString().trim();
					// A non-three-character entry shows the create_room_tip error. The empty
					// initial text ends there too.
					if(changename.length()==3){
						boolean roomexist = false;
						 try{ 
						      int a = Integer.parseInt(changename);
						      // Parsed values below 100 are rejected with the same tip, e.g. "050"
						      // parses to 50; "101" goes on to the duplicate check.
						      if(a>=100&&a<999){
							      // sRoom is reloaded from preferences before the duplicate check,
							      // so the check sees what was last saved.
							      getRoom(doorIndex);
							      roomexist = isRoomExist(a);
						      }else{
							      CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenBranch.this);
								  builder.setMessage(getResources().getString(R.string.create_room_tip));
								  builder.setTitle(getResources().getString(R.string.create_room_error));
								  builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
								  }
								  });
								  builder.create().show(); 
								  return;
						      }
						}catch (NumberFormatException e) {
								e.printStackTrace();
						}
						if(roomexist){
							 CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenBranch.this);
							  builder.setMessage(getResources().getString(R.string.create_room_tip2));
							  builder.setTitle(getResources().getString(R.string.create_room_error));
							  builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
							  }
							  });
							  builder.create().show(); 
							  return;
						}else{
							// Stored before sending, because the receiver appends mRoomid, not a
							// value from the reply, when the device confirms.
							mRoomid=changename;
							pBar = new ProgressDialog(DoorbellScreenBranch.this);
							pBar.setMessage(getString(R.string.text_please_wait));
							pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pBar.show();				
							boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
							if(rtn==true){
								setRoomIdByMqtt(mRoomid);
							}else{
								setRoomId(mRoomid);
							}
							mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);				
							// 30*500 ms is 15 seconds; removing any earlier timeout first leaves
							// exactly one pending.
							mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,30*500);  
					   }
					}else{
						  CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenBranch.this);
						  builder.setMessage(getResources().getString(R.string.create_room_tip));
						  builder.setTitle(getResources().getString(R.string.create_room_error));
						  builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
						  }
						 });
						 builder.create().show();
				   }
				}
			});
		  }
		}
	
	/**
	 * Ends a pending request: clearing fingerrsq makes the receiver ignore a late reply, and the
	 * spinner is cancelled before the failure toast.
	 */
	private void doCommonSettingTimeout(){
		fingerrsq=false;
		pBar.cancel();
    	mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		toastShow(getString(R.string.string_setting_timeout_fail));		
	}
	
	
	
/**
 * Inner, non-static adapter so it can reach listView, doorIndex, the dialogs and the shared
 * deleteindex. Rows are read straight from NgnConfigurationEntry.sRoom and sNum, so any code that
 * changes those lists must call notifyDataSetChanged afterwards.
 */
public class RoomAdapter extends BaseAdapter {
	public int index;
    public int mytype;
    Context mContext;
    public ViewHolder1 mHodler;
    public ListView ringView;
    public boolean firstItemState = true;
    
	/**
	 * Reloads rooms and counts from preferences and hides the list when no room is stored;
	 * listView must already be assigned.
	 */
	public RoomAdapter(Context context) {
		mContext = context;
        getRoom(doorIndex);
        getNum(doorIndex);
        if(NgnConfigurationEntry.sRoom.size() == 0) {
        	listView.setVisibility(View.GONE);
        } else {
        	listView.setVisibility(View.VISIBLE);
        }

        
		if(utils.DEBUG){
		    Log.i(TAG, "strname =");
		}
	}
	
	/**
	 * Must be followed by notifyDataSetChanged; it only reloads the lists and the list visibility,
	 * not the rows.
	 */
	public void UpdateAdapterData() {
		getRoom(doorIndex);
		getNum(doorIndex);
		if(NgnConfigurationEntry.sRoom.size() == 0){
		   listView.setVisibility(View.GONE);
		} else {
		   listView.setVisibility(View.VISIBLE);
		}
		if(utils.DEBUG){
		    Log.i(TAG, "strnamesize="+String.valueOf(NgnConfigurationEntry.sRoom.size()));
		}
	}
	
	@Override
	public int getCount() {
		int count;
		count = NgnConfigurationEntry.sRoom.size();
		return count;
	}
	
	/**
	 * Reuses row views through ViewHolder1 tags. The room label shows the stored id. The tip is
	 * grey "no branch" for a null, empty or "0" count, and red with the count for a positive
	 * number, e.g. "3" shows the branch label followed by ": 3". A non-numeric count is logged.
	 */
	@SuppressLint("ResourceAsColor")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.branch_item, null);
			mHodler = new ViewHolder1(convertView);
			convertView.setTag(mHodler);
		}else{
		    mHodler = (ViewHolder1) convertView.getTag();
		}
		
		if(NgnConfigurationEntry.sRoom !=null && NgnConfigurationEntry.sRoom.size() > 0 && position < NgnConfigurationEntry.sRoom.size()){
			mHodler.roomid.setText(getString(R.string.room_name)+": "+NgnConfigurationEntry.sRoom.get(position));			
		}else{
			mHodler.roomid.setText(getString(R.string.room_name));			
		}
		if(NgnConfigurationEntry.sNum !=null && NgnConfigurationEntry.sNum.size() > 0 && position < NgnConfigurationEntry.sNum.size()){
		     String strnum = NgnConfigurationEntry.sNum.get(position);
			 if(strnum==null||strnum.equals("")||strnum.equals("0")){
				  mHodler.roomtip.setTextColor(Color.rgb(128,128,128));
				  mHodler.roomtip.setText(getString(R.string.room_no_branch));
			 }else{
				  try{ 
					     int a = Integer.parseInt(strnum);
					     if(a>0){
						     mHodler.roomtip.setTextColor(Color.rgb(175,32,35));
							 mHodler.roomtip.setText(getString(R.string.room_branch_num)+": "+strnum);
					     }
				  }catch (NumberFormatException e) {
					   e.printStackTrace();
				 }
			}
			// The row position travels in the view tag, so one shared listener serves every row.
			mHodler.roomadd.setTag(position);
			mHodler.roomadd.setOnClickListener(addClickListener);
		}else{
			   mHodler.roomtip.setTextColor(Color.rgb(128,128,128));
			   mHodler.roomtip.setText(getString(R.string.room_no_branch));
			   mHodler.roomadd.setTag(position);
			   mHodler.roomadd.setOnClickListener(addClickListener);
		}
		mHodler.roomimg.setTag(position);
		mHodler.roomimg.setOnClickListener(avatarClickListener);
		
		return convertView;
	}
	
	@Override
	public Object getItem(int position) {
		return NgnConfigurationEntry.sRoom.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Caches the four row views so getView avoids findViewById on recycled rows.
	 */
	public class ViewHolder1 {
		TextView roomid;
		ImageView roomimg;
		ImageView roomadd;
		TextView roomtip;
		public ViewHolder1(View v) {
		    roomid = ((TextView) v.findViewById(R.id.room_id));	
		    roomimg = ((ImageView) v.findViewById(R.id.room_img));	
		    roomadd = (ImageView) v.findViewById(R.id.room_add);
		    roomtip = (TextView) v.findViewById(R.id.room_tip);
		}
	}
	/**
	 * Room delete button. It checks network, registration and role, stores the row in deleteindex,
	 * confirms with the room id, then sends that id by MQTT or SIP and arms the 15-second timeout.
	 * The receiver removes the row at deleteindex on success.
	 */
	private OnClickListener avatarClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {		
			if (!networkConnectedPrompt() || !registeredPrompt()) {
				return;
		    }
			int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
			if(isadmin==0){
				toastShow(getString(R.string.detect_role_first));
			}else if(isadmin==2){
				toastShow(getString(R.string.user_no_permission));
			}else{	
				   int i = (Integer) v.getTag();
				   if (utils.DEBUG) {Log.i(TAG, "onClick i=" + i);}
				   if (NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() > 0){
			         // deleteindex is updated only when rooms exist; otherwise it keeps its
			         // previous value.
			         deleteindex = i;									
				   }
				   String strroom = NgnConfigurationEntry.sRoom.get(deleteindex);
		          CustomDialogNor.Builder builder = new CustomDialogNor.Builder(DoorbellScreenBranch.this);
		          builder.setMessage(getString(R.string.room_name)+": "+strroom);
		          builder.setTitle(getResources().getString(R.string.room_delete));
				  builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (NgnConfigurationEntry.sRoom == null || NgnConfigurationEntry.sRoom.size() <= 0) {
							return;
						}
						// The room is re-read at confirmation time from deleteindex.
						String strroom = NgnConfigurationEntry.sRoom.get(deleteindex);
						pBar = new ProgressDialog(DoorbellScreenBranch.this);
						pBar.setMessage(getString(R.string.text_please_wait));
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pBar.show();
						boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
						if (rtn == true) {
							setdelRoomIdByMqtt(strroom);
						} else {
							delRoomId(strroom);
						}
						mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT, 30 * 500);
				  }
				});
				builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();  
					}
				});
				builder.create().show();  					   
			} 
		}
	};	
	
	/**
	 * Add-extension button. It stores the row in deleteindex and offers three choices. The first
	 * scans a QR code, continued in onActivityResult and doCheckDeviceQR. The second shows the
	 * room's credentials for copying, via mRemoteAddDevice. The third closes the dialog.
	 */
	private OnClickListener addClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {	
			if (!networkConnectedPrompt() || !registeredPrompt()) {
				return;
		    }
			int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[doorIndex], 0);
			if (isadmin == 0) {
				toastShow(getString(R.string.detect_role_first));
			} else if (isadmin == 2) {
				toastShow(getString(R.string.user_no_permission));
			} else {
			   int i = (Integer) v.getTag();
			   if (utils.DEBUG) {Log.i(TAG, "onClick i=" + i);}
	           if (NgnConfigurationEntry.sRoom != null && NgnConfigurationEntry.sRoom.size() > 0){
		          deleteindex = i;									
			   }
			   String strroom = NgnConfigurationEntry.sRoom.get(deleteindex);
			   
			   final Dialog dialog = new Dialog(DoorbellScreenBranch.this, R.style.Dialog);
			   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			   dialog.setCancelable(true);
			   dialog.setContentView(R.layout.dlg_add_extension);
			   dialog.show();     	   
			    TextView tvtitle = (TextView) dialog.findViewById(R.id.dlg_item0);
		    	tvtitle.setText(getString(R.string.extension_add)+": "+strroom);
				RelativeLayout mDlgly1 = (RelativeLayout) dialog.findViewById(R.id.ly_item1);
				RelativeLayout mDlgly2 = (RelativeLayout) dialog.findViewById(R.id.ly_item2);
				LinearLayout mDlgly3 = (LinearLayout) dialog.findViewById(R.id.ly_item9);
			     
			   mDlgly1.setOnClickListener(new OnClickListener() { 
					@Override 
					public void onClick(View arg0) { 
						   dialog.dismiss();
				        // Scanning checks SIP registration directly, whatever the slot's MQTT
				        // flag, because the add request built from the scan is sent over SIP.
				        if(mSipService.isRegistered() == false) {       	
					       toastShow(getString(R.string.string_toast_no_register));
					       return;
				        }else{
						   Intent openCameraIntent = new Intent(DoorbellScreenBranch.this,CaptureActivity.class);  
				           // Request code 0; onActivityResult checks only the result code.
				           startActivityForResult(openCameraIntent, 0);  	
				        }
					}    
				});
					    
				mDlgly2.setOnClickListener(new OnClickListener() { 
						@Override 
						public void onClick(View arg0) { 
							   dialog.dismiss();
							   mRemoteAddDevice();
						}    
					});
			    			
				mDlgly3.setOnClickListener(new OnClickListener() { 			     
						@Override 
						public void onClick(View arg0) { 
				               dialog.dismiss();
						} 	   
				});
			} 
		}
	};	
}

	/**
	 * MQTT form of the extension add. It publishes "pwd:device:room:roompwd:roommodel" to
	 * "set/<toid>/<self>/addextenreq" with QoS 0, not retained. It sets fingerrsq only when the
	 * client is connected.
	 */
	private void setAddExtensionByMqtt(String toid, String area, String device, String pwd, String room, String roompwd, String roommodel){
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if(mMqttclient==null || mMqttclient.isConnected()==false)	
			return;	
		try {
			fingerrsq=true;	
			String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);																		 
		    String topic = "set/"+toid+"/"+nativeid+"/addextenreq";
		    DoorbellMain activity = (DoorbellMain)(DoorbellEigine.getInstance().getMainActivity());
		    String value = pwd+":"+device+":"+room+":"+roompwd+":"+roommodel;
	        byte[] message = value.getBytes(); 
		    mMqttclient.publish(topic, message, 0, false, null,new PublishCallBackHandler(activity));	
		} catch (MqttException e) {
			e.printStackTrace();		
		}
	}
	
	/**
	 * SIP form of the extension add. It sends "addextenrep:" plus this client's IMPI, password,
	 * doorbell id, room, room password and model, colon-joined, as a text message to
	 * "sip:<toid>@<area>". The session is released right after the send, and the reply comes back
	 * through the receiver as "addextenrsp".
	 */
	private void doAddExtension(String toid, String area, String device, String pwd, String room, String roompwd, String roommodel) {
		fingerrsq=true;				
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String content = "addextenrep:"+nativeid+":"+pwd+":"+device+":"+ room+":"+roompwd+":"+roommodel;
			DoorbellEigine mEngine = (DoorbellEigine) DoorbellEigine
					.getInstance();
			INgnSipService mSipService = mEngine
					.getSipService();
			String remotePartyUri = "sip:" + toid + "@" + area;
			NgnMessagingSession imSession = NgnMessagingSession.createOutgoingSession(
					mSipService.getSipStack(), remotePartyUri);
			imSession.sendTextMessage(content);		
			NgnMessagingSession.releaseSession(imSession);	
	}
	
	/**
	 * Shows the doorbell id and the password and id of the room at deleteindex. OK copies the
	 * three lines to the clipboard so they can be entered on another phone.
	 */
	private void mRemoteAddDevice() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dlg_add_extension_remote);
		dialog.show();	
		TextView view1 = (TextView) dialog.findViewById(R.id.dlg_title);  
		TextView mDeviceid =(TextView) dialog.findViewById(R.id.device_id);
		String strid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		mDeviceid.setText(getResources().getString(R.string.text_doorbell_id)+": "+ strid);
		TextView mDevicepwd =(TextView) dialog.findViewById(R.id.device_pwd);
		String strpwd = NgnConfigurationEntry.sPwd.get(deleteindex);
		mDevicepwd.setText(getResources().getString(R.string.room_pwd)+": "+ strpwd);
		TextView mDeviceroom =(TextView) dialog.findViewById(R.id.device_room);  
		String strroom = NgnConfigurationEntry.sRoom.get(deleteindex);
		mDeviceroom.setText(getResources().getString(R.string.room_name)+": "+ strroom);
		TextView mDlgOK =(TextView) dialog.findViewById(R.id.dlg_ok);	
		mDlgOK.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
                   dialog.dismiss();				
					ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);    
				    String strid = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
					String strpwd = NgnConfigurationEntry.sPwd.get(deleteindex);
					String strroom = NgnConfigurationEntry.sRoom.get(deleteindex);
				    cmb.setText(getResources().getString(R.string.text_doorbell_id)+": "+ strid+"\n"+ 
				                getResources().getString(R.string.room_pwd)+": "+ strpwd+"\n"+ 
				                getResources().getString(R.string.room_name)+": "+ strroom);  
                    toastShow(getString(R.string.string_id_copyed));

				}
			});
	}  
 
/**
 * getApplicationContext keeps the static Toast from holding this activity.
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
 * Both back handlers end in BaseScreen.back via onScreenBack.
 */
public void backbuttonlistener(View target) {
		onScreenBack();
	}

public void backtextlayoutlistener(View target) {
		onScreenBack();
	}

private void onScreenBack() {
	super.back();
}
/**
 * Each tap flips the rule tip between shown and hidden.
 */
public void rulelayoutlistener(View target) {
	if(Rulehiddlen==true){
		Rulehiddlen=false;
		mLyRuleTip.setVisibility(View.VISIBLE);
	}else{
		Rulehiddlen=true;
		mLyRuleTip.setVisibility(View.GONE);
	}
}

public void rolelayoutlistener(View target){

}

/**
 * OK only shows a spinner marked non-cancelable, so the back key cannot close it; it goes away
 * only when some other code cancels pBar.
 */
private void showDeleteTip() {
	CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
	builder.setMessage(getResources().getString(R.string.fingerprint_delete_tip));
	builder.setTitle(getResources().getString(R.string.fingerprint_delete));
	builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int which) {
			dialog.dismiss();
				pBar=new ProgressDialog(DoorbellScreenBranch.this);
				pBar.setMessage(getString(R.string.string_changing_wait));
				pBar.setCancelable(false);
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show(); 						
		}
	});

	  builder.setNegativeButton(getResources().getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			  dialog.dismiss();  
		  }
	  });
	  builder.create().show();  
	  
}

/**
 * The receiver is unregistered once and the field nulled, since unregistering the same receiver
 * twice throws IllegalArgumentException.
 */
@Override
protected void onDestroy() {
	    if(utils.DEBUG){
	       Log.i(TAG, "onDestroy ++++");
	    }
        if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
	    }
		super.onDestroy();
}


 /**
  * Returns false, after a toast, when Tools reports no network.
  */
 public boolean networkConnectedPrompt(){
	  boolean z = true;
	  if (!Tools.isNetworkAvailable(this)) {
		    toastShow(getString(R.string.string_toast_no_network));
		    z = false;
	  }	  
	  return z;
 }
 
 /**
  * In MQTT mode a missing, disconnected or closed client starts a reconnect, shows the connect
  * prompt and returns false. A client in any other unconnected state gets the not-registered
  * toast. In SIP mode the stack must be registered. True only when the chosen transport is ready.
  */
 public boolean registeredPrompt(){
	  boolean z = false;
	  boolean isconnnected = true;
	  boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex], false);
	  if (rtn) {
	       MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		   if (mMqttclient == null || mMqttclient.isConnected() == false) {
			   isconnnected = false;
			   if (mMqttclient == null || (mMqttclient != null && (mMqttclient.isDisconnected() ||mMqttclient.isClosed()))) {
			       if (utils.DEBUG) {
				        Log.e(TAG, "registeredPrompt mqtt");
			       }
			       NativeService.strartConnectMqttServer();
			       toastShow(getString(R.string.incall_connect_prompt));
				   return z;
			   }
		   }
	  }else if(DoorbellEigine.getInstance().getSipService().isRegistered() == false) {
			   isconnnected = false;
	  }
	  if(isconnnected == false) {
	     toastShow(getString(R.string.string_toast_no_register));
	  }else{
	     z = true;
	  }
	  return z;
 }
 
/**
 * Returns null on any parse failure, which the caller treats as an invalid QR code; an empty input
 * yields an empty string.
 */
@SuppressLint("NewApi")
public String decrypt(String ssoToken){
    	
    	try {
	        // each "%"-separated token is a character code shifted up by 27
	        String s=new String();
	        StringTokenizer st=new StringTokenizer(ssoToken,"%");
	        while(st.hasMoreElements()) {
		        int asc = Integer.parseInt((String) st.nextElement()) - 27;
		        s = s + (char) asc;
	        }
	        return s;
    	} catch (Exception e) {
	        e.printStackTrace();
	        return null;
    	}
    }

   /**
    * Only RESULT_OK scans are handled. The decoded text must be at least 18 characters, and its
    * first comma field exactly 12, e.g. a 12-character device id, a comma and a five-character
    * check value make 18. Valid scans keep a spinner up while the server checks the code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK) {  //RESULT_OK = -1
	    	Bundle bundle = data.getExtras();
	    	String scanResult = bundle.getString("result"); 
	    	scanResult = decrypt(scanResult);
	    	if (utils.DEBUG) {
                   Log.i(TAG, "scanResult="+scanResult);
	    	}
	    	if(scanResult == null || scanResult.length()<18){		
	    		toastShow(getString(R.string.qr_invalid));
	    		return;
	    	}
	    	String[] sArrayRst = scanResult.split(",");
	    	if(sArrayRst == null || sArrayRst.length<2 || sArrayRst[0].length()!=12){		
	    		toastShow(getString(R.string.qr_invalid));
	    		return;
	    	}
	    	pBar = new ProgressDialog(DoorbellScreenBranch.this);
		    pBar.setMessage(getString(R.string.qr_check_wait));
		    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    pBar.show();						 
            doCheckDeviceQR(sArrayRst);	    
		}	    	
   }
	
	/**
	 * Asks qrcheck.jsp about the scanned device and check value. An "error,<code>" reply maps
	 * codes 0, 1 and 2 to toasts. Otherwise the reply's fields are used in order: field 0 as SIP
	 * domain, field 1 as password, field 2 (12 characters) as the target id, and an optional field
	 * 4 that must be "exten". The add then goes to the room at deleteindex.
	 */
	private void doCheckDeviceQR(final String[] value) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("device", value[0]);
		params.addQueryStringParameter("qrcheck", value[1]);
		HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":8080"
						                                    + "/register/qrcheck.jsp", params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if(utils.DEBUG){
						Log.i(TAG, "doCheckDeviceQR:" + responseInfo.result);
					}
					// An empty or one-field reply returns without cancelling the spinner.
					if(responseInfo.result == null || responseInfo.result.length()<=0) {
						return;
					}
			    	String[] sArrayRst = responseInfo.result.split(",");
			    	if(sArrayRst == null || sArrayRst.length<2){		
			    		return;
			    	}
					if(sArrayRst[0].equals("error")){
						if(sArrayRst[1].equals("0")){
							toastShow(getString(R.string.qr_add_tip3));
						}else if(sArrayRst[1].equals("1")){
							toastShow(getString(R.string.qr_add_tip4));
						}else if(sArrayRst[1].equals("2")){
							toastShow(getString(R.string.qr_invalid));
						}
						if(pBar != null ){
						   pBar.cancel();
						}
					}else{
						// A fifth field other than "exten" means the code is not an extension
						// code.
						if(sArrayRst.length>=5 && !sArrayRst[4].equals("exten")){		
				    		if(pBar != null ){
							    pBar.cancel();
							}
				    		toastShow(getString(R.string.extension_invalid));
				    		return;
				    	}
						// Needs a chosen room (deleteindex not negative) and at least four fields.
						// The spinner stays up with a new message until the receiver or the
						// 15-second timeout ends it.
						if(deleteindex >= 0 && sArrayRst.length >= 4 && sArrayRst[2].length() == 12){
						     pBar.setMessage(getString(R.string.qr_add_tip5));
						     String strroom = NgnConfigurationEntry.sRoom.get(deleteindex);
						     String strroompwd = NgnConfigurationEntry.sPwd.get(deleteindex);
			                 String device = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");
		                     String strmodel = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[doorIndex], "");	                 
						     doAddExtension(sArrayRst[2], sArrayRst[0], device, sArrayRst[1], strroom, strroompwd, strmodel);
	                         mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);				
					         mHandler.sendEmptyMessageDelayed(MSG_COMMON_SETTING_TIMEOUT,30*500);    
						}else{
							if(pBar != null ){
							    pBar.cancel();
							}
							toastShow(getString(R.string.qr_invalid));
						}
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// Network failure of the check ends the spinner and shows the no-network
					// toast.
					pBar.cancel();
		            toastShow(getString(R.string.string_toast_no_network));	 
			}
		});
	}
	
}
