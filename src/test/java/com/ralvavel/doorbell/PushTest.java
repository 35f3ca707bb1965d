/*
 * Follows push handling from registration to what a tapped push opens. Adding a doorbell sends the
 * Getui client id, the package with its push-type suffix and the bell name to the cloud. Tapped
 * Getui and Xiaomi notifications relaunch DoorbellMain, the splash and Home, which then opens the
 * matching picture folder. A failed Xiaomi registration leaves the push type alone, an arriving
 * push restores SIP registration, and the engine's own notifications route by their action. The
 * helpers read started intents from the shadow application's queue, so each step builds the screen
 * the previous one started.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calvetro.call.R;
import com.igexin.sdk.message.GTNotificationMessage;
import com.ralvavel.doorbell.screen.DoorbellMain;
import com.ralvavel.doorbell.screen.DoorbellScreenAbout;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;
import com.ralvavel.doorbell.screen.DoorbellScreenSplash;
import com.ralvavel.doorbell.screen.DoorbellScreenTabHistory;
import com.ralvavel.doorbell.screen.XiaomiReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

import cn.lanvofen.doorbell.DocumentActivity;
import cn.lanvofen.doorbell.DoorbellConfig;
import standin.StandIns;

/** Push registration with the vendor the phone gets (Getui, then Google), bell names, and opening what a push shows. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The message is filled through reflection on its declared title and content fields.
	 */
	private static GTNotificationMessage getui(String title, String content) throws Exception {
		GTNotificationMessage m = new GTNotificationMessage();
		for (String[] f : new String[][] { { "title", title }, { "content", content } }) {
			Field field = GTNotificationMessage.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			field.set(m, f[1]);
		}
		return m;
	}

	/** The next screen the app opens (not created), past permission requests and, with skipSplash, the splash. */
	private static Intent opened(boolean skipSplash) {
		Intent[] i = new Intent[1];
		// Keeps taking intents off the started-activity queue for up to five seconds until one has
		// a component and, with skipSplash, is not the splash.
		App.waitFor(() -> (i[0] = shadowOf(App.app()).getNextStartedActivity()) != null && i[0].getComponent() != null
				&& !(skipSplash && i[0].getComponent().getClassName().equals(DoorbellScreenSplash.class.getName())), 5000);
		return i[0];
	}

	private static <T extends Activity> T create(Class<T> cls) {
		return Robolectric.buildActivity(cls, opened(false)).setup().get();
	}

	/** A tap on the latest notification of the app: the screen DoorbellMain routes it to. */
	private static Intent tapLatestNotification() throws Exception {
		NotificationManager nm = (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// cancelAll empties the list, so the next call's get(0) reads the notification posted
		// after it.
		nm.cancelAll();
		// Sending the content intent starts DoorbellMain; building it lets it route on to the
		// screen returned below.
		n.contentIntent.send();
		create(DoorbellMain.class);
		return opened(true);
	}

	private static void assertOpened(Intent shown, Class<?> screen, String flag) {
		assertEquals(screen.getName(), shown.getComponent().getClassName());
		assertEquals(flag, shown.getStringExtra("flag"));
	}

	@Test
	public void registersPushAndOpensWhatAPushShows() throws Exception {
		Activity home = App.addDoorbell(HomeTest.leave(App.start()), StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		INgnConfigurationService conf = DoorbellEigine.getInstance().getConfigurationService();
		String phone = conf.getString(NgnConfigurationEntry.IDENTITY_IMPI, "");
		// The Getui client id is read from the pushstub preferences and must reach the cloud as
		// this phone's token.
		String cid = App.app().getSharedPreferences("pushstub", 0).getString("getui", null);
		assertTrue(App.waitFor(() -> cid.equals(StandIns.cloud().pushToken(phone)), 5000));
		// The @6 suffix matches the PUSH_TYPE value 6 checked further down; a Google registration
		// gives @8.
		assertEquals(App.app().getPackageName() + "@6", StandIns.cloud().pushPackage(phone));
		assertTrue(App.waitFor(() -> "Front door".equals(StandIns.cloud().bellName(phone, StandIns.DOORBELL_ID)), 5000));

		// a Getui notification tapped: the app opens the doorbell's pictures, or its recordings for a video
		String[][] pushes = { { "visitor.jpeg", DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR }, { "bell pressed", DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR } };
		for (String[] push : pushes) {
			// Leaving Home first means the tap has to relaunch DoorbellMain, then the splash, then
			// Home, which opens DocumentActivity.
			HomeTest.leave(home);
			new DemoIntentService().onNotificationMessageClicked(App.app(), getui("Front door", push[0]));
			create(DoorbellMain.class);
			create(DoorbellScreenSplash.class);
			home = create(DoorbellScreenHome.class);
			assertOpened(opened(false), DocumentActivity.class, push[1] + File.separator + StandIns.DOORBELL_ID);
		}
		// a Xiaomi notification tapped: its texts name the doorbell and the picture
		HomeTest.leave(home);
		// For Xiaomi the title names the doorbell and the description names the picture, giving
		// the same folder as the first Getui push.
		new XiaomiReceiver().onNotificationMessageClicked(App.app(), new MiPushMessage("Front door", "visitor.jpeg", ""));
		create(DoorbellMain.class);
		create(DoorbellScreenSplash.class);
		home = create(DoorbellScreenHome.class);
		assertOpened(opened(false), DocumentActivity.class, pushes[0][1] + File.separator + StandIns.DOORBELL_ID);
		// a failed Xiaomi registration sends nothing to the cloud
		new XiaomiReceiver().onReceiveRegisterResult(App.app(), new MiPushCommandMessage("register", null, 70000001));
		// After a second of idle, the package suffix and push type are still 6 and the push icon
		// stays hidden.
		App.idle(1000);
		assertEquals(App.app().getPackageName() + "@6", StandIns.cloud().pushPackage(phone));
		assertEquals(View.GONE, home.findViewById(R.id.push_icon).getVisibility());
		assertEquals(6, conf.getInt(NgnConfigurationEntry.PUSH_TYPE, 0));

		// a push that arrives while SIP is down brings the registration back
		DoorbellEigine.getInstance().getSipService().unRegister();
		assertTrue(App.waitFor(() -> !DoorbellEigine.getInstance().getSipService().isRegistered(), 5000));
		// A Getui arrival, not a tap, is enough to bring SIP registration back.
		new DemoIntentService().onNotificationMessageArrived(App.app(), getui("Front door", "visitor.jpeg"));
		assertTrue(App.waitFor(() -> DoorbellEigine.getInstance().getSipService().isRegistered(), 5000));

		// the engine's own notifications: DoorbellMain routes "action" 3, 4 and 5
		DoorbellEigine engine = (DoorbellEigine) DoorbellEigine.getInstance();
		// Each engine notification is tapped right after it is posted: video carries its path as
		// flag, version its version string, and security opens history with no flag.
		engine.showAppNotifVideo(R.drawable.visitor_record, "Motion video", "/x/VisitRecord:rec1", "Download?");
		assertOpened(tapLatestNotification(), DocumentActivity.class, "/x/VisitRecord:rec1");
		engine.showAppNotifVersion(R.drawable.visitor_record, "Update", "New version", "2.0");
		assertOpened(tapLatestNotification(), DoorbellScreenAbout.class, "2.0");
		engine.showAppNotifSecurity(3, R.drawable.visitor_record, "Alarm", "Tamper");
		assertOpened(tapLatestNotification(), DoorbellScreenTabHistory.class, null);

		// a phone with Play services: the automatic choice is Google, its token reaches the cloud
		shadowOf(App.app().getPackageManager()).addPackage("com.google.android.gms");
		// Clearing pushRegister lets a new Home register again, now choosing Google because the
		// Play services package is installed.
		NgnConfigurationEntry.pushRegister = false;
		Robolectric.buildActivity(DoorbellScreenHome.class).setup();
		assertTrue(App.waitFor(() -> (App.app().getPackageName() + "@8").equals(StandIns.cloud().pushPackage(phone)), 5000));
	}
}
