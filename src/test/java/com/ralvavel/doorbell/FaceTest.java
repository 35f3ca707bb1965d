/*
 * Walks the face-unlock screen reached from access control, with one face already enrolled on the
 * doorbell: add, delete, the similarity bound, the per-room switch, the screen-wide switch and
 * delete-all. Each step runs inside expectToast, and its effect is then read from the list rows,
 * the requests the doorbell received, its settings or the cloud record.
 */
package com.ralvavel.doorbell;

import static com.ralvavel.doorbell.AccessControlTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Faces, from Home → access control → Face unlock. */
@RunWith(RobolectricTestRunner.class)
public class FaceTest {
	@Test
	public void listsAddsSwitchesDeletesFacesAndSetsSimilarity() {
		Activity control = accessControl();
		// Enrolled before the screen opens, so the first listing already shows Carol under room
		// 101.
		enrolOnDoorbell("addfacerep:Carol#adm");
		Activity face = open(control, "Face unlock", DoorbellScreenFace.class);
		assertEquals("101 / Carol", rows(face));

		expectToast(SUCCESS, () -> {
			App.click(face, "Add face");
			enter("Alice");
		});
		assertEquals("101 / Carol / Alice", rows(face));
		assertTrue(received().contains("addfacereq Alice#adm"));

		expectToast(SUCCESS, () -> {
			// Row 0 is the room 101 entry and row 1 is Carol, so this deletes Carol and leaves
			// "101 / Alice".
			row(face, 1).findViewById(R.id.img_del).performClick();
			press(R.id.positiveButton);
		});
		assertEquals("101 / Alice", rows(face));
		assertTrue(received().contains("del1fareq Carol#adm"));

		// A value of 0.5 is refused with the range message and stores nothing; the accepted 0.9
		// then appears both in the doorbell's simi setting and in the screen's row.
		expectToast("Similarity must be above 0.69 and at most 1.0", () -> {
			App.click(face, "Face similarity");
			enter("0.5");
		});
		expectToast(SUCCESS, () -> {
			App.click(face, "Face similarity");
			enter("0.9");
		});
		assertEquals("0.9", StandIns.doorbell().setting("simi"));
		assertTrue(App.text(face).contains("Face similarity | 0.9"));

		// Row 0 is room 101, and switching it off sends swrmkyreq with that room's mask.
		expectToast(SUCCESS, () -> row(face, 0).findViewById(R.id.img_switch).performClick());
		assertEquals(R.drawable.images_off, icon(row(face, 0), R.id.img_switch));
		assertTrue(received().contains("swrmkyreq 101#111011"));

		expectToast(SUCCESS, () -> App.click(face, "Face unlock switch"));
		assertFalse(checked(face, R.id.slp_fingerprint));
		assertEquals("11101", StandIns.doorbell().setting("lkmd"));

		expectToast(SUCCESS, () -> {
			App.click(face, "Delete all faces");
			press(R.id.positiveButton);
		});
		assertEquals("101", rows(face));
		// After delete-all, only the room row remains and the cloud's faceinfo record for adm is
		// empty.
		assertEquals("", cloud("faceinfo.jsp", "adm"));
	}
}
