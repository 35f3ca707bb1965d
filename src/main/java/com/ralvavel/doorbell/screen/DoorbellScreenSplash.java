/*
 * Startup screen that turns on logging once if configured, asks the user to accept the service on
 * first run, requests runtime permissions, and starts the engine in onResume. It leaves for
 * DoorbellScreenHome from one of four places: the started-state broadcast, onResume when the
 * engine is already running, the accept click, or the permission result. Each of these clears
 * FirstRefreshOnline[0..3], sets GENERAL_AUTOSTART and finishes. The field permissionin holds the
 * last result of requestPermissions(). While it is false, the broadcast and accept paths do not
 * navigate, and onRequestPermissionsResult does.
 */
package com.ralvavel.doorbell.screen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.LogcatHelper;
import com.ralvavel.doorbell.NativeService;

import renrotix.paizhaocaiqie.permission.PermissionUtils;
import renrotix.paizhaocaiqie.permission.request.IRequestPermissions;
import renrotix.paizhaocaiqie.permission.request.RequestPermissions;
import renrotix.paizhaocaiqie.permission.requestresult.IRequestPermissionsResult;
import renrotix.paizhaocaiqie.permission.requestresult.RequestPermissionsResultSetApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.utils.utils;

public class DoorbellScreenSplash extends BaseScreen {
	private static String TAG =DoorbellScreenSplash.class.getCanonicalName();
	/**
	 * Static, so logging is started once per process even if the splash is created again.
	 */
	static  boolean islog=false;
	private BroadcastReceiver mBroadCastRecv;// 通知事件广播接收器
	private Handler mHandler;
	private TextView mTV1;
	private TextView mTV2;
	private LinearLayout mDlgly1;
	private LinearLayout mDlgly2;
	
	/**
	 * Starts true, so the screen can navigate when no permission request was made, e.g. below API
	 * 23.
	 */
	boolean permissionin=true;
	private boolean ischeck=false;
	 IRequestPermissions requestPermissions = RequestPermissions.getInstance();
	 IRequestPermissionsResult requestPermissionsResult = RequestPermissionsResultSetApp.getInstance();
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	
	public DoorbellScreenSplash() {
		super(SCREEN_TYPE.DOORBELL_SPLASH, TAG);
		mHandler = new Handler();
		mSipService=getEngine().getSipService();
		mConfigurationService=getEngine().getConfigurationService();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_splash);
		if(utils.DEBUG){
			Log.i(TAG, "onCreate++++++++++");
			
		}
		
	
		
		// Defaults to true, so logging is on unless it was turned off.
		boolean isopen=mConfigurationService.getBoolean(NgnConfigurationEntry.PHONE_OPEN_LOG, true);
		 if(!islog&&isopen){
			 utils.DEBUG=true;
			 SipStack.setdebugmode(utils.DEBUG);
			 islog=true;
			 LogcatHelper.getInstance(this).start();
		 }
		 
		NgnConfigurationEntry.mPushLuanch=false;
		
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (utils.DEBUG) {
					Log.i(TAG, "onReceive() action:" + action);
				}
				
				if (NativeService.ACTION_STATE_EVENT.equals(action)) {
					boolean state = intent.getBooleanExtra("started",false);
					if (state == true) {
						// The one-second delay runs before USE_SERVICE is read again, so a user
						// still on the service dialog blocks navigation from this event.
						mHandler.postDelayed(new Runnable() {
							public void run() {
								boolean rstkey = mConfigurationService.getBoolean(NgnConfigurationEntry.USE_SERVICE, false);
								if (permissionin&&rstkey) {
									if (utils.DEBUG) {
										Log.e(TAG, "onCreate");
									}
									// The fixed bound of 4 needs FirstRefreshOnline to have at
									// least four entries.
									for(int i=0;i<4;i++){
										NgnConfigurationEntry.FirstRefreshOnline[i]=false;

									}									 
									mScreenService.show(DoorbellScreenHome.class);
									getEngine().getConfigurationService().putBoolean(
											NgnConfigurationEntry.GENERAL_AUTOSTART, true);
									finish();	
								}
							}
						}, 1000);
					}
				} 

			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NativeService.ACTION_STATE_EVENT);

		// Registered in onCreate, which runs before onResume starts the engine.
		registerReceiver(mBroadCastRecv, intentFilter);
		
		
		closeAndroidPDialog();
		permissionin=true;
		boolean rstkey = mConfigurationService.getBoolean(NgnConfigurationEntry.USE_SERVICE, false);
		 // The service dialog is offered until the user accepts it (USE_SERVICE).
		 if(rstkey){
			 // Below API 23 no request is made and permissionin stays true.
			 if(Build.VERSION.SDK_INT>=23)
				{
					permissionin = requestPermissions();
				}
		 }else{
			  doShowService();
		 }
		
	
		
	    
	}
	
	private void closeAndroidPDialog(){
	       try {
	           // Each try block is separate, so an exception in the first is printed and swallowed
	           // without skipping the second.
	           Class aClass = Class.forName("android.content.pm.PackageParser$Package");
	           Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
	           declaredConstructor.setAccessible(true);
	       } catch (Exception e) {
	           e.printStackTrace();
	       }

	       try {
	           Class cls = Class.forName("android.app.ActivityThread");
	           Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
	           declaredMethod.setAccessible(true);
	           // currentActivityThread is static, hence invoke(null); the returned instance gets
	           // mHiddenApiWarningShown set to true.
	           Object activityThread = declaredMethod.invoke(null);
	           Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
	           mHiddenApiWarningShown.setAccessible(true);
	           mHiddenApiWarningShown.setBoolean(activityThread, true);
	       } catch (Exception e) {
	           e.printStackTrace();
	       }
	   }

	@Override
	protected void onDestroy() {
		if(utils.DEBUG){
			Log.i(TAG, "onDestroy++++++++++");
		}
		if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		final DoorbellEigine engine=getEngine();
		// The engine starts off the UI thread. mHandler was created in the constructor on the main
		// thread, so its posted runnables run there.
		Thread thread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(!engine.isStarted())
				{
					if(utils.DEBUG){							
						Log.i(TAG, "Starts the engine from the splash screen");
					}
					// This branch does not navigate; leaving the screen then depends on the
					// started-state broadcast handled by the receiver set up in onCreate.
					boolean ret=engine.start();
					
					if(utils.DEBUG){							
						Log.i(TAG, "engine start ret:"+ret);
					}
				}else{
					if(utils.DEBUG){
						Log.i(TAG, "alearady started++++++++++");
					}
					// Unlike the broadcast path, this path checks neither permissionin nor
					// USE_SERVICE.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							
							if (utils.DEBUG) {
								Log.e(TAG, "onResume");
							}
							
							for(int i=0;i<4;i++){
								NgnConfigurationEntry.FirstRefreshOnline[i]=false;
							}
							mScreenService.show(DoorbellScreenHome.class);
							getEngine().getConfigurationService().putBoolean(
									NgnConfigurationEntry.GENERAL_AUTOSTART, true);
							finish();	
							
						}
					}, 1000);
				}
			}
		});
		
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
		
		
		
		
	}
	
	private void doShowService()
	{
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the dialog closes only through one of its two items.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dlg_device_servicea);
        dialog.show();
        
        mDlgly1 = (LinearLayout) dialog.findViewById(R.id.ly_item1);
        mDlgly2 = (LinearLayout) dialog.findViewById(R.id.ly_item2);
        mTV1 = (TextView) dialog.findViewById(R.id.dlg_item1);
       
        
        
        // The accept item is highlighted by default.
        mDlgly1.setBackgroundResource(R.drawable.musicselect);
        mTV1.setTextColor(Color.rgb(175, 32, 35));
        mDlgly1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
				
				// Committed before the permission request, so a pending delayed check in the
				// receiver sees USE_SERVICE as true.
				mConfigurationService.putBoolean(NgnConfigurationEntry.USE_SERVICE, true);
		        mConfigurationService.commit();
		        if(Build.VERSION.SDK_INT>=23)
				{
		        	permissionin = requestPermissions();
				}
		        // No permission result follows when nothing was asked, and an earlier start event
		        // declined to navigate before the acceptance, so the home screen opens here.
		        if(permissionin && getEngine().isStarted()) {
		        	// Drops any pending one-second navigation runnable so the home screen is not
		        	// shown a second time after finish.
		        	mHandler.removeCallbacksAndMessages(null);
		        	for(int i=0;i<4;i++){
		        		NgnConfigurationEntry.FirstRefreshOnline[i]=false;
		        	}
		        	mScreenService.show(DoorbellScreenHome.class);
		        	getEngine().getConfigurationService().putBoolean(
		        			NgnConfigurationEntry.GENERAL_AUTOSTART, true);
		        	finish();
		        }
			}
		});
       
        mDlgly2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				dialog.dismiss();
			    if(utils.DEBUG){
			    	Log.e("ZXS", "onExitClick ");
			    }
			    ((DoorbellMain) getEngine().getMainActivity()).exit();

			}
		});
	}
	
	private boolean requestPermissions() {
        String[] pers = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.REQUEST_INSTALL_PACKAGES
        };
        boolean rtn;
        
        // On API 28 and above the list also includes the two location permissions; both branches
        // make the same call.
        if (Build.VERSION.SDK_INT >= 28) {
        	pers = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.REQUEST_INSTALL_PACKAGES
            };
            rtn = requestPermissions.requestPermissions(this, pers, PermissionUtils.ResultCode1);
        } else {
        	rtn = requestPermissions.requestPermissions(this, pers, PermissionUtils.ResultCode1);
        }
       
        if (utils.DEBUG) {
            Log.i(TAG, "requestPermissions rtn=" + rtn);
        }
        return  rtn;
    }

	 @Override
	    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
	        if (utils.DEBUG) {
	            Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
	        }
	
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        // The delegate handles the grant results; navigation below happens whatever was
	        // granted.
	        requestPermissionsResult.doRequestPermissionsResult(this, permissions, grantResults);
	        
	        // Only acts when a request was pending, and setting the flag first keeps a later
	        // result from navigating again.
	        if(!permissionin){
	        	permissionin=true;
	        	if (utils.DEBUG) {
					Log.e(TAG, "onRequestPermissionsResult onCreate");
				}
	        	for(int i=0;i<4;i++){
	    			NgnConfigurationEntry.FirstRefreshOnline[i]=false;
	    		}
	    		 mScreenService.show(DoorbellScreenHome.class);
	    		 getEngine().getConfigurationService().putBoolean(
	    					NgnConfigurationEntry.GENERAL_AUTOSTART, true);
	    		 finish();	 
	        }
	        
	        
	    }

}
