/*
 * Abstract activity base that each screen extends, passing its fixed SCREEN_TYPE and id once to
 * the constructor. The screen service is fetched from the engine singleton during construction, so
 * the engine must exist before any screen is instantiated. It supplies the IBaseScreen defaults:
 * no menu, back finishes the activity, and no nested screens.
 */
package com.ralvavel.doorbell.screen;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.EditText;

import com.ralvavel.doorbell.DoorbellEigine;
import com.ralvavel.doorbell.service.IScreenService;

/**
 * Base of every screen: its type and id, the engine, and the screen service to open others.
 */
public abstract class BaseScreen extends Activity implements IBaseScreen {
	/**
	 * One value per kind of screen; getType returns the value given to the constructor.
	 */
	public static enum SCREEN_TYPE {
		DOCUMENT_ACTIVITY, DOORBELL_ABOUT, DOORBELL_ABOUTSOFTWARE, DOORBELL_ACCESS_CONTROL, DOORBELL_ADDDOORBELL,
		DOORBELL_ADD_FACE, DOORBELL_ALARMSET, DOORBELL_ALARMTIME, DOORBELL_AV, DOORBELL_BRANCH, DOORBELL_CALLSET,
		DOORBELL_CARD, DOORBELL_CHANGEONLIADPWD, DOORBELL_CHANGEPWD, DOORBELL_CHAT, DOORBELL_DEVICE,
		DOORBELL_DEVICEINFO, DOORBELL_DIALER, DOORBELL_FACE, DOORBELL_FEEDBACK, DOORBELL_FILETRANSFER,
		DOORBELL_FINGER, DOORBELL_FORGETPWD, DOORBELL_GUIDE, DOORBELL_HISTORYDETAIL, DOORBELL_HOME, DOORBELL_IDLE,
		DOORBELL_INSTRUCTION, DOORBELL_KEY, DOORBELL_MAIN, DOORBELL_MONITOR, DOORBELL_NETTEST, DOORBELL_ONLOAD,
		DOORBELL_PHONEMANAGER, DOORBELL_PHOTO_PREVIEW, DOORBELL_PUSH, DOORBELL_QRCREATE, DOORBELL_QUESTION,
		DOORBELL_REGISTER, DOORBELL_REPORT, DOORBELL_SECTONE, DOORBELL_SERVER, DOORBELL_SHOT, DOORBELL_SPLASH,
		DOORBELL_TAB_HISTORY, DOORBELL_UNLOCKSET, TONE_SELECT
	}

	protected final SCREEN_TYPE mType;
	protected final String mId;
	protected final IScreenService mScreenService;
	/** Set when the user edits a field watched by addConfigurationListener. */
	protected boolean mComputeConfiguration;

	protected BaseScreen(SCREEN_TYPE type, String id) {
		super();
		mType = type;
		mId = id;
		// This runs in the constructor, before onCreate, so getEngine must already return a
		// DoorbellEigine here.
		mScreenService = getEngine().getScreenService();
	}

	protected DoorbellEigine getEngine() {
		return (DoorbellEigine) DoorbellEigine.getInstance();
	}

	protected void addConfigurationListener(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Any change to the text sets the flag; nothing here clears it again.
				mComputeConfiguration = true;
			}
		});
	}

	/** The file path of a media content URI. */
	protected String getPath(Uri uri) {
		// Queries only the DATA column. With no cursor the URI's own path is returned, and an
		// empty cursor gives null.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public SCREEN_TYPE getType() {
		return mType;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}

	@Override
	public boolean createOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu appears only when hasMenu is true and createOptionsMenu then fills it and
		// returns true.
		return hasMenu() && createOptionsMenu(menu);
	}

	@Override
	public boolean hasBack() {
		return true;
	}

	@Override
	public boolean back() {
		// Returns true to mark the back press as handled once the activity is finishing.
		finish();
		return true;
	}

	@Override
	public boolean screenInScreens(String screenId) {
		return false;
	}
}
