/*
 * Checks that a doorbell's share QR is the same whether it is opened from the Home share button or
 * from the device settings' generate-QR entry. It then checks what the Guide screen makes of that
 * QR. The shown helper first asserts the QR screen's title is the doorbell name, then reads the
 * code from the QR image through AddByQrTest.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenDevice;
import com.ralvavel.doorbell.screen.DoorbellScreenGuide;
import com.ralvavel.doorbell.screen.DoorbellScreenQRCreate;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** A doorbell shared as a QR code from Home and Device reads back through the Guide's QR decoding. */
@RunWith(RobolectricTestRunner.class)
public class ShareQrTest {
	private static String shown(Activity qrCreate) throws Exception {
		assertEquals("Front door", ((TextView) qrCreate.findViewById(R.id.screen_item_doorbell_title)).getText().toString());
		return AddByQrTest.read((ImageView) qrCreate.findViewById(R.id.iv_qr_image));
	}

	@Test
	public void sharesTheDoorbellAsAQrTheGuideReads() throws Exception {
		Activity home = App.addDoorbell(AddByLanSearchTest.start(), StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		App.click(home, R.id.img_home_share);
		String code = shown(App.next(DoorbellScreenQRCreate.class));
		App.click(home, R.id.img_home_set);
		Activity device = App.next(DoorbellScreenDevice.class);
		App.click(device, device.getString(R.string.generate_qr));
		assertEquals(code, shown(App.next(DoorbellScreenQRCreate.class)));

		DoorbellScreenGuide guide = (DoorbellScreenGuide) AddByLanSearchTest.guide(home, R.id.page_two_ly5);
		String me = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, "");
		// The decoded text must be the doorbell id, a comma, and the IMPI identity held in the
		// configuration service.
		assertEquals(StandIns.DOORBELL_ID + "," + me, guide.decrypt(code));
		AddByQrTest.scan(guide, code);
		// The doorbell was added at the start, so scanning its own code must report a repeated
		// binding instead of adding it again.
		assertTrue(AddByLanSearchTest.result().contains(guide.getString(R.string.binding_repeat)));
	}
}
