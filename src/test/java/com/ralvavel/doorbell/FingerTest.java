/*
 * Walks the fingerprint screen from access control, starting with Carol enrolled as id 7. It adds
 * Alice, then tries three bad names that must send nothing, then deletes Carol, switches room 101
 * off, turns the screen-wide switch off and deletes all. Finally it re-enrols Carol and opens the
 * same screen from Device with the static room and fingerprint lists cleared, to show they are
 * loaded again from the doorbell.
 */
package com.ralvavel.doorbell;

import static com.ralvavel.doorbell.AccessControlTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenDevice;
import com.ralvavel.doorbell.screen.DoorbellScreenFinger;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Fingerprints, from Home → access control → Fingerprint unlock, and from Device's row. */
@RunWith(RobolectricTestRunner.class)
public class FingerTest {
	@Test
	public void listsAddsSwitchesAndDeletesFingerprints() {
		Activity control = accessControl();
		// The enrolment carries id 7, name Carol and account adm, separated by '#'.
		enrolOnDoorbell("setfp:7#Carol#adm");
		Activity finger = open(control, "Fingerprint unlock", DoorbellScreenFinger.class);
		assertEquals("101 / Carol", rows(finger));

		expectToast(SUCCESS, () -> {
			App.click(finger, "Add fingerprint");
			enter("Alice");
		});
		assertEquals("101 / Carol / Alice", rows(finger));
		assertTrue(received().contains("setfpreq 1#Alice#adm"));
		// Request count so far; it must be unchanged after the loop, so every bad name is refused
		// before any request is sent.
		int sent = received().size();
		// Each pair is a name and a piece of the error text it must produce: a duplicate name, a
		// '#' that is used as the field separator in these requests, and 11 characters against a
		// limit of 10.
		for (String[] bad : new String[][] { { "Alice", "already exists" }, { "a#b", "special characters" },
				{ "Elevenchars", "1 to 10 characters" } }) {
			App.click(finger, "Add fingerprint");
			enter(bad[0]);
			assertTrue(App.text(App.dialog().getWindow().getDecorView()).contains(bad[1]));
			// Dismisses the error dialog so the next attempt starts from the list.
			press(R.id.positiveButton);
		}
		assertEquals(sent, received().size());

		expectToast(SUCCESS, () -> {
			row(finger, 1).findViewById(R.id.img_del).performClick();
			press(R.id.positiveButton);
		});
		assertEquals("101 / Alice", rows(finger));
		// Deleting row 1 removes Carol, and the request carries her id 7 from the enrolment.
		assertTrue(received().contains("delfp1req 7#adm"));

		expectToast(SUCCESS, () -> row(finger, 0).findViewById(R.id.img_switch).performClick());
		assertEquals(R.drawable.images_off, icon(row(finger, 0), R.id.img_switch));
		assertTrue(received().contains("swrmkyreq 101#101111"));

		expectToast(SUCCESS, () -> App.click(finger, "Fingerprint unlock switch"));
		assertFalse(checked(finger, R.id.slp_fingerprint));
		assertEquals("10111", StandIns.doorbell().setting("lkmd"));

		expectToast(SUCCESS, () -> {
			App.click(finger, "Delete all fingerprints");
			press(R.id.positiveButton);
		});
		assertEquals("101", rows(finger));
		assertEquals("", cloud("fingerinfo.jsp", "adm"));

		// from Device's row in a new process (no room lists loaded): the doorbell's rooms and fingerprints
		enrolOnDoorbell("setfp:7#Carol#adm");
		// With these static lists null, the screen opened from Device cannot reuse what was loaded
		// above and must fetch rooms and fingerprints again for Carol to appear.
		NgnConfigurationEntry.sRoom = null;
		NgnConfigurationEntry.sFingerid = null;
		NgnConfigurationEntry.sFingername = null;
		NgnConfigurationEntry.sFingerroom = null;
		Activity device = open(home, home.getString(R.string.text_home_title_device), DoorbellScreenDevice.class);
		assertEquals("101 / Carol", rows(open(device, device.getString(R.string.finger_switch), DoorbellScreenFinger.class)));
	}
}
