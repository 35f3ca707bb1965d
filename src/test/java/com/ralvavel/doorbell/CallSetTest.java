package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenCallSet;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Call settings: the video size goes to the doorbell, call time and wait time stay on the phone. */
@RunWith(RobolectricTestRunner.class)
public class CallSetTest {
	/**
	 * Opens the call time dialog, types the value into editText and confirms with dlg_ok.
	 */
	static void callTime(Activity set, String typed) {
		App.click(set, set.getString(R.string.string_call_time));
		Dialog d = App.dialog();
		((TextView) d.findViewById(R.id.editText)).setText(typed);
		App.click(d.getWindow().getDecorView(), R.id.dlg_ok);
	}

	@Test
	public void videoSizeCallTimeAndWaitTime() {
		INgnConfigurationService config = DoorbellEigine.getInstance().getConfigurationService();
		Activity home = DeviceTest.home(StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		Activity dev = DeviceTest.device(home);
		Activity set = DeviceTest.open(dev, dev.getString(R.string.text_call_set), DoorbellScreenCallSet.class);

		App.click(set, set.getString(R.string.string_video_quality));
		// ly_item3 picks 720p, which the doorbell stores as "2".
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item3);
		assertTrue(DeviceTest.toastIs(set.getString(R.string.string_setting_success)));
		assertEquals(set.getString(R.string.string_video_720p), DeviceTest.label(set, R.id.tv_call_video));
		assertEquals("2", StandIns.doorbell().setting("video"));

		// 301 is refused with string_call_time_prompt, and the label keeps the default of 60 s.
		callTime(set, "301");
		assertEquals(set.getString(R.string.string_call_time_prompt), App.toast());
		assertEquals("60" + set.getString(R.string.string_second), DeviceTest.label(set, R.id.tv_call_timer));
		callTime(set, "120");
		assertEquals("120" + set.getString(R.string.string_second), DeviceTest.label(set, R.id.tv_call_timer));
		// The accepted 120 is stored under DEFAULT_CALL_TIME[0], whose fallback is 60.
		assertEquals(120, config.getInt(NgnConfigurationEntry.DEFAULT_CALL_TIME[0], 60));

		App.click(set, set.getString(R.string.ring_wait_time));
		// The fourth choice, ly_item4, is shown as ring_wait_time4 but stored as 3.
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item4);
		assertEquals(set.getString(R.string.ring_wait_time4), DeviceTest.label(set, R.id.tv_ringtime));
		assertEquals(3, config.getInt(NgnConfigurationEntry.DEFAULT_CALL_WAITTIME[0], 1));
	}
}
