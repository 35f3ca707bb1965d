/*
 * Loads /system/build.prop into a Properties table when constructed. Each newInstance reads the
 * file again.
 */
package com.ralvavel.doorbell;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system properties file /system/build.prop, read once.
 */
public class BuildProperties {
	private final Properties mProperties = new Properties();

	private BuildProperties() throws IOException {
		InputStream in = new FileInputStream(new File("/system/build.prop"));
		try {
			mProperties.load(in);
		} finally {
			// The stream is closed even when load throws.
			in.close();
		}
	}

	public static BuildProperties newInstance() throws IOException {
		return new BuildProperties();
	}

	/**
	 * Gives defaultValue for a name the file does not set.
	 */
	public String getProperty(String name, String defaultValue) {
		return mProperties.getProperty(name, defaultValue);
	}
}
