package com.ralvavel.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenAV;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;

import org.fenvavia.tinyWRAP.SipPeer;
import org.fenvavia.tinyWRAP.SipStack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Home finds a doorbell on the LAN (TCP 8062) and calls "501" at its address, first by a scan, then from the history. */
@RunWith(RobolectricTestRunner.class)
public class LocalCallTest {
	static void wifiIp(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(App.app().getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	private static DoorbellScreenAV call(Activity home, Method startCall) throws Exception {
		startCall.invoke(home);
		DoorbellScreenAV av = App.next(DoorbellScreenAV.class);
		assertTrue(App.text(av).contains("501"));
		assertTrue(App.waitFor(() -> App.text(av).contains(av.getString(R.string.string_incall)), 5000));
		return av;
	}

	@Test
	public void findsTheDoorbellOnTheLanAndCallsIt() throws Exception {
		Activity home = AddByLanSearchTest.start();
		AddByLanSearchTest.wifi();
		// the doorbell on the LAN: its search server on 127.0.0.2 and its SIP user "501"
		wifiIp("127.0.0.2");
		DoorbellLocalServer.createServer(App.app()).start();
		List<String> invites = new CopyOnWriteArrayList<>();
		SipStack.addPeer(DoorbellLocalServer.LOCAL_CALL_NUM, new SipPeer() {
			public String onMessage(String fromUri, String body) {
				return null;
			}

			public boolean onInvite(String fromUri) {
				return invites.add(fromUri);
			}
		});
		wifiIp("127.0.0.1");

		// Home's call button handler (onCallMasterClick) has no caller in the app: its startCall is called directly
		Method startCall = DoorbellScreenHome.class.getDeclaredMethod("startCall");
		startCall.setAccessible(true);
		call(home, startCall).hanguplistener(null);
		assertArrayEquals(new int[] { Tools.StringIpToInt("127.0.0.2") }, DoorbellSearchResultMgr.getInstance().getSearchHistroyLocalIps());
		App.pump();
		call(home, startCall);
		assertEquals(2, invites.size());
	}
}
