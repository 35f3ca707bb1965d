package com.ralvavel.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.calvetro.call.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.lanvofen.doorbell.DoorbellConfig;
import standin.StandIns;

/** The update offered at start (Home) and on request (About), downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	/** The dialog's message once one shows that contains text. */
	private static String dialogSaying(String text) {
		// The dialog must both exist and contain the text, and the check is polled for up to 10000
		// ms, since the dialog may appear only after the click returns.
		assertTrue("no dialog with " + text, App.waitFor(() -> App.dialog() != null && App.text(App.dialog().getWindow().getDecorView()).contains(text), 10000));
		return App.text(App.dialog().getWindow().getDecorView().findViewById(R.id.message));
	}

	/** The installer intent the app starts once the download is done. */
	private static Intent installer() {
		// A one-element array lets the lambda hand back the intent it found, because a lambda can
		// only capture effectively final locals.
		Intent[] seen = new Intent[1];
		assertTrue(App.waitFor(() -> (seen[0] = shadowOf(App.app()).getNextStartedActivity()) != null, 10000));
		assertEquals(Intent.ACTION_VIEW, seen[0].getAction());
		assertEquals(APK_TYPE, seen[0].getType());
		return seen[0];
	}

	@Test
	public void offersDownloadsAndInstallsTheNewVersion() throws Exception {
		byte[] apk = "new version 2.0".getBytes(StandardCharsets.UTF_8);
		StandIns.cloud().setAppUpdate(2, "2.0", apk);
		Activity home = AccountTest.start();
		String offer = dialogSaying("2.0");
		assertEquals(home.getString(R.string.text_current_version) + ":1.0" + home.getString(R.string.text_find_new_version) + "2.0"
				+ home.getString(R.string.text_software_update_ask), offer);
		assertTrue(offer.contains("2.0 ")); // the question doesn't run on from the version
		AccountTest.ok();
		Intent install = installer();
		assertEquals("com.calvetro.call.provider", install.getData().getAuthority());
		// The first download must be written as villa.apk under DoorbellConfig.ROOT_PATH with
		// exactly the bytes the cloud served.
		assertArrayEquals(apk, Files.readAllBytes(new File(DoorbellConfig.ROOT_PATH, "villa.apk").toPath()));

		Activity about = AccountTest.about(home);
		App.click(about, about.getString(R.string.text_software_update));
		dialogSaying("2.0");
		AccountTest.ok();
		install = installer();
		// Unlike the first intent, this one's data path must be the file's own path, villa.apk in
		// the external storage directory, and that file must hold the served bytes.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "villa.apk").getPath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// With the cloud's version equal to the current 1.0, the same request must answer with the
		// already-newest text instead of an offer.
		StandIns.cloud().setAppUpdate(1, "1.0", apk);
		App.click(about, about.getString(R.string.text_software_update));
		assertEquals(about.getString(R.string.text_current_version) + ":1.0," + about.getString(R.string.text_alerady_newest_version),
				dialogSaying(about.getString(R.string.text_alerady_newest_version)));
	}
}
