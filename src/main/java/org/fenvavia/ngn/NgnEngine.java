/*
 * Creates each service lazily on first request under the engine lock, and keeps a started flag so
 * start and stop each run once per cycle. start brings up history and SIP, then launches the
 * native service; stop stops SIP and the ring tone, then the native service. A subclass can return
 * another class from getNativeServiceClass.
 */
package org.fenvavia.ngn;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnHistoryService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.INgnSoundService;
import org.fenvavia.ngn.services.NgnConfigurationService;
import org.fenvavia.ngn.services.NgnHistoryService;
import org.fenvavia.ngn.services.NgnNetworkService;
import org.fenvavia.ngn.services.NgnSipService;
import org.fenvavia.ngn.services.NgnSoundService;
import org.fenvavia.utils.utils;

/**
 * Holds the services and starts the native service. The single instance is made by the app's
 * subclass (DoorbellEigine.getInstance()); getInstance() here only returns it.
 */
public class NgnEngine {
	private final static String TAG = NgnEngine.class.getCanonicalName();

	protected static NgnEngine sInstance;
	protected boolean mStarted;
	protected NotificationManager mNotifManager;
	protected Activity mMainActivity;

	private INgnConfigurationService mConfigurationService;
	private INgnSipService mSipService;
	private INgnSoundService mSoundService;
	private INgnNetworkService mNetworkService;
	private INgnHistoryService mHistoryService;

	protected NgnEngine() {
		// Needs NgnApplication's context, so the engine can only be made after the application
		// object exists.
		mNotifManager = (NotificationManager) NgnApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NgnEngine getInstance() {
		return sInstance;
	}

	public synchronized boolean start() {
		if (mStarted) {
			return true;
		}
		if (utils.DEBUG) Log.d(TAG, "start()");
		// The non-short-circuit & starts the SIP service even when the history service fails; the
		// result is true only if both started.
		boolean ok = getHistoryService().start() & getSipService().start();
		// Marked started even when a service failed, so a second start returns true without
		// retrying until stop runs.
		mStarted = true;
		Context context = NgnApplication.getContext();
		context.startService(new Intent(context, getNativeServiceClass()));
		return ok;
	}

	public synchronized boolean stop() {
		if (!mStarted) {
			return true;
		}
		if (utils.DEBUG) Log.d(TAG, "stop()");
		getSipService().stop();
		// The history service is not stopped here, and the started flag is cleared whatever SIP
		// stop returned.
		getSoundService().stopRingTone();
		mStarted = false;
		Context context = NgnApplication.getContext();
		context.stopService(new Intent(context, getNativeServiceClass()));
		return true;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public Class<? extends NgnNativeService> getNativeServiceClass() {
		return NgnNativeService.class;
	}

	public Activity getMainActivity() {
		return mMainActivity;
	}

	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;
	}

	public synchronized INgnConfigurationService getConfigurationService() {
		// The first call creates the configuration service and later calls return the same one;
		// synchronized keeps two threads from each creating one.
		if (mConfigurationService == null) {
			mConfigurationService = new NgnConfigurationService();
		}
		return mConfigurationService;
	}

	public synchronized INgnSipService getSipService() {
		if (mSipService == null) {
			mSipService = new NgnSipService();
		}
		return mSipService;
	}

	public synchronized INgnSoundService getSoundService() {
		if (mSoundService == null) {
			mSoundService = new NgnSoundService();
		}
		return mSoundService;
	}

	public synchronized INgnNetworkService getNetworkService() {
		if (mNetworkService == null) {
			mNetworkService = new NgnNetworkService();
		}
		return mNetworkService;
	}

	public synchronized INgnHistoryService getHistoryService() {
		if (mHistoryService == null) {
			mHistoryService = new NgnHistoryService();
		}
		return mHistoryService;
	}
}
