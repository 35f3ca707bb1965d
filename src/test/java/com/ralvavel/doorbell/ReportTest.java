/*
 * Runs the unlock-record screen, reached from access control, against reports added to the cloud.
 * Searching the default range lists today's two records, moving From three days back adds the
 * third, and a date 70 days back is refused. Export writes an .xls named after the range, which
 * can be shared through a chooser and deleted after confirmation; finally From equal to To lists
 * that single day.
 */
package com.ralvavel.doorbell;

import static com.ralvavel.doorbell.AccessControlTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.LocalDate;

import jxl.Sheet;
import jxl.Workbook;
import standin.StandIns;

/** Unlock records, from Home → access control → Unlock records: search, export, share, delete. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	/**
	 * Fixed once, so every date in the test refers to the same day.
	 */
	static final LocalDate TODAY = LocalDate.now();

	static void pick(Activity report, int field, LocalDate day) {
		App.click(report, field);
		DatePickerDialog dialog = (DatePickerDialog) App.dialog();
		// DatePickerDialog counts months from 0, hence getMonthValue() - 1.
		dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.pump();
	}

	static void search(Activity report) {
		App.click(report, "Search");
		// A search counts as finished once no dialog is showing.
		assertTrue(App.waitFor(() -> App.dialog() == null, 5000));
	}

	@Test
	public void searchesExportsSharesAndDeletesUnlockRecords() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the screen's dates read Android's clock
		Activity report = open(accessControl(), "Unlock records", DoorbellScreenReport.class);
		StandIns.cloud().addReport(StandIns.DOORBELL_ID, "101", "fin", "Alice", TODAY + " 08:00:00");
		StandIns.cloud().addReport(StandIns.DOORBELL_ID, "adm", "app", "Bob", TODAY + " 09:30:00");
		StandIns.cloud().addReport(StandIns.DOORBELL_ID, "101", "key", "Carol", TODAY.minusDays(3) + " 07:00:00");
		search(report);
		// Carol's record three days back lies outside the default range, so only today's rows
		// show, joined by " / ".
		assertEquals("101 | Fingerprint unlock | Alice | " + TODAY + " 08:00:00 / adm | App unlock | Bob | " + TODAY
				+ " 09:30:00", rows(report));

		expectToast("Choose a date within the last 60 days, with From not after To",
				() -> pick(report, R.id.tv_from, TODAY.minusDays(70)));
		pick(report, R.id.tv_from, TODAY.minusDays(3));
		search(report);
		assertTrue(rows(report).endsWith(" / 101 | Password unlock | Carol | " + TODAY.minusDays(3) + " 07:00:00"));

		// The export is named From_To, here three days back to today.
		String name = TODAY.minusDays(3) + "_" + TODAY + ".xls";
		App.click(report, "Export");
		assertTrue(App.waitFor(() -> App.text(report).contains(name + " | Share | Delete"), 5000));
		File xls = new File(Environment.getExternalStorageDirectory(), "DoorBell/report/" + name);
		Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
		// Four rows: a header row plus the three records, with Carol's last and the name in column
		// 2.
		assertEquals(4, sheet.getRows());
		assertEquals("Room", sheet.getCell(0, 0).getContents());
		assertEquals("Carol", sheet.getCell(2, 3).getContents());

		App.click(report, "Share");
		Intent send = started(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream is a content URI whose display name and size match the exported file.
		try (Cursor shared = report.getContentResolver().query(send.getParcelableExtra(Intent.EXTRA_STREAM), null, null, null, null)) {
			assertTrue(shared.moveToFirst());
			assertEquals(name, shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(xls.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
		}

		App.click(report, "Delete");
		press(R.id.positiveButton);
		assertFalse(xls.exists());
		assertFalse(App.text(report).contains(name));

		// one past day: From = To
		pick(report, R.id.tv_to, TODAY.minusDays(3));
		search(report);
		assertEquals("101 | Password unlock | Carol | " + TODAY.minusDays(3) + " 07:00:00", rows(report));
	}
}
