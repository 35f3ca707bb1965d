package com.ralvavel.doorbell.screen;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.calvetro.call.R;
import com.ralvavel.doorbell.DoorbellEigine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;

/**
 * Home screen for the selected doorbell. pareMqttDeviceInfo stores the settings a doorbell reports
 * and refreshes its wifi, battery and status views. updateView redraws the status from the SIP
 * registration state.
 */
public class DoorbellScreenHome extends BaseScreen implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private static String TAG = DoorbellScreenHome.class.getCanonicalName();

	private final INgnConfigurationService mConfigurationService = DoorbellEigine.getInstance()
			.getConfigurationService();
	private final INgnSipService mSipService = getEngine().getSipService();
	private TextView mAppStatus;

	private boolean mreregister = false;
	private ImageView mBattery;
	private ImageView mWifiSingal;

	private ImageView mNewsIcon;
	private ImageView mPushIcon;

	private TextView mTitleDB2;
	private TextView mDeviceName;
	private TextView mDeviceStatus;

	private TextView mTitleDB;

	/**
	 * Reads one report of the form "head&key@value&key@value..." for the doorbell whose id is
	 * bellid. Only doorbells stored in the four DEFAULT_DOORBELL_ID slots are handled; any other
	 * id returns before anything is written.
	 */
	private void pareMqttDeviceInfo(String bellid, String value) {

		String[] sArray = value.split("&");
		int j = 0;
		int index = 0;

		if (utils.DEBUG) {
			Log.i(TAG, "pareMqttDeviceInfo value=" + value);
		}

		// The first matching slot wins. Empty slots are skipped, so an empty bellid never matches.
		for (j = 0; j < 4; j++) {
			String mTmpstr = mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[j], "");
			if (mTmpstr.length() > 0) {
				if (mTmpstr.equals(bellid)) {
					index = j;
					break;
				}
			}
		}

		// the doorbell id is not one of the stored doorbells
		if (j == 4) {
			return;
		}

		// The whole value is compared, so "noclient" carries no pairs for the loop below, but it
		// still marks the doorbell online further down. Clearing this flag makes updateView show
		// the password-error text instead of the online or offline state.
		if (value.equals("noclient")) {

			NgnConfigurationEntry.DOORBELL_PWD_ERROR[index] = false;

		}

		if (sArray.length > 0) {

			// Segment 0, before the first '&', is never read as a pair. For "x&volt@75&wifi@60",
			// voltage becomes 75 and wifi 60. A pair without '@' or with an empty value is
			// skipped, and anything after a second '@' is ignored.
			for (int i = 1; i < sArray.length; i++) {
				String[] sArraySub = sArray[i].split("@");
				if (sArraySub.length < 2) {
					continue;
				}
				// A value that fails to parse skips only its own pair. Pairs already written stay,
				// and later pairs are still read.
				try {
					if (sArraySub[0].equals("volt")) {
						// volt, wifi and swit go only into the in-memory NgnConfigurationEntry
						// arrays; the other keys are written to the configuration service.
						NgnConfigurationEntry.DOORBELL_VOLTAGE[index] = Integer.parseInt(sArraySub[1]);
					} else if (sArraySub[0].equals("wifi")) {
						NgnConfigurationEntry.DOORBELL_WIFI[index] = Integer.parseInt(sArraySub[1]);
					} else if (sArraySub[0].equals("numb")) {
						// nothing is stored for "numb"
					} else if (sArraySub[0].equals("pwd")) {
						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[index], sArraySub[1]);
					} else if (sArraySub[0].equals("tone")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_TONE[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("lang")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_LANGUAGE[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("almd")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_ALARM_MODE[index],
								Integer.parseInt(sArraySub[1]));
					} else if (sArraySub[0].equals("altm")) {
						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[index], sArraySub[1]);
					} else if (sArraySub[0].equals("untm")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_UNLOCKDELAY[index],
								Integer.parseInt(sArraySub[1]));
					} else if (sArraySub[0].equals("rcql")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDQUALITY[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("rctm")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_RECORDTIME[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("senti")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_SENSITIVITY[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("swit")) {
						NgnConfigurationEntry.DOORBELL_SWITCH[index] = Integer.parseInt(sArraySub[1]);

					} else if (sArraySub[0].equals("subcam")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("mode")) {

						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_MODEL[index], sArraySub[1]);
						// The MQTT flag is rewritten on every mode pair and is true only when the
						// model string contains "ewq".
						if (sArraySub[1].contains("ewq")) {
							mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[index], true);
						} else {
							mConfigurationService.putBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[index], false);
						}

					} else if (sArraySub[0].equals("video")) {
						mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_VIDDEO_SIZE[index],
								Integer.parseInt(sArraySub[1]));

					} else if (sArraySub[0].equals("domain")) {
						mConfigurationService.putString(NgnConfigurationEntry.DEFAULT_DOORBELL_DOMAIN[index], sArraySub[1]);

					} else if (sArraySub[0].equals("lkmd")) {
						// one digit per unlock method: remote, finger, card, face, key
						if (sArraySub[1] != null && sArraySub[1].length() >= 5) {
							// Positions are parsed from the last to the first. A non-digit at one
							// position aborts the positions after it in this order, while those
							// already stored stay. Each digit is stored only when it is 0, 1 or 2.
							// Example: "21012" gives remote 2, finger 1, card 0, face 1, key 2.
							int mKey = Integer.parseInt(sArraySub[1].substring(4, 5));
							if (mKey >= 0 && mKey <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_KEY[index], mKey);
							}

							int mFace = Integer.parseInt(sArraySub[1].substring(3, 4));
							if (mFace >= 0 && mFace <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE[index], mFace);
							}
							int mFinger = Integer.parseInt(sArraySub[1].substring(1, 2));
							if (mFinger >= 0 && mFinger <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_FINGER[index], mFinger);
							}
							int mCard = Integer.parseInt(sArraySub[1].substring(2, 3));
							if (mCard >= 0 && mCard <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_CARD[index], mCard);
							}
							int mRemote = Integer.parseInt(sArraySub[1].substring(0, 1));
							if (mRemote >= 0 && mRemote <= 2) {
								mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_REMOTE[index], mRemote);
							}
						}
						// Set for any lkmd pair that gets this far, including one shorter than
						// five characters. A parse failure above skips it.
						mConfigurationService.putBoolean(NgnConfigurationEntry.NEW_APP_UNLOCK[index], true);
					} else if (sArraySub[0].equals("role")) {
						int isadmin = mConfigurationService.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], 0);
						// A stored role of 3 is never replaced by a reported role.
						if (isadmin != 3) {
							mConfigurationService.putInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[index], Integer.parseInt(sArraySub[1]));
						}
					} else if (sArraySub[0].equals("simi")) {
						mConfigurationService.putFloat(NgnConfigurationEntry.DEFAULT_DOORBELL_FACE_SIMILARITY[index], Float.parseFloat(sArraySub[1]));
					}
				} catch (NumberFormatException e) {
					Log.w(TAG, "pareMqttDeviceInfo invalid value for " + sArraySub[0]);
				}
			}

			// One commit covers all the persisted keys of the report.
			mConfigurationService.commit();
		}

		if (mWifiSingal != null) {
			int mwifi = NgnConfigurationEntry.DOORBELL_WIFI[index];
			// The icon is made visible only for values 1 to 99. A value of 100 or more hides it.
			if (mwifi > 0 && mwifi < 100) {
				mWifiSingal.setVisibility(View.VISIBLE);
			}

			// Bands: up to 50 gives wifi_icon_4, 51 to 70 wifi_icon_3, 71 to 80 wifi_icon_2, 81 to
			// 99 wifi_icon_1. A higher value picks a lower-numbered icon; for example, 65 shows
			// wifi_icon_3.
			if (mwifi <= 50) {
				mWifiSingal.setImageResource(R.drawable.wifi_icon_4);
			} else if (mwifi > 50 && mwifi <= 70) {
				mWifiSingal.setImageResource(R.drawable.wifi_icon_3);
			} else if (mwifi > 70 && mwifi <= 80) {
				mWifiSingal.setImageResource(R.drawable.wifi_icon_2);
			} else if (mwifi > 80 && mwifi < 100) {
				mWifiSingal.setImageResource(R.drawable.wifi_icon_1);
			} else {
				mWifiSingal.setVisibility(View.INVISIBLE);
			}

		}

		if (mBattery != null) {
			int voltage = NgnConfigurationEntry.DOORBELL_VOLTAGE[index];
			// Zero or negative voltage hides the battery. Otherwise the icon steps every 20, from
			// battery_1 for 1 to 19 up to battery_5 for 80 and above; for example, 45 shows
			// battery_3.
			if (voltage > 0) {
				mBattery.setVisibility(View.VISIBLE);
				if (voltage < 20) {
					mBattery.setImageResource(R.drawable.battery_1);
				} else if (voltage >= 20 && voltage < 40) {
					mBattery.setImageResource(R.drawable.battery_2);
				} else if (voltage >= 40 && voltage < 60) {
					mBattery.setImageResource(R.drawable.battery_3);
				} else if (voltage >= 60 && voltage < 80) {
					mBattery.setImageResource(R.drawable.battery_4);
				} else if (voltage >= 80) {
					mBattery.setImageResource(R.drawable.battery_5);
				}
			} else {
				mBattery.setVisibility(View.INVISIBLE);
			}
		}

		// Any report for a stored doorbell, even "noclient", marks it online. The views below
		// change only when it is the selected doorbell.
		NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[index] = true;
		{
			if (index == NgnConfigurationEntry.PHONE_SECLECT_DOORBELL) {
				showRoleicons(index);
				if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[index]) {
					if (mDeviceName != null) {
						mDeviceName
								.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
										""));
					}

					if (mDeviceStatus != null) {
						mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
						mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xFE));
					}

				} else {
					//密码校验失败
					mWifiSingal.setVisibility(View.INVISIBLE);
					mBattery.setVisibility(View.INVISIBLE);
				}
			}

		}

	}

	/**
	 * Redraws the app status line and the selected doorbell's name and status for the current SIP
	 * registration state: connecting or terminating, registered, or neither. A negative
	 * PHONE_SECLECT_DOORBELL means no doorbell is selected and leaves the doorbell views
	 * untouched.
	 */
	private void updateView() {
		mreregister = false;

		boolean mshowpush = DoorbellEigine.getInstance().getConfigurationService()
				.getBoolean(NgnConfigurationEntry.SHOW_PUSH_ICON, true);
		// The push icon is only hidden here; this method never makes it visible again.
		if (mPushIcon != null && !mshowpush) {
			mPushIcon.setVisibility(View.GONE);
		}

		if (mSipService.getRegistrationState() == NgnSipSession.ConnectionState.CONNECTING
				|| mSipService.getRegistrationState() == NgnSipSession.ConnectionState.TERMINATING) {
			if (mAppStatus != null) {
				mAppStatus.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
				mAppStatus.setText(R.string.incall_connect_prompt);
			}

			if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
				if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
					if (NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
						if (mDeviceName != null) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}

						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
							mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xFE));
						}

						// Checked after the online text so that the model error replaces it.
						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}

					} else {
						if (mDeviceName != null) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
							mDeviceStatus.setTextColor(Color.rgb(0xA1, 0xA1, 0xA1));
						}
						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}

				}

				if (mTitleDB != null) {
					mTitleDB.setVisibility(View.VISIBLE);
				}

				if (mTitleDB2 != null) {
					mTitleDB2.setVisibility(View.VISIBLE);
				}

				if (mDeviceStatus != null) {
					mDeviceStatus.setVisibility(View.VISIBLE);
				}

				if (mDeviceName != null) {
					mDeviceName.setVisibility(View.VISIBLE);
				}

				// While connecting or terminating, the battery and wifi icons are always hidden,
				// whatever pareMqttDeviceInfo last set.
				if (mBattery != null) {
					mBattery.setVisibility(View.INVISIBLE);
				}

				if (mWifiSingal != null) {
					mWifiSingal.setVisibility(View.INVISIBLE);
				}

				if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
					if (mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
							false)) {
						mNewsIcon.setVisibility(View.VISIBLE);
					} else {
						mNewsIcon.setVisibility(View.INVISIBLE);
					}

				}

			}

		} else if (mSipService.isRegistered()) {
			if (mAppStatus != null) {
				mAppStatus.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
				mAppStatus.setText(R.string.app_name);
			}

			if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
				if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
					if (NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}

						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
							mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xFE));
						}

						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}

					} else {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
							mDeviceStatus.setTextColor(Color.rgb(0xA1, 0xA1, 0xA1));
						}
						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}

				} else {

					// Only in the registered branch do the battery and wifi icons set by
					// pareMqttDeviceInfo stay as they are, and only while the password flag is
					// set.
					if (mBattery != null) {
						mBattery.setVisibility(View.INVISIBLE);
					}

					if (mWifiSingal != null) {
						mWifiSingal.setVisibility(View.INVISIBLE);
					}

					// The password-error text is written only when mTitleDB exists.
					if (mTitleDB != null) {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.string_pwd_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}

				}

				showRoleicons(NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
				if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
					if (mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
							false)) {
						mNewsIcon.setVisibility(View.VISIBLE);
					} else {
						mNewsIcon.setVisibility(View.INVISIBLE);
					}

				}

			}

		} else {
			if (mAppStatus != null) {
				mAppStatus.setTextColor(Color.rgb(0xA1, 0xA1, 0xA1));
				mAppStatus.setText(R.string.string_toast_no_network);
			}

			if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
				if (NgnConfigurationEntry.DOORBELL_PWD_ERROR[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
					if (NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL]) {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}

						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_online));
							mDeviceStatus.setTextColor(Color.rgb(0x65, 0x99, 0xFE));
						}

						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					} else {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.text_info_outline));
							mDeviceStatus.setTextColor(Color.rgb(0xA1, 0xA1, 0xA1));
						}
						if (!isModelEnable() && mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.model_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}

				} else {

					if (mBattery != null) {
						mBattery.setVisibility(View.INVISIBLE);
					}

					if (mWifiSingal != null) {
						mWifiSingal.setVisibility(View.INVISIBLE);
					}

					if (mTitleDB != null) {
						if (mDeviceName != null && NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
							mDeviceName
									.setText(mConfigurationService.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
											""));
						}
						if (mDeviceStatus != null) {
							mDeviceStatus.setText(getResources().getString(R.string.string_pwd_error));
							mDeviceStatus.setTextColor(Color.rgb(0xAD, 0x1E, 0x20));
						}
					}
				}

				if (mTitleDB != null) {
					mTitleDB.setVisibility(View.VISIBLE);
				}

				if (mTitleDB2 != null) {
					mTitleDB2.setVisibility(View.VISIBLE);
				}

				if (mDeviceStatus != null) {
					mDeviceStatus.setVisibility(View.VISIBLE);
				}

				if (mDeviceName != null) {
					mDeviceName.setVisibility(View.VISIBLE);
				}

				// Without registration, the battery and wifi icons are hidden again after the
				// status is written.
				if (mBattery != null) {
					mBattery.setVisibility(View.INVISIBLE);
				}

				if (mWifiSingal != null) {
					mWifiSingal.setVisibility(View.INVISIBLE);
				}

				if (NgnConfigurationEntry.PHONE_SECLECT_DOORBELL >= 0) {
					if (mConfigurationService.getBoolean(NgnConfigurationEntry.DEFAULT_UPDATE_FLAG[NgnConfigurationEntry.PHONE_SECLECT_DOORBELL],
							false)) {
						mNewsIcon.setVisibility(View.VISIBLE);
					} else {
						mNewsIcon.setVisibility(View.INVISIBLE);
					}
				}

			}

		}

		showVoltageIcon();
	}

}
