/*
 * Tests adding a face from a photo. The phone's camera result and gallery pick are played by hand:
 * a JPEG is written to the camera's output file, and the Gallery provider answers the pick with
 * that file's path. After naming the face "Dave" and adding it, the test checks the success toast,
 * the uploaded file in the cloud and the face list the doorbell reports. The navigation and dialog
 * helpers come from AccessControlTest.
 */
package com.ralvavel.doorbell;

import static com.ralvavel.doorbell.AccessControlTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenAddFace;
import com.ralvavel.doorbell.screen.DoorbellScreenFace;
import com.ralvavel.doorbell.screen.DoorbellScreenShot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import standin.StandIns;

/** A face from a photo the phone's camera takes, uploaded to the cloud and enrolled by the doorbell. */
@RunWith(RobolectricTestRunner.class)
public class AddFaceTest {
	/** The phone's gallery: every picked image is the last photo the camera took. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set before the provider is registered; each query returns this path.
		 */
		static String photo;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Gives one DATA column with one row whatever the URI, projection or selection, so any
			// picked image resolves to the photo.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { photo });
			return cursor;
		}

		/**
		 * The other operations do nothing, since the app only queries the gallery.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void uploadsAPhotoAndTheDoorbellEnrolsIt() throws IOException {
		Activity face = open(accessControl(), "Face unlock", DoorbellScreenFace.class);
		DoorbellScreenAddFace addFace = open(face, "Add face from a photo", DoorbellScreenAddFace.class);
		// Adding before any photo is chosen only shows a toast.
		expectToast("Please choose a face photo first", () -> App.click(addFace, "Add face"));

		Activity shot = open(addFace, "Take a photo", DoorbellScreenShot.class);
		Intent camera = shadowOf(shot).getNextStartedActivityForResult().intent;
		// The camera intent's output URI tells where the photo file must be written.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test file path is the URI path without its leading "/files".
		File photo = new File(output.getPath().substring("/files".length()));
		try (OutputStream out = new FileOutputStream(photo)) {
			// A blank 640 by 480 JPEG at quality 90 stands for the photo the camera wrote.
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK with no data, since the photo is already in the output file; the shot screen
		// then finishes.
		shadowOf(shot).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(shot.isFinishing());

		App.click(addFace, R.id.img_faceid);
		// The first item of the dialog that the face image opens starts the gallery pick for a
		// result.
		press(R.id.ly_item1);
		Intent gallery = shadowOf(addFace).getNextStartedActivityForResult().intent;
		Gallery.photo = photo.getPath();
		// Registers Gallery under MediaStore's authority so the app's query on the picked URI
		// reaches it.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		// Any ID works here because Gallery ignores the URI.
		Uri picked = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		shadowOf(addFace).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		App.pump();
		enter("Dave", R.id.ly_item1);

		expectToast("Dave" + SUCCESS, () -> App.click(addFace, "Add face"));
		byte[] uploaded = StandIns.cloud().file("upface/" + StandIns.DOORBELL_ID + "/Dave.jpeg");
		// The upload is 480 wide, not the 640 written, so the app changes the image before sending
		// it.
		assertEquals(480, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
		// The cloud's face list for "adm" now holds Dave, showing the doorbell enrolled it.
		assertEquals("adm:Dave", cloud("faceinfo.jsp", "adm"));
	}
}
