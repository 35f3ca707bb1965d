package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.imgbrowse.ImageBrowseActivity;
import com.ralvavel.doorbell.screen.DoorbellScreenHistoryDetail;
import com.ralvavel.doorbell.screen.DoorbellScreenTabHistory;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryAVCallEvent;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import cn.lanvofen.doorbell.DoorbellConfig;
import standin.StandIns;

/** The call log (list, snapshots from PreviewFile/, delete), its "add a doorbell first" tab, and the photo browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallLogTest {
	/**
	 * Random is seeded with 1, so every call returns the same bytes. The download check compares
	 * file length with a fresh jpeg() and depends on this. The 320x240 size is what the thumbnail
	 * width check looks for.
	 */
	static byte[] jpeg() throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int x = 0; x < 320; x++) {
			for (int y = 0; y < 240; y++) {
				img.setRGB(x, y, r.nextInt());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpeg", out);
		return out.toByteArray();
	}

	/** Lets the screens settle after adding a doorbell (home opens once more, asks for permissions) and forgets what they started. */
	static void drain() {
		// The queue of started activities is emptied so that later getNextStartedActivity calls
		// only see starts caused by the test's own taps.
		App.idle(2000);
		while (shadowOf(App.app()).getNextStartedActivity() != null) {
		}
	}

	/**
	 * Makes a fresh row view from the adapter, so its text and image match the adapter's current
	 * list.
	 */
	private static View row(Activity history, int pos) {
		ListView list = history.findViewById(R.id.screen_tab_history_listView);
		return list.getAdapter().getView(pos, null, list);
	}

	private static void clickRow(Activity history, int pos) {
		ListView list = history.findViewById(R.id.screen_tab_history_listView);
		// pump lets the main-thread work posted by the click run before the caller checks the
		// result.
		list.performItemClick(row(history, pos), pos, pos);
		App.pump();
	}

	@Test
	public void listsOpensAndDeletesCallSnapshots() throws Exception {
		Activity home = App.start();
		// Photos, tapped before any doorbell exists, opens the history detail screen with
		// string_add_doorbell_first; the doorbell is added from that screen.
		App.click(home, "Photos");
		Activity addFirst = App.next(DoorbellScreenHistoryDetail.class);
		assertTrue(App.text(addFirst).contains(addFirst.getString(R.string.string_add_doorbell_first)));
		home = App.addDoorbell(addFirst, StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");

		drain();
		App.click(home, "Call log");
		Activity history = App.next(DoorbellScreenTabHistory.class);
		assertTrue(App.text(history).contains(history.getString(R.string.history_none)));

		// two calls end while the log is open; the history service tells the log on the thread that adds them,
		// and the list view and its adapter agree until the main thread takes the new list
		String[] calls = { "2025_01_02@10_00_00", "2025_01_02@11_00_00" };
		ListView log = history.findViewById(R.id.screen_tab_history_listView);
		for (String callid : calls) {
			StandIns.cloud().putFile("PreviewFile/" + StandIns.DOORBELL_ID + "/" + callid + ".jpeg", jpeg());
			Thread adder = new Thread(() -> DoorbellEigine.getInstance().getHistoryService().addEvent(new NgnHistoryAVCallEvent(NgnMediaType.AudioVideo,
					"sip:" + StandIns.DOORBELL_ID + "@" + StandIns.HOST, System.currentTimeMillis(), NgnHistoryEvent.StatusType.Outgoing, callid)));
			adder.start();
			adder.join();
			assertEquals(log.getCount(), log.getAdapter().getCount());
			App.pump();
		}
		Activity h0 = history;
		// The row text must read as name | Today hh:mm | Outgoing, given up to 2000 ms.
		assertTrue(App.waitFor(() -> App.text(h0).matches(".*Front door \\| Today \\d\\d:\\d\\d \\| Outgoing.*"), 2000));
		assertFalse(App.text(history).contains(history.getString(R.string.history_none)));

		// no local snapshot: two quick taps download both, and the log reopens with their thumbnails
		log.performItemClick(row(history, 0), 0, 0);
		log.performItemClick(row(history, 1), 1, 1);
		assertEquals(history.getString(R.string.text_downloading), App.toast());
		App.next(DoorbellScreenTabHistory.class);
		history = App.next(DoorbellScreenTabHistory.class);
		for (String callid : calls) {
			// Each downloaded file must have the same length as the generated JPEG.
			assertEquals(jpeg().length, new File(DoorbellConfig.ROOT_PATH + "/VisitCalllog/" + callid + ".jpeg").length());
		}
		File snapshot = new File(DoorbellConfig.ROOT_PATH + "/VisitCalllog/" + calls[0] + ".jpeg");
		Activity h = history;
		assertTrue(App.waitFor(() -> ((BitmapDrawable) ((ImageView) row(h, 1).findViewById(R.id.screen_tab_history_item_av_preview))
				.getDrawable()).getBitmap().getWidth() == 320, 5000));
		App.idle(200);

		// Row 1 opens the browser at "2/2", and paging to item 0 shows "1/2", so the title is the
		// position, counted from 1, over the number of pictures.
		clickRow(history, 1);
		Activity browser = App.next(ImageBrowseActivity.class);
		assertEquals("2/2", App.text(browser.findViewById(R.id.screen_item_doorbell_title)));
		((ViewPager) browser.findViewById(R.id.imgs_viewpager)).setCurrentItem(0);
		assertEquals("1/2", App.text(browser.findViewById(R.id.screen_item_doorbell_title)));
		App.click(browser, "Share");
		Intent chooser = shadowOf(App.app()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " image/jpeg", send.getAction() + " " + send.getType());
		assertTrue(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://"));
		App.click(browser, "Back");
		assertTrue(browser.isFinishing());

		ListView list = history.findViewById(R.id.screen_tab_history_listView);
		// After the long press, row 0 is tapped and the delete is confirmed. Row 0 holds calls[1],
		// the later call: only its snapshot is removed, and calls[0]'s file stays.
		list.getOnItemLongClickListener().onItemLongClick(list, row(history, 0), 0, 0);
		clickRow(history, 0);
		App.click(history, R.id.screen_title_option);
		App.click(App.dialog().getWindow().getDecorView(), R.id.positiveButton);
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(new File(DoorbellConfig.ROOT_PATH + "/VisitCalllog/" + calls[1] + ".jpeg").exists());
		assertTrue(snapshot.exists());
		clickRow(history, 0);
		// With one entry left, the browser opens at "1/1".
		assertEquals("1/1", App.text(App.next(ImageBrowseActivity.class).findViewById(R.id.screen_item_doorbell_title)));

		// a log that closes no longer listens to the history service
		int observers = DoorbellEigine.getInstance().getHistoryService().getObservableEvents().countObservers();
		Robolectric.buildActivity(DoorbellScreenTabHistory.class).setup().pause().stop().destroy();
		assertEquals(observers, DoorbellEigine.getInstance().getHistoryService().getObservableEvents().countObservers());
	}
}
