/*
 * Drives the home screen's first menu item through its confirmation dialog and checks the shutdown
 * that follows. The engine stops and SIP unregisters, NativeService is stopped, and a clear-top
 * intent to DoorbellMain is started, which the test delivers by hand so that the main screen
 * finishes.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exit dialog of the home screen stops the engine and closes the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	@Test
	public void exitStopsTheEngineAndClosesTheScreens() {
		Activity home = App.start();
		// Taken before exiting, because the close intent must reach this same instance after the
		// engine has stopped.
		Activity main = DoorbellEigine.getInstance().getMainActivity();
		shadowOf(home).clickMenuItem(0);
		AlertDialog ask = (AlertDialog) App.dialog();
		// Checks that the dialog asks the exit question before it is confirmed, so a different
		// first menu item fails here rather than later.
		assertTrue(App.text(ask.getWindow().getDecorView()).contains(home.getString(R.string.text_exit_ask)));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending work so that the shutdown started by the click has finished before the
		// checks below.
		App.pump();
		assertFalse(DoorbellEigine.getInstance().isStarted());
		assertFalse(DoorbellEigine.getInstance().getSipService().isRegistered());
		assertEquals(NativeService.class.getName(), shadowOf(App.app()).getNextStoppedService().getComponent().getClassName());
		Intent close = shadowOf(App.app()).getNextStartedActivity();
		assertEquals(DoorbellMain.class.getName(), close.getComponent().getClassName());
		assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Robolectric only records started activities, so onNewIntent is called directly on the
		// saved main screen.
		new Instrumentation().callActivityOnNewIntent(main, close);
		assertTrue(main.isFinishing());
	}
}
