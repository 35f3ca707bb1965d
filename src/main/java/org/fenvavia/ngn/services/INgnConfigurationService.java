package org.fenvavia.ngn.services;

/**
 * Persistent key/value settings: a put is read back at once, commit() makes the puts durable.
 */
public interface INgnConfigurationService {
	String getString(String key, String defaultValue);
	int getInt(String key, int defaultValue);
	boolean getBoolean(String key, boolean defaultValue);
	float getFloat(String key, float defaultValue);

	boolean putString(String key, String value);
	boolean putInt(String key, int value);
	boolean putBoolean(String key, boolean value);
	boolean putFloat(String key, float value);

	boolean commit();
}
