/*
 * Goes from Home through access control to the card screen, using AccessControlTest's helpers. It
 * adds, deletes and switches cards, turns card unlocking off, and deletes all cards. Each step
 * must show a SUCCESS toast. It is checked by the " / "-joined rows, by the commands the doorbell
 * received, by a doorbell setting, or by the cloud's cardinfo.jsp answer.
 */
package com.ralvavel.doorbell;

import static com.ralvavel.doorbell.AccessControlTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Cards, from Home → access control → Card unlock. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {
	@Test
	public void listsAddsSwitchesAndDeletesCards() {
		Activity control = accessControl();
		// Carol is enrolled on the doorbell before the screen opens, so the first listing already
		// shows her after "101".
		enrolOnDoorbell("setcard: #Carol#adm");
		Activity card = open(control, "Card unlock", DoorbellScreenCard.class);
		assertEquals("101 / Carol", rows(card));

		expectToast(SUCCESS, () -> {
			App.click(card, "Add card");
			enter("Alice");
		});
		assertEquals("101 / Carol / Alice", rows(card));
		assertTrue(received().contains("setcardreq  #Alice#adm"));

		expectToast(SUCCESS, () -> {
			row(card, 1).findViewById(R.id.img_del).performClick();
			press(R.id.positiveButton);
		});
		assertEquals("101 / Alice", rows(card));
		assertTrue(received().contains("delcard1req Carol#adm"));

		// Switching row 0 must show images_off and send "swrmkyreq 101#110111".
		expectToast(SUCCESS, () -> row(card, 0).findViewById(R.id.img_switch).performClick());
		assertEquals(R.drawable.images_off, icon(row(card, 0), R.id.img_switch));
		assertTrue(received().contains("swrmkyreq 101#110111"));

		// The slider's parent takes the tap; afterwards slp_card must be unchecked and the
		// doorbell's "lkmd" must read "11011".
		expectToast(SUCCESS, () -> ((View) card.findViewById(R.id.slp_card).getParent()).performClick());
		assertFalse(checked(card, R.id.slp_card));
		assertEquals("11011", StandIns.doorbell().setting("lkmd"));

		expectToast(SUCCESS, () -> {
			App.click(card, "Delete all cards");
			press(R.id.positiveButton);
		});
		assertEquals("101", rows(card));
		// Deleting all cards leaves only "101" in the rows and an empty cardinfo.jsp answer for
		// "adm".
		assertEquals("", cloud("cardinfo.jsp", "adm"));
	}
}
