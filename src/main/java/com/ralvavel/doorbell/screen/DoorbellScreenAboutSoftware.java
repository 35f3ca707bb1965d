/*
 * Shows the installed version name, read from UpdateConfig, in the version_name text view when the
 * screen is created. Its click handlers either open the server screen or go back.
 */
package com.ralvavel.doorbell.screen;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.Utils.UpdateConfig;

import org.fenvavia.utils.utils;

public class DoorbellScreenAboutSoftware extends BaseScreen {
	private final static String TAG = DoorbellScreenAboutSoftware.class.getCanonicalName();

	private TextView mVersion;



	public DoorbellScreenAboutSoftware() {
		super(SCREEN_TYPE.DOORBELL_ABOUTSOFTWARE, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.doorbell_screen_aboutsoftware);

        mVersion = (TextView)findViewById(R.id.version_name);
        
        // Read once in onCreate; the text is not refreshed while the screen stays open.
        String version = UpdateConfig.getVerName(this);
        mVersion.setText(version);
	}

	@Override
	protected void onDestroy() {
		if (utils.DEBUG) Log.i(TAG, "onDestroy ++++");

		super.onDestroy();
	}

	public void aboutserverlayoutlistener(View target){
		mScreenService.show(DoorbellScreenServer.class);
	}
	public void backbuttonlistener(View target) {
		onScreenBack();
	}
	public void backtextlayoutlistener(View target) {
		onScreenBack();
	}
    /**
     * Both back handlers go through the base screen's back() navigation.
     */
    private void onScreenBack() {
        super.back();
    }
    
	private void onExitClick(){
		((DoorbellMain)getEngine().getMainActivity()).exit();
    }



}
