/*
 * Adds a doorbell and plants photo and video files in its save folders. It then drives
 * DocumentActivity through browsing, deleting, searching the doorbell's recordings for today and
 * downloading one. It also opens that download from its notification and tries a download that
 * fails. The helpers read the grid's file names joined by spaces, click a grid row and pump, press
 * an alert dialog button, and test whether a dialog other than a progress dialog shows some text.
 * The checks poll for a few seconds, since listings and downloads finish after the clicks that
 * start them.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.imgbrowse.ImageBrowseActivity;
import com.ralvavel.doorbell.screen.DoorbellScreenIdle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.lanvofen.doorbell.DocumentActivity;
import cn.lanvofen.doorbell.DoorbellConfig;
import cn.lanvofen.utils.TimeUtil;
import standin.StandIns;

/** The visitor photo and video folders, and a day's recordings searched on the doorbell's SD card and downloaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisitorMediaTest {
	private static String names(Activity doc) {
		GridView grid = doc.findViewById(R.id.lvFileGrid);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			sb.append(App.text(grid.getAdapter().getView(i, null, grid))).append(' ');
		}
		// Each row's text is followed by a space and trim drops the last one, so a grid of two
		// files gives "a b".
		return sb.toString().trim();
	}

	private static void clickItem(Activity doc, int pos) {
		GridView grid = doc.findViewById(R.id.lvFileGrid);
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		App.pump();
	}

	private static void button(int which) {
		((AlertDialog) App.dialog()).getButton(which).performClick();
		App.pump();
	}

	private static boolean dialogSays(String text) {
		// A ProgressDialog is skipped, so only a dialog that asks or reports counts, not one shown
		// while work runs.
		return App.dialog() != null && !(App.dialog() instanceof ProgressDialog) && App.text(App.dialog().getWindow().getDecorView()).contains(text);
	}

	@Test
	public void browsesDeletesSearchesAndDownloadsRecordings() throws Exception {
		Activity home = App.addDoorbell(App.start(), StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		CallLogTest.drain();
		String today = TimeUtil.getCurrentDateString();
		File pics = new File(DoorbellConfig.CAMERA_MASTER_TIC_SAVEDIR, StandIns.DOORBELL_ID);
		File vids = new File(DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR, StandIns.DOORBELL_ID);
		pics.mkdirs();
		vids.mkdirs();
		Files.write(new File(pics, "2025_01_02@10_00_00.jpeg").toPath(), CallLogTest.jpeg());
		// Today's video holds one byte, while the older one is empty and dated at the epoch; the
		// listing expected below shows today's first.
		Files.write(new File(vids, today + "-10_00_00.mp4").toPath(), new byte[] { 1 });
		new File(vids, "2025_01_02-09_00_00.mp4").createNewFile();
		new File(vids, "2025_01_02-09_00_00.mp4").setLastModified(0);

		App.click(home, "Photos");
		Activity doc = App.next(DocumentActivity.class);
		Activity d0 = doc;
		assertTrue(App.waitFor(() -> names(d0).equals("2025_01_02@10_00_00.jpeg"), 5000));
		clickItem(doc, 0);
		assertEquals("1/1", App.text(App.next(ImageBrowseActivity.class).findViewById(R.id.screen_item_doorbell_title)));

		App.click(doc, "Videos");
		doc = App.next(DocumentActivity.class);
		Activity d1 = doc;
		assertTrue(App.waitFor(() -> names(d1).equals(today + "-10_00_00.mp4 2025_01_02-09_00_00.mp4"), 5000));
		GridView grid = doc.findViewById(R.id.lvFileGrid);
		// The long press and click on row 1 pick the older video; after the title option and the
		// dialog's positive button, only today's video may remain and its file must be gone.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		clickItem(doc, 1);
		App.click(doc, R.id.screen_title_option);
		App.click(App.dialog().getWindow().getDecorView(), R.id.positiveButton);
		assertTrue(App.waitFor(() -> names(d1).equals(today + "-10_00_00.mp4"), 5000));
		assertFalse(new File(vids, "2025_01_02-09_00_00.mp4").exists());

		// the doorbell has two recordings today, one of them already here: only the other is offered
		StandIns.doorbell().addRecording(today, "10_00_00.mp4", new byte[] { 1 });
		StandIns.doorbell().addRecording(today, "11_00_00.mp4", "video".getBytes(StandardCharsets.UTF_8));
		((DocumentActivity) doc).searchbuttonlistener(null);
		// This confirms the search prompt; the later press after the row click confirms the chosen
		// recording.
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(App.waitFor(() -> dialogSays("11_00_00.mp4") && !dialogSays("10_00_00"), 5000));
		ListView choices = ((AlertDialog) App.dialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
		button(DialogInterface.BUTTON_POSITIVE);

		NotificationManager nm = (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(App.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
		assertTrue(StandIns.doorbell().received().contains("downloadvideo " + today + ":11_00_00.mp4:"));
		App.next(DoorbellScreenIdle.class);
		// After the screen from HomeTest.leave is resumed, Home's badge text must read "1;".
		new Instrumentation().callActivityOnResume(HomeTest.leave(home));
		assertEquals("1;", HomeTest.badges(home.getWindow().getDecorView()));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's saved content intent is delivered to the main activity as a new
		// intent, as a tap would, and must open DocumentActivity asking about the recording.
		ActivityThread.currentActivityThread().getInstrumentation().callActivityOnNewIntent(DoorbellEigine.getInstance().getMainActivity(),
				shadowOf(n.contentIntent).getSavedIntent());
		doc = App.next(DocumentActivity.class);
		assertTrue(App.waitFor(() -> dialogSays(App.app().getString(R.string.content_pirvideo)), 2000));
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(App.waitFor(() -> dialogSays(App.app().getString(R.string.pirvideo_download_complete)), 5000));
		// The saved file name joins the date and the time with a dash, and it must hold the bytes
		// the doorbell served.
		assertArrayEquals("video".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(vids, today + "-11_00_00.mp4").toPath()));
		button(DialogInterface.BUTTON_POSITIVE);
		((DocumentActivity) doc).videobuttonlistener(null); // the Videos tab (the title reads "Videos" too)
		Activity d2 = App.next(DocumentActivity.class);
		assertTrue(App.waitFor(() -> names(d2).contains(today + "-11_00_00.mp4"), 5000));

		// a recording the cloud doesn't have: the download says it failed and keeps no file
		((DoorbellEigine) DoorbellEigine.getInstance()).getScreenService().show(DocumentActivity.class, null,
				DoorbellConfig.CAMERA_PRESS_DOORBELL_SAVEDIR + ":pirvideo:" + StandIns.DOORBELL_ID + ":" + today + ":12_00_00.mp4");
		DocumentActivity d3 = App.next(DocumentActivity.class);
		assertTrue(App.waitFor(() -> dialogSays(App.app().getString(R.string.content_pirvideo)), 2000));
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(App.waitFor(() -> App.app().getString(R.string.download_error).equals(App.toast()), 5000));
		assertFalse(d3.pBar.isShowing());
		assertFalse(new File(vids, today + "-12_00_00.mp4").exists());
	}
}
