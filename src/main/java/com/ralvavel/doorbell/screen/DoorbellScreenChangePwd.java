/*
 * Activity screen that changes a doorbell's lock or unlock password. It reads three entries,
 * checks them, and sends the change by one of three routes: a NativeService action for the unlock
 * password when changetype is 1, an MQTT publish when the door's MQTT flag is set, or
 * NativeService.changeDoorBellPwd otherwise. Each send arms a 15-second timeout on mHandler and
 * shows a spinner that cannot be cancelled. The broadcast receiver registered in onCreate takes
 * the replies, cancels the spinner, and on success stores the new password in the configuration
 * service. doorIndex, read from the "flag" extra, selects every per-door configuration entry, and
 * wifirsq marks an unlock-password request still in flight.
 */
package com.ralvavel.doorbell.screen;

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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.call.R;
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.NativeService;
import com.ralvavel.doorbell.Tools;
import com.ralvavel.doorbell.mqtt.callback.PublishCallBackHandler;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;

public class DoorbellScreenChangePwd extends BaseScreen implements View.OnClickListener{
	private static final String TAG = DoorbellScreenChangePwd.class.getCanonicalName();
	private static boolean LOG_TAG = true;
	/**
	 * Action names the receiver in onCreate listens for; replies on the first two carry a
	 * "name:result" string in an extra.
	 */
	private static final String CHANGEPWD_DOORBELL_RESPONCE = "com.ralvavel.doorbell.changepwdrsp";
	private static final String DELETE_DOORBELL_RESPONCE = "com.ralvavel.doorbell.deletersp";
	private static final String SEND_MSG_FAIL_RSP = "com.ralvavel.doorbell.sendmsgfailrsq";	
	public final static String MQTT_MSG_RSP = "com.ralvavel.doorbell.mqtt.msg.rsp";
	private BroadcastReceiver   mBroadCastRecv;
	private EditText mOldPwd;
	private EditText mNewPwd;
	private EditText mNewPwd2;
	private TextView mOldPwdTv;
	private TextView mNewPwdTv;
	private TextView mNewPwd2Tv;
	private TextView mtitle;
	private Button	 mChangePwdBtn;
	public ProgressDialog pBar;
	private static Toast mToast;
	private final INgnConfigurationService mConfigurationService;
	private int doorIndex = -1;
	String oldpwd; 
	String newpwd;
	String newpwd2;	
	/**
	 * Static, so a value set before this screen starts is read by every later instance: in
	 * onCreate for the title and in ChangingPwd to pick the route.
	 */
	public static int changetype = 0; //0:设备开锁密码， 1:设备解锁密码
	public final static int MSG_CHANGEPWD_TIMEOUT = 1;
	/**
	 * The only message handled is MSG_CHANGEPWD_TIMEOUT, posted 15 s after a send; the reply paths
	 * remove it, so the timeout dialog appears only when no handled reply arrived in time.
	 */
	private Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	switch(msg.what) {
	    	case MSG_CHANGEPWD_TIMEOUT:
	    		doChangepwdTimeout();
	    		break;
	    	}
	    }
	};
		
	public DoorbellScreenChangePwd() {
		super(SCREEN_TYPE.DOORBELL_CHANGEPWD, TAG);
		mConfigurationService = getEngine().getConfigurationService();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_change_pwd);
		if(utils.DEBUG) Log.i(TAG, "onCreate++++++++++");
		String strindex = getIntent().getStringExtra("flag");
		// The "flag" extra must be a decimal string such as "2", which makes doorIndex 2 and
		// selects entries like DEFAULT_DOORBELL_PWD[2]; a missing or non-numeric extra makes
		// Integer.valueOf throw.
		doorIndex = Integer.valueOf(strindex);
		
		mtitle = (TextView) findViewById(R.id.screen_home_texttitle1);	
		if (changetype == 1)
			mtitle.setText(getString(R.string.change_unlock_pwd));
		
		mOldPwd = (EditText) findViewById(R.id.edit_old_pwd);
    	mOldPwd.setText("");
		mOldPwdTv = (TextView) findViewById(R.id.tv_old_pwd);
        mOldPwdTv.setText(getString(R.string.text_old_pwd) + ":"); 
        
		mNewPwd = (EditText) findViewById(R.id.edit_new_pwd);
        mNewPwd.setText("");
		mNewPwdTv = (TextView) findViewById(R.id.tv_new_pwd);
        mNewPwdTv.setText(getString(R.string.text_new_pwd) + ":"); 
        
		mNewPwd2 = (EditText) findViewById(R.id.edit_new_pwd2);
        mNewPwd2.setText("");
		mNewPwd2Tv = (TextView) findViewById(R.id.tv_new_pwd2);
        mNewPwd2Tv.setText(getString(R.string.text_new_pwd_again) + ":"); 
        super.addConfigurationListener(mOldPwd);
        super.addConfigurationListener(mNewPwd);
        super.addConfigurationListener(mNewPwd2);
                
		mChangePwdBtn = (Button)findViewById(R.id.btn_change_pwd);
		mChangePwdBtn.setOnClickListener(this);
		
        mBroadCastRecv = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(CHANGEPWD_DOORBELL_RESPONCE)) {
					if(utils.DEBUG) Log.e(TAG, "receive pwdrsp");	
					String msg = intent.getStringExtra("pwdrsp");	
					String[] sArray = msg.split(":");
					// Timeout and spinner are cleared before the result is read, so even an
					// unrecognised code ends the wait without a dialog.
					mHandler.removeMessages(MSG_CHANGEPWD_TIMEOUT); 
					if (pBar != null) pBar.cancel();
					// The extra must hold at least one colon, since element 1 is read without a
					// length check; for "x:1" the result is "1".
					String mResult = sArray[1];
					// Code 1 stores the new lock password and shows the success dialog only if
					// commit returns true; code 2 and code 3 show dialogs; any other code shows
					// nothing.
					if (mResult.equals("1")) {
						//设置密码成功
						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[doorIndex], newpwd); 
						boolean value = mConfigurationService.commit(); 
						if (value) {
							showNormalDia(getString(R.string.text_changepwd_success));
						}				
					} else if (mResult.equals("2")) {
						//密码已被修改过
						showNormalDia(getString(R.string.string_pwd_alerady_changed));
					} else if(mResult.equals("3")) {
						//服务器错误
						showNormalDia(getString(R.string.text_changepwd_server_error));							
					}
				} else if (intent.getAction().equals(DELETE_DOORBELL_RESPONCE)) {						
					if(utils.DEBUG) Log.i(TAG, "receive delrsp");
					String msg = intent.getStringExtra("delrsp");
					String[] sArray = msg.split(":");

					// The spinner is cancelled for any reply here, but the timeout is removed only
					// for a "cgunpwdrsp" reply, so other reply names still end with the timeout
					// dialog.
					if (pBar != null) pBar.cancel();
						if (sArray != null && sArray.length >= 2) {
							String rspName = sArray[0];
							if (rspName.equals("cgunpwdrsp")) {
								wifirsq = false;
								NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 0;
								String senResult = sArray[1];
								if (utils.DEBUG) Log.e(TAG, "ZXS cgunpwdrsp");
								mHandler.removeMessages(MSG_CHANGEPWD_TIMEOUT); 						
								// Result "1" saves the new unlock password and toasts success
								// without checking commit; "2" toasts the invalid-setting message;
								// other values show nothing.
								if (senResult.equals("1")) {
									mConfigurationService.putString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[doorIndex], newpwd);
									mConfigurationService.commit();						
									toastShow(getString(R.string.string_setting_success));
								} else if (senResult.equals("2")) {
									toastShow(getString(R.string.string_setting_invalid_fail));	
								}
							}
						}
				} else if (intent.getAction().equals(SEND_MSG_FAIL_RSP)) {
					if (pBar != null) pBar.cancel(); 
					// Acts only while an unlock request is pending, then marks the door offline;
					// for other routes only the spinner closes and the timeout still fires after
					// 15 s.
					if (wifirsq) {
						NgnConfigurationEntry.MANUAL_CHECK_OFFLINE[doorIndex] = 5;
						wifirsq = false;
						mHandler.removeMessages(MSG_CHANGEPWD_TIMEOUT); 
						NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[doorIndex] = false;
						toastShow(getString(R.string.string_setting_timeout_fail));							
					}					
				} else if (intent.getAction().equals(MQTT_MSG_RSP)) {
				    String type = intent.getStringExtra("type");
					// Only "mdpwdrsp" replies are handled; any other type leaves the spinner and
					// timeout in place.
					if (type.length() > 0 && type.equals("mdpwdrsp")) {
						if (pBar != null) pBar.cancel();
						mHandler.removeMessages(MSG_CHANGEPWD_TIMEOUT);
						String msg = intent.getStringExtra("msg"); 
						String from = intent.getStringExtra("from");
						String toid = mConfigurationService.getString(
								NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");	//目标地址
						// Success counts only when the reply's sender equals this door's
						// configured ID; a success from another sender stores nothing and shows
						// nothing.
						if (msg.equals("success") && from.equals(toid)) {
							mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[doorIndex], 
									newpwd);
							boolean value = mConfigurationService.commit(); 
							if (value) {
								showNormalDia(getString(R.string.text_changepwd_success));
							}
							toastShow(getString(R.string.text_changepwd_success));
						} else if (msg.equals("noclient")) {
							toastShow(getString(R.string.string_pwd_alerady_changed));			
						} else if (msg.equals("servererror")) { 	
							//服务器错误
							toastShow(getString(R.string.text_changepwd_server_error));								
						} 
					}
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();				      
		intentFilter.addAction(CHANGEPWD_DOORBELL_RESPONCE);
		intentFilter.addAction(MQTT_MSG_RSP);
		intentFilter.addAction(DELETE_DOORBELL_RESPONCE);
		intentFilter.addAction(SEND_MSG_FAIL_RSP);
		// From API 33 the receiver is registered as not exported, so only broadcasts from this
		// app's package reach it; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastRecv, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastRecv, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		if(utils.DEBUG) Log.i(TAG, "onDestroy++++++++++");
		super.onDestroy();
		// Removing the timeout keeps it from firing on a destroyed screen; the receiver is
		// unregistered once and nulled so a repeat call skips it.
		mHandler.removeMessages(MSG_CHANGEPWD_TIMEOUT);
		if (pBar != null) pBar.dismiss();
		if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
	}

	@Override
	protected void onResume(){
		if(utils.DEBUG) Log.i(TAG, "onResume++++++++++");
    	super.onResume();
    }
				
    protected void onPause() {
		if(utils.DEBUG) Log.i(TAG, "onPause++++++++++");
    	super.onPause();
    }
    
	/**
	 * One static Toast is shared by all instances of this screen; later calls replace its text
	 * instead of creating another toast.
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
	 * Builds a dialog titled with the change-password string whose single OK button only dismisses
	 * it.
	 */
	private void showNormalDia(String result) {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
		builder.setMessage(result);
		builder.setTitle(getResources().getString(R.string.text_change_pwd));
		builder.setPositiveButton(getResources().getString(
				R.string.text_ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}				
				});
		builder.create().show();
	}
	
	/**
	 * Runs when no reply came within 15 s; clearing wifirsq stops a later send-failure broadcast
	 * from marking the door offline.
	 */
	private void doChangepwdTimeout() {
		wifirsq = false;
		if (pBar != null) pBar.cancel();
    	if (mHandler != null) mHandler.removeMessages(MSG_CHANGEPWD_TIMEOUT); 
    	showNormalDia(getString(R.string.text_changepwd_timeout_fail));		
	}
	
	private void doPromptDoorbellFull() {
		if(mToast == null){
			mToast = Toast.makeText(NgnApplication.getContext(), getString(R.string.text_doorbell_add_full),
					Toast.LENGTH_SHORT);
		} else {
			mToast.setText(getString(R.string.text_doorbell_add_full));
		}  	
		mToast.show();				
	}
	 
	/**
	 * Checks run in order and the first failure shows a toast and sends nothing: all three entries
	 * exactly 6 characters after trimming, new entries equal, new differs from old, network
	 * available. For old "111111", new "222222", confirm "222223", the length check passes and the
	 * mismatch toast is shown.
	 */
	public void ChangingPwd() {
		oldpwd = mOldPwd.getText().toString().trim(); 
		newpwd = mNewPwd.getText().toString().trim(); 
		newpwd2 = mNewPwd2.getText().toString().trim(); 		
		
		//获取旧开锁密码
		mConfigurationService.getString(
				NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[doorIndex], "");  
		//获取旧解锁密码
		if (changetype == 1) {
			mConfigurationService.getString(
					NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[doorIndex], "");
		}
		
		if ((oldpwd.length() != 6) || (newpwd.length() != 6) || (newpwd2.length() !=6)){
			toastShow(getString(R.string.text_write_pwd_error));
		} else if (!newpwd.equals(newpwd2)) {		//两次新密码不相同 
			toastShow(getString(R.string.string_new_pwd_not_the_same));
		} else if (newpwd.equals(oldpwd)) {			//新密码与旧密码相同
			toastShow(getString(R.string.string_pwd_the_same));		
		} else if (!Tools.isNetworkAvailable(this)) {
			toastShow(getString(R.string.string_toast_no_network));
		} else {
			// changetype 1 sends only the new unlock password; otherwise the door's MQTT flag,
			// defaulting to false, picks MQTT or NativeService, and the NativeService route sends
			// both old and new passwords.
			if (changetype == 1) {
				dochangeunpwd(newpwd);
			} else {
					boolean rtn = mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[doorIndex],
							false);
					if (rtn) {
						setChangePwdByMqtt();
					} else {
						String nativeid = mConfigurationService.getString(
					    		NgnConfigurationEntry.IDENTITY_IMPI, 
					    		NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
						String toid = mConfigurationService.getString(
								NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");	//目标地址
						NativeService.changeDoorBellPwd (this, nativeid, toid, oldpwd, newpwd);
					}
			}					
			// Removing first keeps at most one timeout pending; 1000*15 is 15000 ms.
			// setChangePwdByMqtt sends nothing when the client is absent or disconnected, and then
			// only this timeout ends the wait.
			mHandler.removeMessages(MSG_CHANGEPWD_TIMEOUT); 
			mHandler.sendEmptyMessageDelayed(MSG_CHANGEPWD_TIMEOUT, 1000*15);
			pBar = new ProgressDialog(this);
			pBar.setMessage(getString(R.string.string_changing_wait));
			pBar.setCancelable(false);
			pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pBar.show();	
		}	
	
	}
	
	private void dochangeunpwd(String value) {
		// Set before sending so that a send failure or a "cgunpwdrsp" reply is matched to this
		// request.
		wifirsq = true;
		String nativeid = mConfigurationService.getString(
	    		NgnConfigurationEntry.IDENTITY_IMPI, 
	    		NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String toid = mConfigurationService.getString(
				NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");	//目标地址	
		// The unlock password goes out as "cgunpwdrep:<new>" through NativeService.sendDoorBellAction.
		// Its reply comes back on DELETE_DOORBELL_RESPONCE as "cgunpwdrsp:<result>".
		String action = "cgunpwdrep:" + value;
		NativeService.sendDoorBellAction(this, nativeid, toid, action);		
	}
	
	/**
	 * For doorbell ID "D1", own ID "U1", old "111111" and new "222222" this publishes
	 * "U1:111111:222222" to "set/D1/U1/mdpwdreq" at QoS 0, not retained; the reply comes back as
	 * an MQTT_MSG_RSP broadcast of type "mdpwdrsp".
	 */
	private void setChangePwdByMqtt() {				
		MqttAndroidClient mMqttclient = NativeService.getMqttAndroidClientInstace();
		if (mMqttclient != null && mMqttclient.isConnected()) {
			try {
				String nativeid = mConfigurationService.getString(
				    		NgnConfigurationEntry.IDENTITY_IMPI, 
				    		NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
				String toid = mConfigurationService.getString(
						NgnConfigurationEntry.DEFAULT_DOORBELL_ID[doorIndex], "");	//目标地址					
				String topic = "set" + "/" + toid + "/" + nativeid + "/" + "mdpwdreq";
				DoorbellMain activity = (DoorbellMain)DoorbellEigine.getInstance().getMainActivity();
				String strmsg = nativeid + ":" + oldpwd + ":" + newpwd;
				byte[] message = strmsg.getBytes();						
				mMqttclient.publish(topic, message, 0, false, null, new PublishCallBackHandler(activity));	
			} catch (MqttException e) {
				e.printStackTrace();
			}					
		}					
	}
	
	
	@Override
	public void onClick(View v) {
		// Only the change-password button is handled; other view IDs fall through.
		switch(v.getId()) {
		case R.id.btn_change_pwd:
			ChangingPwd();
			break;
		}
	}
	
	 private void onScreenBack(){
	      super.back();
	    } 
		 
	/**
	 * Both back listeners return through BaseScreen.back(); their public signature taking a View
	 * suits an android:onClick layout attribute.
	 */
	public void backbuttonlistener(View target) 
		  {
		    onScreenBack();
		  }

	public void backtextlayoutlistener(View target){
	    onScreenBack();
	  }
		
	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, back included, is passed on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			event.getAction();
  		} 
    
  		return super.onKeyDown(keyCode, event);
  	}
	/**
	 * True from dochangeunpwd until a "cgunpwdrsp" reply, a send failure or the timeout clears it.
	 */
	boolean wifirsq = false;
}
