/*
 * Shows three server choices (automatic, China, US), marks the current one with a visible icon,
 * and stores a new choice. Each selection handler writes AUTO_SELECT_SERVER to the configuration
 * and commits it. A manual choice also sets the static NgnConfigurationEntry.DEVICE_IP_REGION.
 * Each handler then broadcasts SELECT_SEVER_ACTION and redraws through showItemBg. showItemBg
 * reads both the stored flag and that shared static region, so the region must be assigned before
 * it runs.
 */
package com.ralvavel.doorbell.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;

import java.lang.reflect.InvocationTargetException;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

public class DoorbellScreenServer extends BaseScreen{
	private static final String TAG = DoorbellScreenServer.class
			.getCanonicalName();
	/**
	 * Broadcast by the three selection handlers; the "data" extra is "getregion", "ch" or "us".
	 */
	public static final String SELECT_SEVER_ACTION="com.ralvavel.doorbell.select.server";
	private RelativeLayout mBgServer1;
	private RelativeLayout mBgServer2;
	private RelativeLayout mBgServer3;
	private ImageView mIcon1;
	private ImageView mIcon2;
	private ImageView mIcon3;
	private TextView mtv1;
	private BroadcastReceiver mBroadCastRecv;// 通知事件广播接收器
	private final INgnConfigurationService mConfigurationService;
	/**
	 * Flipped between 0 and 1 by onVolumeChanged.
	 */
	private int mFuncIndex = 0;

	public DoorbellScreenServer() {
		super(SCREEN_TYPE.DOORBELL_SERVER, TAG);
		// Taken from the engine singleton at construction, so it is ready before onCreate calls
		// showItemBg.
		mConfigurationService = DoorbellEigine.getInstance().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.doorbell_screen_server);

		
		mBgServer1 = (RelativeLayout) findViewById(R.id.system_server1);
		mBgServer2 = (RelativeLayout) findViewById(R.id.system_server2);
		mBgServer3 = (RelativeLayout) findViewById(R.id.system_server3);
		
		mIcon1 = (ImageView) findViewById(R.id.icon_server1);
		mIcon2 = (ImageView) findViewById(R.id.icon_server2);
		mIcon3 = (ImageView) findViewById(R.id.icon_server3);
		
		mtv1=(TextView)findViewById(R.id.tv_server1);

	
		
		// Must follow the findViewById calls, since it writes to the icons and the label.
		showItemBg();
		// 注册广播接收器
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				intent.getAction();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		
		
		registerReceiver(mBroadCastRecv, intentFilter);
	}

	private void showItemBg() {
		// Defaults to true, so with nothing stored the automatic option shows as selected.
		boolean isAutoSelect=mConfigurationService.getBoolean(NgnConfigurationEntry.AUTO_SELECT_SERVER, true);
		if(isAutoSelect){
			mIcon1.setVisibility(View.VISIBLE);
			mIcon2.setVisibility(View.INVISIBLE);	 
			mIcon3.setVisibility(View.INVISIBLE);
			// Only the first two characters count, and the length guard keeps substring from
			// throwing on shorter strings: "ch" or "chn" gives the China label, while "us", "c" or
			// "" gives the American one.
			if(NgnConfigurationEntry.DEVICE_IP_REGION.length()>=2&&NgnConfigurationEntry.DEVICE_IP_REGION.substring(0, 2).equals("ch")){
				mtv1.setText(getResources().getString(R.string.auto_server)+"("+getResources().getString(R.string.china_server)+")");
			}else{
				mtv1.setText(getResources().getString(R.string.auto_server)+"("+getResources().getString(R.string.american_server)+")");
			}
			
		}else{
			
			
			// In manual mode the region picks icon 2 for "ch" and icon 3 otherwise, and the label
			// goes back to the plain automatic text.
			if(NgnConfigurationEntry.DEVICE_IP_REGION.length()>=2&&NgnConfigurationEntry.DEVICE_IP_REGION.substring(0, 2).equals("ch")){
				mIcon1.setVisibility(View.INVISIBLE);	
				mIcon2.setVisibility(View.VISIBLE);	 
				mIcon3.setVisibility(View.INVISIBLE);
				mtv1.setText(getResources().getString(R.string.auto_server));
			}else{
				mIcon1.setVisibility(View.INVISIBLE);	
				mIcon2.setVisibility(View.INVISIBLE);	 
				mIcon3.setVisibility(View.VISIBLE);
				mtv1.setText(getResources().getString(R.string.auto_server));
			}
			
			
		}
		
	
	}

	@Override
	protected void onDestroy() {
		if (utils.DEBUG) {
			Log.i(TAG, "onDestroy ++++");
		}

		// Clearing the field after unregistering keeps a repeated onDestroy from unregistering
		// twice.
		if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
			mBroadCastRecv = null;
		}
		
		super.onDestroy();
	}

	
	public void server1systemlayoutlistener(View target) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchFieldException {
		// Automatic mode leaves DEVICE_IP_REGION as it is and broadcasts "getregion" instead of a
		// region code.
		mConfigurationService.putBoolean(NgnConfigurationEntry.AUTO_SELECT_SERVER, true);
		
		mConfigurationService.commit();
		
		Intent intent_reboot;
		intent_reboot = new Intent(SELECT_SEVER_ACTION);
		intent_reboot.setAction(SELECT_SEVER_ACTION);
		intent_reboot.putExtra("data", "getregion");
		sendBroadcast(intent_reboot);
		showItemBg();
		
	}
	
	
	public void server2systemlayoutlistener(View target) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchFieldException {
		mConfigurationService.putBoolean(NgnConfigurationEntry.AUTO_SELECT_SERVER, false);
		
		mConfigurationService.commit();
		// Set after the commit and before showItemBg, so the redraw marks icon 2; the field is
		// static and shared with other code that reads it.
		NgnConfigurationEntry.DEVICE_IP_REGION="ch";
		Intent intent_reboot;
		intent_reboot = new Intent(SELECT_SEVER_ACTION);
		intent_reboot.setAction(SELECT_SEVER_ACTION);
		intent_reboot.putExtra("data", "ch");
		sendBroadcast(intent_reboot);	
		showItemBg();
		
	}
	
	public void server3systemlayoutlistener(View target) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchFieldException {
		mConfigurationService.putBoolean(NgnConfigurationEntry.AUTO_SELECT_SERVER, false);
		
		mConfigurationService.commit();
		// Same order as the China handler, so the redraw marks icon 3.
		NgnConfigurationEntry.DEVICE_IP_REGION="us";
		Intent intent_reboot;
		intent_reboot = new Intent(SELECT_SEVER_ACTION);
		intent_reboot.setAction(SELECT_SEVER_ACTION);
		intent_reboot.putExtra("data", "us"); 
		sendBroadcast(intent_reboot);	
		showItemBg();
		
	}
	/**
	 * All three back listeners end here.
	 */
	private void onScreenBack() {
		super.back();
	}

	public void backbuttonlistener(View target) {
		onScreenBack();
	}

	public void backtextlayoutlistener(View target) {
		onScreenBack();
	}

	public void backsystemlayoutlistener(View target) {
		onScreenBack();
	}

	
	public boolean onVolumeChanged(boolean bDown) {
		if (utils.DEBUG) {
			Log.i(TAG, "onVolumeChanged+++");
		}
		// Both branches do the same thing, so any volume key flips the index, e.g. 0 → 1 → 0.
		if (bDown) {
			if (mFuncIndex == 0) {
				mFuncIndex = 1;
			} else if (mFuncIndex == 1) {
				mFuncIndex = 0;
			}
		} else {
			if (mFuncIndex == 0) {
				mFuncIndex = 1;
			} else if (mFuncIndex == 1) {
				mFuncIndex = 0;
			}
		}
		showItemBg();
		return false;
	}

	/**
	 * Only logs and returns false.
	 */
	public boolean onEnter() {
		if (utils.DEBUG) {
			Log.i(TAG, "onEnter+++");
		}
		
		return false;
	}

}
