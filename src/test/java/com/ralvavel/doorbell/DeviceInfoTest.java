package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenDeviceInfo;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The device info screen over MQTT (with the doorbell's rename), and its SIP-only rows. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	/**
	 * Opens device info from the device screen by its row text; the device screen pauses.
	 */
	static Activity info(Activity dev) {
		return DeviceTest.open(dev, dev.getString(R.string.text_home_title_device), DoorbellScreenDeviceInfo.class);
	}

	@Test
	public void settingsOfBothDoorbells() {
		INgnConfigurationService config = DoorbellEigine.getInstance().getConfigurationService();
		Activity home = DeviceTest.home(StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door",
				StandIns.SIP_DOORBELL_ID, StandIns.SIP_DOORBELL_PWD, "Back door");
		Activity dev = DeviceTest.device(home);
		Activity info = info(dev);
		assertTrue(App.text(info).contains(StandIns.DOORBELL_MODEL));
		assertEquals("90%", DeviceTest.label(info, R.id.tv_doorbell_voltage));
		// rlview is hidden for this first doorbell.
		assertEquals(View.GONE, info.findViewById(R.id.rlview).getVisibility());

		App.idle(1000); // the doorbell's answer to Home's status request has come (a repeat within 0.5 s is dropped)
		StandIns.doorbell().setSetting("wifi", "60");
		StandIns.doorbell().setSetting("volt", "75");
		StandIns.doorbell().setSetting("subcam", "2");
		App.click(info, info.getString(R.string.wifi_singal_state));
		assertTrue(DeviceTest.toastIs(info.getString(R.string.wifi_singal_state) + " : " + info.getString(R.string.text_wifi_net_normal)));
		assertEquals("75%", DeviceTest.label(info, R.id.tv_doorbell_voltage));
		assertEquals(2, config.getInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[0], 1));

		App.click(info, info.getString(R.string.doorbell_system_language));
		// The second language choice, ly_item2, is stored on the doorbell as "1".
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item2);
		assertTrue(DeviceTest.toastIs(info.getString(R.string.string_setting_success)));
		assertEquals(info.getString(R.string.doorbell_language1), DeviceTest.label(info, R.id.tv_language));
		assertEquals("1", StandIns.doorbell().setting("lang"));

		App.click(info, info.getString(R.string.doorbell_call_volume));
		// The volume dialog must show ": 5"; dlg_add raises it by one to 6, both on the label and
		// in the "tone" setting.
		assertTrue(App.waitFor(() -> App.dialog() != null && App.text(App.dialog().getWindow().getDecorView()).contains(": 5"), 5000));
		App.click(App.dialog().getWindow().getDecorView(), R.id.dlg_add);
		assertTrue(DeviceTest.toastIs(info.getString(R.string.string_setting_success)));
		assertEquals("6", DeviceTest.label(info, R.id.tv_tome_num));
		assertEquals("6", StandIns.doorbell().setting("tone"));

		App.click(info, info.getString(R.string.home_device_name));
		Dialog rename = App.dialog();
		((TextView) rename.findViewById(R.id.editText)).setText("Gate#1");
		App.click(rename.getWindow().getDecorView(), R.id.dlg_ok);
		assertTrue(DeviceTest.toastIs(info.getString(R.string.text_special_char_tip)));
		App.click(info, info.getString(R.string.home_device_name));
		rename = App.dialog();
		((TextView) rename.findViewById(R.id.editText)).setText("Gate");
		App.click(rename.getWindow().getDecorView(), R.id.dlg_ok);
		assertEquals("Gate", DeviceTest.label(info, R.id.tv_doorbell_newname));
		assertEquals("Gate", config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[0], ""));

		// a second camera shows the "which camera" row next time the screen opens
		DeviceTest.back(info, dev);
		// The camera count of 2 saved above makes the select_cam_tip row appear; tapping it sets
		// DEFAULT_VIEW_CAMERA_TIP[0] to true.
		info = info(dev);
		App.click(info, info.getString(R.string.select_cam_tip));
		assertTrue(config.getBoolean(NgnConfigurationEntry.DEFAULT_VIEW_CAMERA_TIP[0], false));

		DeviceTest.back(info, dev);
		DeviceTest.back(dev, home);
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
		App.pump();
		dev = DeviceTest.device(home);
		info = info(dev);
		// Page 1 and pump switch to the second doorbell, so the reopened screen shows its id.
		assertEquals(StandIns.SIP_DOORBELL_ID, DeviceTest.label(info, R.id.tv_doorbell_id));

		// Wifi "80" is shown as serious, while "60" was shown as normal. The request must reach
		// the doorbell as "wifis 0:adm#" followed by the phone's model, and the reopened screen's
		// wifi label also reads serious.
		StandIns.sipDoorbell().setSetting("wifi", "80");
		App.click(info, info.getString(R.string.wifi_singal_state));
		assertTrue(DeviceTest.toastIs(info.getString(R.string.wifi_singal_state) + " : " + info.getString(R.string.text_wifi_net_serious)));
		assertTrue(StandIns.sipDoorbell().received().contains("wifis 0:adm#" + Build.MODEL));
		DeviceTest.back(info, dev);
		info = info(dev);
		assertEquals(info.getString(R.string.text_wifi_net_serious), DeviceTest.label(info, R.id.tv_wifi_num));

		App.click(info, info.getString(R.string.time_synchronization));
		assertTrue(DeviceTest.toastIs(info.getString(R.string.string_setting_success)));
		// The clock set on the doorbell must look like yyyy-MM-dd_HH-mm-ss followed by '@' and
		// more text.
		assertTrue(StandIns.sipDoorbell().setting("clock").matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d@.+"));

		App.click(info, info.getString(R.string.special_setting));
		// ly_item1 under the special setting turns it on: the label reads text_aleardy_open and
		// "tenda" reads "1".
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item1);
		assertTrue(DeviceTest.toastIs(info.getString(R.string.string_setting_success)));
		assertEquals(info.getString(R.string.text_aleardy_open), DeviceTest.label(info, R.id.tv_tenda));
		assertEquals("1", StandIns.sipDoorbell().setting("tenda"));
	}
}
