/*
 * Resets an account password through a phone-number and SMS check-code flow. Tapping the get-code
 * view checks the number, creates a six-digit code on the device, starts a 60-second countdown
 * that blocks resending, and posts the number and code to an SMS endpoint. Tapping OK checks the
 * inputs against that locally held code, then posts the number and new password to a registration
 * endpoint. The static mWaitCheck flag and mRandomCode tie the two steps together, so OK is only
 * accepted while a countdown is running. A success dialog stores the credentials and moves to the
 * home screen.
 */
package com.ralvavel.doorbell.screen;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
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
import com.ralvavel.doorbell.CustomDialogNor;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.Tools;

import java.security.SecureRandom;
import java.util.TimerTask;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnTimer;
import org.fenvavia.utils.utils;

public class DoorbellScreenForgetPwd extends BaseScreen implements View.OnClickListener{
	private static final String TAG = DoorbellScreenForgetPwd.class.getCanonicalName();
	/**
	 * Shared generator that createRandomCode draws each digit of the check code from.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Static so each call reuses one Toast and replaces its text instead of queueing several
	 * messages.
	 */
	private static Toast mToast = null;
	/**
	 * Seconds left in the resend countdown; set to 60 when a code is sent and decremented on the
	 * timer thread.
	 */
	private static int timeindex=0;
	private NgnTimer mTimerCheck;
	/**
	 * True from sending a code until the countdown passes zero, and gates both resending and
	 * accepting OK. It is static, so it outlives an instance, which is why onCreate and onDestroy
	 * reset it.
	 */
	private static boolean mWaitCheck=false;
	/**
	 * Six-digit code sent by SMS and compared with the user's entry in doRegisterOK.
	 */
	private static String mRandomCode;
	private final INgnConfigurationService mConfigurationService;
	
	private Button mBtnLoad,mBtnRegister;
	private ImageView mImgSavepwd,mImgAutoload;
	private TextView mTextName,mTextCheckPwd,mTextNewPwd,mTextAgainPwd,mTextForgetpwd;
	private TextView mGetCheckCode;
    private EditText mEtPhoneNum,mEtCheckCode,mEtPwd,mEtPwd2;
    private EditText mEtloadname,mEtloadpwd;
    /**
     * Captured when a code is sent, not when OK is tapped, so later edits to the number field do
     * not reach the reset request.
     */
    String phonenum;
    String checknum;
    String newpwd,newpwd2;
    
	public DoorbellScreenForgetPwd() {
		super(SCREEN_TYPE.DOORBELL_FORGETPWD, TAG);
		mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_forgetpwd);
		mBtnRegister=(Button)findViewById(R.id.btn_forgetok);
		mBtnRegister.setOnClickListener(this);
		mBtnRegister.setEnabled(true);
		
        mTextName=(TextView)findViewById(R.id.tv_name);
        mTextName.setText(getResources().getString(R.string.jm_username)+":");
        
        mTextCheckPwd=(TextView)findViewById(R.id.tv_checkpwd);
        mTextCheckPwd.setText(getResources().getString(R.string.jm_check_code)+":");
        
        mTextNewPwd=(TextView)findViewById(R.id.tv_newpwd);
        mTextNewPwd.setText(getResources().getString(R.string.jm_password)+":");
        
        mTextAgainPwd=(TextView)findViewById(R.id.tv_againpwd);
        mTextAgainPwd.setText(getResources().getString(R.string.jm_resure_password)+":");

		mGetCheckCode=(TextView)findViewById(R.id.get_check_code);
		mGetCheckCode.setOnClickListener(this);

		mEtPhoneNum=(EditText)findViewById(R.id.edit_doorbell_id);
		mEtCheckCode=(EditText)findViewById(R.id.edit_check_code);
		mEtPwd=(EditText)findViewById(R.id.edit_pwd);
		mEtPwd2=(EditText)findViewById(R.id.edit_pwd2);
		
		// Clears any flag left by an earlier instance, since the field is static.
		mWaitCheck=false;
	}
	
	@Override
	protected void onDestroy() {
		if(utils.DEBUG){
			Log.i(TAG, "onDestroy ++++");
		}
		// Stopping the task and the timer keeps the countdown from touching views of a destroyed
		// screen.
		if(mTimerTaskInCall != null) {
			this.mTimerTaskInCall.cancel();	
		}
		if(mTimerCheck != null) {
			mTimerCheck.cancel();	
		}
		mWaitCheck=false;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.get_check_code:
			doSendCheckCode();
			break;
		case R.id.btn_forgetok:
			doRegisterOK();
			break;
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, each showing one toast. A code must have
	 * been sent and its countdown still running, the captured number needs at least 11 characters,
	 * the trimmed password at least 6, both password fields must match, and the entered code must
	 * equal mRandomCode. Example: a password of "12345" shows the minimum-length toast even when
	 * the code is also wrong.
	 */
	private void doRegisterOK() {
    	checknum=mEtCheckCode.getText().toString().trim();
    	newpwd=mEtPwd.getText().toString().trim();
    	newpwd2=mEtPwd2.getText().toString().trim();
		if(!mWaitCheck){
			toastShow(getString(R.string.doorbell_check_code_error));
		}else if(phonenum.length()<11){
			toastShow(getString(R.string.text_input_phone_number));
		}else if(newpwd.length()<6){
			toastShow(getString(R.string.doorbell_pwd_need_min_num));
		}else if(!newpwd.equals(newpwd2)){
			toastShow(getString(R.string.doorbell_input_pwd_error));
		}else if(!checknum.equals(mRandomCode)) {
			toastShow(getString(R.string.doorbell_check_code_error));
		}else{
			PhoneRegister();
		}
	}
	
	/**
	 * Does nothing while a countdown is running, so a second tap within the 60 seconds sends no
	 * new code and the earlier one stays valid.
	 */
	private void doSendCheckCode() {
		if(utils.DEBUG){
			Log.i(TAG, "doSendCheckCode ++++");
		}
		if(!networkConnectedPrompt()){
			return;
		}
		// Numbers shorter than 11 characters after trimming are rejected here; longer ones are
		// accepted as they are.
		if(mEtPhoneNum.getText().toString().trim() != null && mEtPhoneNum.getText().toString().trim().length() < 11) {
			toastShow(getString(R.string.text_input_phone_number));
		} else  {
			phonenum=mEtPhoneNum.getText().toString().trim();
			if(!mWaitCheck) {
				mWaitCheck=true;
				mRandomCode=createRandomCode();

				Drawable HippoDrawable = getResources().getDrawable(R.drawable.grad_light);
				mGetCheckCode.setBackgroundDrawable(HippoDrawable);
				// The task runs at once and then every second, so the label reads 59 almost
				// immediately and the view frees up on the 61st run, about 60 seconds later.
				timeindex=60;
				mGetCheckCode.setText(getString(R.string.text_check_tip1) + String.valueOf(timeindex) + getString(R.string.text_check_tip2));
				mTimerCheck = new NgnTimer();
				mTimerTaskInCall = createCountdownTask();
				mTimerCheck.schedule(mTimerTaskInCall, 0, 1000);
				// Sent after the countdown starts, so even a failed request keeps resending
				// blocked until the countdown ends.
				doGetCheckCode(phonenum,mRandomCode);
			}
		}
	}
	
	/**
	 * Builds six characters, each a digit picked uniformly by SecureRandom, and keeps leading
	 * zeros because the result is a String, e.g. "004917".
	 */
	private  String createRandomCode() {
		String rtn="";
		String[] readomWord={"0","1","2","3","4","5","6","7","8","9"};
		for (int i = 0; i < 6; i++) {
			int readomWordIndex = RANDOM.nextInt(readomWord.length);
			String word = readomWord[readomWordIndex];
			rtn+=word;
		}
		return rtn;
	}
	
	/**
	 * Posts the phone number as the "delay" query parameter and the code as "again" to the SMS
	 * endpoint on port 6666. Only a failure reaches the user, as the no-network toast.
	 */
	private void doGetCheckCode(final String delay, String again) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("delay", delay);
		params.addQueryStringParameter("again", again);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":6666/sms/postsms.php", params,
				new RequestCallBack<String>(){
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(utils.DEBUG){
							Log.i(TAG, "doDoorBellRecall success:" + responseInfo.result);
						}
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						if(utils.DEBUG){
							Log.i(TAG, "doDoorBellRecall fail:" + msg);
						}
						toastShow(getString(R.string.string_toast_no_network));
					}
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}
					@Override
					public void onStart() {
					}
		});
	}
	
	/**
	 * Posts the captured number and new password to the registration endpoint on port 8080. Any
	 * response that reaches onSuccess opens the success dialog without its body being read.
	 */
	private void PhoneRegister(){
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("username", phonenum);
		params.addQueryStringParameter("password", newpwd);
		HttpUtils http = new HttpUtils();
		if(utils.DEBUG){
			Log.i(TAG, "DatabaseRegister domain=" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN);
		}
		http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":8080/register/smsreg.jsp", params,
				new RequestCallBack<String>(){
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						showSuccessDialog();
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						toastShow(getString(R.string.string_toast_no_network));
					}
		});
	}
	
	private void showSuccessDialog() {
		CustomDialogNor.Builder builder = new CustomDialogNor.Builder(this);
		builder.setTitle(getResources().getString(R.string.doorbell_check_code_right));
		builder.setMessage(getResources().getString(R.string.text_register_ask));
		builder.setPositiveButton(getResources().getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mScreenService.show(DoorbellScreenHome.class);
						mConfigurationService.putString(NgnConfigurationEntry.PHONE_NAME, phonenum);
						if(mConfigurationService.getBoolean(NgnConfigurationEntry.PHONE_SAVEPWD, true)) {
							mConfigurationService.putString(NgnConfigurationEntry.PHONE_PASSWORD, newpwd);
						}
						NgnConfigurationEntry.SHOW_PHONE_REGISTER = false;
						mConfigurationService.commit();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Current countdown task, replaced each time a code is sent and cancelled in onDestroy.
	 */
	private TimerTask mTimerTaskInCall;
	
	// Counts the resend delay down once per second, then re-enables the button
	private TimerTask createCountdownTask() {
		return new TimerTask() {
			@Override
			public void run() {
				// Decremented on the timer thread; the label change is posted to the UI thread
				// because views may only be changed there.
				timeindex--;
				DoorbellScreenForgetPwd.this.runOnUiThread(new Runnable() {
					public void run() {
						try {
							if(timeindex>=0){
								mGetCheckCode.setText(getString(R.string.text_check_tip1) + String.valueOf(timeindex) + getString(R.string.text_check_tip2));
							}else {
								mWaitCheck=false;

								Drawable HippoDrawable = getResources().getDrawable(R.drawable.jm_bg);
								mGetCheckCode.setBackgroundDrawable(HippoDrawable);
								mGetCheckCode.setText(getString(R.string.jm_get_check_code));
								
								mTimerTaskInCall.cancel();
								mTimerCheck.cancel();
							}
						} catch (Exception e) {

						}
					}
				});
			}
		};
	}
	
	/**
	 * Shows the no-network toast and returns false when Tools reports no connection;
	 * doSendCheckCode stops on false.
	 */
	public boolean networkConnectedPrompt() {
		boolean connected=true;
		if (!Tools.isNetworkAvailable(this)) {
			this.toastShow(getString(R.string.string_toast_no_network));
			connected=false;
		}
		return connected;
	}
	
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
	
	private void onScreenBack(){
		super.back();
	}
	
	private void onExitClick() {
		((DoorbellMain)getEngine().getMainActivity()).exit();
	}
		
}
