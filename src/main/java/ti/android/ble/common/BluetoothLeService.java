/*
 * Keeps one GATT connection per tag in maps keyed by its address, and turns each callback into a
 * broadcast carrying that address so receivers can tell tags apart. Callers bind through
 * LocalBinder, call initialize, connect, and then start reads, writes, notification changes and
 * RSSI reads. Each of these sets one busy flag that the matching callback clears, and waitIdle
 * polls that flag. The flag is shared by all tags, so waitIdle reports on the most recent
 * operation on any link.
 */
package ti.android.ble.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.calveFen.ifound.Ifound;

/**
 * Holds one GATT link per tag, keyed by the tag's address, and broadcasts what each link reports.
 * Every operation is started on the tag's link; waitIdle waits for its callback.
 */
public class BluetoothLeService extends Service {
	static final String TAG = "BluetoothLeService";

	public final static String ACTION_GATT_CONNECTED = "ti.android.ble.common.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "ti.android.ble.common.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_READ = "ti.android.ble.common.ACTION_DATA_READ";
	public final static String ACTION_DATA_NOTIFY = "ti.android.ble.common.ACTION_DATA_NOTIFY";
	public final static String ACTION_GATT_RSSI = "ti.android.ble.common.ACTION_GATT_RSSI";
	public final static String EXTRA_DATA = "ti.android.ble.common.EXTRA_DATA";
	public final static String EXTRA_UUID = "ti.android.ble.common.EXTRA_UUID";
	public final static String EXTRA_STATUS = "ti.android.ble.common.EXTRA_STATUS";
	public final static String EXTRA_ADDRESS = "ti.android.ble.common.EXTRA_ADDRESS";
	public final static String EXTRA_RSSI = "ti.android.ble.common.EXTRA_RSSI";

	/**
	 * setCharacteristicNotification writes this descriptor so the tag itself starts or stops
	 * sending; enabling notifications on the gatt alone stays local to the phone.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Concurrent maps, because GATT callbacks arrive on a Binder thread while callers use the maps
	 * from their own threads.
	 */
	private final Map<String, BluetoothGatt> mGatts = new ConcurrentHashMap<String, BluetoothGatt>();
	/**
	 * An absent entry, never connected or already closed, reads as not connected in
	 * IsDeviceConnected.
	 */
	private final Map<String, Boolean> mConnected = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Volatile so waitIdle's polling thread sees the clear made on the callback thread.
	 */
	private volatile boolean mBusy = false;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returns false when the Bluetooth service or its adapter cannot be had; connect uses
	 * mBtAdapter without a check, so it needs a true result here first.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		// The adapter is fetched again on every call, even when the manager was cached earlier.
		mBtAdapter = mBluetoothManager.getAdapter();
		if (mBtAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			// Only the connected and disconnected states are recorded and broadcast; connecting
			// and disconnecting change nothing.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected.put(address, true);
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED).putExtra(EXTRA_STATUS, status), address);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnected.put(address, false);
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED).putExtra(EXTRA_STATUS, status), address);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Discovery never sets the busy flag, so waitIdle does not wait for it.
			broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED).putExtra(EXTRA_STATUS, status), gatt.getDevice().getAddress());
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The broadcast is queued before the flag is freed, so it has been sent by the time
			// waitIdle can return.
			broadcastUpdate(ACTION_DATA_READ, gatt, characteristic);
			mBusy = false;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications answer no operation, so they leave the busy flag alone.
			broadcastUpdate(ACTION_DATA_NOTIFY, gatt, characteristic);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Cleared whatever the status, so waitIdle reports that the write finished, not that
			// it succeeded.
			mBusy = false;
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mBusy = false;
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// The value goes out as an int under EXTRA_RSSI, and broadcastUpdate adds the address.
			broadcastUpdate(new Intent(ACTION_GATT_RSSI).putExtra(EXTRA_RSSI, rssi), gatt.getDevice().getAddress());
			mBusy = false;
		}
	};

	private void broadcastUpdate(String action, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		broadcastUpdate(intent, gatt.getDevice().getAddress());
	}

	private void broadcastUpdate(Intent intent, String address) {
		// Every broadcast carries the tag's address, which is how receivers serving several tags
		// match it.
		intent.putExtra(EXTRA_ADDRESS, address);
		sendBroadcast(intent);
	}

	public void connect(String mac) {
		BluetoothDevice device = mBtAdapter.getRemoteDevice(mac);
		// autoConnect false makes a direct attempt; the gatt is stored under the address at once,
		// so later calls can find it before any callback arrives.
		mGatts.put(mac, device.connectGatt(this, false, mGattCallbacks));
	}

	public boolean IsDeviceConnected(String mac) {
		// Comparing with Boolean.TRUE turns a missing entry (null) into false.
		return Boolean.TRUE.equals(mConnected.get(mac));
	}

	public BluetoothGatt getBtGatt(String mac) {
		// A null address returns null without reaching the map, since ConcurrentHashMap throws on
		// a null key.
		return mac == null ? null : mGatts.get(mac);
	}

	public void disconnect(Ifound ifound) {
		// Only drops the link; the gatt stays in the map until closeDevice, and the disconnect
		// callback sets the entry to false.
		BluetoothGatt gatt = getBtGatt(ifound.Mac);
		if (gatt != null)
			gatt.disconnect();
	}

	public void closeDevice(String mac) {
		// The connected entry goes first, so IsDeviceConnected is false at once; after close no
		// more callbacks come for that gatt.
		mConnected.remove(mac);
		BluetoothGatt gatt = mGatts.remove(mac);
		if (gatt != null)
			gatt.close();
	}

	public void close() {
		// A ConcurrentHashMap key set tolerates closeDevice removing entries while this loop runs.
		for (String mac : mGatts.keySet())
			closeDevice(mac);
	}

	public void stop() {
		stopSelf();
	}

	public void readCharacteristic(String mac, BluetoothGattCharacteristic characteristic) {
		// The flag is set before the call so a fast callback cannot be overwritten; a false return
		// means no callback will come, so the flag is cleared at once.
		mBusy = true;
		if (!getBtGatt(mac).readCharacteristic(characteristic))
			mBusy = false;
	}

	public void writeCharacteristicEx(String mac, BluetoothGattCharacteristic characteristic, byte[] value) {
		// The value is stored on the characteristic object, which writeCharacteristic then sends.
		characteristic.setValue(value);
		mBusy = true;
		if (!getBtGatt(mac).writeCharacteristic(characteristic))
			mBusy = false;
	}

	public void setCharacteristicNotification(String mac, BluetoothGattCharacteristic characteristic, boolean enable) {
		BluetoothGatt gatt = getBtGatt(mac);
		// A characteristic without the config descriptor is enabled only locally and sets no busy
		// flag, so a following waitIdle returns at once.
		gatt.setCharacteristicNotification(characteristic, enable);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBusy = true;
			if (!gatt.writeDescriptor(descriptor))
				mBusy = false;
		}
	}

	public void GetDeviceRSSI(String mac) {
		mBusy = true;
		if (!getBtGatt(mac).readRemoteRssi())
			mBusy = false;
	}

	/**
	 * Waits until the last operation's callback has come, or ms have passed.
	 */
	public boolean waitIdle(int ms) {
		// With ms 500 the flag is checked every 10 ms, so the wait ends within about 10 ms of the
		// callback or at about 500 ms; an interrupt ends it early.
		long end = System.currentTimeMillis() + ms;
		while (mBusy && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		// True only means the flag is clear, which also happens when the stack refused the call
		// outright.
		return !mBusy;
	}
}
