package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenAccessControl;
import com.ralvavel.doorbell.screen.DoorbellScreenBranch;
import com.ralvavel.doorbell.screen.DoorbellScreenMonitor;
import com.ralvavel.doorbell.screen.DoorbellScreenUnlockSet;
import com.ralvavel.doorbell.screen.SlipButton;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;

import standin.StandIns;

/** Access control; its helpers open the other access-control screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {
	static final String SUCCESS = "Setting successful";

	/** The Home that accessControl() reached. */
	static Activity home;

	/** Starts the app, adds the MQTT doorbell, creates room 101 and opens Home → access control. */
	static Activity accessControl() {
		home = App.addDoorbell(App.start(), StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		Activity branch = open(home, R.id.img_home_extension, DoorbellScreenBranch.class);
		expectToast("Room created", () -> {
			App.click(branch, "Create room");
			enter("101");
		});
		return open(home, R.id.img_home_unlock, DoorbellScreenAccessControl.class);
	}

	/**
	 * Taps a row (its text or id) and returns the screen it opens once that has loaded. Other
	 * starts are passed over: the splash screen starts Home a second time a few seconds after launch.
	 */
	static <T extends Activity> T open(Activity from, Object row, Class<T> screen) {
		if (row instanceof String) {
			App.click(from, (String) row);
		} else {
			App.click(from, (Integer) row);
		}
		T next = Robolectric.buildActivity(screen, started(i -> i.getComponent() != null
				&& i.getComponent().getClassName().equals(screen.getName()))).setup().get();
		assertTrue(App.waitFor(() -> App.dialog() == null, 5000));
		return next;
	}

	/** The next activity start that matches, passing over the others. */
	static Intent started(Predicate<Intent> wanted) {
		Intent[] started = new Intent[1];
		assertTrue(App.waitFor(() -> (started[0] = shadowOf(App.app()).getNextStartedActivity()) != null
				&& wanted.test(started[0]), 5000));
		return started[0];
	}

	/** Types into the open name dialog and presses its OK. */
	static void enter(String text) {
		enter(text, R.id.dlg_ok);
	}

	static void enter(String text, int ok) {
		View dialog = App.dialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.editText)).setText(text);
		App.click(dialog, ok);
	}

	static void press(int id) {
		App.click(App.dialog().getWindow().getDecorView(), id);
	}

	/** Runs the user's action and waits for the toast it should bring. */
	static void expectToast(String toast, Runnable action) {
		App.idle(500); // the phone drops a repeat of the reply before (topic and payload) within 500 ms
		ShadowToast.reset();
		action.run();
		assertTrue("no toast \"" + toast + "\", last " + App.toast(), App.waitFor(() -> toast.equals(App.toast()), 5000));
	}

	/** Row i of the screen's list, as its adapter shows it. */
	static View row(Activity screen, int i) {
		ListView list = screen.findViewById(R.id.lvFileList);
		return list.getAdapter().getView(i, null, list);
	}

	static String rows(Activity screen) {
		ListView list = screen.findViewById(R.id.lvFileList);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(i > 0 ? " / " : "").append(App.text(row(screen, i)));
		}
		return sb.toString();
	}

	static void tapRow(Activity screen, int i) {
		ListView list = screen.findViewById(R.id.lvFileList);
		list.performItemClick(row(screen, i), i, 0);
		App.pump();
	}

	static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static boolean checked(Activity screen, int slip) {
		return ((SlipButton) screen.findViewById(slip)).isChecked();
	}

	static List<String> received() {
		return StandIns.doorbell().received();
	}

	/** Enrols a credential on the doorbell as if at the doorbell itself (its legacy command). */
	static void enrolOnDoorbell(String command) {
		String me = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, "");
		assertTrue(StandIns.doorbell().answerSip(me, command).contains("ok"));
	}

	/** What the cloud answers on /unlock/&lt;page&gt; for the doorbell and room. */
	static String cloud(String page, String room) {
		try (InputStream in = new URL("http://" + StandIns.HOST + ":8080/unlock/" + page + "?device=" + StandIns.DOORBELL_ID
				+ "&room=" + room).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void setsUnlockDelayRemoteUnlockAndRoomSwitches() {
		Activity control = accessControl();
		String opened = control.getString(R.string.text_aleardy_open);
		assertTrue(App.text(control), App.text(control).contains("App unlock | " + opened + " | Keypad unlock | " + opened));
		assertTrue(App.text(control).contains("Unlock delay | 3 seconds"));
		expectToast(SUCCESS, () -> {
			App.click(control, "Unlock delay");
			press(R.id.ly_item3);
		});
		assertEquals("2", StandIns.doorbell().setting("untm"));
		assertTrue(App.text(control).contains("Unlock delay | 5 seconds"));

		Activity unlockSet = open(control, "App unlock", DoorbellScreenUnlockSet.class);
		expectToast(SUCCESS, () -> App.click(unlockSet, "App unlock switch"));
		assertEquals("01111", StandIns.doorbell().setting("lkmd"));
		assertFalse(checked(unlockSet, R.id.slp_fingerprint));
		expectToast(SUCCESS, () -> tapRow(unlockSet, 0));

		Activity monitor = open(control, "Monitor", DoorbellScreenMonitor.class);
		assertEquals(R.drawable.images_on, icon(row(monitor, 0), R.id.img_del));
		expectToast(SUCCESS, () -> tapRow(monitor, 0));
		assertEquals(R.drawable.images_off, icon(row(monitor, 0), R.id.img_del));
		assertTrue(received().containsAll(List.of("swrmkyreq 101#011111", "swrmkyreq 101#011110")));
		assertTrue(cloud("roominfo.jsp", "adm").endsWith(":011110"));

		cloud("roomdel.jsp", "101");
		expectToast("Invalid setting", () -> tapRow(monitor, 0));
		assertEquals(R.drawable.images_off, icon(row(monitor, 0), R.id.img_del));
	}
}
