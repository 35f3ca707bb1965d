/*
 * An Android service whose lifecycle callbacks only log their name when utils.DEBUG is set, then
 * defer to Service, holding no state and doing no work of its own.
 */
package org.fenvavia.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.fenvavia.utils.utils;

public class NgnNativeService extends Service {
	private final static String TAG = NgnNativeService.class.getCanonicalName();

	@Override
	public IBinder onBind(Intent arg0) {
		if(utils.DEBUG)Log.d(TAG, "onBind+++++");
		// Returning null hands out no binder, so a client that binds gets no interface to call.
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		if(utils.DEBUG)Log.d(TAG, "onUnbind+++++");
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(utils.DEBUG)Log.d(TAG, "onCreate++++++");
		
		
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(utils.DEBUG)Log.d(TAG, "onStart()");
	}

	@Override
	public void onDestroy() {
		if(utils.DEBUG)Log.d(TAG, "onDestroy++++");
		super.onDestroy();
	}
}
