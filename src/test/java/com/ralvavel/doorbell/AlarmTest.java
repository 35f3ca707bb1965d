/*
 * Tests the motion alarm settings of the MQTT doorbell: its alarm mode, record time, the message
 * alarm switch and the time window it alarms in. Each change is checked three ways: on the screen
 * label, in the setting the doorbell received and, where stored, in the phone's configuration slot
 * 0. The window helper fills the four time fields and submits them. A window with minute 60 is
 * rejected, and a valid one is saved and read back after the screen is reopened.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenAlarmDate;
import com.ralvavel.doorbell.screen.DoorbellScreenAlarmSet;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The motion alarm settings and the alarm time window. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * The four fields take start hour, start minute, stop hour and stop minute, as the final
	 * "08:30 - 18:45" label shows.
	 */
	static void window(Activity date, String h1, String m1, String h2, String m2) {
		App.type(date, R.id.edit_alarm_time1, h1);
		App.type(date, R.id.edit_alarm_time2, m1);
		App.type(date, R.id.edit_alarm_time3, h2);
		App.type(date, R.id.edit_alarm_time4, m2);
		App.click(date, R.id.btn_set_valid);
	}

	@Test
	public void modeRecordTimePirAndWindow() {
		INgnConfigurationService config = DoorbellEigine.getInstance().getConfigurationService();
		Activity home = DeviceTest.home(StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		Activity dev = DeviceTest.device(home);
		Activity set = DeviceTest.open(dev, dev.getString(R.string.string_pir_setting), DoorbellScreenAlarmSet.class);
		// The record time row stays hidden until the mode is set to record.
		assertEquals(View.GONE, set.findViewById(R.id.ly_recordtime).getVisibility());

		App.click(set, set.getString(R.string.setting_alarm_mode));
		// The first dialog item is record mode, which the doorbell stores as "0".
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item1);
		assertTrue(DeviceTest.toastIs(set.getString(R.string.string_setting_success)));
		assertEquals(set.getString(R.string.setting_alarm_record), DeviceTest.label(set, R.id.tv_alarm_mode));
		assertEquals(View.VISIBLE, set.findViewById(R.id.ly_recordtime).getVisibility());
		assertEquals("0", StandIns.doorbell().setting("almd"));

		App.click(set, set.getString(R.string.text_monitor_record_time));
		// The third item is thirty seconds, which the doorbell stores as "2"; the label updates
		// only once the doorbell has replied, hence the 5 s wait.
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item3);
		assertTrue(App.waitFor(() -> set.getString(R.string.string_thirty_seconds).equals(DeviceTest.label(set, R.id.tv_pir_record_time)), 5000));
		assertEquals("2", StandIns.doorbell().setting("rctm"));

		App.click(set, set.getString(R.string.string_pir_msg_alarm));
		// Switching message alarms off stores false; the default of true makes this check fail if
		// nothing was saved.
		assertFalse(config.getBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[0], true));

		Activity date = DeviceTest.open(set, set.getString(R.string.pir_alarm_times), DoorbellScreenAlarmDate.class);
		App.click(date, date.getString(R.string.text_alarm_sometimes));
		// A stop minute of 60 is refused, and the toast joins the stop time, minute and set-fail
		// strings.
		window(date, "8", "30", "18", "60");
		assertEquals(date.getString(R.string.alarm_stop_time) + date.getString(R.string.alarm_time_minute)
				+ date.getString(R.string.alarm_time_set_fail), App.toast());
		window(date, "8", "30", "18", "45");
		assertTrue(DeviceTest.toastIs(date.getString(R.string.string_setting_success)));
		// The valid window goes to the doorbell as "altm" and into the configuration in the same
		// form.
		assertEquals("3#8#30#18#45", StandIns.doorbell().setting("altm"));
		assertEquals("3#8#30#18#45", config.getString(NgnConfigurationEntry.DEFAULT_ALARM_TIME_SWITCH[0], ""));

		DeviceTest.back(date, set);
		DeviceTest.back(set, dev);
		// Reopening the settings shows the saved window with zero-padded hours, proving it is read
		// back from storage.
		Activity again = DeviceTest.open(dev, dev.getString(R.string.string_pir_setting), DoorbellScreenAlarmSet.class);
		assertEquals("08:30 - 18:45", DeviceTest.label(again, R.id.tv_alarm_time));
	}
}
