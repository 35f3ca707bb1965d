/*
 * Lets the user bind a new doorbell by ID, password and name, storing it in one of four numbered
 * configuration slots. Tapping the add button validates the input and checks for a free slot and a
 * network. It then sends a bind request through NativeService, shows a non-cancelable spinner and
 * arms a 15-second timeout. The answer arrives as a broadcast whose result code decides the
 * outcome; on success the receiver either updates an already stored doorbell or fills the first
 * empty slot with defaults. A separate local search asks the register server for devices and fills
 * the ID and password fields. A Handler delivers the delayed timeout and "full" messages, and pBar
 * holds whichever progress dialog was shown last.
 */
package com.ralvavel.doorbell.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellLocalSearchClient;
import com.ralvavel.doorbell.DoorbellLocalUdpClient;
import com.ralvavel.doorbell.LocalServer;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenAddDoorbell extends BaseScreen implements View.OnClickListener {
	private static final  String TAG=DoorbellScreenAddDoorbell.class.getCanonicalName();
	private static boolean LOG_TAG=true;
	/**
	 * Action the bind-response broadcast must carry; the receiver registered in onCreate filters
	 * on it.
	 */
	private static final String  BINDING_DOORBELL_RESPONCE = "com.ralvavel.doorbell.bindingdoorbellrsp";
	
	private Button mBingDoorBellBtn;
	
	private  ImageView mBack;
	private  TextView  mBackText;
	
	/**
	 * Entries of the last local-search reply after splitting on '@'; each entry is "id:password".
	 */
	String[] sArray;
	
	private EditText mEtID;
	private EditText mEtPwd;
	private EditText mEtName;
	
	/**
	 * Hold the first search result so the UI-thread runnable in findeddoorbell can read them.
	 */
	String strid;
	String strpwd;
	/**
	 * Set true when all four ID slots are filled, false once an empty slot is found.
	 */
	private boolean mDoorbellFull=false;

    
	/**
	 * Static, so one Toast is shared and reused through setText; a new message replaces the shown
	 * text instead of queuing a second toast.
	 */
	private static Toast mToast = null;
	
	private BroadcastReceiver  mBroadCastRecv;
	
	// Configuration service
  	private final INgnConfigurationService mConfigurationService;
  	
  	private final INgnSipService mSipService;
  	
  	/**
  	 * Spinner for either the bind request or the search; it is replaced each time a flow starts,
  	 * and is cancelled by the matching reply, failure or timeout.
  	 */
  	public ProgressDialog pBar;
  	/**
  	 * Message codes for mHandler; each is removed before it is re-sent, so at most one of each is
  	 * pending.
  	 */
  	public static final int MSG_SEARCH_TIMEOUT=1;
    public static final int MSG_ADD_DOORBELL_FULL =2;
    public static final int MSG_ADD_DOORBELL_TIMEOUT =3;

	/**构造
	 */
	public DoorbellScreenAddDoorbell() {
		super(SCREEN_TYPE.DOORBELL_ADDDOORBELL, TAG);
		 // Both services are fetched once at construction and kept for the screen's lifetime.
		 mConfigurationService = getEngine().getConfigurationService();
		 mSipService =getEngine().getSipService();
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.doorbell_screen_add_doorbell);
    	if (utils.DEBUG) Log.i(TAG,"onCreate++++++++++");
    	
    	mEtID=(EditText)findViewById(R.id.edit_doorbell_id);
    	mEtID.setText("");
    	mEtPwd=(EditText)findViewById(R.id.edit_doorbell_pwd);
    	mEtPwd.setText("");
    	mEtName=(EditText)findViewById(R.id.edit_doorbell_newname);
    	
    	// Stops at the first empty ID slot, leaving i at its index; e.g. slots 0 and 1 used, slot
    	// 2 empty gives a default name ending in "3". If no slot is empty, i ends at 4.
    	int i;//只支持4个可视门铃
    	for(i=0;i<4;i++)
		{
    		String strid= mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
    		if(strid.length()==0)
    		{
    			mDoorbellFull=false;
    			mEtName.setText(getString(R.string.text_doorbell_newname)+String.valueOf(i+1));
    			break;
    		}
		}
    	if(i==4)
    	{
    		mDoorbellFull=true;
    		// Queues the "full" toast one second later; removing first keeps only one pending.
    		mHandler.removeMessages(MSG_ADD_DOORBELL_FULL);
			mHandler.sendEmptyMessageDelayed(MSG_ADD_DOORBELL_FULL,1*1000);
    	}
    	
    	super.addConfigurationListener(mEtID);
    	super.addConfigurationListener(mEtPwd);
    	super.addConfigurationListener(mEtName);
    	
    	mBack=(ImageView)findViewById(R.id.screen_title_back);
    	mBack.setOnClickListener(this);
    	mBackText=(TextView)findViewById(R.id.screen_text_back);
    	mBackText.setOnClickListener(this);
		
		mBingDoorBellBtn =(Button)findViewById(R.id.btn_add_doorbell);
		mBingDoorBellBtn.setOnClickListener(this);
		
		
		// Handles the bind reply; it must be registered before any bind request is sent, which
		// onCreate guarantees.
		mBroadCastRecv =new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action= intent.getAction();
				if(action.equals(BINDING_DOORBELL_RESPONCE))
				{
					if(utils.DEBUG)Log.e(TAG,"receive bindrsp");
					String brsp=intent.getStringExtra("bindrsp");
					// The reply is colon-separated and field 1 is the result code: "1" or "2" take
					// the success path, "3", "4" and "5" each show their own failure dialog, and
					// any other code only closes the spinner.
					String[] sArray =brsp.split(":");
					String mstr;
					// Cancelling the timeout first stops a late timeout from showing a second
					// dialog after this reply.
					mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
					pBar.cancel();
					String mResult=sArray[1];
					if(mResult.equals("1")||mResult.equals("2"))
					{//绑定成功
						//先检查是否重复添加了门铃
						for(int i=0;i<4;i++)
						{
							// A stored ID equal to the trimmed input means this doorbell is
							// already bound: only its password is rewritten and committed, and the
							// return skips the empty-slot fill so one doorbell never takes two
							// slots.
							mstr =mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
							if(mstr.length()>0&&mstr.equals(mEtID.getText().toString().trim()))
							{//已添加过，只更新密码
								mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[i], mEtPwd.getText().toString().trim());
								// Commit() changes
								if (!mConfigurationService.commit()) {
									if(utils.DEBUG)Log.e(TAG,"Failed to Commit() configuration");
								}
								showNormalDia(getString(R.string.binding_repeat));
								return ;
							}
						}
						//第一次添加门铃则需要添加默认配置参数
						for(int i=0;i<4;i++)
						{
							// The first empty slot receives the defaults; if every slot is taken
							// by the time the reply arrives, nothing is stored and no dialog
							// appears.
							mstr =mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
							if(mstr.length()==0)
							{
								addDoorbellValueIndex(i);
								showNormalDia(getString(R.string.binding_success));
								break;
							}
						}
					}
					else if(mResult.equals("3"))
					{// 绑定失败
						showNormalDia(getString(R.string.binding_fail));
					}
					else if(mResult.equals("4"))
					{// 绑定失败
						showNormalDia(getString(R.string.binding_write_server_error));
					}
					else if(mResult.equals("5"))
					{// 绑定失败
						showNormalDia(getString(R.string.binding_full_error));
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BINDING_DOORBELL_RESPONCE);
		registerReceiver(mBroadCastRecv, intentFilter);
    	
    }
    
    /**
     * Writes a full default profile for slot i (valid 0 to 3) and makes it the selected doorbell;
     * ID, password and name come from the trimmed input fields. The two flags are set directly on
     * static arrays, not through the configuration service.
     */
    public void addDoorbellValueIndex(int i)
	{
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL, i);
		
		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[i]=true;
		NgnConfigurationEntry.DOORBELL_PWD_ERROR[i]=true;
		
		//默认配置
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], mEtID.getText().toString().trim());
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[i], NgnConfigurationEntry.DEFAULT_DOMAIN);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[i], mEtPwd.getText().toString().trim());
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[i], mEtName.getText().toString().trim());
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_OPENVIDEO[i], 1);			
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[i], 1);	
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[i], 1);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[i], false);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[i], 0);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKPWD[i], false);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[i], true);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[i], 0);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[i], 1);
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[i], 1);
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[i], 1);
		mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[i], "1#");
		
		mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_LAST_PREVIEW[i], "");//没有
		
		mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[i], 5);//默认门铃声音
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[i], false);
		mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MONITOR[i], true);
		

		// A failed commit is only logged, so the caller still shows the success dialog.
		mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[i], "");//没有
		// Commit() changes
		if (!mConfigurationService.commit()) {
			if(utils.DEBUG)Log.e(TAG,"Failed to Commit() configuration");
		}
	}
    
  
    
    @Override
	protected void onDestroy() {
		if (utils.DEBUG) Log.i(TAG,"onDestroy++++++++++");
		super.onDestroy();
		// Nulling after unregistering keeps a repeated onDestroy from unregistering twice.
		if (mBroadCastRecv != null) {
            unregisterReceiver(mBroadCastRecv);
            mBroadCastRecv = null;
        }
	}

	@Override
	protected void onResume() {
		if (utils.DEBUG) Log.i(TAG,"onResume++++++++++");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (utils.DEBUG) Log.i(TAG,"onPause++++++++++");
		super.onPause();
	}

    /**
     * Uses the application context, so the toast does not hold this activity.
     */
    private void toastShow(String mtoast) {
		if(mToast == null){
			mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(mtoast);
		}   		
		mToast.show();
    }
       
    
    /**
     * Shows a result dialog titled with the add-doorbell text; the OK listener is empty, so
     * pressing it just closes the dialog.
     */
    private void showNormalDia(String result){
		AlertDialog.Builder normalDia = new AlertDialog.Builder(this);
		normalDia.setTitle(getResources().getString(R.string.text_add_doorbell));
		normalDia.setMessage(result);
		normalDia.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		normalDia.create().show();
	}
    /**
     * Runs when no bind broadcast arrived within 15 seconds; it closes the spinner and reports
     * failure.
     */
    private void doAddDoorBellTimeout()
   	{
    	pBar.cancel();
		mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
       	showNormalDia(getString(R.string.text_add_doorbell_timeout_fail));
       	
   	}
    
    /**
     * Same shared-toast reuse as toastShow, with the application context from NgnApplication.
     */
    private void doPromptDoorbellFull()
   	{
    	if(mToast == null){
			mToast = Toast.makeText(NgnApplication.getContext(), getString(R.string.text_doorbell_add_full), Toast.LENGTH_SHORT);
		}else{
			mToast.setText(getString(R.string.text_doorbell_add_full));
		}    		
		mToast.show();
   	}
    
    /**
     * Checks run in order (ID, password, name, free slot, network) and the first failure stops
     * with a toast before anything is sent.
     */
    public void BindingDoorBell()
    {
    	String id =mEtID.getText().toString().trim();
		String pwd=mEtPwd.getText().toString().trim();
		String name=mEtName.getText().toString().trim();
		if(id.length()==0)
		{
			toastShow(getString(R.string.text_write_id_error));
			return ;
		}
		// The trimmed password must be exactly 6 characters; e.g. "12345" or "1234567" is
		// rejected.
		if(pwd.length()!=6)
		{
			toastShow(getString(R.string.text_write_pwd_error));
			return ;
		}
		if(name.length()==0)
    	{
    		toastShow(getString(R.string.text_write_name_error));
			return ;
    	}
		int i;
    	// Repeats the slot scan from onCreate because slots may have filled since; when full, the
    	// request is not sent and the delayed toast is shown.
    	for(i=0;i<4;i++)
		{
    		String strid= mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[i], "");
    		if(strid.length()==0)
    		{
    			mDoorbellFull=false;
    			break;
    		}
		}
    	if(i==4)
    	{
    		mDoorbellFull=true;
    		mHandler.removeMessages(MSG_ADD_DOORBELL_FULL);
			mHandler.sendEmptyMessageDelayed(MSG_ADD_DOORBELL_FULL,1*1000);
			return;
    	}
    	if(!Tools.isNetworkAvailable(this))
		{
			toastShow(getString(R.string.string_toast_no_network));
			return ;
		}
		String nativeid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
				NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		// The phone's own identity (IDENTITY_IMPI) is sent together with the doorbell ID and
		// password.
		NativeService.sendBindingDoorBell(this, nativeid, id, pwd);	
		 mHandler.removeMessages(MSG_ADD_DOORBELL_TIMEOUT);
	     // The 15-second timeout is cancelled by the receiver when the reply arrives.
	     mHandler.sendEmptyMessageDelayed(MSG_ADD_DOORBELL_TIMEOUT,15*1000);
		
		pBar = new ProgressDialog(this);
		pBar.setMessage(getString(R.string.text_add_doorbell_wait));
		// Not cancelable, so only the receiver or the timeout can close it.
		pBar.setCancelable(false);
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();
		
		
		
		
    }
    
    
    /**
     * Requires SIP registration; an active non-Wi-Fi network is refused, but when no active
     * network is reported the search still goes ahead. This spinner keeps the default cancelable
     * setting.
     */
    public void searchdoorbelllistener(View target) throws IOException {
    	if(!mSipService.isRegistered())
		{
    		toastShow(getString(R.string.string_toast_no_register));
    		return ;
		}
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  
        NetworkInfo info =connectivityManager.getActiveNetworkInfo();
        if(null!=info&&info.isAvailable()){
        	if(	info.getType() != ConnectivityManager.TYPE_WIFI) {
        		toastShow(getString(R.string.string_search_in_lan));
        		return ;
        	}
        }
		pBar = new ProgressDialog(this);
		pBar.setMessage(getString(R.string.search_doorbell_wait));
		pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pBar.show();//前提是局域网，只能使用本地搜索
		doLocalIpSearchReq();
		
	}
 
     /**
      * Stops the UDP search, closes the spinner and reports that no doorbell was found.
      */
     private void doSearchTimeout()
    {
    	DoorbellLocalUdpClient.getService(this).stopSearch();
    	pBar.cancel();
    	showNormalDia(getString(R.string.search_doorbell_fail));
    }
    
    /**
     * Only the first server is used: its serverName becomes the ID and its strMac the password.
     * The UI work is posted with runOnUiThread so the fields are changed on the main thread.
     */
    private void findeddoorbell(ArrayList<LocalServer> serverList){
    	if(utils.DEBUG) Log.i(TAG,"findeddoorbell size:"+serverList.size());
        // stop search
    	DoorbellLocalUdpClient.getService(this).stopSearch();
        for(int i=0; i < serverList.size(); i++) {
			LocalServer item = serverList.get(i);
			if(i==0)
			{
				strid=item.serverName;
				strpwd=item.strMac;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mHandler.removeMessages(MSG_SEARCH_TIMEOUT);
						pBar.cancel();
						mEtID.setText(strid);
						mEtPwd.setText(strpwd);
						showNormalDia(getString(R.string.search_doorbell_success));
					}
				});
				break;
			}
		
		}




    }


	/**
	 * Closes the spinner and reports failure on the main thread, whichever thread calls it.
	 */
	private void findnodoorbell(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pBar.cancel();
				showNormalDia(getString(R.string.search_doorbell_fail));
			}
		});

	}
    
    
	@Override
	public void onClick(View v) {
		// Both back views leave the screen; the add button starts the bind flow.
		switch(v.getId())
		{
		case R.id.screen_title_back:
		case R.id.screen_text_back:
			onScreenBack();
			break;
	
		case R.id.btn_add_doorbell:
			BindingDoorBell();
			break;
	
		
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_DOWN){
			}    	
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	 private void onScreenBack() {
		    super.back();
		}

		/**
		 * Created while the activity is constructed, so it is bound to the main thread's looper
		 * and its handlers may touch views directly.
		 */
		private Handler mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
					case MSG_SEARCH_TIMEOUT:
						doSearchTimeout();
						break;
					case MSG_ADD_DOORBELL_FULL:
						doPromptDoorbellFull();
						break;
					case MSG_ADD_DOORBELL_TIMEOUT:
						doAddDoorBellTimeout();
						break;
					default:
						break;
				}
			}
		};


	/**
	 * Posts this phone's identity as "device" and its local Wi-Fi IP under the "date" parameter to
	 * the register server on port 8080; the callbacks run on the UI thread, so they change views
	 * directly.
	 */
	private void doLocalIpSearchReq(){
		RequestParams params = new RequestParams();
		String mid = mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI, NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String mLocalIp = Tools.getWifiLocalIpLocalStr(this);
		params.addQueryStringParameter("device", mid);
		params.addQueryStringParameter("date", mLocalIp);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":8080/register/localsearch.jsp",
				params,
				new RequestCallBack<String>(){

					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(utils.DEBUG) Log.i(TAG, "ZXS local search:"+responseInfo.result);
						// The literal reply "none" means the server matched no device.
						if(responseInfo.result.equals("none")) {
							pBar.cancel();
							showNormalDia(getString(R.string.search_doorbell_fail));
						} else {
							// The reply holds "id:password" entries joined by '@'; e.g.
							// "A1:111111@B2:222222" gives two entries and a picker, while a single
							// entry fills the fields directly.
							sArray = responseInfo.result.split("@");
							if (sArray.length > 0) {
								pBar.cancel();
								if (sArray.length == 1) {
									String[] sArray0 = sArray[0].split(":");
									mEtID.setText(sArray0[0]);
									mEtPwd.setText(sArray0[1]);
									showNormalDia(getString(R.string.search_doorbell_success));
								} else {
									// if more than one device are found then give the users a selection dialog
									List<String> tArray = Arrays.asList(sArray);
									// The HashSet drops repeated entries but does not keep their
									// order, so the picker order may differ from the reply.
									Set<String> tSet = new HashSet(tArray);
									final String[] rid = (String[])tSet.toArray(new String[0]);
									String[] sTitle = new String[rid.length];
									for (int i=0; i<rid.length; i++) {
										String[] tmp = rid[i].split(":");
										// The picker shows only the ID part of each entry.
										sTitle[i] = tmp[0];
									}
									new AlertDialog.Builder(DoorbellScreenAddDoorbell.this)
											.setTitle(getResources().getString(R.string.search_doorbell_success))
											.setSingleChoiceItems(sTitle, 0,
										new DialogInterface.OnClickListener() {
											// Item 0 is preselected, but the fields change only
											// when an item is tapped; the tapped entry's ID and
											// password fill the fields.
											public void onClick(DialogInterface dialog, int which) {
												String[] sArraysub = rid[which].split(":");
												mEtID.setText(sArraysub[0]);
												mEtPwd.setText(sArraysub[1]);
												dialog.dismiss();
											}
										}
									).setNegativeButton(getResources().getString(R.string.text_cancel), null)
											.show();
								}
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network or HTTP failure is reported the same way as a "none" reply.
						if(utils.DEBUG) Log.i(TAG, "ZXS local search:error");
						pBar.cancel();
						showNormalDia(getString(R.string.search_doorbell_fail));
					}
				});
	}

	


	/**
	 * Routes a finished search: a null or empty list counts as nothing found, and err is not read.
	 */
	private DoorbellLocalSearchClient.ClientCallback mTcpSearchCallback= new DoorbellLocalSearchClient.ClientCallback() {
		@Override
		public void onSearchFinish(ArrayList<LocalServer> serverList, int err) {
			if((null!=serverList)&&(serverList.size()>0))
			{
				findeddoorbell(serverList);
			}
			else
			{
				findnodoorbell();
			}
			
		}
	};

	/**
	 * Same routing as the TCP callback, for the UDP search client.
	 */
	private DoorbellLocalUdpClient.ClientCallback mUdpSearchCallback= new DoorbellLocalUdpClient.ClientCallback() {
		@Override
		public void onSearchFinish(ArrayList<LocalServer> serverList, int err) {
			if((null!=serverList)&&(serverList.size()>0))
			{
				findeddoorbell(serverList);
			}
			else
			{
				findnodoorbell();
			}

		}
	};

	
}
