/*
 * Walks the About screen in one Robolectric test, where each step depends on the state left by the
 * steps before it. First it checks that every About row starts the right screen. Then it toggles
 * do-not-disturb, clears stored files and switches logging off with five taps on the title. On the
 * server screen it switches region and waits for MQTT and SIP to reconnect, then checks that a
 * fresh service start reads the saved region back. Finally it picks a manual push type and sees it
 * fall back to automatic after a relaunch. The shared state is the engine's configuration service,
 * the static NgnConfigurationEntry fields and the "doorbell.server" system property.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenAboutSoftware;
import com.ralvavel.doorbell.screen.DoorbellScreenChangeOnliadPwd;
import com.ralvavel.doorbell.screen.DoorbellScreenFeedback;
import com.ralvavel.doorbell.screen.DoorbellScreenGuide;
import com.ralvavel.doorbell.screen.DoorbellScreenHistoryDetail;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;
import com.ralvavel.doorbell.screen.DoorbellScreenInstruction;
import com.ralvavel.doorbell.screen.DoorbellScreenNettest;
import com.ralvavel.doorbell.screen.DoorbellScreenPush;
import com.ralvavel.doorbell.screen.DoorbellScreenQuestion;
import com.ralvavel.doorbell.screen.DoorbellScreenServer;
import com.ralvavel.doorbell.screen.DoorbellScreenTabHistory;
import com.ralvavel.doorbell.screen.DoorbellScreenToneSelect;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.utils.utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import cn.lanvofen.doorbell.DoorbellConfig;
import standin.StandIns;

/** About, the server region (About → About software) and the push channel (from About). */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/**
	 * Each row pairs a string resource ID with the screen class that tapping the row with that
	 * text should start.
	 */
	private static final Object[][] ROWS = { { R.string.about_software, DoorbellScreenAboutSoftware.class },
			{ R.string.doorbell_question, DoorbellScreenQuestion.class }, { R.string.doorbell_instruction, DoorbellScreenInstruction.class },
			{ R.string.problem_feedback, DoorbellScreenFeedback.class }, { R.string.net_test, DoorbellScreenNettest.class },
			{ R.string.about_modify_account, DoorbellScreenChangeOnliadPwd.class }, { R.string.push_service, DoorbellScreenPush.class },
			{ R.string.text_tone_select, DoorbellScreenToneSelect.class }, { R.string.text_add_doorbell, DoorbellScreenGuide.class },
			{ R.string.text_home_title, DoorbellScreenHome.class }, { R.string.text_home_title_calllog, DoorbellScreenTabHistory.class },
			{ R.string.text_home_title_photoe, DoorbellScreenHistoryDetail.class } };

	/**
	 * Strings come from the app's resources, so the assertions follow the current locale.
	 */
	private static String s(int id) {
		return App.app().getString(id);
	}

	/**
	 * A missing view ID fails the test with a NullPointerException instead of returning false.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aboutRowsRegionAndPush() throws Exception {
		Activity about = AccountTest.about(AccountTest.start());
		INgnConfigurationService config = DoorbellEigine.getInstance().getConfigurationService();
		for (Object[] row : ROWS) {
			App.click(about, s((Integer) row[0]));
			// getNextStartedActivity takes the queued start off the queue, so each check sees only
			// the start caused by its own click. If a click starts nothing, the result is null and
			// getComponent throws.
			assertEquals(((Class<?>) row[1]).getName(), shadowOf(App.app()).getNextStartedActivity().getComponent().getClassName());
		}

		App.click(about, s(R.string.about_disturb));
		// The first tap switches the setting on, and the toast joins the row title with the
		// "already open" text.
		assertEquals(s(R.string.about_disturb) + s(R.string.text_aleardy_open), App.toast());
		for (int i = 0; i < 4; i++) {
			// The defaults passed are the opposite of the expected values, so an unwritten key
			// fails the check.
			assertTrue(config.getBoolean(NgnConfigurationEntry.DEFAULT_NO_DISTURB[i], false));
			assertFalse(config.getBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[i], true));
		}
		App.click(about, s(R.string.about_disturb));
		assertEquals(s(R.string.about_disturb) + s(R.string.text_aleardy_close), App.toast());
		// The second tap reverses all four slots. Only slot 3 is checked here.
		assertFalse(config.getBoolean(NgnConfigurationEntry.DEFAULT_NO_DISTURB[3], true));
		assertTrue(config.getBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[3], false));

		File picture = new File(DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR + File.separator + StandIns.DOORBELL_ID, "a.jpeg");
		// mkdirs returns false when the directory already exists, so this check also requires that
		// the earlier steps left no such folder behind.
		assertTrue(picture.getParentFile().mkdirs() && picture.createNewFile());
		App.click(about, s(R.string.about_clear_resource));
		AccountTest.ok();
		// Confirming the dialog removes the whole root directory, not just the picture file.
		assertFalse(new File(DoorbellConfig.ROOT_PATH).exists());

		assertTrue(utils.DEBUG); // a fresh install logs from the start (splash)
		// Logging starts on, so five taps on the title switch it off. The toast then reads "LOG"
		// followed by the "already closed" text.
		for (int i = 0; i < 5; i++) {
			App.click(about, s(R.string.text_home_title_about));
		}
		assertEquals("LOG" + s(R.string.text_aleardy_close), App.toast());
		assertFalse(config.getBoolean(NgnConfigurationEntry.PHONE_OPEN_LOG, true));

		App.click(about, s(R.string.about_software));
		Activity software = App.next(DoorbellScreenAboutSoftware.class);
		assertEquals("1.0", App.text(software.findViewById(R.id.version_name)));
		App.click(software, s(R.string.about_server));
		Activity server = App.next(DoorbellScreenServer.class);
		// Automatic selection shows the detected region in parentheses, American here.
		assertEquals(s(R.string.auto_server) + "(" + s(R.string.american_server) + ")", App.text(server.findViewById(R.id.tv_server1)));
		assertTrue(shown(server, R.id.icon_server1) && !shown(server, R.id.icon_server2));
		// The current client is kept so the wait below can tell when a new one has replaced it.
		MqttAndroidClient mqtt = NativeService.getMqttAndroidClientInstace();
		App.click(server, s(R.string.china_server));
		assertTrue(shown(server, R.id.icon_server2) && !shown(server, R.id.icon_server1));
		assertEquals("ch", NgnConfigurationEntry.DEVICE_IP_REGION);
		assertFalse(config.getBoolean(NgnConfigurationEntry.AUTO_SELECT_SERVER, true));
		// This waits up to 5000 ms for three things together: a different MQTT client, that client
		// connected, and SIP registered again.
		assertTrue(App.waitFor(() -> NativeService.getMqttAndroidClientInstace() != mqtt
				&& NativeService.getMqttAndroidClientInstace().isConnected()
				&& DoorbellEigine.getInstance().getSipService().isRegistered(), 5000));
		// a new process (static region reset, no test host) starts with the chosen region
		NgnConfigurationEntry.DEVICE_IP_REGION = "";
		// clearProperty returns the earlier value so it can be restored. Without clearing it,
		// regionHost would return the test host for every region, and the domain check could not
		// tell the regions apart.
		String host = System.clearProperty("doorbell.server");
		// Creating the service runs its start-up, which reads the saved region into the static
		// fields. Destroying it straight away limits the effect to that start-up.
		Robolectric.buildService(NativeService.class).create().destroy();
		// This requires the property to have been set when the test began. Otherwise host is null
		// and setProperty throws NullPointerException.
		System.setProperty("doorbell.server", host);
		assertEquals("ch", NgnConfigurationEntry.DEVICE_IP_REGION);
		// With the property cleared and region "ch", regionHost picks the China host.
		assertEquals("www.doorbell-cn.example", NgnConfigurationEntry.REGISTER_SERVER_DOMAIN);
		App.click(server, s(R.string.american_server));
		assertTrue(shown(server, R.id.icon_server3) && !shown(server, R.id.icon_server2));
		assertEquals("us", NgnConfigurationEntry.DEVICE_IP_REGION);
		// system_server1 is the automatic-selection row.
		App.click(server, R.id.system_server1);
		assertTrue(shown(server, R.id.icon_server1) && config.getBoolean(NgnConfigurationEntry.AUTO_SELECT_SERVER, false));
		assertEquals("us", NgnConfigurationEntry.DEVICE_IP_REGION); // the phone's country (en-US)

		App.click(about, s(R.string.push_service));
		Activity push = App.next(DoorbellScreenPush.class);
		assertEquals(s(R.string.auto_server), App.text(push.findViewById(R.id.tvpushtype)));
		App.click(push, s(R.string.push_type));
		// Item 5 in the dialog is stored as PUSH_TYPE 8, so the list position and the stored value
		// differ.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		assertEquals(s(R.string.push_type5), App.text(push.findViewById(R.id.tvpushtype)));
		assertEquals(s(R.string.push_type_change), App.toast());
		assertEquals(8, config.getInt(NgnConfigurationEntry.PUSH_TYPE, 0));
		assertFalse(config.getBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, true));
		// at the next start Home tries Google, finds no Play services here and goes back to automatic
		StandIns.cloud().addAccount(AccountTest.PHONE, "secret1");
		Activity onload = AccountTest.exitAndRelaunch(about);
		App.type(onload, R.id.text_load_name, AccountTest.PHONE);
		App.type(onload, R.id.text_load_pwd, "secret1");
		App.click(onload, R.id.btn_load);
		App.next(DoorbellScreenHome.class);
		// This is the fallback to automatic push that the comment above describes.
		assertTrue(config.getBoolean(NgnConfigurationEntry.PUSH_TYPE_AUTO, false));
		assertEquals(0, config.getInt(NgnConfigurationEntry.PUSH_TYPE, -1));
	}
}
