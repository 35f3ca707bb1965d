/*
 * Checks a bound doorbell's phone list from both roles. As administrator of the first doorbell, a
 * tap on this phone is refused, while a tap on another phone followed by confirmation removes it
 * from the list and from the cloud. As a plain user of the second doorbell, a removal tap is
 * refused and the cloud keeps both phones.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenPhoneManager;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The phones bound to a doorbell; the administrator removes another phone, a user may not. */
@RunWith(RobolectricTestRunner.class)
public class PhoneManagerTest {
	/**
	 * A second phone id, bound in the cloud next to this phone so that each list has an entry
	 * besides this one.
	 */
	static final String OTHER = "201899990001";

	/**
	 * The list loads asynchronously; once OTHER appears, the cloud's phones have arrived.
	 */
	static Activity phones(Activity dev) {
		Activity pm = DeviceTest.open(dev, dev.getString(R.string.phone_manager), DoorbellScreenPhoneManager.class);
		assertTrue(App.waitFor(() -> App.text(pm).contains("ID:" + OTHER), 5000));
		return pm;
	}

	@Test
	public void adminRemovesAPhoneUserMayNot() {
		StandIns.start();
		StandIns.cloud().bind(StandIns.SIP_DOORBELL_ID, OTHER); // the legacy doorbell's first phone is another one
		Activity home = DeviceTest.home(StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door",
				StandIns.SIP_DOORBELL_ID, StandIns.SIP_DOORBELL_PWD, "Back door");
		String me = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, "");
		StandIns.cloud().bind(StandIns.DOORBELL_ID, OTHER);

		Activity dev = DeviceTest.device(home);
		Activity pm = phones(dev);
		assertTrue(App.text(pm).contains("ID:" + me + "(" + pm.getString(R.string.me) + ")"));
		// ly_phone1 is this phone, marked with the me label; an administrator cannot delete it.
		App.click(pm, R.id.ly_phone1);
		assertEquals(pm.getString(R.string.admin_delete_not), App.toast());
		App.click(pm, R.id.ly_phone2);
		DeviceTest.ok();
		assertTrue(DeviceTest.toastIs(pm.getString(R.string.delete_doorbell_success)));
		assertTrue(App.waitFor(() -> !App.text(pm).contains(OTHER), 5000));
		assertFalse(StandIns.cloud().phones(StandIns.DOORBELL_ID).contains(OTHER));

		DeviceTest.back(pm, dev);
		DeviceTest.back(dev, home);
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
		Activity user = phones(DeviceTest.device(home));
		// Role 2 in slot 1 is the plain-user role on the second doorbell, where a removal tap only
		// shows a tip.
		assertEquals(2, DoorbellEigine.getInstance().getConfigurationService().getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[1], 0));
		App.click(user, R.id.ly_phone2);
		assertEquals(user.getString(R.string.delete_user_tip1), App.toast());
		// Both phones, this one and OTHER, stay bound.
		assertEquals(2, StandIns.cloud().phones(StandIns.SIP_DOORBELL_ID).size());
	}
}
