package ti.android.ble.common;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan, with the signal strength it was heard at.
 */
public class BleDeviceInfo {
	private BluetoothDevice mBtDevice;
	private int mRssi;

	/**
	 * The strength is the one heard at the scan; nothing here changes it later.
	 */
	public BleDeviceInfo(BluetoothDevice device, int rssi) {
		mBtDevice = device;
		mRssi = rssi;
	}

	public BluetoothDevice getBluetoothDevice() {
		return mBtDevice;
	}

	public int getRssi() {
		return mRssi;
	}
}
