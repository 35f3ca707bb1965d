/*
 * Walks the Guide's Wi-Fi QR page end to end: the connected network's SSID prefills the form, an
 * SSID with a comma is refused, and a valid SSID and password produce a QR image. The decoded code
 * is split on commas, and its fields are checked against the Wi-Fi details, this phone's SIP
 * identity and the default domain. A bind in the cloud plus a bindrsp MESSAGE then completes the
 * binding, and Home lists the new doorbell under its default name.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;

import org.fenvavia.ngn.services.NgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandIns;

/** The Guide shows the home Wi-Fi as a QR code for an outdoor unit, which binds itself from it. */
@RunWith(RobolectricTestRunner.class)
public class OutdoorQrTest {
	@Test
	public void showsTheWifiQrAndKeepsTheDoorbellThatBindsFromIt() throws Exception {
		Activity home = AddByLanSearchTest.start();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		// The extra info carries the SSID in quotes, as Android reports it; the Guide shows it
		// with the quotes removed.
		shadowOf(wifi).setExtraInfo("\"HomeNet\"");
		shadowOf(home.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		home.getSystemService(WifiManager.class).setWifiEnabled(true);
		Activity guide = AddByLanSearchTest.guide(home, R.id.page_two_ly6);
		assertEquals("HomeNet", ((TextView) guide.findViewById(R.id.text_wifi_ssid)).getText().toString());

		// A comma is refused because the code's fields are separated by commas, as the split below
		// shows.
		App.type(guide, R.id.text_wifi_ssid, "Home,Net");
		App.click(guide, R.id.btn_wifi_ssid_setting);
		assertEquals(guide.getString(R.string.text_wifi_ssid) + guide.getString(R.string.text_can_not_contains), App.toast());
		App.type(guide, R.id.text_wifi_ssid, "HomeNet");
		App.type(guide, R.id.text_wifi_pwd, "secret12");
		App.click(guide, R.id.btn_wifi_ssid_setting);
		ImageView qr = (ImageView) guide.findViewById(R.id.iv_qr_image);
		assertEquals(View.VISIBLE, qr.getVisibility());
		// Fields 0 and 1 hold the SSID and password, fields 3 and 4 the phone's identity and the
		// domain; field 2 is not checked.
		String[] code = AddByQrTest.read(qr).split(",");
		String me = DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.IDENTITY_IMPI, "");
		assertEquals("HomeNet,secret12", code[0] + "," + code[1]);
		assertEquals(me + "," + NgnConfigurationEntry.DEFAULT_DOMAIN, code[3] + "," + code[4]);

		// the outdoor unit joins the Wi-Fi, binds itself to the phone the code names and tells it so
		StandIns.cloud().bind(StandIns.SIP_DOORBELL_ID, code[3]);
		((NgnSipService) DoorbellEigine.getInstance().getSipService()).onMessageReceived("sip:" + StandIns.SIP_DOORBELL_ID + "@" + code[4],
				"bindrsp:1:" + StandIns.SIP_DOORBELL_ID + ":" + StandIns.SIP_DOORBELL_MODEL);
		// The bindrsp message is what turns the Guide's result text into binding success.
		assertTrue(AddByLanSearchTest.result().contains(guide.getString(R.string.binding_success)));
		App.click(guide, R.id.btn_wifi_ssid_setting);
		home = App.next(DoorbellScreenHome.class);
		// The doorbell is stored in slot 0 and listed as the default new-name text followed by 1.
		assertEquals(StandIns.SIP_DOORBELL_ID, DoorbellEigine.getInstance().getConfigurationService().getString(
				NgnConfigurationEntry.DEFAULT_DOORBELL_ID[0], ""));
		assertTrue(App.text(home).contains(guide.getString(R.string.text_doorbell_newname).trim() + " 1"));
	}
}
