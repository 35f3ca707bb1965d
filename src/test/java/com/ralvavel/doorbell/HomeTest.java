package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetro.call.R;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.SipStack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Broker;
import standin.StandIns;

/** The home screen's pages and header, status refresh and online tracking, do-not-disturb. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/** The screen goes to the background, as it does under the next one on a phone. */
	static Activity leave(Activity a) {
		new Instrumentation().callActivityOnPause(a);
		return a;
	}

	static String tv(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int icon(Activity a, int id) {
		ImageView v = (ImageView) a.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
	}

	/** The image a page dot shows in its state. */
	private static int dot(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable().getCurrent()).getCreatedFromResId();
	}

	static String badges(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof RedPointView) {
			return ((TextView) v).getText() + ";";
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += badges(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	private static boolean status(Activity a, int text) {
		return App.waitFor(() -> tv(a, R.id.screen_home_devicestatus).equals(a.getString(text)), 5000);
	}

	private static long count(List<String> l, String s) {
		return l.stream().filter(s::equals).count();
	}

	/** The MQTT doorbell gets request req once more than before. */
	private static boolean askedAgain(List<String> before, String req) {
		return App.waitFor(() -> count(StandIns.doorbell().received(), req) > count(before, req), 5000);
	}

	@Test
	public void pagesHeaderStatusAndDoNotDisturb() throws Exception {
		Activity empty = App.start();
		assertTrue(App.text(empty).contains(empty.getString(R.string.string_add_doorbell_first)));
		Activity first = App.addDoorbell(empty, StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		// the Home with the doorbell's page is opened afresh, closing the empty one under it
		assertTrue((first.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Activity home = App.addDoorbell(leave(first), StandIns.SIP_DOORBELL_ID, StandIns.SIP_DOORBELL_PWD, "Back door");
		INgnConfigurationService conf = DoorbellEigine.getInstance().getConfigurationService();
		ViewPager vp = (ViewPager) home.findViewById(R.id.viewpager);
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.dot_2).getVisibility());
		assertEquals(R.drawable.dark_dot, dot(home, R.id.dot_1));
		assertEquals(R.drawable.white_dot, dot(home, R.id.dot_2));
		assertTrue(status(home, R.string.text_info_online));
		assertEquals("Front door", tv(home, R.id.screen_home_devicename));
		assertEquals(home.getString(R.string.administrator), tv(home, R.id.screen_home_role));
		assertTrue(App.waitFor(() -> icon(home, R.id.img_home_battery) == R.drawable.battery_5, 5000));
		assertEquals(R.drawable.wifi_icon_4, icon(home, R.id.img_home_wifi));

		conf.putInt(NgnConfigurationEntry.HISTORY_NEWS, 2);
		new Instrumentation().callActivityOnResume(leave(home));
		assertEquals("2;", badges(home.getWindow().getDecorView()));

		// status over SIP: swiping asks the legacy doorbell with "wifis"
		String model = "adm#" + Build.MODEL;
		vp.setCurrentItem(1);
		assertTrue(App.waitFor(() -> StandIns.sipDoorbell().received().contains("wifis 1:" + model), 5000));
		assertTrue(status(home, R.string.text_info_online));
		assertEquals("Back door", tv(home, R.id.screen_home_devicename));
		assertEquals(1, conf.getInt(NgnConfigurationEntry.DEFAULT_SELECT_DOORBELL, -1));
		App.click(home, R.id.screen_home_devicestatus);
		assertTrue(App.waitFor(() -> StandIns.sipDoorbell().received().contains("wifis 2:" + model), 5000));
		// it goes off: the next tap's MESSAGE fails, on the first, empty Home too (still alive here)
		SipStack.removePeer(StandIns.SIP_DOORBELL_ID);
		App.click(home, R.id.screen_home_devicestatus);
		assertTrue(status(home, R.string.text_info_outline));
		leave(empty);

		// do-not-disturb belongs to the doorbell of the page
		App.click(home, R.id.img_home_no_disturb);
		assertEquals(home.getString(R.string.about_disturb) + home.getString(R.string.text_aleardy_open), App.toast());
		assertEquals(R.drawable.home_doorbell_invalid, icon(home, R.id.img_home_no_disturb));
		assertFalse(conf.getBoolean(NgnConfigurationEntry.DEFAULT_PIR_ALARM[1], true));
		vp.setCurrentItem(0);
		App.idle(100);
		assertEquals(R.drawable.home_doorbell_valid, icon(home, R.id.img_home_no_disturb));
		vp.setCurrentItem(1);
		App.idle(100);
		assertEquals(R.drawable.home_doorbell_invalid, icon(home, R.id.img_home_no_disturb));
		App.click(home, R.id.img_home_no_disturb);
		assertEquals(R.drawable.home_doorbell_valid, icon(home, R.id.img_home_no_disturb));

		// status over MQTT: a tap sends statusreq; online/<id> tracks the doorbell
		vp.setCurrentItem(0);
		App.idle(500);
		List<String> before = StandIns.doorbell().received();
		App.click(home, R.id.screen_home_devicestatus);
		assertTrue(askedAgain(before, "statusreq " + model));
		App.idle(1000); // its answer has come
		// the app watches online/<id> of a doorbell from its binding on
		MqttClient bell = new MqttClient(Broker.URI, "test-bell", new MemoryPersistence());
		bell.connect();
		bell.publish("online/" + StandIns.DOORBELL_ID, "0".getBytes(), 1, true);
		assertTrue(status(home, R.string.text_info_outline));
		// back at once: a new payload on the topic is no repeat to drop
		before = StandIns.doorbell().received();
		bell.publish("online/" + StandIns.DOORBELL_ID, "1".getBytes(), 1, true);
		assertTrue(status(home, R.string.text_info_online));
		assertTrue(askedAgain(before, "statusreq " + model));

		// the report of a doorbell that comes back online leaves the header to the selected one
		vp.setCurrentItem(1);
		App.idle(500);
		int battery = icon(home, R.id.img_home_battery), wifi = icon(home, R.id.img_home_wifi);
		StandIns.doorbell().setSetting("volt", "10");
		StandIns.doorbell().setSetting("wifi", "90");
		bell.publish("online/" + StandIns.DOORBELL_ID, "0".getBytes(), 1, true);
		App.idle(600);
		bell.publish("online/" + StandIns.DOORBELL_ID, "1".getBytes(), 1, true);
		assertTrue(App.waitFor(() -> NgnConfigurationEntry.DOORBELL_VOLTAGE[0] == 10, 5000));
		assertEquals(battery, icon(home, R.id.img_home_battery));
		assertEquals(wifi, icon(home, R.id.img_home_wifi));
		bell.disconnect();

	}
}
