/*
 * Drives the launcher start twice and declines the terms each time, then starts once more through
 * App.start and accepts them. Each decline must finish with an "exit" intent and a stopped engine;
 * the last start must reach home with the service setting on and SIP registered.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellMain;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;
import com.ralvavel.doorbell.screen.DoorbellScreenSplash;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/**
 * The app starts from its launcher to the (empty) home screen, the terms offered until they are
 * accepted; also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startsToTheHomeScreen() {
		// the terms declined (Exit) are offered again at the next launch
		StandIns.start();
		Intent launch = App.app().getPackageManager().getLaunchIntentForPackage(App.app().getPackageName());
		// Two rounds show that a decline is not remembered: the terms dialog must be offered again
		// at launch 2.
		for (int i = 0; i < 2; i++) {
			Robolectric.buildActivity(DoorbellMain.class, launch).setup();
			App.next(DoorbellScreenSplash.class);
			assertTrue("terms offered at launch " + (i + 1), App.dialog() != null);
			assertTrue(App.waitFor(() -> DoorbellEigine.getInstance().isStarted(), 5000));
			// ly_item2 is the decline choice; its result is an activity start with the boolean
			// extra "exit" set.
			App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item2);
			assertTrue(shadowOf(App.app()).getNextStartedActivity().getBooleanExtra("exit", false));
			assertFalse(DoorbellEigine.getInstance().isStarted());
		}
		// App.start must get past the terms this time and return the home screen itself.
		Activity home = App.start();
		assertEquals(DoorbellScreenHome.class, home.getClass());
		assertTrue(DoorbellEigine.getInstance().isStarted());
		assertTrue(DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.USE_SERVICE, false));
		// Registration is given up to 5000 ms because it may finish after home has opened.
		assertTrue(App.waitFor(() -> DoorbellEigine.getInstance().getSipService().isRegistered(), 5000));
	}
}
