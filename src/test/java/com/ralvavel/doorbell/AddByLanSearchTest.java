package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.StandIns;

/** The Guide's LAN search lists the doorbells the cloud sees on the phone's network that answer "detectpackage". */
@RunWith(RobolectricTestRunner.class)
public class AddByLanSearchTest {
	/** The home screen after the start, once the splash's own delayed route to it has run too. */
	static Activity start() {
		Activity home = App.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		shadowOf(App.app()).clearNextStartedActivities();
		return home;
	}

	/** Puts the phone on Wi-Fi. */
	static void wifi() {
		shadowOf(App.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Opens the Guide from the home screen, picks a row of its first page and goes to the next page. */
	static Activity guide(Activity home, int row) {
		App.click(home, home.getString(R.string.text_add_doorbell));
		Activity guide = App.next(Activity.class);
		App.click(guide, row);
		App.click(guide, R.id.btn_page2_next);
		return guide;
	}

	/** The message of the next dialog that is not a spinner. */
	static String result() {
		assertTrue(App.waitFor(() -> App.dialog() != null && !(App.dialog() instanceof android.app.ProgressDialog), 20000));
		String text = App.text(App.dialog().getWindow().getDecorView());
		App.dialog().dismiss();
		return text;
	}

	/** Waits for the list of found doorbells, picks id and returns the listed ids. */
	static List<String> pick(String id) {
		assertTrue(App.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog) && shadowOf(d).getItems() != null;
		}, 10000));
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		List<String> ids = Arrays.asList(Arrays.stream(choice.getItems()).map(String::valueOf).toArray(String[]::new));
		choice.clickOnItem(ids.indexOf(id));
		return ids;
	}

	@Test
	public void searchesTheLanAndBindsThePickedDoorbell() {
		Activity guide = guide(start(), R.id.page_two_ly2);
		App.click(guide, R.id.screen_title_search);
		assertEquals(guide.getString(R.string.string_search_in_lan), App.toast());

		wifi();
		App.click(guide, R.id.screen_title_search);
		assertEquals(2, pick(StandIns.SIP_DOORBELL_ID).size());
		assertEquals(StandIns.SIP_DOORBELL_PWD, ((TextView) guide.findViewById(R.id.edit_doorbell_pwd)).getText().toString());

		App.click(guide, R.id.btn_add_doorbell);
		assertTrue(result().contains(guide.getString(R.string.binding_success)));
		String me = DoorbellEigine.getInstance().getConfigurationService().getString(
				org.fenvavia.ngn.utils.NgnConfigurationEntry.IDENTITY_IMPI, "");
		assertTrue(StandIns.cloud().phones(StandIns.SIP_DOORBELL_ID).contains(me));
		App.click(guide, R.id.btn_add_doorbell);
		Activity home = App.next(DoorbellScreenHome.class);
		assertTrue(App.text(home).contains(guide.getString(R.string.text_doorbell_newname).trim() + " 1"));
	}
}
