/*
 * Stores the instance in a static field, both in the constructor and in onCreate. getContext and
 * the two system-service getters work as soon as the application object exists.
 */
package org.fenvavia.ngn;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/**
 * Application base: keeps the application context for code that has no other context.
 */
public class NgnApplication extends Application {
	private static NgnApplication sInstance;

	public NgnApplication() {
		sInstance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	/**
	 * Null until Android creates the application object.
	 */
	public static Context getContext() {
		return sInstance;
	}

	public static PowerManager getPowerManager() {
		return (PowerManager) sInstance.getSystemService(Context.POWER_SERVICE);
	}

	public static KeyguardManager getKeyguardManager() {
		return (KeyguardManager) sInstance.getSystemService(Context.KEYGUARD_SERVICE);
	}
}
