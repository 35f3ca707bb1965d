/*
 * Opens the network test from About, runs the DNS probe and then the ping probe, and checks that
 * each result row ends showing the connect-failure text.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenNettest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network test; the region's hosts are out of reach here, so both probes report failure. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {
	@Test
	public void reportsUnreachableRegionHosts() {
		Activity about = AccountTest.about(AccountTest.start());
		App.click(about, about.getString(R.string.net_test));
		Activity test = App.next(DoorbellScreenNettest.class);
		String failed = test.getString(R.string.connect_failure);
		App.click(test, test.getString(R.string.dns_test));
		// Probes finish asynchronously, so each check waits up to 10 seconds for its row to equal
		// the failure string exactly.
		assertTrue(App.waitFor(() -> failed.equals(App.text(test.findViewById(R.id.tv_dns1))), 10000));
		App.click(test, test.getString(R.string.ping_test));
		assertTrue(App.waitFor(() -> failed.equals(App.text(test.findViewById(R.id.tv_ping1))), 10000));
	}
}
