/*
 * Wraps one private SharedPreferences file behind the configuration interface; reads go straight
 * to the preferences, and every put goes through one editor made at construction.
 */
package org.fenvavia.ngn.services;

import android.content.Context;
import android.content.SharedPreferences;

import org.fenvavia.ngn.NgnApplication;

/**
 * Settings kept in the SharedPreferences file "ngn_configuration". Reads see puts at once; commit()
 * writes them to disk.
 */
public class NgnConfigurationService implements INgnConfigurationService {
	private final SharedPreferences mPreferences;
	private final SharedPreferences.Editor mEditor;

	public NgnConfigurationService() {
		mPreferences = NgnApplication.getContext().getSharedPreferences("ngn_configuration", Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
	}

	@Override
	public String getString(String key, String defaultValue) {
		return mPreferences.getString(key, defaultValue);
	}

	@Override
	public int getInt(String key, int defaultValue) {
		return mPreferences.getInt(key, defaultValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		return mPreferences.getBoolean(key, defaultValue);
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		return mPreferences.getFloat(key, defaultValue);
	}

	@Override
	public boolean putString(String key, String value) {
		// apply() updates the in-memory preferences at once, so the next get sees the value, and
		// queues the disk write in the background; the method reports true whatever becomes of
		// that write.
		mEditor.putString(key, value).apply();
		return true;
	}

	@Override
	public boolean putInt(String key, int value) {
		mEditor.putInt(key, value).apply();
		return true;
	}

	@Override
	public boolean putBoolean(String key, boolean value) {
		mEditor.putBoolean(key, value).apply();
		return true;
	}

	@Override
	public boolean putFloat(String key, float value) {
		mEditor.putFloat(key, value).apply();
		return true;
	}

	@Override
	public boolean commit() {
		// commit() writes synchronously and returns whether the write to storage succeeded.
		return mEditor.commit();
	}
}
