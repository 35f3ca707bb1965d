/*
 * Phone-number registration: the user enters a number, taps the check-code view to have a
 * six-digit code generated locally and posted to an SMS endpoint, then types that code and a
 * password twice and submits. Tapping the code view also starts a one-second countdown on an
 * NgnTimer that rewrites the view's label. When the countdown ends, it clears the static
 * mWaitCheck flag and restores the view. doRegisterOK accepts input only while mWaitCheck is true,
 * so the code must be entered within that window, and it must match the static mRandomCode. A
 * success dialog then stores the number, and optionally the password, and opens the home screen.
 */
package com.ralvavel.doorbell.screen;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.ralvavel.doorbell.Tools;

import java.security.SecureRandom;
import java.util.TimerTask;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnTimer;
import org.fenvavia.utils.utils;

/** 
 * @ClassName: DoorbellScreenRegister
 * @Description: 手机号注册页面，发送短信验证码并提交注册
 */
public class DoorbellScreenRegister extends BaseScreen implements View.OnClickListener {

	private static final String TAG = DoorbellScreenRegister.class.getCanonicalName();
	private static final SecureRandom RANDOM = new SecureRandom();
	private TextView  mTextName;
	private TextView  mTextCheckPwd;
	private TextView  mTextNewPwd;
	private TextView  mTextAgainPwd;
	
	private TextView mGetCheckCode;
	private NgnTimer mTimerCheck;
	/**
	 * Last generated code, overwritten on each send and compared with the typed code in
	 * doRegisterOK.
	 */
	private static String mRandomCode;
	/**
	 * True from a send until the countdown ends; it blocks a second send while counting. Being
	 * static it outlives the screen, so onCreate and onDestroy reset it.
	 */
	private static boolean mWaitCheck = false;
    private static Toast mToast;
	private EditText mEtPhoneNum;
	private EditText mEtCheckCode;
	private EditText mEtPwd;
	private EditText mEtPwd2;
	private Button mBtnRegister;
	/**
	 * Seconds left in the countdown, decremented on the timer thread and read on the UI thread.
	 */
	static private int timeindex = 0;
	
	/**
	 * phonenum is set only in doSendCheckCode, so registration uses the number the code was sent
	 * to, not a later edit of the field.
	 */
	String checknum;
	String phonenum;
	String newpwd;
	String newpwd2;
	
	
	private TimerTask mTimerTaskInCall;

	/**
	 * Each tick decrements first and then posts the label update. Starting from 60, the first tick
	 * shows 59. The tick that takes timeindex to -1 restores the button and cancels both this task
	 * and its timer.
	 */
	private TimerTask createCountdownTask() {
	return new TimerTask() {
        @Override
        public void run() {
        	timeindex--;
    		runOnUiThread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					try {
						if (timeindex >= 0) {
							mGetCheckCode.setText(getString(R.string.text_check_tip1) + timeindex + getString(R.string.text_check_tip2));
						} else {
							mWaitCheck = false;
							Drawable HippoDrawable = getResources().getDrawable(
									R.drawable.jm_bg);
							mGetCheckCode.setBackgroundDrawable(HippoDrawable);
							mGetCheckCode.setText(getString(R.string.jm_get_check_code));
							// Cancelling stops further ticks; the next send builds a fresh timer
							// and task.
							mTimerTaskInCall.cancel();
							mTimerCheck.cancel();
						}
					}catch (Exception e){
					}
				}
			});
        }
	};
	}
	
	/** 系统配置信息服务 */
	private final INgnConfigurationService mConfigurationService;
	
	public DoorbellScreenRegister() {
		super(SCREEN_TYPE.DOORBELL_REGISTER, TAG);
		// Kept for the success dialog, which writes the account entries through it.
		mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set content view
		setContentView(R.layout.doorbell_screen_register);

		// Get any reference to the UI widgets
		mBtnRegister = (Button) findViewById(R.id.btn_registerok);
		mBtnRegister.setOnClickListener(this);
		mBtnRegister.setEnabled(true);
		
		mTextName = (TextView)findViewById(R.id.tv_name);
		mTextName.setText(getResources().getString(R.string.jm_username) + ":");
		mTextCheckPwd = (TextView)findViewById(R.id.tv_checkpwd);
		mTextCheckPwd.setText(getResources().getString(R.string.jm_check_code) + ":");
		mTextNewPwd = (TextView)findViewById(R.id.tv_newpwd);
		mTextNewPwd.setText(getResources().getString(R.string.jm_password) + ":");
		mTextAgainPwd = (TextView)findViewById(R.id.tv_againpwd);
		mTextAgainPwd.setText(getResources().getString(R.string.jm_resure_password) + ":");
		mGetCheckCode = (TextView) findViewById(R.id.get_check_code);
		mGetCheckCode.setOnClickListener(this);
		mEtPhoneNum = (EditText) findViewById(R.id.edit_phone_num);
		mEtCheckCode = (EditText) findViewById(R.id.edit_check_code);
		mEtPwd = (EditText) findViewById(R.id.edit_pwd);
		mEtPwd2 = (EditText) findViewById(R.id.edit_pwd2);
		
		// Clears a flag left set by an earlier instance, since it is static.
		mWaitCheck = false;
		
		
		
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");
		// Stops the countdown so no tick updates views of a destroyed screen.
		if(mTimerTaskInCall != null){
			mTimerTaskInCall.cancel();
		}
		if(mTimerCheck != null){
			mTimerCheck.cancel();
		}
		mWaitCheck = false;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.get_check_code:
			doSendCheckCode();
			break;
		case R.id.btn_registerok:
			doRegisterOK();
			break;
		default:
			break;
		}
	}
	
	/**
	 * mWaitCheck is tested first; it is true only after doSendCheckCode has set phonenum, so the
	 * length check never sees an unset number. Passwords are trimmed before the six-character
	 * minimum, so " abc12 " fails with length 5. The typed code is compared last.
	 */
	private void doRegisterOK() {
		checknum = mEtCheckCode.getText().toString().trim();
		newpwd = mEtPwd.getText().toString().trim();
		newpwd2 = mEtPwd2.getText().toString().trim();
		if (!mWaitCheck) {
			toastShow(getString(R.string.doorbell_check_code_error));
		} else if (phonenum.length() < 11) {
			toastShow(getString(R.string.text_input_phone_number));
		}  else if (newpwd.length() < 6) {
			toastShow(getString(R.string.doorbell_pwd_need_min_num));
		} else if (!newpwd.equals(newpwd2)) {
			toastShow(getString(R.string.doorbell_input_pwd_error));
		} else if (!checknum.equals(mRandomCode)) {
			toastShow(getString(R.string.doorbell_check_code_error));
		} else {
			PhoneRegister();
		}
	}
	
	/**
	 * Needs a network and a number of at least 11 characters. While a countdown runs, further taps
	 * do nothing.
	 */
	private void doSendCheckCode() {
		if (utils.DEBUG) Log.i(TAG, "doSendCheckCode ++++");
		// check network state
		if (!networkConnectedPrompt()) {
			return;
		}		
		/* get and check the input data */
		phonenum = mEtPhoneNum.getText().toString().trim();
		if (phonenum.length() < 11) {
			toastShow(getString(R.string.text_input_phone_number));
			return;
		}	
		if (!mWaitCheck) {
			mWaitCheck = true;
			// A new code replaces the old one, so only the latest sent code is accepted.
			mRandomCode = createRandomCode();
			Drawable HippoDrawable = getResources().getDrawable(
					R.drawable.grad_light);
			mGetCheckCode.setBackgroundDrawable(HippoDrawable);
			timeindex = 60;
			mGetCheckCode.setText(getString(R.string.text_check_tip1) + String.valueOf(timeindex) + getString(R.string.text_check_tip2));
			mTimerCheck = new NgnTimer();
			mTimerTaskInCall = createCountdownTask();
			// First tick immediately, then every 1000 ms.
			mTimerCheck.schedule(mTimerTaskInCall, 0, 1000);
			// A failed request only shows a toast; the countdown keeps running.
			doGetCheckCode(phonenum,mRandomCode);
		}
	}
	
	/**
	 * Builds six digits, each drawn uniformly from 0-9 and appended as text so leading zeros stay,
	 * e.g. "047193".
	 */
	private String createRandomCode() {
		String rtn = "";
		String[] readomWord = {"0","1","2","3","4","5","6","7","8","9"};
		for (int index = 0; index < 6; index++) {
			int readomWordIndex = RANDOM.nextInt(readomWord.length);// 得到一个0-9范围中的任意整数
			String word = readomWord[readomWordIndex];
			rtn += word;
		}
		return rtn;
	}
	
	// 发送短信验证码
	private void doGetCheckCode(String delay, String again) {
		// The phone number goes out under "delay" and the code under "again", as query parameters
		// of a POST to port 6666.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("delay", delay);
		params.addQueryStringParameter("again", again);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":6666/sms/postsms.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Success is only logged; the response body is not read.
						if (utils.DEBUG) Log.i(TAG, "doDoorBellRecall success:" + responseInfo.result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (utils.DEBUG) Log.i(TAG, "doDoorBellRecall fail:" + msg);
						toastShow(getString(R.string.string_toast_no_network));
					}
				});
	}
	
	// 注册
	private void PhoneRegister() {
		// Username and password are sent as query parameters of a POST to port 8080.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("username", phonenum);
		params.addQueryStringParameter("password", newpwd);
		HttpUtils http = new HttpUtils();

		if (utils.DEBUG) Log.i(TAG, "DatabaseRegister domain="+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN);
		http.send(HttpRequest.HttpMethod.POST,
				"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/register/smsreg.jsp", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The dialog opens on any onSuccess callback without reading the response
						// body.
						showSuccessDialog();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						toastShow(getString(R.string.string_toast_no_network));
					}
				});
	}

	/**
	 * The positive button does all persistence, so the account is saved only when the user
	 * confirms.
	 */
	private void showSuccessDialog() {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
		builder.setMessage(getResources().getString(R.string.text_register_ask));
		builder.setTitle(getResources().getString(
				R.string.doorbell_check_code_right));
		builder.setPositiveButton(getResources().getString(R.string.text_ok), new DialogInterface.
				OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
		        mScreenService.show(DoorbellScreenHome.class);
		    	// The password is kept only when PHONE_SAVEPWD is true, which it is by default
		    	// when unset.
		    	mConfigurationService.putString(NgnConfigurationEntry.PHONE_NAME,phonenum);
		    	if (mConfigurationService.getBoolean(NgnConfigurationEntry.PHONE_SAVEPWD,true)){
		    		mConfigurationService.putString(NgnConfigurationEntry.PHONE_PASSWORD,newpwd);
		    	}
		        NgnConfigurationEntry.SHOW_PHONE_REGISTER = false;
		        // Commits the entries written above.
		        mConfigurationService.commit();
			}
		});
		builder.create().show();
	}
	
	public boolean networkConnectedPrompt() {
		boolean returnFlag = true;
		if (!Tools.isNetworkAvailable(this)) {
			toastShow(getString(R.string.string_toast_no_network));
			returnFlag = false;
		}
		return returnFlag;
	}

	/**
	 * A single static Toast is reused, so quick messages replace the text instead of queuing. It
	 * uses the application context because it outlives the activity.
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
	 * Both back handlers above end here.
	 */
	private void onScreenBack() {
		super.back();
	}
	
    private void onExitClick(){
    	((DoorbellMain)getEngine().getMainActivity()).exit();
    }
	
}
