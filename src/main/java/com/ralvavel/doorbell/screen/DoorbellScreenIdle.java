/*
 * Wakes the device and shows a screen over the lock screen, then closes itself. onCreate sets
 * window flags to keep the screen on, dismiss the keyguard, show when locked and turn the screen
 * on, and takes a bright wake lock that forces a wakeup. onResume releases that lock and calls
 * finish, so the screen lasts only until it first resumes, and onPause releases the lock too.
 */
package com.ralvavel.doorbell.screen;

import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellApplication;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.utils.utils;

public class DoorbellScreenIdle extends BaseScreen {
	private static final String TAG = DoorbellScreenIdle.class.getCanonicalName();

	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	private PowerManager.WakeLock mWakeLock;
	
	public DoorbellScreenIdle() {
		super(SCREEN_TYPE.DOORBELL_IDLE, TAG);
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
		if(utils.DEBUG){
			Log.i(TAG, "DoorbellScreenIdle ++++");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow( ).addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.doorbell_screen_idle);
		// ON_AFTER_RELEASE keeps the screen lit for a short while after release, so the display
		// does not go dark the moment onResume lets go of the lock.
		mWakeLock = DoorbellApplication.getPowerManager().newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), TAG);
		if(mWakeLock != null){
			mWakeLock.acquire();
		}
		if(utils.DEBUG){
			Log.i(TAG, "onCreate ++++");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing a wake lock that is not held throws at runtime, and both onPause and onResume
		// try to release it, so each checks isHeld first.
		if(mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
		}
		finish();
		if(utils.DEBUG){
			Log.i(TAG, "onResume++++++");
		 }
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
	
}
