package com.ralvavel.doorbell.service;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Opens the app's screens.
 */
public interface IScreenService {
	boolean show(Class<? extends Activity> cls);

	/** @param action handed to the screen as the intent extra "flag" */
	boolean show(Class<? extends Activity> cls, String id, String action);

	/** @param imgs handed to the screen as the intent extra "imgs" */
	boolean show(Class<? extends Activity> cls, String id, String action, ArrayList<String> imgs);
}
