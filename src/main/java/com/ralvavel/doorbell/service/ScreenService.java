/*
 * Builds one explicit intent per call, carrying action as extra flag and imgs as extra imgs; the
 * id argument is not used. show returns true on every path that does not throw.
 */
package com.ralvavel.doorbell.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvavel.doorbell.DoorbellEigine;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.utils.utils;

import java.util.ArrayList;

/**
 * Starts each screen as an activity, from the main activity when there is one, else from the
 * application context in a new task.
 */
public class ScreenService implements IScreenService {
	private static final String TAG = ScreenService.class.getCanonicalName();

	@Override
	public boolean show(Class<? extends Activity> cls) {
		return show(cls, null, null, null);
	}

	@Override
	public boolean show(Class<? extends Activity> cls, String id, String action) {
		return show(cls, id, action, null);
	}

	@Override
	public boolean show(Class<? extends Activity> cls, String id, String action, ArrayList<String> imgs) {
		if (utils.DEBUG) Log.d(TAG, "show " + cls.getSimpleName() + " flag=" + action);
		Context context = DoorbellEigine.getInstance().getMainActivity();
		Intent intent = new Intent();
		// CLEAR_TOP closes the screens above an existing copy of the target in the task rather
		// than stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (context == null) {
			context = NgnApplication.getContext();
			// An application context has no task of its own, so NEW_TASK is needed to start an
			// activity from it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.setClass(context, cls);
		if (action != null) {
			intent.putExtra("flag", action);
		}
		if (imgs != null) {
			intent.putStringArrayListExtra("imgs", imgs);
		}
		context.startActivity(intent);
		return true;
	}
}
