package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenBranch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInPhone;
import standin.StandIns;

/** Rooms of a doorbell, an extension phone added by its QR code, listed and removed. */
@RunWith(RobolectricTestRunner.class)
public class BranchTest {
	/**
	 * Taps the create button, types the number into the dialog's editText and confirms with
	 * dlg_ok. The outcome, a dialog or a toast, is left for the caller to check.
	 */
	static void createRoom(Activity br, String number) {
		App.click(br, br.getString(R.string.create_room));
		((TextView) App.dialog().findViewById(R.id.editText)).setText(number);
		App.click(App.dialog().getWindow().getDecorView(), R.id.dlg_ok);
	}

	/**
	 * Builds row 0 anew from the adapter with no view to reuse, so each call reflects the
	 * adapter's current data rather than a view drawn earlier.
	 */
	static View row(ListView list) {
		return list.getAdapter().getView(0, null, list);
	}

	/** The QR text a phone shows: each character's code plus 27, each followed by '%'. */
	static String qr(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			// c + 27 is an int, so its decimal digits are appended: '1' (code 49) gives "76%".
			sb.append(c + 27).append('%');
		}
		return sb.toString();
	}

	@Test
	public void roomsAndAnExtensionPhone() {
		StandIns.start();
		StandInPhone ext = new StandInPhone("201899990009", "246810", "Q99009", "Kitchen", StandIns.cloud());
		Activity home = DeviceTest.home(StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		Activity dev = DeviceTest.device(home);
		Activity br = DeviceTest.open(dev, dev.getString(R.string.extension_management), DoorbellScreenBranch.class);
		ListView list = br.findViewById(R.id.lvFileList);

		// "12" is refused with the create_room_tip dialog, which ok() dismisses; "101" then
		// succeeds and shows in row 0.
		createRoom(br, "12");
		assertTrue(DeviceTest.shows(br, R.string.create_room_tip));
		DeviceTest.ok();
		createRoom(br, "101");
		assertTrue(DeviceTest.toastIs(br.getString(R.string.create_room_tip3)));
		assertTrue(App.text(row(list)).contains(br.getString(R.string.room_name) + ": 101"));
		// With a room already listed, a further tap on create room must bring the empti_room_tip
		// dialog instead of the number entry.
		App.click(br, br.getString(R.string.create_room));
		assertTrue(DeviceTest.shows(br, R.string.empti_room_tip));
		DeviceTest.ok();

		row(list).findViewById(R.id.room_add).performClick();
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item1);
		Intent scan = shadowOf(br).getNextStartedActivityForResult().intent;
		shadowOf(br).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", qr(ext.id + "," + ext.qrcheck)));
		assertTrue(DeviceTest.toastIs(br.getString(R.string.add_extension_success)));
		assertTrue(App.text(row(list)).contains(br.getString(R.string.room_branch_num) + ": 1"));

		// Tapping the room row lists its phones in a dialog, awaited until it shows ext.id. Then
		// ly_item1 and ok() delete the phone, and the row falls back to room_no_branch.
		list.performItemClick(row(list), 0, 0);
		assertTrue(App.waitFor(() -> App.dialog() != null && App.text(App.dialog().getWindow().getDecorView()).contains(ext.id), 5000));
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item1);
		DeviceTest.ok();
		assertTrue(DeviceTest.toastIs(br.getString(R.string.delete_doorbell_success)));
		assertTrue(App.waitFor(() -> App.text(row(list)).contains(br.getString(R.string.room_no_branch)), 5000));

		// room_img deletes the room itself. The list is hidden once no room is left, and the
		// doorbell must have received "delroomreq 101".
		row(list).findViewById(R.id.room_img).performClick();
		DeviceTest.ok();
		assertTrue(App.waitFor(() -> list.getVisibility() == View.GONE, 5000));
		assertTrue(StandIns.doorbell().received().contains("delroomreq 101"));
	}
}
