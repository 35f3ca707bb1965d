/*
 * Tests adding a doorbell by scanning a QR code on the Guide's scan page, first from the
 * doorbell's label and then as a room made on a second doorbell. The scan helper encodes text with
 * ZXing and feeds it as a camera frame to CaptureActivity's decode. It then passes the capture's
 * result back to the Guide the way Android would. Each scan's text comes from the Guide's own
 * encrypt, so the test checks how the app parses the decrypted ID and check code. A code without a
 * comma, a wrong check code and a right one give three different outcomes.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.call.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvavel.doorbell.screen.DoorbellScreenGuide;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;
import com.ralvavel.doorbell.zxing.activity.CaptureActivity;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Add by scanning a QR code: the doorbell's label (qrcheck.jsp, bind) or a room's code (addexten.jsp). */
@RunWith(RobolectricTestRunner.class)
public class AddByQrTest {
	/** Taps the Guide's scan icon, holds a QR code of text before the camera and hands the scan back to the Guide. */
	static void scan(Activity guide, String text) throws Exception {
		// The search icon on this Guide page opens the scanner, and App.next builds the
		// CaptureActivity it started.
		App.click(guide, R.id.screen_title_search);
		CaptureActivity capture = App.next(CaptureActivity.class);
		// The 300 by 300 code size matches the frame size that frame builds and decode is told.
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// decode returns the read text, or null when the frame yields no code.
		String read = capture.decode(frame(qr, false), 300, 300);
		if (read == null) { // a few codes don't read upright from a perfect image: the next frame, the phone turned
			read = capture.decode(frame(qr, true), 300, 300);
		}
		// The scan must return the text exactly and finish the capture screen; otherwise no result
		// reaches the Guide.
		assertEquals(text, read);
		assertTrue(capture.isFinishing());
		// Hands the capture's result code and intent to the Guide as its activity result, since
		// Robolectric does not route them by itself.
		shadowOf(guide).receiveResult(new Intent(guide, CaptureActivity.class), shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
		App.pump();
	}

	/** A 300 x 300 camera frame (luminance) of the code, upright or turned a quarter. */
	private static byte[] frame(BitMatrix qr, boolean turned) {
		// One luminance byte per pixel in row order, so index i = y * 300 + x; for example i = 301
		// is x = 1, y = 1.
		byte[] frame = new byte[300 * 300];
		for (int i = 0; i < frame.length; i++) {
			int x = i % 300, y = i / 300;
			// A set module becomes black 0 and an empty one white 255; turned, pixel (x, y) takes
			// module (y, 299 - x), so pixel (0, 0) reads module (0, 299).
			frame[i] = (turned ? qr.get(y, 299 - x) : qr.get(x, y)) ? 0 : (byte) 255;
		}
		return frame;
	}

	/** The text of the QR code an ImageView shows. */
	static String read(ImageView view) throws Exception {
		// Assumes the view holds a BitmapDrawable, as a generated QR image does; other drawables
		// fail the cast.
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// ZXing's decode throws when it finds no code, so a caller gets the text or an exception,
		// never null.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	static String prompt(Activity guide) {
		return ((TextView) guide.findViewById(R.id.screen_tv_prompt)).getText().toString();
	}

	@Test
	public void addsByTheLabelQrAndAsARoomExtension() throws Exception {
		DoorbellScreenGuide guide = (DoorbellScreenGuide) AddByLanSearchTest.guide(AddByLanSearchTest.start(), R.id.page_two_ly5);
		// The caption is the second child of the scan icon's parent layout.
		assertEquals(guide.getString(R.string.qr_to_add), // the caption under the QR icon
				((TextView) ((ViewGroup) guide.findViewById(R.id.screen_title_search).getParent()).getChildAt(1)).getText().toString());
		// The ID with no comma before the check code is rejected at once as an invalid code.
		scan(guide, guide.encrypt(StandIns.DOORBELL_ID + "Q73510"));
		assertEquals(guide.getString(R.string.qr_invalid), prompt(guide));
		// A comma-separated but wrong check code leads, within 5 s, to the qr_add_tip4 prompt
		// rather than a bind.
		scan(guide, guide.encrypt(StandIns.DOORBELL_ID + ",Q00000"));
		assertTrue(App.waitFor(() -> prompt(guide).equals(guide.getString(R.string.qr_add_tip4)), 5000));
		scan(guide, guide.encrypt(StandIns.DOORBELL_ID + "," + StandIns.DOORBELL_QRCHECK));
		assertTrue(AddByLanSearchTest.result().contains(guide.getString(R.string.binding_success)));
		// A successful label scan also fills the password field with the doorbell's password.
		assertEquals(StandIns.DOORBELL_PWD, ((TextView) guide.findViewById(R.id.edit_doorbell_pwd)).getText().toString());

		// another phone administers the legacy doorbell and makes room 101; its code is the room's password
		String admin = "100000000009";
		// Another phone first binds the SIP doorbell with its password so it may create rooms.
		StandIns.sipDoorbell().answerSip(admin, "binding:" + admin + ":" + StandIns.SIP_DOORBELL_PWD);
		// The room's code is the fourth colon-separated field of the doorbell's reply to the room
		// request.
		String roomPwd = StandIns.sipDoorbell().answerSip(admin, "croomrep:101").split(":")[3];
		// Tapping add after the success dialog returns to the home screen, where a second Guide is
		// opened.
		App.click(guide, R.id.btn_add_doorbell);
		DoorbellScreenGuide guide2 = (DoorbellScreenGuide) AddByLanSearchTest.guide(App.next(DoorbellScreenHome.class), R.id.page_two_ly5);
		scan(guide2, guide2.encrypt(StandIns.SIP_DOORBELL_ID + "," + roomPwd));
		// Scanning the SIP doorbell's ID with the room code, not its password, also binds.
		assertTrue(AddByLanSearchTest.result().contains(guide.getString(R.string.binding_success)));

		INgnConfigurationService config = DoorbellEigine.getInstance().getConfigurationService();
		assertEquals(StandIns.DOORBELL_ID, config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[0], ""));
		assertTrue(config.getBoolean(NgnConfigurationEntry.DEFAULT_DOORBELL_MQTT[0], false));
		assertEquals(StandIns.SIP_DOORBELL_ID, config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[1], ""));
		// The room scan saves slot 1 with room "101" and role 3, next to the MQTT doorbell in slot
		// 0.
		assertEquals("101", config.getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ROOM[1], ""));
		assertEquals(3, config.getInt(NgnConfigurationEntry.DEFAULT_DOORBELL_ROLE[1], 0));
		String me = config.getString(NgnConfigurationEntry.IDENTITY_IMPI, "");
		// The SIP doorbell's own reply to this phone also reports role 3, so the role is known on
		// both sides.
		assertTrue(StandIns.sipDoorbell().answerSip(me, "wifis:1:101#x").contains("role@3"));
	}
}
