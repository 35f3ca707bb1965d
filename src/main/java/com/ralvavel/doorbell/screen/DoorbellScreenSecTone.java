/*
 * A tone picker for one alert type, chosen by the "flag" intent extra: "0" incoming, "1" warning,
 * "2" video push, "3" low power. The same extra names the SharedPreferences file and key ("ring"
 * plus the flag). That int value is the saved list position, passed to MainAdapter as the initial
 * selection. Tapping a row stops any tone, marks only that row and previews its sound through the
 * engine's sound service. The confirm button stores the checked position and leaves. onScreenBack
 * and onDestroy both stop the preview.
 */
package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.MainAdapter;
import com.ralvavel.doorbell.Tools;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.utils.utils;

/** 
 * @ClassName: DoorbellScreenSecTone
 * @Description: 铃声设置列表
 */
public class DoorbellScreenSecTone extends BaseScreen implements  OnChangedListener{
	
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	
	private static final String TAG = DoorbellScreenSecTone.class.getCanonicalName();
    private ListView listView;
    private MainAdapter mAdapter;
    private Button sureBtn;//确定按钮
    private BroadcastReceiver mBroadCastRecv;
	private SharedPreferences sp;
	private SharedPreferences.Editor spe;
	
	private int mindex = -1;
	public ProgressDialog pBar;
	public final static int MSG_UPDATE_VERSION = 1;
	public final static int MSG_COMMON_SETTING_TIMEOUT = 3;
	private Handler handler = new Handler();
	
    private int mytype = 0;  //0 incoming, 1 warning, 2 video push, 3 low power
    private String deviceindex; //from the "flag" extra, selects the tone type and the preferences name
	
    /** SIP服务 */
	private final INgnSipService mSipService;
	/** 系统配置信息服务 */
	private final INgnConfigurationService mConfigurationService;
	private static Toast mToast;
	private TextView mTitle;
		
	public DoorbellScreenSecTone() {
		super(SCREEN_TYPE.DOORBELL_SECTONE, TAG);
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set content view
		setContentView(R.layout.doorbell_screen_sectone);
		deviceindex = this.getIntent().getStringExtra("flag");
		// From API 24 the platform rejects MODE_WORLD_READABLE with a SecurityException, so newer
		// systems open the file in private mode 0.
		if (Build.VERSION.SDK_INT<=23) {
		sp = this.getSharedPreferences("ring"+deviceindex, Context.MODE_WORLD_READABLE);		
		}else {
			sp = this.getSharedPreferences("ring" + deviceindex,0);
		}
		spe = sp.edit();
		mTitle = (TextView) findViewById(R.id.screen_item_doorbell_title);
		listView = (ListView) findViewById(R.id.ring_lv);
		// Any other flag value leaves mytype at 0 and the title as set by the layout.
		if (deviceindex.equals("0")){
			mytype = 0;
			mTitle.setText(getString(R.string.text_tone_incoming));
		} else if (deviceindex.equals("1")) {
			mytype = 1;
			mTitle.setText(getString(R.string.text_tone_warning));			
		} else if (deviceindex.equals("2")) {
			mytype = 2;
			mTitle.setText(getString(R.string.text_tone_video_push));	
		} else if (deviceindex.equals("3")) {
			mytype = 3;
			mTitle.setText(getString(R.string.text_tone_low_power));	
		}
		// Defaults to position 0, the built-in tone, when nothing was saved.
		mAdapter = new MainAdapter(this, sp.getInt("ring"+deviceindex, 0),mytype);
		listView.setAdapter(mAdapter);
		// Single choice makes getCheckedItemPosition return the last tapped row for the confirm
		// button.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);//单选
		listView.setOnItemClickListener(mOnItemClickListener);
		sureBtn = (Button) findViewById(R.id.sure_btn);
		sureBtn.setOnClickListener(mOnClickListener);
		
	}
	/** (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");
        DoorbellEigine.getInstance().getSoundService().stopRingTone();
		super.onDestroy();
	}
	@Override
	public void OnChanged(View v, boolean CheckState) {
		
	}
	
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
            // Stops the previous preview so tones do not overlap.
            DoorbellEigine.getInstance().getSoundService().stopRingTone();
	        new MainAdapter.ViewHolder1(parent);
            // Clearing before putting leaves exactly one marked row; notifyDataSetChanged redraws
            // the list.
            mAdapter.map.clear();
            mAdapter.map.put(position, true);
            mAdapter.notifyDataSetChanged();
            // position 0: built-in tone, 1: system default tone, >1: system tone list
            if (position>1) {
            	try{
                RingtoneManager  rm = new RingtoneManager(DoorbellScreenSecTone.this);
            	// Type 0 lists system ringtones and the other types list notification sounds, so
            	// the same row maps to different sounds per type.
            	if (mytype==0){
            		rm.setType(RingtoneManager.TYPE_RINGTONE);
            	} else {
            		rm.setType(RingtoneManager.TYPE_NOTIFICATION);
            	}
                // The cursor must be loaded before index lookups. position-2 skips the two fixed
                // rows, e.g. row 5 is system tone 3.
                rm.getCursor();
				if (utils.DEBUG) Log.i(TAG, "getRingtone ++++"+rm.getRingtone(position-2).toString());
             
                Uri uri = rm.getRingtoneUri(position-2);
                DoorbellEigine.getInstance().getSoundService().startRingToneUri(uri);
            	}  catch (Exception e)  {
            		e.printStackTrace();
	        	}
            } else if(position==1) {
            	// Type 0 plays the sound service's default ringtone; other types play the system
            	// default notification URI.
            	if (mytype==0){
                DoorbellEigine.getInstance().getSoundService().startRingTone();
            	} else {
            	Uri uri = RingtoneManager.getActualDefaultRingtoneUri(DoorbellScreenSecTone.this,RingtoneManager.TYPE_NOTIFICATION);
                DoorbellEigine.getInstance().getSoundService().startRingToneUri(uri);            		
            	}
            } else if(position==0) {
            	// Each type has its own raw resource; type 3, and any other value, uses
            	// msg_tone_ch.
            	if (mytype==0){
            		DoorbellEigine.getInstance().getSoundService().startRingToneid(R.raw.ringtone,false);
            	} else if (mytype==1) { 
                	DoorbellEigine.getInstance().getSoundService().startRingToneid(R.raw.police,false);
            	} else if (mytype==2) { 
                	DoorbellEigine.getInstance().getSoundService().startRingToneid(R.raw.pirvideo,false);
            	} else { 
                	DoorbellEigine.getInstance().getSoundService().startRingToneid(R.raw.msg_tone_ch,false);
            	}
            }
        }
    };
    
    private View.OnClickListener  mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sure_btn:
					if (utils.DEBUG) Log.i(TAG, "listView.getCheckedItemPosition() ++++"+listView.getCheckedItemPosition());
                	// Returns -1 when no row is checked; then nothing is saved, but the screen
                	// still closes. The key matches the one read in onCreate.
                	if (listView.getCheckedItemPosition() >= 0) {
                		spe.putInt("ring"+deviceindex, listView.getCheckedItemPosition()).commit();
                	}
    				onScreenBack();
                    break;
            }    
        }
    };
	/**
	 * Shows a toast and returns false when Tools reports no network.
	 */
	public boolean networkConnectedPrompt() {
		boolean returnFlag = true;
		if (!Tools.isNetworkAvailable(this)) {
			toastShow(getString(R.string.string_toast_no_network));
			returnFlag = false;
		}
		return returnFlag;
	}

	/**
	 * Shows a toast and returns false when the SIP service is not registered.
	 */
	public boolean registeredPrompt() {
		boolean returnFlag = true;
		if (!DoorbellEigine.getInstance().getSipService().isRegistered()) {
			toastShow(getString(R.string.string_toast_no_register));
			returnFlag = false;
		}
		return returnFlag;
	}

	/**
	 * One static Toast is reused, so a new message replaces the shown text.
	 */
	private void toastShow(String mtoast) {
		if (mToast == null) {
			mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
		} else {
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
	 * Stops the preview before leaving, so it does not play on the next screen.
	 */
	private void onScreenBack() {
        DoorbellEigine.getInstance().getSoundService().stopRingTone();
		super.back();
	}
	
	/**
	 * Closes the progress dialog, drops any queued timeout messages and reports the failure.
	 */
	private void doCommonSettingTimeout() {
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		toastShow(getString(R.string.string_setting_timeout_fail));
	}
	
	/**
	 * Routes MSG_COMMON_SETTING_TIMEOUT to doCommonSettingTimeout on the UI thread; other messages
	 * are ignored.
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

	
}
