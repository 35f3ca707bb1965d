package com.ralvavel.doorbell.screen;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvavel.doorbell.DoorbellEigine;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

import cn.lanvofen.doorbell.DocumentActivity;

/**
 * Launcher and the engine's main activity: opens the splash (or the login screen once the user has
 * exited the account), routes notification clicks, and ends the app.
 */
public class DoorbellMain extends BaseScreen {
	private static String TAG = DoorbellMain.class.getCanonicalName();
	private static final String EXTRA_EXIT = "exit";

	public DoorbellMain() {
		super(SCREEN_TYPE.DOORBELL_MAIN, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getEngine().setMainActivity(this);
		if (NgnConfigurationEntry.SHOW_PHONE_REGISTER) {
			mScreenService.show(DoorbellScreenOnload.class);
			// The splash starts the engine on its way to Home; the login screen needs it as well.
			new Thread(new Runnable() {
				public void run() {
					if (!getEngine().isStarted()) {
						getEngine().start();
					}
				}
			}).start();
		} else {
			mScreenService.show(DoorbellScreenSplash.class);
		}
		route(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.getBooleanExtra(EXTRA_EXIT, false)) {
			finish();
			return;
		}
		route(intent);
	}

	/**
	 * "action" 3 opens the recordings of a video notification ("flag" is the path), 4 the version
	 * update, 5 the call and alarm history.
	 */
	private void route(Intent intent) {
		int action = intent.getIntExtra("action", 0);
		String flag = intent.getStringExtra("flag");
		if (utils.DEBUG) Log.i(TAG, "route action=" + action + " flag=" + flag);
		switch (action) {
			case 3:
				mScreenService.show(DocumentActivity.class, null, flag);
				break;
			case 4:
				mScreenService.show(DoorbellScreenAbout.class, null, flag);
				break;
			case 5:
				mScreenService.show(DoorbellScreenTabHistory.class);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		if (getEngine().getMainActivity() == this) {
			getEngine().setMainActivity(null);
		}
		super.onDestroy();
	}

	/** Stops the engine and closes every screen of the app. */
	public void exit() {
		if (utils.DEBUG) Log.i(TAG, "exit");
		getEngine().stop();
		Intent intent = new Intent(this, DoorbellMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(EXTRA_EXIT, true);
		startActivity(intent);
	}
}
