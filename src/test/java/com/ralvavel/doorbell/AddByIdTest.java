/*
 * Tests adding a doorbell by typing its ID and password on the Guide's "add by ID" page, for both
 * the doorbell that replies over MQTT and the one that replies by SIP MESSAGE. The local add
 * helper types, submits and returns the text of the result dialog, so each call checks one
 * outcome: timeout, wrong password, success. The test then reads the saved slots and the requests
 * each doorbell received. Its last part shows that a reply from a different doorbell does not
 * change the slot of the doorbell a Guide was retrying.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.NgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Add by doorbell ID (a Guide acts on its own doorbell's reply only); remotemqtt.jsp picks MQTT bindreq ("localmqtt@model") or the SIP "binding" MESSAGE ("local"). */
@RunWith(RobolectricTestRunner.class)
public class AddByIdTest {
	/**
	 * Returns the text of the first non-spinner dialog after the tap, which
	 * AddByLanSearchTest.result waits up to 20 s for and dismisses, so the next call starts with
	 * no dialog showing.
	 */
	private static String add(Activity guide, String id, String pwd) {
		App.idle(600); // the app drops a repeat of the last reply (topic and payload) within 500 ms
		App.type(guide, R.id.edit_doorbell_id, id);
		App.type(guide, R.id.edit_doorbell_pwd, pwd);
		App.click(guide, R.id.btn_add_doorbell);
		return AddByLanSearchTest.result();
	}

	@Test
	public void addsByIdOverMqttAndSip() {
		Activity guide = AddByLanSearchTest.guide(AddByLanSearchTest.start(), R.id.page_two_ly3);
		// An ID no doorbell answers for ends in the timeout message rather than a binding failure.
		assertTrue(add(guide, "201899999999", "123456").contains(guide.getString(R.string.text_add_doorbell_timeout_fail)));
		assertTrue(add(guide, StandIns.DOORBELL_ID, "000000").contains(guide.getString(R.string.binding_fail)));
		assertTrue(add(guide, StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD).contains(guide.getString(R.string.binding_success)));
		// A second tap on the add button after success leaves the Guide for the home screen.
		App.click(guide, R.id.btn_add_doorbell);
		Activity home = App.addDoorbell(App.next(DoorbellScreenHome.class), StandIns.SIP_DOORBELL_ID, StandIns.SIP_DOORBELL_PWD, "Gate");
		assertEquals(DoorbellScreenHome.class, home.getClass());

		INgnConfigurationService config = DoorbellEigine.getInstance().getConfigurationService();
		String me = config.getString(NgnConfigurationEntry.IDENTITY_IMPI, "");
		// The wrong-password attempt above reached the MQTT doorbell as a bindreq carrying the
		// typed "000000" joined to the default domain.
		assertTrue(StandIns.doorbell().received().contains("bindreq 000000_" + NgnConfigurationEntry.DEFAULT_DOMAIN));
		assertTrue(StandIns.sipDoorbell().received().contains("binding " + me + ":" + StandIns.SIP_DOORBELL_PWD));
		// Slot 0 holds the first doorbell bound with the MQTT flag set, and slot 1 holds the one
		// added through App.addDoorbell under the name "Gate".
		assertEquals(StandIns.DOORBELL_ID, config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[0], ""));
		assertTrue(config.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[0], false));
		assertEquals(StandIns.SIP_DOORBELL_ID, config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[1], ""));
		assertEquals("Gate", config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[1], ""));

		// a Guide left open after a failed retry of Gate takes no other doorbell's reply for Gate's
		Activity stale = AddByLanSearchTest.guide(home, R.id.page_two_ly3);
		assertTrue(add(stale, StandIns.SIP_DOORBELL_ID, "000000").contains(stale.getString(R.string.binding_fail)));
		((NgnSipService) DoorbellEigine.getInstance().getSipService()).onMessageReceived("sip:201800000099@" + StandIns.HOST,
				"bindrsp:1:201800000099:VD-S20");
		// Gives the app time to handle that message before the slot is read.
		App.idle(500);
		// Gate's saved password is still the right one, so the stray reply was not applied to slot
		// 1 as a bind of the retried doorbell.
		assertEquals(StandIns.SIP_DOORBELL_PWD, config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[1], ""));
	}
}
