package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralvavel.doorbell.screen.DoorbellScreenHome;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AddByIdTest {
	@Test
	public void addsTheMqttDoorbellById() {
		Activity home = App.addDoorbell(App.start(), StandIns.DOORBELL_ID, StandIns.DOORBELL_PWD, "Front door");
		assertEquals(DoorbellScreenHome.class, home.getClass());
		assertEquals(StandIns.DOORBELL_ID, DoorbellEigine.getInstance().getConfigurationService().getString(NgnConfigurationEntry.DEFAULT_DOORBELL_ID[0], ""));
		App.idle(3000);
		App.print(home);
	}
}
