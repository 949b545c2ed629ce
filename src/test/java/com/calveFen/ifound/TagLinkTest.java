package com.calveFen.ifound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The background service's work on a linked tag: set-up, signal, battery, beep and alarms. */
@RunWith(RobolectricTestRunner.class)
public class TagLinkTest {

	@After
	public void tearDown() {
		Service_ifoundControl.stopWorking();
	}

	@Test
	public void serviceConnectsASavedTagAndSetsItUp() throws Exception {
		Phone phone = new Phone();
		Tag tag = new Tag("00:11:22:33:44:55", 80);
		Ifound ifound = phone.linkSavedTag(tag, "Keys");

		// battery read and signal polled
		Phone.idleUntil(() -> ifound.Battery1Level == 80 && ifound.RSSI == -50);
		for (String key : new String[] { "ffe0/ffe1", "ffa0/ffa3", "ffa0/ffa4", "ffa0/ffa5", "180f/2a19" })
			assertArrayEquals(key, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tag.get(key).getDescriptor(Tag.uuid("2902")).getValue());
	}
}
