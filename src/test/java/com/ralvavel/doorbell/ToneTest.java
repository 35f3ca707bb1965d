/*
 * Walks from Home to About to the tone selection screen, then opens the warning event's tone list.
 * It moves the radio mark from the first tone to the second and confirms, then reopens both
 * screens to check that the choice was kept. radio shows a row's selection by asking Robolectric's
 * shadow which drawable resource the row's status image was created from. That value can then be
 * compared with btn_radio_on or btn_radio_off.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenAbout;
import com.ralvavel.doorbell.screen.DoorbellScreenSecTone;
import com.ralvavel.doorbell.screen.DoorbellScreenToneSelect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ring tone of an event is picked from the tone list and kept. */
@RunWith(RobolectricTestRunner.class)
public class ToneTest {
	static int radio(ListView list, int row) {
		ImageView status = (ImageView) list.getAdapter().getView(row, null, list).findViewById(R.id.img_ring_status);
		return shadowOf(status.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void picksTheWarningTone() {
		Activity home = App.start();
		Activity about = DeviceTest.open(home, home.getString(R.string.text_home_title_about), DoorbellScreenAbout.class);
		Activity tones = DeviceTest.open(about, about.getString(R.string.text_tone_select), DoorbellScreenToneSelect.class);
		// Before any pick, the warning tone's label shows the second default tone's name.
		assertEquals(tones.getString(R.string.text_tone_def2), DeviceTest.label(tones, R.id.tv_tone2));

		Activity pick = DeviceTest.open(tones, tones.getString(R.string.text_tone_warning), DoorbellScreenSecTone.class);
		ListView list = pick.findViewById(R.id.ring_lv);
		assertEquals(pick.getString(R.string.text_tone_def2), list.getAdapter().getItem(0));
		// Row 0 starts marked, and after the click on row 1 exactly one of the two rows must carry
		// the on drawable.
		assertEquals(R.drawable.btn_radio_on, radio(list, 0));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(R.drawable.btn_radio_on, radio(list, 1));
		assertEquals(R.drawable.btn_radio_off, radio(list, 0));
		App.click(pick, R.id.sure_btn);
		assertTrue(pick.isFinishing());

		DeviceTest.back(tones, about);
		// The tone screen is opened again, so the labels below come from a new screen rather than
		// the one that was showing during the pick.
		tones = DeviceTest.open(about, about.getString(R.string.text_tone_select), DoorbellScreenToneSelect.class);
		// Picking row 1 of the warning list turns its label into the follow-system text, while
		// tv_tone1 keeps the first default name.
		assertEquals(tones.getString(R.string.text_follow_system), DeviceTest.label(tones, R.id.tv_tone2));
		assertEquals(tones.getString(R.string.text_tone_def1), DeviceTest.label(tones, R.id.tv_tone1));
		pick = DeviceTest.open(tones, tones.getString(R.string.text_tone_warning), DoorbellScreenSecTone.class);
		assertEquals(R.drawable.btn_radio_on, radio(pick.findViewById(R.id.ring_lv), 1));
	}
}
