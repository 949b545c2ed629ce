/*
 * Plays one BLE tag for the app on Robolectric's Bluetooth shadows. The constructor builds five
 * GATT services from 16-bit ids, seeds the battery level and installs a connection interceptor.
 * When the app connects, the interceptor offers the services and the signal on the new gatt, keeps
 * that gatt and reports the link. Tests then read what the app wrote through get and value, and
 * push events through notify and reportRssi. Those two call the app's own gatt callback directly,
 * so they need a connection first, since gatt is null until then.
 */
package com.calveFen.ifound;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Plays an iFound tag on Robolectric's Bluetooth shadows: it offers the services that the app
 * uses and accepts every connection.
 */
class Tag {
	final String mac;
	final BluetoothDevice device;
	/**
	 * Set inside the connection interceptor; volatile so a write made on whichever thread runs it
	 * is seen by the test thread.
	 */
	volatile BluetoothGatt gatt;
	/**
	 * Read only when a connection is made, so a change after connecting does not reach the current
	 * gatt.
	 */
	int rssi = -50;
	private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
	private final Map<String, BluetoothGattService> services = new HashMap<>();

	Tag(String mac, int battery) {
		this.mac = mac;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName("ifound");
		add("ffe0", "ffe1");
		// The same characteristic id sits under two services, which is why chars is keyed by
		// "service/characteristic" rather than by id alone.
		add("1802", "2a06");
		add("1803", "2a06");
		add("ffa0", "ffa1", "ffa3", "ffa4", "ffa5");
		add("180f", "2a19");
		get("180f/2a19").setValue(new byte[] { (byte) battery });
		shadowOf(device).setGattConnectionInterceptor(g -> {
			for (BluetoothGattService s : services.values())
				shadowOf(g).addDiscoverableService(s);
			shadowOf(g).setRssi(rssi);
			gatt = g;
			shadowOf(g).notifyConnection(mac);
		});
	}

	static UUID uuid(String id) {
		// Expands a 16-bit id onto the Bluetooth base UUID, e.g. "ffe0" gives
		// 0000ffe0-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	private void add(String service, String... ids) {
		BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String id : ids) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			// Each characteristic carries a 2902 client-configuration descriptor, so tests can
			// check what the app writes there to enable notifications.
			c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
			// A one-byte zero start value means value() reads a byte even for characteristics the
			// app has not written.
			c.setValue(new byte[] { 0 });
			s.addCharacteristic(c);
			chars.put(service + "/" + id, c);
		}
		services.put(service, s);
	}

	/** A characteristic by "service/characteristic", e.g. "1802/2a06". */
	BluetoothGattCharacteristic get(String key) {
		return chars.get(key);
	}

	int value(String key) {
		// Only the first byte, sign-extended: a stored 200 reads back as -56.
		return get(key).getValue()[0];
	}

	/** The tag notifies a new value of one of its characteristics. */
	void notify(String key, int value) {
		get(key).setValue(new byte[] { (byte) value });
		// The callback runs on the caller's thread; this needs a connection made first, since gatt
		// is still null before one.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, get(key));
	}

	/** The tag answers a signal reading. */
	void reportRssi(int value) {
		// The given value goes straight to the app's callback; the rssi field and the gatt's
		// shadowed signal stay as they were.
		shadowOf(gatt).getGattCallback().onReadRemoteRssi(gatt, value, BluetoothGatt.GATT_SUCCESS);
	}
}
