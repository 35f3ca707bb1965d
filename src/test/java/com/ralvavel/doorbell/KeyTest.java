/*
 * Opens keypad unlock from access control and toggles it for room 101 and for the whole doorbell.
 * Each toggle is checked in the row icon or switch, the cloud's room record and the doorbell's
 * lkmd setting.
 */
package com.ralvavel.doorbell;

import static com.ralvavel.doorbell.AccessControlTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Keypad unlock, from Home → access control → Keypad unlock. */
@RunWith(RobolectricTestRunner.class)
public class KeyTest {
	@Test
	public void switchesKeypadUnlockPerRoomAndForTheDoorbell() {
		Activity key = open(accessControl(), "Keypad unlock", DoorbellScreenKey.class);
		assertTrue(rows(key).startsWith("101"));
		// On this screen the row's on/off icon sits in the view with id img_del, and tapping the
		// row itself toggles it, which sets the room record's suffix to :111101.
		assertEquals(R.drawable.images_on, icon(row(key, 0), R.id.img_del));
		expectToast(SUCCESS, () -> tapRow(key, 0));
		assertEquals(R.drawable.images_off, icon(row(key, 0), R.id.img_del));
		assertTrue(cloud("roominfo.jsp", "adm").endsWith(":111101"));

		expectToast(SUCCESS, () -> App.click(key, "Password unlock switch"));
		assertFalse(checked(key, R.id.slp_fingerprint));
		assertEquals("11110", StandIns.doorbell().setting("lkmd"));
	}
}
