package com.ralvavel.doorbell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellMain;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;
import com.ralvavel.doorbell.screen.DoorbellScreenSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/**
 * The start with the permissions granted before the terms are accepted, so no permission result
 * follows the acceptance (a class of its own: the engine and its settings outlive a test method).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartGrantedTest {
	@Test
	public void opensHomeWhenTheTermsAreAcceptedAfterTheEngineStarted() {
		StandIns.start();
		shadowOf(App.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.REQUEST_INSTALL_PACKAGES);
		Robolectric.buildActivity(DoorbellMain.class, App.app().getPackageManager().getLaunchIntentForPackage(App.app().getPackageName())).setup();
		App.next(DoorbellScreenSplash.class);
		assertTrue(App.waitFor(() -> DoorbellEigine.getInstance().isStarted(), 5000));
		App.idle(1200); // the engine's start event came before the terms were accepted
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item1);
		assertTrue(App.next(DoorbellScreenHome.class) != null);
	}
}
