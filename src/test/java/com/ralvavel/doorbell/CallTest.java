/*
 * Adds a doorbell and calls it from home, choosing its second camera. The call must send a
 * pushreq, log an outgoing call to the doorbell's SIP address, and have a call id ending in "_1".
 * With MQTT cut, a call attempt gets a toast while the client reconnects. A second doorbell is
 * then added and called from page 1, and its call is logged the same way.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenAV;

import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Call a doorbell from its page (camera pick, MQTT pushreq, SIP call), hang up, find the call in the history. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/** Taps the doorbell's picture on its page (the second camera when asked), waits for the call to connect, hangs up. */
	private static void call(Activity home, int page, boolean pick) {
		((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(page);
		// Page 0 and page 1 each have their own doorbell picture.
		App.click(home, page == 0 ? R.id.page_one_img : R.id.page_two_img);
		// When a pick is expected, the camera dialog must hide its third item for two cameras, and
		// ly_item2 picks the second one.
		if (pick) {
			Dialog cameras = App.dialog();
			assertEquals(View.GONE, cameras.findViewById(R.id.ly_item3).getVisibility());
			App.click(cameras.getWindow().getDecorView(), R.id.ly_item2);
		}
		// The call screen's text must contain string_incall within 5000 ms before the hang-up is
		// tapped.
		DoorbellScreenAV av = App.next(DoorbellScreenAV.class);
		assertTrue(App.waitFor(() -> App.text(av).contains(av.getString(R.string.string_incall)), 5000));
		App.click(av, av.getString(R.string.incall_hangup));
		assertTrue(App.waitFor(av::isFinishing, 5000));
	}

	private static NgnHistoryEvent lastCall() {
		// Entry 0 of the history list is taken as the most recent call.
		return DoorbellEigine.getInstance().getHistoryService().getObservableEvents().getList().get(0);
	}

	@Test
	public void callsBothDoorbellsAndLogsTheCalls() throws Exception {
		Activity home = App.addDoorbell(HomeTest.leave(App.start()), StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		App.idle(1000);
		// A camera count of 2 for doorbell 0 is what brings up the camera dialog in the first
		// call.
		DoorbellEigine.getInstance().getConfigurationService().putInt(NgnConfigurationEntry.DEFAULT_CAMERA_NUM[0], 2);
		call(home, 0, true);
		assertTrue(StandIns.doorbell().received().contains("pushreq " + NgnConfigurationEntry.DEFAULT_DOMAIN + "#adm"));
		assertEquals("sip:" + StandIns.DOORBELL_ID + "@" + NgnConfigurationEntry.DEFAULT_DOMAIN, lastCall().getRemoteParty());
		assertEquals(NgnHistoryEvent.StatusType.Outgoing, lastCall().getStatus());
		assertTrue(lastCall().getCallid().endsWith("_1"));

		// with MQTT down the call is refused while the app reconnects
		NativeService.getMqttAndroidClientInstace().disconnect();
		assertTrue(App.waitFor(() -> !NativeService.getMqttAndroidClientInstace().isConnected(), 5000));
		App.idle(3100);
		App.click(home, R.id.page_one_img);
		App.click(App.dialog().getWindow().getDecorView(), R.id.ly_item1);
		assertEquals(home.getString(R.string.incall_connect_prompt), App.toast());
		assertTrue(App.waitFor(() -> NativeService.getMqttAndroidClientInstace().isConnected(), 5000));

		home = App.addDoorbell(HomeTest.leave(home), StandIns.SIP_DOORBELL_ID, StandIns.SIP_DOORBELL_PWD, "Back door");
		// The second doorbell's camera count was never raised, so no pick dialog is expected.
		call(home, 1, false);
		assertEquals("sip:" + StandIns.SIP_DOORBELL_ID + "@" + NgnConfigurationEntry.DEFAULT_DOMAIN, lastCall().getRemoteParty());
		assertEquals(NgnHistoryEvent.StatusType.Outgoing, lastCall().getStatus());
	}
}
