/*
 * Feeds a pirvideo MESSAGE for the doorbell straight into the SIP service and checks both of its
 * effects. The idle screen opens with the turn-screen-on flag, takes a wake lock once, and has
 * released it and is finishing by the time it is checked. A notification titled for the visitor
 * video opens DoorbellMain with action 3 and a flag made of the press-doorbell folder and the
 * whole message body.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellMain;
import com.ralvavel.doorbell.screen.DoorbellScreenIdle;

import org.fenvavia.ngn.services.NgnSipService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import cn.lanvofen.doorbell.DoorbellConfig;
import standin.StandIns;

/** A doorbell's "pirvideo" MESSAGE wakes the screen (DoorbellScreenIdle) and posts a notification. */
@RunWith(RobolectricTestRunner.class)
public class ScreenWakeTest {
	@Test
	public void visitorVideoWakesTheScreen() {
		AccountTest.start();
		// The body names the doorbell, then the recording's day and file, separated by colons.
		String body = "pirvideo:" + StandIns.DOORBELL_ID + ":2024_05_01:12_00_00.mp4";
		// the SIP engine hands an incoming MESSAGE to the SIP service
		((NgnSipService) DoorbellEigine.getInstance().getSipService()).onMessageReceived("sip:" + StandIns.DOORBELL_ID + "@127.0.0.1", body);
		Activity idle = App.next(DoorbellScreenIdle.class);
		assertNotEquals(0, idle.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
		assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld() && idle.isFinishing());

		String title = App.app().getString(R.string.title_pirvideo);
		// The notification is selected by its title rather than by position in the list.
		Notification n = shadowOf((NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
				.stream().filter(x -> title.equals(x.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DoorbellMain.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("action", 0));
		// The flag keeps the complete body after the folder and a colon, so the recording's name
		// reaches DoorbellMain unchanged.
		assertEquals(DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR + ":" + body, open.getStringExtra("flag"));
	}
}
