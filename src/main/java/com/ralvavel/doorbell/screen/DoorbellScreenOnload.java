/*
 * Runs a login screen that pre-fills the saved phone name, and the saved password when saving is
 * turned on. If auto-login is turned on, it starts a login half a second after creation. A login,
 * from the button or the delayed message, checks connectivity and input lengths, shows a spinner
 * and posts the credentials to the register server. The reply text decides whether to open the
 * home screen and store the credentials or to show an error toast. Two checkbox images toggle and
 * persist the save-password and auto-login flags. Other controls open the registration and
 * forgotten-password screens.
 */
package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.Tools;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenOnload extends BaseScreen implements OnClickListener {
	
	private static final String TAG = DoorbellScreenOnload.class.getCanonicalName();
	private static Toast mToast;
	
	public ProgressDialog pBar;
	
	public final static int MSG_AUTOLOAD = 1;
	
	private EditText mEtloadname,mEtloadpwd;
	private ImageView mImgSavepwd,mImgAutoload;
	private Button mBtnLoad,mBtnRegister;
	private TextView mTextForgetpwd;
	
	private String phonenum,newpwd;
	private boolean msavepwd,mautoload;
	
	private final INgnConfigurationService mConfigurationService;
	
	public DoorbellScreenOnload() {
		super(SCREEN_TYPE.DOORBELL_ONLOAD, TAG);

		mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.doorbell_screen_onliad);
		
		mEtloadname = (EditText)findViewById(R.id.text_load_name);
		// An empty default means a missing name leaves the field showing its hint.
		final String loadname = mConfigurationService.getString(NgnConfigurationEntry.PHONE_NAME, "");
		if(loadname.length()>0){
			mEtloadname.setText(loadname);
		}
		mEtloadname.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				mEtloadname.setHint(null);
			}
		});
		
		mEtloadpwd = (EditText)findViewById(R.id.text_load_pwd);
		mEtloadpwd.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				mEtloadpwd.setHint(null);
			}
		});
		
		mImgSavepwd = (ImageView)findViewById(R.id.img_save_pwd);
		mImgAutoload = (ImageView)findViewById(R.id.img_auto_load);
		
		mBtnLoad = (Button)findViewById(R.id.btn_load);
		mBtnLoad.setOnClickListener(this);
		mBtnLoad.setEnabled(true);
		
		mBtnRegister = (Button)findViewById(R.id.btn_register);
		mBtnRegister.setOnClickListener(this);
		mBtnRegister.setEnabled(true);
		
		mTextForgetpwd = (TextView)findViewById(R.id.text_forget_pwd);
		mTextForgetpwd.setOnClickListener(this);
		
		// The save flag defaults to true when it has never been stored. The stored password is
		// restored only while the flag is set.
		msavepwd = mConfigurationService.getBoolean(NgnConfigurationEntry.PHONE_SAVEPWD, true);
		if(msavepwd){
			mImgSavepwd.setImageResource(R.drawable.checkon);
			final String loadpwd = mConfigurationService.getString(NgnConfigurationEntry.PHONE_PASSWORD, "");
			if(loadpwd.length()>0){
				mEtloadpwd.setText(loadpwd);
			}
		}else{
			mImgSavepwd.setImageResource(R.drawable.checkoff);
		}
		
		mautoload = mConfigurationService.getBoolean(NgnConfigurationEntry.PHONE_AUTOONLOAD, false);
		if(mautoload){
			mImgAutoload.setImageResource(R.drawable.checkon);
			
			// Removing any queued auto-login first keeps at most one pending. The 500 ms delay
			// lets the screen appear before doOnload runs.
			mHandler.removeMessages(MSG_AUTOLOAD);
			mHandler.sendEmptyMessageDelayed(MSG_AUTOLOAD, 500);
		}else{
			mImgAutoload.setImageResource(R.drawable.checkoff);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");
		
		// Dropping the pending auto-login stops doOnload from running after the screen is gone.
		// Cancelling pBar dismisses a spinner that is still showing.
		mHandler.removeMessages(MSG_AUTOLOAD);
		
		if(pBar!=null){
			pBar.cancel();
		}
		
		super.onDestroy();
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			
			switch (what) {
			case MSG_AUTOLOAD:
				doOnload();

				break;
			default:
				break;
			}

		}
		
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_load:
			doOnload();
			
			break;
		case R.id.btn_register:
			mScreenService.show(DoorbellScreenRegister.class);
			
			break;
		case R.id.text_forget_pwd:
			mScreenService.show(DoorbellScreenForgetPwd.class);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs only when the network is available. Both fields are trimmed and then checked in order.
	 * A 10-character name is rejected with the phone-number toast before the password is looked
	 * at, and a 5-character password is rejected next. Only input that passes both checks gets a
	 * spinner and a request.
	 */
	private void doOnload(){
		if (networkConnectedPrompt()) {
			phonenum = mEtloadname.getText().toString().trim();
			newpwd = mEtloadpwd.getText().toString().trim();
		
			if(phonenum.length() < 11){
				toastShow(getString(R.string.text_input_phone_number));
			}else if(newpwd.length() < 6){
				toastShow(getString(R.string.doorbell_pwd_need_min_num));
			}else{
				// A new cancelable dialog is created for each attempt and replaces the earlier
				// reference, which the callbacks and onDestroy dismiss.
				pBar = new ProgressDialog(this);
				pBar.setMessage(getString(R.string.doorbell_wait_onload));
				pBar.setCancelable(true);
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pBar.show();
				PhoneOnload();
			}
		}
	}
	
	private void PhoneOnload(){
		RequestParams params = new RequestParams();
		// The credentials go as query-string parameters on a POST to port 8080 of the configured
		// register domain.
		params.addQueryStringParameter("username", phonenum);
		params.addQueryStringParameter("password", newpwd);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
		"http://"+NgnConfigurationEntry.REGISTER_SERVER_DOMAIN+":8080/register/smsonload.jsp",
				params, new RequestCallBack<String>() {
					
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(pBar!=null){
					pBar.cancel();
				}
				
				// The reply is matched exactly against three tokens. Any other text only dismisses
				// the spinner, with no toast.
				String getvcode = responseInfo.result;
				
				if(getvcode.equals("ok1")){	
					
					mScreenService.show(DoorbellScreenHome.class);
					
					// The name is always stored. The password is stored only if the save flag read
					// back from configuration is true, and savepwdlayoutlistener keeps that flag
					// equal to msavepwd. One commit persists both.
					mConfigurationService.putString(NgnConfigurationEntry.PHONE_NAME, phonenum);
					boolean msave = mConfigurationService.getBoolean(NgnConfigurationEntry.PHONE_SAVEPWD, true);
					if(msave){
						mConfigurationService.putString(NgnConfigurationEntry.PHONE_PASSWORD, newpwd);
					}
					// Clearing this static flag affects every reader of the shared configuration
					// entry, not just this screen.
					NgnConfigurationEntry.SHOW_PHONE_REGISTER = false;
					mConfigurationService.commit();
				}else if(getvcode.equals("ok2")){
					toastShow(getString(R.string.text_onload_pwd_error));
				}else if(getvcode.equals("ok3")){
					toastShow(getString(R.string.text_onload_no_account));
				}
			}      
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// Any transport failure is reported to the user as having no network, whatever the
				// actual cause.
				if(pBar!=null){
					pBar.cancel();
				}
				
				toastShow(getString(R.string.string_toast_no_network));
			}
		});
	}
	
	/**
	 * Each tap flips the flag and its image and commits at once, so the choice persists even if no
	 * login follows.
	 */
	public void savepwdlayoutlistener(View target) {
		if (msavepwd) {
			msavepwd = false;
			mImgSavepwd.setImageResource(R.drawable.checkoff);
		}else{
			msavepwd = true;
			mImgSavepwd.setImageResource(R.drawable.checkon);
		}
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.PHONE_SAVEPWD, msavepwd);
		mConfigurationService.commit();
	}
	
	/**
	 * The new value is read by onCreate the next time this screen is created, where it decides
	 * whether the delayed auto-login is queued.
	 */
	public void autoloadlayoutlistener(View target) {
		if (mautoload) {
			mautoload = false;
			mImgAutoload.setImageResource(R.drawable.checkoff);
		}else{
			mautoload = true;
			mImgAutoload.setImageResource(R.drawable.checkon);
		}
		
		mConfigurationService.putBoolean(NgnConfigurationEntry.PHONE_AUTOONLOAD, mautoload);
		mConfigurationService.commit();
	}
	
	/**
	 * Shows the no-network toast as a side effect when it returns false, so callers only need to
	 * stop.
	 */
	public boolean networkConnectedPrompt() {
		boolean bln = true;
    	if (!Tools.isNetworkAvailable(this)) {
    		toastShow(getString(R.string.string_toast_no_network));
            bln = false;
        }
        
        return bln;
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
	
	private void onScreenBack() {
		super.back();
	}
	
	private void onExitClick() {
		((DoorbellMain) getEngine().getMainActivity()).exit();
	}
	
	public boolean onBackKey() {
		if(utils.DEBUG) Log.i(TAG, "onBackKey+++");
		
		return false;
	}
}
