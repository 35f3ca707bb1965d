package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenDevice;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.SipStack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** The Device screen's firmware check and upgrade, restart and delete, over MQTT, SIP and HTTP. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	/** Home with the doorbells added (the screens it covered pause, as Android pauses them). */
	static Activity home(String... idPwdName) {
		Activity home = App.start();
		// the finished Splash stays alive here and its timer opens a second Home a second after the
		// service starts: drop that duplicate (and the permission request) before going on
		App.idle(1500);
		while (shadowOf(App.app()).getNextStartedActivity() != null) {
		}
		for (int i = 0; i < idPwdName.length; i += 3) {
			new Instrumentation().callActivityOnPause(home);
			home = App.addDoorbell(home, idPwdName[i], idPwdName[i + 1], idPwdName[i + 2]);
		}
		return home;
	}

	/** Opens the next screen from this one by its row text; this one pauses. */
	static <T extends Activity> T open(Activity from, String row, Class<T> screen) {
		App.click(from, row);
		new Instrumentation().callActivityOnPause(from);
		return App.next(screen);
	}

	static Activity device(Activity home) {
		return open(home, home.getString(R.string.text_home_title_device), DoorbellScreenDevice.class);
	}

	/** The screen under a closed one comes back to the front. */
	static void resume(Activity a) {
		new Instrumentation().callActivityOnResume(a);
		App.pump();
	}

	/** The user leaves this screen with its Back button and returns to the one under it. */
	static void back(Activity screen, Activity under) {
		App.click(screen, screen.getString(R.string.back));
		resume(under);
	}

	static void ok() {
		App.click(App.dialog().getWindow().getDecorView(), R.id.positiveButton);
	}

	static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean toastIs(String text) {
		return App.waitFor(() -> text.equals(App.toast()), 5000);
	}

	/** A dialog showing this text comes up. */
	static boolean shows(Activity a, int id) {
		return App.waitFor(() -> App.dialog() != null && App.text(App.dialog().getWindow().getDecorView()).contains(a.getString(id)), 5000);
	}

	@Test
	public void firmwareRestartAndDelete() {
		INgnConfigurationService config = DoorbellEigine.getInstance().getConfigurationService();
		Activity home = home(StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door",
				StandIns.SIP_DOORBELL_ID, StandIns.SIP_DOORBELL_PWD, "Back door");
		String me = config.getString(NgnConfigurationEntry.IDENTITY_IMPI, "");

		Activity dev = device(home);
		StandIns.doorbell().setFirmware("1.0.0", "1.1.0");
		App.click(dev, dev.getString(R.string.text_update_device));
		assertTrue(App.waitFor(() -> App.dialog() != null && App.text(App.dialog().getWindow().getDecorView()).contains("1.1.0"), 5000));
		assertEquals(View.VISIBLE, dev.findViewById(R.id.img_update).getVisibility());
		ok();
		assertTrue(toastIs(dev.getString(R.string.text_update_wait)));
		assertEquals("1.1.0", StandIns.doorbell().firmware());
		assertEquals(View.INVISIBLE, dev.findViewById(R.id.img_update).getVisibility());
		App.click(dev, dev.getString(R.string.text_update_device));
		assertTrue(shows(dev, R.string.text_alerady_newest_version));
		ok();

		App.click(dev, dev.getString(R.string.text_remote_reset));
		ok();
		assertTrue(toastIs(dev.getString(R.string.home_device_alerady_reset)));
		assertTrue(StandIns.doorbell().received().contains("rstdereq "));

		App.click(dev, dev.getString(R.string.text_delete_doorbell));
		ok();
		assertTrue(toastIs(dev.getString(R.string.delete_doorbell_success)));
		assertTrue(App.waitFor(dev::isFinishing, 5000));
		assertTrue(StandIns.doorbell().received().contains("deldbreq " + NgnConfigurationEntry.DEFAULT_DOMAIN));
		assertFalse(StandIns.cloud().phones(StandIns.DOORBELL_ID).contains(me));
		assertEquals("", config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[0], ""));
		assertEquals(1, NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);

		// a new Home shows the doorbell left
		home = App.next(DoorbellScreenHome.class);
		assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getAdapter().getCount());
		Activity back = device(home);
		App.click(back, back.getString(R.string.text_remote_reset));
		ok();
		assertTrue(toastIs(back.getString(R.string.home_device_alerady_reset)));
		App.idle(15500);
		assertEquals(back.getString(R.string.home_device_alerady_reset), App.toast());

		// the legacy doorbell is switched off: Home's next status request fails and marks it offline
		SipStack.removePeer(StandIns.SIP_DOORBELL_ID);
		back(back, home);
		assertTrue(App.waitFor(() -> !NgnConfigurationEntry.DEFAULT_DOORBELL_ONLINE[1], 5000));
		back = device(home);
		App.click(back, back.getString(R.string.text_delete_doorbell));
		ok();
		assertTrue(App.waitFor(back::isFinishing, 5000));
		assertFalse(StandIns.cloud().phones(StandIns.SIP_DOORBELL_ID).contains(me));
		assertEquals(-1, NgnConfigurationEntry.PHONE_SECLECT_DOORBELL);
	}
}
