/*
 * Runs the feedback screen from About through two refusals and a successful submit. The first
 * submit has no detail and the second has no contact. Afterwards it checks what the vendor cloud
 * received: the IMPI identity as id, the typed fields, a yyyy-MM-dd_HH:mm:ss date, and the sys.log
 * file from DoorbellConfig.ROOT_PATH byte for byte. After AccountTest.ok() the screen must be
 * finishing.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenFeedback;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.lanvofen.doorbell.DoorbellConfig;
import standin.StandIns;
import standin.VendorCloud;

/** Feedback from About, with the log file attached. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	@Test
	public void sendsFeedbackWithTheLog() throws Exception {
		Activity about = AccountTest.about(AccountTest.start());
		App.click(about, about.getString(R.string.problem_feedback));
		Activity feedback = App.next(DoorbellScreenFeedback.class);
		App.click(feedback, feedback.getString(R.string.problem_submit));
		// With nothing typed, the missing detail is reported first, so the detail is checked
		// before the contact field.
		assertEquals(feedback.getString(R.string.problem_detail) + feedback.getString(R.string.string_empty), App.toast());
		App.type(feedback, R.id.ed_detail, "No sound at night");
		App.click(feedback, feedback.getString(R.string.problem_submit));
		assertEquals(feedback.getString(R.string.problem_connect) + feedback.getString(R.string.string_empty), App.toast());

		// what logcat wrote (this host has no logcat for LogcatHelper to run)
		byte[] log = "05-01 12:00:00.000 I/doorbell: started".getBytes(StandardCharsets.UTF_8);
		// The root path may not exist on the test host, and the log has to be in place before the
		// third submit, because that upload carries this file.
		new File(DoorbellConfig.ROOT_PATH).mkdirs();
		Files.write(new File(DoorbellConfig.ROOT_PATH, "sys.log").toPath(), log);
		App.type(feedback, R.id.ed_connect, "me@example.com");
		App.click(feedback, feedback.getString(R.string.problem_submit));
		// Polls for up to 10000 ms until a dialog shows the success text.
		assertTrue(App.waitFor(() -> App.dialog() != null && App.text(App.dialog().getWindow().getDecorView())
				.contains(feedback.getString(R.string.submit_success)), 10000));
		VendorCloud.Upload sent = StandIns.cloud().lastFeedback();
		assertEquals(DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, ""), sent.params.get("id"));
		assertEquals("No sound at night", sent.params.get("detail"));
		assertEquals("me@example.com", sent.params.get("connect"));
		// Accepts only the fixed-width form, for example four digits, then two-digit month and
		// day, an underscore and two-digit clock fields.
		assertTrue(sent.params.get("date").matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("sys.log", sent.fileName);
		assertArrayEquals(log, sent.file);
		AccountTest.ok();
		assertTrue(feedback.isFinishing());
	}
}
