package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralvavel.doorbell.screen.DoorbellScreenHome;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts from its launcher to the (empty) home screen; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startsToTheHomeScreen() {
		Activity home = App.start();
		assertEquals(DoorbellScreenHome.class, home.getClass());
		assertTrue(DoorbellEigine.getInstance().isStarted());
		assertTrue(DoorbellEigine.getInstance().getConfigurationService().getBoolean(NgnConfigurationEntry.USE_SERVICE, false));
		assertTrue(App.waitFor(() -> DoorbellEigine.getInstance().getSipService().isRegistered(), 5000));
	}
}
