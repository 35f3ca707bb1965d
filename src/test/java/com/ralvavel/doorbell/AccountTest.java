/*
 * Covers the phone account flow against the test cloud, with helpers that AboutTest also uses. The
 * test first tries to log in with an unknown number, then registers with an SMS code. A code
 * requested before a 61 s wait is rejected, and a fresh one succeeds. Next it changes the
 * password, which requires the old one first. After a relaunch it checks the saved credentials and
 * a wrong password. It then resets the password through the forgotten-password screen, and ends
 * with an automatic login straight to Home. Each step's password is checked in the cloud's record,
 * and the steps must run in this order.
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
import com.ralvavel.doorbell.screen.DoorbellScreenAbout;
import com.ralvavel.doorbell.screen.DoorbellScreenChangeOnliadPwd;
import com.ralvavel.doorbell.screen.DoorbellScreenForgetPwd;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;
import com.ralvavel.doorbell.screen.DoorbellScreenOnload;
import com.ralvavel.doorbell.screen.DoorbellScreenRegister;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import standin.VendorCloud;

/** Log in, register, reset a forgotten password, change it, and About's exit. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * This number is the account name in every login, registration and reset, including the login
	 * in AboutTest.
	 */
	static final String PHONE = "13800138000";

	/**
	 * App.start(), then the second Home the splash opens 1 s after the engine started (the terms
	 * were accepted at once); the permission request left queued is dropped.
	 */
	static Activity start() {
		Activity home = App.start();
		// Clearing the queue drops the pending permission request and the first Home start, so
		// App.next sees only the later Home.
		shadowOf(App.app()).clearNextStartedActivities();
		Activity again = App.next(DoorbellScreenHome.class);
		// If the second Home never comes, the first one is used.
		return again != null ? again : home;
	}

	/**
	 * This needs an open dialog. If App.dialog() is null, the call throws NullPointerException.
	 */
	static void ok() {
		App.click(App.dialog().getWindow().getDecorView(), R.id.positiveButton);
	}

	static void expectToast(Activity a, int text) {
		String s = a.getString(text);
		// This waits up to 5000 ms, and the failure message shows the last toast seen.
		assertTrue("toast " + s + ", saw " + App.toast(), App.waitFor(() -> s.equals(App.toast()), 5000));
	}

	static Activity about(Activity home) {
		App.click(home, home.getString(R.string.text_home_title_about));
		return App.next(DoorbellScreenAbout.class);
	}

	/** About → Exit → OK ends the app; the launcher then opens the login screen. */
	static Activity exitAndRelaunch(Activity about) {
		// The exit intent carries the "exit" extra, and the engine must already be stopped when it
		// arrives.
		App.click(about, about.getString(R.string.btn_text_exit));
		ok();
		Intent exit = shadowOf(App.app()).getNextStartedActivity();
		assertTrue(exit.getBooleanExtra("exit", false));
		assertFalse(DoorbellEigine.getInstance().isStarted());
		// Starting with the launcher intent and calling setup() drives the main activity through
		// its lifecycle, as a launch from the home screen would.
		Robolectric.buildActivity(DoorbellMain.class,
				App.app().getPackageManager().getLaunchIntentForPackage(App.app().getPackageName())).setup();
		return App.next(DoorbellScreenOnload.class);
	}

	/** Taps "get code" and returns the code the cloud was asked to text. */
	static String requestCode(Activity a, String previous) {
		VendorCloud cloud = StandIns.cloud();
		App.click(a, R.id.get_check_code);
		// The wait ends only when a code differs from previous, so an older code is never
		// returned. With previous null, any code will do.
		assertTrue(App.waitFor(() -> cloud.smsCode(PHONE) != null && !cloud.smsCode(PHONE).equals(previous), 5000));
		return cloud.smsCode(PHONE);
	}

	/**
	 * Both password fields get the same value, so mismatch checks pass.
	 */
	static void fill(Activity a, String code, String pwd) {
		App.type(a, R.id.edit_check_code, code);
		App.type(a, R.id.edit_pwd, pwd);
		App.type(a, R.id.edit_pwd2, pwd);
	}

	@Test
	public void registersChangesResetsAndLogsIn() {
		VendorCloud cloud = StandIns.cloud();
		Activity onload = exitAndRelaunch(about(start()));
		App.type(onload, R.id.text_load_name, PHONE);
		App.type(onload, R.id.text_load_pwd, "secret1");
		App.click(onload, R.id.btn_load);
		// No account exists yet, so the login is refused.
		expectToast(onload, R.string.text_onload_no_account);

		App.click(onload, R.id.btn_register);
		Activity reg = App.next(DoorbellScreenRegister.class);
		App.type(reg, R.id.edit_phone_num, PHONE);
		String code = requestCode(reg, null);
		// During the countdown the button text starts with the tip text instead of the get-code
		// label.
		assertTrue(App.text(reg.findViewById(R.id.get_check_code)).startsWith(reg.getString(R.string.text_check_tip1)));
		// After 61 s of idle time the button shows its get-code label again.
		App.idle(61000);
		assertEquals(reg.getString(R.string.jm_get_check_code), App.text(reg.findViewById(R.id.get_check_code)));
		fill(reg, code, "secret1");
		App.click(reg, R.id.btn_registerok);
		// The code requested before the wait is refused.
		expectToast(reg, R.string.doorbell_check_code_error);
		// Passing the old code makes requestCode wait until a new one is issued.
		code = requestCode(reg, code);
		fill(reg, code, "secret1");
		App.click(reg, R.id.btn_registerok);
		assertTrue(App.waitFor(() -> App.dialog() != null, 5000));
		assertEquals("secret1", cloud.password(PHONE));
		ok();
		// This waits up to 10000 ms for SIP and MQTT to both be up after the confirmation.
		assertTrue(App.waitFor(() -> DoorbellEigine.getInstance().getSipService().isRegistered()
				&& NativeService.getMqttAndroidClientInstace().isConnected(), 10000));
		Activity about = about(App.next(DoorbellScreenHome.class));

		App.click(about, about.getString(R.string.about_modify_account));
		Activity change = App.next(DoorbellScreenChangeOnliadPwd.class);
		App.type(change, R.id.edit_old_pwd, "wrong12");
		// A wrong old password is caught when the get-code button is tapped, before any code is
		// sent.
		App.click(change, R.id.get_check_code);
		expectToast(change, R.string.jm_old_pwd_error);
		App.type(change, R.id.edit_old_pwd, "secret1");
		// The registration code is passed as previous, so the wait ends only on a newly sent code.
		fill(change, requestCode(change, code), "secret2");
		App.click(change, R.id.btn_changeok);
		expectToast(change, R.string.text_changepwd_success);
		assertEquals("secret2", cloud.password(PHONE));
		App.click(change, change.getString(R.string.back));
		assertTrue(change.isFinishing());

		onload = exitAndRelaunch(about);
		// The saved number and password fill the login form after the relaunch.
		assertEquals(PHONE, App.text(onload.findViewById(R.id.text_load_name)));
		assertEquals("secret2", App.text(onload.findViewById(R.id.text_load_pwd)));
		// This turns on automatic login, which first takes effect at the next launch.
		App.click(onload, onload.getString(R.string.jm_auto_onload));
		App.type(onload, R.id.text_load_pwd, "secret9");
		App.click(onload, R.id.btn_load);
		expectToast(onload, R.string.text_onload_pwd_error);

		App.click(onload, R.id.text_forget_pwd);
		Activity forget = App.next(DoorbellScreenForgetPwd.class);
		App.type(forget, R.id.edit_doorbell_id, PHONE);
		// The current code is saved so requestCode waits for a new one.
		code = cloud.smsCode(PHONE);
		fill(forget, requestCode(forget, code), "secret3");
		App.click(forget, R.id.btn_forgetok);
		assertTrue(App.waitFor(() -> App.dialog() != null, 5000));
		assertEquals("secret3", cloud.password(PHONE));
		ok();

		// auto login with the saved password: the login screen goes on to Home by itself
		exitAndRelaunch(about(App.next(DoorbellScreenHome.class)));
		// The next activity of any class must be Home, so the login screen moved on by itself.
		assertEquals(DoorbellScreenHome.class, App.next(Activity.class).getClass());
		assertTrue(App.waitFor(() -> !NgnConfigurationEntry.SHOW_PHONE_REGISTER, 5000));
		// The saved password is the one set by the reset, not an earlier one.
		assertEquals("secret3", DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.PHONE_PASSWORD, ""));
	}
}
