package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenAccessControl;
import com.ralvavel.doorbell.screen.DoorbellScreenChangePwd;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The doorbell's device password (MQTT and SIP doorbell) and its unlock password. */
@RunWith(RobolectricTestRunner.class)
public class ChangePwdTest {
	/**
	 * Fills old, new and repeated passwords, then taps btn_change_pwd; the caller checks the
	 * outcome.
	 */
	static void submit(Activity cp, String old, String pwd, String again) {
		App.idle(600); // the app drops a repeat of a reply (topic and payload) less than 0.5 s after it
		App.type(cp, R.id.edit_old_pwd, old);
		App.type(cp, R.id.edit_new_pwd, pwd);
		App.type(cp, R.id.edit_new_pwd2, again);
		App.click(cp, R.id.btn_change_pwd);
	}

	@Test
	public void changesDeviceAndUnlockPasswords() {
		INgnConfigurationService config = DoorbellEigine.getInstance().getConfigurationService();
		Activity home = DeviceTest.home(StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door",
				StandIns.SIP_DOORBELL_ID, StandIns.SIP_DOORBELL_PWD, "Back door");
		Activity dev = DeviceTest.device(home);
		Activity cp = DeviceTest.open(dev, dev.getString(R.string.text_change_pwd), DoorbellScreenChangePwd.class);
		// The mismatch is refused on the phone: nothing ending in "246803" may reach the doorbell,
		// as checked below.
		submit(cp, StandIns.DOORBELL_PWD, "246802", "246803");
		assertEquals(cp.getString(R.string.string_new_pwd_not_the_same), App.toast());
		// An old password of "111111" is refused with string_pwd_alerady_changed.
		submit(cp, "111111", "246802", "246802");
		assertTrue(DeviceTest.toastIs(cp.getString(R.string.string_pwd_alerady_changed)));
		// With the right old password, both the doorbell and DEFAULT_DOORBELL_PWD[0] must hold
		// "246802".
		submit(cp, StandIns.DOORBELL_PWD, "246802", "246802");
		assertTrue(DeviceTest.shows(cp, R.string.text_changepwd_success));
		assertEquals("246802", StandIns.doorbell().password());
		assertEquals("246802", config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[0], ""));
		assertFalse(StandIns.doorbell().received().stream().anyMatch(r -> r.endsWith("246803")));

		DeviceTest.back(cp, dev);
		DeviceTest.back(dev, home);
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
		dev = DeviceTest.device(home);
		cp = DeviceTest.open(dev, dev.getString(R.string.text_change_pwd), DoorbellScreenChangePwd.class);
		submit(cp, StandIns.SIP_DOORBELL_PWD, "135791", "135791");
		assertTrue(DeviceTest.shows(cp, R.string.text_changepwd_success));
		assertEquals("135791", StandIns.sipDoorbell().password());
		assertEquals("135791", config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_PWD[1], ""));

		DeviceTest.back(cp, dev);
		Activity ac = DeviceTest.open(dev, dev.getString(R.string.access_control_system), DoorbellScreenAccessControl.class);
		// The unlock password reuses DoorbellScreenChangePwd, titled change_unlock_pwd, and ends
		// with a setting-success toast instead of the success dialog.
		cp = DeviceTest.open(ac, ac.getString(R.string.unlock_pwd), DoorbellScreenChangePwd.class);
		assertEquals(cp.getString(R.string.change_unlock_pwd), DeviceTest.label(cp, R.id.screen_home_texttitle1));
		submit(cp, "112233", "445566", "445566");
		assertTrue(DeviceTest.toastIs(cp.getString(R.string.string_setting_success)));
		// The new value must be the doorbell's "unpwd" setting and DOORBELL_UNLOCK_PWD[1].
		assertEquals("445566", StandIns.sipDoorbell().setting("unpwd"));
		assertEquals("445566", config.getString(NgnConfigurationEntry.DOORBELL_UNLOCK_PWD[1], ""));
	}
}
