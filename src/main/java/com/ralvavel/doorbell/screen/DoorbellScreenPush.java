/*
 * Shows the stored push choice and lets the user pick another in a single-choice dialog, which
 * writes it to the configuration service. The choice is kept as two entries, PUSH_TYPE_AUTO and
 * PUSH_TYPE, and getChoice maps them back to a list index. mItems and PUSH_CODES must therefore
 * stay in the same order.
 */
package com.ralvavel.doorbell.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.call.R;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

/**
 * Chooses the push vendor: automatic, or one vendor by the PUSH_TYPE code the home screen reads
 * at the next start (1 Huawei, 2 Xiaomi, 3 vivo, 4 OPPO, 8 Google, 6 Getui).
 */
public class DoorbellScreenPush extends BaseScreen {
	private final static String TAG = DoorbellScreenPush.class.getCanonicalName();

	/** The PUSH_TYPE code of each choice after "automatic", in the order of the push_typeN names. */
	private static final int[] PUSH_CODES = { 1, 2, 3, 4, 8, 6 };

	private final INgnConfigurationService mConfigurationService;
	private TextView mTvPushType;
	private String[] mItems;

	public DoorbellScreenPush() {
		super(SCREEN_TYPE.DOORBELL_PUSH, TAG);
		// Taken in the constructor, so the engine and its configuration service must exist before
		// this activity is created.
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_screen_push);

		mTvPushType = (TextView) findViewById(R.id.tvpushtype);
		// Index 0 is automatic and index i is PUSH_CODES[i - 1]; seven labels for six codes, so
		// every index getChoice returns is in range.
		mItems = new String[] { getString(R.string.auto_server), getString(R.string.push_type1),
				getString(R.string.push_type2), getString(R.string.push_type3), getString(R.string.push_type4),
				getString(R.string.push_type5), getString(R.string.push_type6) };
		mTvPushType.setText(mItems[getChoice()]);
	}

	/** 0 for automatic, else 1 + the index of the stored code in PUSH_CODES. */
	private int getChoice() {
		if (mConfigurationService.getBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true)) {
			return 0;
		}
		// A stored code not in PUSH_CODES, such as 5 or the default 0, falls through to 0 and
		// shows as automatic.
		int code = mConfigurationService.getInt(NgnConfigurationEntry.PUSH_TYPE, 0);
		for (int i = 0; i < PUSH_CODES.length; i++) {
			if (PUSH_CODES[i] == code) {
				return i + 1;
			}
		}
		return 0;
	}

	public void pushtypelayoutlistener(View target) {
		new AlertDialog.Builder(this).setTitle(getString(R.string.push_type))
				.setSingleChoiceItems(mItems, getChoice(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Picking the entry that is already current only closes the dialog and
						// writes nothing.
						if (which == getChoice()) {
							return;
						}
						mConfigurationService.putBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, which == 0);
						// Example: which 5 stores auto false and code PUSH_CODES[4], that is 8;
						// which 0 stores auto true and code 0.
						mConfigurationService.putInt(NgnConfigurationEntry.PUSH_TYPE, which == 0 ? 0 : PUSH_CODES[which - 1]);
						if (!mConfigurationService.commit()) {
							if (utils.DEBUG) Log.e(TAG, "Failed to Commit() configuration");
						}
						// The label and toast update even when commit fails; that failure is only
						// logged in debug builds.
						mTvPushType.setText(mItems[which]);
						Toast.makeText(DoorbellScreenPush.this, getString(R.string.push_type_change), Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton(getString(R.string.text_cancel), null).show();
	}

	public void backbuttonlistener(View target) {
		super.back();
	}

	public void backtextlayoutlistener(View target) {
		super.back();
	}
}
