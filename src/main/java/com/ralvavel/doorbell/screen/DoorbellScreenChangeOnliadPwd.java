/*
 * Lets a signed-in user change the account password after confirming the old password and an SMS
 * check code. Tapping the get-code view checks the network, the stored phone number and the old
 * password, then makes a six-digit code on the device, starts a 60-second countdown and posts the
 * number and code to the SMS endpoint. Tapping confirm checks every entry against stored values
 * and that code, then posts the new password and saves it locally on an ok reply. The static
 * fields mWaitCheck, mRandomCode and timeindex carry the code state between these steps and the
 * timer, so get-code must run before confirm.
 */
package com.ralvavel.doorbell.screen;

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
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.Tools;

import java.security.SecureRandom;
import java.util.TimerTask;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnTimer;
import org.fenvavia.utils.utils;

//用于在线用户的密码修改等(验证码方式修改)
public class DoorbellScreenChangeOnliadPwd extends BaseScreen implements android.view.View.OnClickListener {
	
	private static final String TAG = DoorbellScreenChangeOnliadPwd.class.getCanonicalName();

	private TextView mTextName;
	private TextView mTextNewPwd;
	private TextView mTextAgainPwd;
	
	private Button mBtnRegister;

	private EditText mEtPwd;
	private EditText mEtPwd2;
	private EditText mEtCheckCode;
	private EditText mEtOldPwd;
	
	/**
	 * True from code generation until the countdown runs out; while false, confirm is refused and
	 * a new code may be requested. It is static, so onCreate and onDestroy reset it.
	 */
	private static boolean mWaitCheck = false;
	private static String mRandomCode;
	private NgnTimer mTimerCheck;
	
	/**
	 * Seconds left in the countdown; set to 60 when a code is sent and lowered by one on each
	 * timer tick.
	 */
	private static int timeindex = 0;
	private TextView mGetCheckCode;
	private TextView mTextCheckPwd;
	private static Toast mToast;
	
    private TimerTask mTimerTaskInCall;

    /**
     * Builds the task that ticks once a second: it decrements timeindex off the UI thread, then on
     * the UI thread shows the seconds left or ends the wait. With the schedule in doSendCheckCode
     * (delay 0, period 1000) the first tick turns 60 into 59 at once, 0 is shown after about 59 s,
     * and the 61st tick (-1) restores the button and cancels the task and timer.
     */
    private TimerTask createCountdownTask() {
    return new TimerTask() {
        @Override
        public void run() {
        	timeindex = timeindex - 1;  
        	runOnUiThread(new Runnable() {
	    		public void run() {
	    		    try {
	    		    	if(timeindex >= 0){
		    		    	mGetCheckCode.setText( getString(R.string.text_check_tip1) + String.valueOf(timeindex) + getString(R.string.text_check_tip2) );
	    		    	}else{	    		    		
	    		    		mWaitCheck = false;
	    		    		Drawable mDrawable = getResources().getDrawable(R.drawable.jm_bg);
	    		    		mGetCheckCode.setBackgroundDrawable(mDrawable);
		    		    	mGetCheckCode.setText(getString(R.string.jm_get_check_code));
		    		    	
		    		    	// Both are cancelled so no more ticks arrive; a fresh timer and task
		    		    	// are made on the next request.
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

    private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();

    public DoorbellScreenChangeOnliadPwd() {
        super(BaseScreen.SCREEN_TYPE.DOORBELL_CHANGEONLIADPWD, TAG);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_change_onload_pwd);

		mBtnRegister = (Button) findViewById(R.id.btn_changeok);
		mBtnRegister.setOnClickListener(this);
		mBtnRegister.setEnabled(true);
		
		mTextName = (TextView)findViewById(R.id.tv_oldpwd);
		mTextName.setText(getResources().getString(R.string.text_old_pwd) + ":");	
		
		mTextCheckPwd = (TextView)findViewById(R.id.tv_checkpwd);
		mTextCheckPwd.setText(getResources().getString(R.string.jm_check_code) + ":");	
		
		mTextNewPwd = (TextView)findViewById(R.id.tv_newpwd);
		mTextNewPwd.setText(getResources().getString(R.string.text_new_pwd) + ":");		

		mTextAgainPwd = (TextView)findViewById(R.id.tv_againpwd);
		mTextAgainPwd.setText(getResources().getString(R.string.text_new_pwd_again) + ":");
		
		mGetCheckCode = (TextView) findViewById(R.id.get_check_code);
		mGetCheckCode.setOnClickListener(this);
		
		mEtOldPwd = (EditText) findViewById(R.id.edit_old_pwd);
		mEtCheckCode = (EditText) findViewById(R.id.edit_check_code);
		mEtPwd = (EditText) findViewById(R.id.edit_pwd);
		mEtPwd2 = (EditText) findViewById(R.id.edit_pwd2);
		
        // The flag is static and could still be true from an earlier instance; clearing it makes
        // confirm refuse until a code is requested on this screen.
        mWaitCheck = false;
	}
	
    @Override
    protected void onDestroy() {
        if (utils.DEBUG) {
            Log.i(TAG, "onDestroy ++++");
        }
        
        // The timer and task exist only after a code was requested, hence the null checks.
        if(mTimerTaskInCall != null){
        	mTimerTaskInCall.cancel();
        }
        
        if(mTimerCheck != null){
        	mTimerCheck.cancel();
        }
        
        mWaitCheck = false;
        super.onDestroy();
    }

	public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.get_check_code:
	        	doSendCheckCode();	            
	        	break;
	        case R.id.btn_changeok:
				doUpdate();
	        	break;
        }
	}

	String phonenum; 
	String checknum;
	String oldpwd;
	String newpwd;
	String newpwd2;
	/**
	 * Checks the entries in order and shows the toast of the first failure: a pending code, an
	 * 11-character phone number, old and new passwords of at least 6 characters, a stored
	 * password, the old password matching it, both new entries equal, and the typed code equal to
	 * mRandomCode. Only when all pass is the new password sent.
	 */
	private void doUpdate() {
		checknum = mEtCheckCode.getText().toString().trim();
		oldpwd = mEtOldPwd.getText().toString().trim();
		newpwd = mEtPwd.getText().toString().trim();
		newpwd2 = mEtPwd2.getText().toString().trim();
		String rawpwd = mConfigurationService.getString(NgnConfigurationEntry.PHONE_PASSWORD, "");		
		
		// Tested first, so phonenum, which only doSendCheckCode sets before raising the flag, has
		// been read before its length is used.
		if(!mWaitCheck){
			toastShow(getString(R.string.doorbell_check_code_error));
		}else if (phonenum.length() < 11) {
            toastShow(getString(R.string.text_input_phone_number));
        } else if (newpwd.length() < 6 || oldpwd.length() < 6) { // 长度不足6位
            toastShow(getString(R.string.doorbell_pwd_need_min_num));
        } else if(rawpwd.length() < 1){ //账号都没有注册
        	toastShow(getString(R.string.jm_no_account));
        } else if(!oldpwd.equals(rawpwd)){ //原密码不正确
        	toastShow(getString(R.string.jm_old_pwd_error));
        } else if (!newpwd.equals(newpwd2)) { // 两次密码不一致
            toastShow(getString(R.string.doorbell_input_pwd_error));
		} else if (!checknum.equals(mRandomCode)) {
			toastShow(getString(R.string.doorbell_check_code_error));
		} else {
            PhoneRegister();
        }
	}

    private void doSendCheckCode(){
		if(utils.DEBUG){
			Log.i(TAG, "doSendCheckCode ++++");
		}		
		
        if(!networkConnectedPrompt()) {
        	return;
        }
        
		// The number comes from stored configuration, not the form, and is kept in phonenum for
		// doUpdate and PhoneRegister.
		phonenum = mConfigurationService.getString(NgnConfigurationEntry.PHONE_NAME, "");
    	if (phonenum.length() < 11) {
            toastShow(getString(R.string.text_input_phone_number));
            return;
    	}
		
		oldpwd = mEtOldPwd.getText().toString().trim();
		String rawpwd = mConfigurationService.getString(NgnConfigurationEntry.PHONE_PASSWORD, "");

        if (oldpwd.length() < 6) { // 长度不足6位
            toastShow(getString(R.string.doorbell_pwd_need_min_num));
        } else if(!oldpwd.equals(rawpwd)){ //原密码不正确
        	toastShow(getString(R.string.jm_old_pwd_error));
        } else if(!mWaitCheck){ //不在等待获取验证码的状态	        			
			mWaitCheck = true;
			mRandomCode = createRandomCode();

			Drawable mDrawable = getResources().getDrawable(R.drawable.grad_light);
			mGetCheckCode.setBackgroundDrawable(mDrawable);
			
			timeindex = 60;
			mGetCheckCode.setText( getString(R.string.text_check_tip1) + String.valueOf(timeindex) + getString(R.string.text_check_tip2));

			mTimerCheck = new NgnTimer();
			mTimerTaskInCall = createCountdownTask();
			// Delay 0 and period 1000 ms, so the first tick fires at once.
			mTimerCheck.schedule(mTimerTaskInCall,0, 1000);
			doGetCheckCode(phonenum, mRandomCode);
	   	} 
    }
    
	/**
	 * Each of six characters is drawn with SecureRandom from the ten digits, so the result is
	 * always six digits such as 305918, leading zeros included.
	 */
	private String createRandomCode(){
		String rtn = "";
		String[] readomWord = new String[]{ "0","1","2","3","4","5","6","7","8","9" };
		for(int index = 0; index< 6; index++){
	        SecureRandom r = new SecureRandom();
	        int readomWordIndex = r.nextInt(readomWord.length);
	        String word = readomWord[readomWordIndex];
			rtn += word;
		}
		return rtn;
	}
	
	/**
	 * Sends the phone number as delay and the code as again, as query parameters of a POST to port
	 * 6666. The callbacks only log in debug builds, so a failed send leaves the countdown running
	 * and the user waits for it to expire.
	 */
	private void doGetCheckCode(String delay, String again){
		// 账号与参数
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("delay", delay);
		params.addQueryStringParameter("again", again);

		// 发送
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":6666/sms/postsms.php",params,
				new RequestCallBack<String>() {

					public void onStart() {
					}

					public void onLoading(long total, long current,boolean isUploading) {
					}

					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (utils.DEBUG) {
							Log.i(TAG, "doDoorBellRecall success:"+ responseInfo.result);
						}
					}

					public void onFailure(HttpException error, String msg) {
						if (utils.DEBUG) {
							Log.i(TAG, "doDoorBellRecall fail:" + msg);
						}
					}
				});
	}    
    
	// 提交新密码
	private void PhoneRegister() {
		// 账号与参数
		RequestParams params = new RequestParams();
		// Posts the phone number as username and the new password to the register server on port
		// 8080.
		params.addQueryStringParameter("username", phonenum);
		params.addQueryStringParameter("password", newpwd);

		// 发送
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "http://" + NgnConfigurationEntry.REGISTER_SERVER_DOMAIN + ":8080/register/smsupdate.jsp",params,
				new RequestCallBack<String>() {

					public void onSuccess(ResponseInfo<String> responseInfo) {

						// Only the exact reply ok updates the stored password, so later
						// old-password checks compare against the new one; none means the server
						// has no such account, and any other reply shows nothing.
						if (responseInfo.result.equals("ok")) { //成功
							mConfigurationService.putString(NgnConfigurationEntry.PHONE_PASSWORD, newpwd);
							mConfigurationService.commit();	
							
							toastShow(getString(R.string.text_changepwd_success));
						} else if (responseInfo.result.equals("none")) {
							toastShow(getString(R.string.jm_no_account));
						}
					}

					// Any request failure is reported with the no-network message.
					public void onFailure(HttpException error, String msg) {
						toastShow(getString(R.string.string_toast_no_network));
					}
				});
	}
    
    /**
     * Returns false after showing the no-network toast, so callers can return early.
     */
    public boolean networkConnectedPrompt() {
    	boolean bConnected = true;
        if (!Tools.isNetworkAvailable(this)) {
            toastShow(getString(R.string.string_toast_no_network));
            bConnected = false;
        }
        return bConnected;
    }	
  
    /**
     * Reuses one static Toast and replaces its text, so quick successive messages replace each
     * other instead of queuing.
     */
    private void toastShow(String mtoast) {

        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
        } else {

            mToast.setText(mtoast);
        }

        mToast.show();

    }
	
	/*
	 * 修改密码界面返回按钮
	 */	
    public void backbuttonlistener(final View target) {
        onScreenBack();
    }    

    /**
     * @param target
     *            修改密码界面返回标签
     */
    public void backtextlayoutlistener(final View target) {
        onScreenBack();
    }     

    /**
     * Both back listeners end here and hand over to the base class back.
     */
    private void onScreenBack() {
		super.back();
    }
    
	private void onExitClick(){
    	DoorbellMain dbm = (DoorbellMain) getEngine().getMainActivity();
    	dbm.exit();
	}    
}
