/*
 * Shows a settings screen that lists the current tone for four tone slots and opens a per-slot
 * selection screen for each. onCreate fills each row's label through getToneString, which reads
 * the slot's saved index from a preferences file named "ring" plus the slot number. That index
 * becomes a default label, a follow-system label, or a title from the device ringtone list. The
 * four row listeners pass the slot number, "0" to "3", to DoorbellScreenSecTone through the screen
 * service. The shared cursor is replaced on each lookup and closed in onDestroy, and the handler
 * reports timeouts through one shared static Toast.
 */
package com.ralvavel.doorbell.screen;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.Tools;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.utils.utils;

public class DoorbellScreenToneSelect extends BaseScreen {
	private final static String TAG = DoorbellScreenToneSelect.class
			.getCanonicalName();

	private final INgnConfigurationService mConfigurationService;

	public static final int MSG_DELETE_DOORBELL_TIMEOUT = 1;

	public static final int MSG_DELETE_DOORBELL_GOBACK = 2;

	public static final int MSG_COMMON_SETTING_TIMEOUT = 3;

	private ImageView mBack;

	private TextView mTVtone1;

	private TextView mTVtone2;

	private TextView mTVtone3;

	private TextView mTVtone4;

    public ProgressDialog pBar;

	/**
	 * Holds the latest ringtone cursor from getToneString; each lookup closes the previous one
	 * before replacing it, and onDestroy closes the last.
	 */
	public Cursor cursor;

	public RingtoneManager rm;

	private TextView mTitleTv;

	private BroadcastReceiver mBroadCastRecv;

	SharedPreferences sp;

	/**
	 * Static, so one Toast is reused across calls and instances and a new message replaces the
	 * shown text instead of queueing another toast.
	 */
	private static Toast mToast;

	public static int doorIndex;

	public DoorbellScreenToneSelect() {
		super(SCREEN_TYPE.TONE_SELECT, TAG);
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_tone_select);
		if (utils.DEBUG) {
			Log.i(TAG, "onCreate++++++++++");
		}

		mBack = (ImageView) findViewById(R.id.screen_title_back);
		mTVtone1 = (TextView) findViewById(R.id.tv_tone1);
		mTVtone1.setText(getToneString(0));
		mTVtone2 = (TextView) findViewById(R.id.tv_tone2);
		mTVtone2.setText(getToneString(1));
		mTVtone3 = (TextView) findViewById(R.id.tv_tone3);
		mTVtone3.setText(getToneString(2));
		mTVtone4 = (TextView) findViewById(R.id.tv_tone4);
		mTVtone4.setText(getToneString(3));

	}

	/**
	 * Resolves the label for tone slot value, 0 to 3. Example: slot 2 with stored index 5 reads
	 * the notification list at position 3, and returns an empty string if that position does not
	 * exist.
	 */
	private String getToneString(int value) {
		// MODE_WORLD_READABLE throws SecurityException from API 24 on, so newer versions open the
		// same file in private mode 0.
		if (Build.VERSION.SDK_INT <= 23) {
			sp = getSharedPreferences("ring" + String.valueOf(value),
					Context.MODE_WORLD_READABLE);
		} else {
			sp = getSharedPreferences("ring" + String.valueOf(value), 0);
		}
		int cusorindex;

		// Stored index: 0 = built-in default tone, 1 = follow system,
		// above 1 = position in the ringtone list offset by 2
		if (value == 0) {
			cusorindex = sp.getInt("ring" + String.valueOf(value), 0);
		} else {
			cusorindex = sp.getInt("ring" + String.valueOf(value), 0);
		}
		// Index 0 returns the slot's own default string; a slot outside 0 to 3 falls through to
		// the empty string at the end.
		if (cusorindex == 0) {
			if (value == 0)
				return getResources().getString(R.string.text_tone_def1);
			if (value == 1)
				return getResources().getString(R.string.text_tone_def2);
			if (value == 2)
				return getResources().getString(R.string.text_tone_def3);
			if (value == 3)
				return getResources().getString(R.string.text_tone_def4);
		} else if (cusorindex == 1) {
			return getResources().getString(R.string.text_follow_system);
		} else if (cusorindex > 1) {
			// Slot 0 reads the ringtone list and the others read the notification list, so one
			// stored index names different tones per slot.
			rm = new RingtoneManager(this);

			if (value == 0) {
				rm.setType(RingtoneManager.TYPE_RINGTONE);
			} else {

				rm.setType(RingtoneManager.TYPE_NOTIFICATION);
			}

			// onCreate resolves four slots in a row, so the cursor from the previous lookup must
			// be closed here or it would be left open.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			cursor = rm.getCursor();

			// Subtracting 2 skips the two reserved indexes, default and follow system.
			if (!cursor.moveToPosition(cusorindex - 2)) {
				return "";
			}

			return cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);

		}

		return "";
	}

	@Override
	protected void onDestroy() {
		if (utils.DEBUG) {
			Log.i(TAG, "onDestroy ++++");
		}

		// Closes the cursor left by the last lookup in getToneString.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		super.onDestroy();
	}

	public void Incomingtonelayoutlistener(View target) {
		// "0" matches slot 0 used for the preference file in getToneString; the next three
		// listeners pass "1" to "3" the same way.
		mScreenService.show(DoorbellScreenSecTone.class, null, "0");
	}

	public void Warningtonelayoutlistener(View target) {
		mScreenService.show(DoorbellScreenSecTone.class, null, "1");
	}

	public void PushVideoTonelayoutlistener(View target) {
		mScreenService.show(DoorbellScreenSecTone.class, null, "2");
	}

	public void LowPowertonelayoutlistener(View target) {
		mScreenService.show(DoorbellScreenSecTone.class, null, "3");
	}

	public void backbuttonlistener(View target) {
		onScreenBack();
	}

	public void backtextlayoutlistener(View target) {
		onScreenBack();
	}

	private void onScreenBack() {
		super.back();
	}

	private void onExitClick() {
		((DoorbellMain)getEngine().getMainActivity()).exit();
	}

	/**
	 * MSG_DELETE_DOORBELL_GOBACK has no case here and is dropped by the default branch.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DELETE_DOORBELL_TIMEOUT:
				doDeleteDoorbellTimeout();
				break;
			case MSG_COMMON_SETTING_TIMEOUT:
				doCommonSettingTimeout();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * pBar must be non-null when this runs; any still-pending copy of the message is removed so
	 * the toast is not shown twice.
	 */
	private void doDeleteDoorbellTimeout() {
		pBar.cancel();
		mHandler.removeMessages(MSG_DELETE_DOORBELL_TIMEOUT);
		toastShow(getString(R.string.delete_doorbell_fail_timeout));
	}

	private void doCommonSettingTimeout() {
		pBar.cancel();
		mHandler.removeMessages(MSG_COMMON_SETTING_TIMEOUT);
		toastShow(getString(R.string.string_setting_timeout_fail));
	}	

	/**
	 * Returns false after showing a toast, so callers can stop before a network action.
	 */
	public boolean networkConnectedPrompt() {
		if (!Tools.isNetworkAvailable(this)) {
			toastShow(getString(R.string.string_toast_no_network));
			return false;
		}
		return true;
	}
	/**
	 * Same pattern as networkConnectedPrompt, checking SIP registration instead.
	 */
	public boolean registeredPrompt() {
		if (!DoorbellEigine.getInstance().getSipService().isRegistered()) {
			toastShow(getString(R.string.string_toast_no_register));
			return false;
		}	
		return true;
	}	
	private void toastShow(String mtoast){		
		if(mToast==null){
			mToast = Toast.makeText(getApplicationContext(), mtoast, Toast.LENGTH_SHORT);
		}
		else {
			mToast.setText(mtoast);			
		}
		mToast.show();		
	}
}
