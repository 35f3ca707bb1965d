/*
 * Tests the separate add screen, which takes an ID and password: its LAN search fills both fields
 * from the picked doorbell, and its add button binds. A wrong password must give the failure
 * dialog before the right one gives success. After that, the test checks the saved slot, the
 * default name and the cloud's list of phones.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenAddDoorbell;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The add screen with ID and password fills them from its LAN list and binds by the SIP "binding" MESSAGE. */
@RunWith(RobolectricTestRunner.class)
public class AddDoorbellScreenTest {
	@Test
	public void picksFromTheLanListAndBinds() {
		// The app is started only so its engine and configuration exist; the add screen is then
		// built directly.
		AddByLanSearchTest.start();
		// The phone is put on Wi-Fi first, because the LAN search works only then.
		AddByLanSearchTest.wifi();
		Activity add = Robolectric.buildActivity(DoorbellScreenAddDoorbell.class).setup().get();
		App.click(add, add.getString(R.string.string_search));
		// The list shows two doorbells; picking the MQTT one puts its password into the password
		// field.
		assertEquals(2, AddByLanSearchTest.pick(StandIns.DOORBELL_ID).size());
		assertEquals(StandIns.DOORBELL_PWD, ((TextView) add.findViewById(R.id.edit_doorbell_pwd)).getText().toString());

		App.type(add, R.id.edit_doorbell_pwd, "000000");
		App.click(add, R.id.btn_add_doorbell);
		assertTrue(AddByLanSearchTest.result().contains(add.getString(R.string.binding_fail)));
		App.type(add, R.id.edit_doorbell_pwd, StandIns.DOORBELL_PWD);
		App.click(add, R.id.btn_add_doorbell);
		assertTrue(AddByLanSearchTest.result().contains(add.getString(R.string.binding_success)));
		INgnConfigurationService config = DoorbellEigine.getInstance().getConfigurationService();
		assertEquals(StandIns.DOORBELL_ID, config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[0], ""));
		// The default name is the newname string followed by "1" with no space.
		assertEquals(add.getString(R.string.text_doorbell_newname) + "1", config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_NAME[0], ""));
		// After binding, the cloud lists this phone's identity among the doorbell's phones.
		assertTrue(StandIns.cloud().phones(StandIns.DOORBELL_ID).contains(config.getString(NgnConfigurationEntry.IDENTITY_IMPI, "")));
	}
}
