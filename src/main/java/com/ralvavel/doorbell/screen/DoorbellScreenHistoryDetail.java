/*
 * Shows a navigation screen built from the add_bell_first_view layout. Its public handlers that
 * take a View each send mScreenService to another screen (guide, home, history tab or about),
 * while the videos handler does nothing. The SIP and configuration services are fetched in the
 * constructor, and the Handler drops every message in its default case.
 */
package com.ralvavel.doorbell.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.calvetro.call.R;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.utils.utils;

public class DoorbellScreenHistoryDetail extends BaseScreen implements android.view.View.OnClickListener{
	private final INgnSipService mSipService;
	private static final String TAG = DoorbellScreenHistoryDetail.class.getCanonicalName();
	private final INgnConfigurationService mConfigurationService;
	public static final int MSG_UPDATE_VERSION = 1;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			default:
				break;
			}
		}
	};

	public DoorbellScreenHistoryDetail() {
		super(SCREEN_TYPE.DOORBELL_HISTORYDETAIL, TAG);
		mSipService = getEngine().getSipService();
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_bell_first_view);
	}

	@Override
	protected void onDestroy() {
		if(utils.DEBUG){
			Log.i(TAG, "onDestroy ++++");
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * Public methods with a single View parameter have the signature Android accepts for layout
	 * onClick handlers; each one only switches screens.
	 */
	public void addlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenGuide.class);	
	}

	public void homelayoutlistener(View target) {
		mScreenService.show(DoorbellScreenHome.class);	
	}

	public void sysHistorylayoutlistener(View target) {
		mScreenService.show(DoorbellScreenTabHistory.class);	
	}
	
	public void sysVideoslayoutlistener(View target) {
	}

	public void sysAboutlayoutlistener(View target) {
		mScreenService.show(DoorbellScreenAbout.class);	
	}

}
