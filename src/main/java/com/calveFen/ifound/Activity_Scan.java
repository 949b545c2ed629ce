/*
 * Lists nearby Bluetooth Low Energy devices named "ifound" and lets the user add one to
 * Service_ifoundControl. Each resume relabels the screen and starts a scan, first asking the
 * system to turn Bluetooth on if needed. The scan runs on a worker thread and is ended by a
 * delayed handler, the scan button or onStop. The scan callback drops devices already listed or
 * already known to the service, and rebuilds the list adapter on the UI thread. Scans toggle
 * Service_ifoundControl.isWorking, and resume and pause toggle isScanSleep, each followed by
 * StartSleep.
 */
package com.calveFen.ifound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ti.android.ble.common.BleDeviceInfo;

public class Activity_Scan extends Activity {

	/**
	 * Request code that onActivityResult matches to the enable-Bluetooth prompt.
	 */
	static int REQUEST_ENABLE_BT = 1;

	/**
	 * Devices seen in the current scan; StartScan replaces the list each time, and it is appended
	 * to only on the UI thread.
	 */
	private ArrayList<Ifound> FoundDevices;
	private static BluetoothManager mBluetoothManager;

	private Button buttonScan;
	private Button buttonBack;

	private ListView LV;
	private String Waiting;
	private LVAdapter LVA = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * True while a scan is running; it stops StartScan from starting a second scan and is cleared
	 * by stopScan.
	 */
	private boolean isPairing = false;
	private Handler mStopHandler = new Handler();

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// Only devices whose advertised name matches "ifound", ignoring case, are handled; a
			// null name fails the test. The first match dismisses the waiting dialog.
			if ("ifound".equalsIgnoreCase(device.getName())) {
				ShowProgress(false);

				final Ifound ifound = new Ifound();
				ifound.deviceInfo = new BleDeviceInfo(device, rssi);
				boolean hasAdd = false;
				// A device is skipped if its address is already in this scan's list, or if it
				// equals the Mac of a device the service already holds. Repeated advertisements
				// from one device therefore yield one row.
				for (Ifound f : FoundDevices) {
					if (f.deviceInfo.getBluetoothDevice().getAddress().equals(device.getAddress())) {
						hasAdd = true;
						break;
					}
				}

				if (!hasAdd) {
					for (Ifound f : Service_ifoundControl.getDevices()) {
						if (f.Mac.equals(device.getAddress())) {
							hasAdd = true;
							break;
						}
					}
				}

				if (!hasAdd) {
					// The callback does not run on the UI thread, so the list grows and the new
					// adapter is attached through runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							FoundDevices.add(ifound);
							LVA = new LVAdapter(FoundDevices);
							LV.setAdapter(LVA);
							LVA.notifyDataSetChanged();
						}
					});
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scandevice);
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		RefreshScreen();
		StartScan();
		Service_ifoundControl.isScanSleep = false;
		Service_ifoundControl.StartSleep();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Declining to turn Bluetooth on leaves the screen instead of asking again on resume.
		if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK)
			finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		Service_ifoundControl.isScanSleep = true;
		Service_ifoundControl.StartSleep();
	}

	@Override
	public void onStop() {
		super.onStop();
		stopScan();
	}

	private void init() {
		buttonScan = (Button) findViewById(R.id.ButtonScan);
		buttonScan.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Stopping first clears isPairing, so the StartScan below restarts the scan
				// instead of being ignored by its guard.
				if (isPairing)
					stopScan();
				StartScan();
			}
		});

		buttonBack = (Button) findViewById(R.id.ButtonGoBack);
		buttonBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		LV = (ListView) findViewById(R.id.LV);
	}

	private void RefreshScreen() {
		switch (Utility.GetLanguage(getApplicationContext())) {
		case Utility.Lang_Cht:// cn
			buttonBack.setText("返回");
			Waiting = "請稍後...";
			break;
		default:// en
			buttonBack.setText("Back");
			Waiting = "Waiting...";
			break;
		}
	}

	private void StartScan() {
		// isWorking stays false for the whole scan; stopScan sets it back to true.
		Service_ifoundControl.isWorking = false;

		FoundDevices = new ArrayList<Ifound>();
		if (LVA != null) {
			LVA.clear();
		}

		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBtAdapter = mBluetoothManager.getAdapter();
		// With no adapter, or with Bluetooth off, the system prompt is shown and no scan starts
		// now. onActivityResult closes the screen on refusal, and the next onResume tries again.
		if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			// The stop is scheduled before the scan starts, so each scan started here ends after
			// AppDefaultSetting.Scan_Time milliseconds unless stopScan runs sooner.
			if (!isPairing) {
				isPairing = true;
				ShowProgress(isPairing);
				// stop scanning after 10 seconds
				mStopHandler.postDelayed(new Runnable() {
					public void run() {
						stopScan();
					}
				}, AppDefaultSetting.Scan_Time);
				new Thread(new Runnable() {
					public void run() {
						mBtAdapter.startLeScan(mLeScanCallback);
					}
				}).start();
			}
		}
	}

	private void stopScan() {
		// Cancels the pending timed stop, so it cannot later end a scan started after this one.
		mStopHandler.removeCallbacksAndMessages(null);
		Service_ifoundControl.isWorking = true;
		isPairing = false;
		ShowProgress(isPairing);

		mBtAdapter.stopLeScan(mLeScanCallback);
		ShowProgress(isPairing);
	}

	private ProgressDialog m_progressDialog = null;
	private ProgressDialog m_addProgressDialog = null;

	/**
	 * A call with true replaces m_progressDialog with a new dialog. A call with false cancels the
	 * current dialog, swallowing any exception, and forgets it; it does nothing if no dialog is
	 * shown.
	 */
	void ShowProgress(boolean bShow) {
		if (bShow) {
			m_progressDialog = ProgressDialog.show(Activity_Scan.this, null, Waiting, true);
		} else {
			if (m_progressDialog != null) {
				try {
					m_progressDialog.cancel();
				} catch (Exception e) {

				}
				m_progressDialog = null;
			}
		}
	}

	/**
	 * Same pattern as ShowProgress, but for a separate dialog shown while a chosen device is being
	 * added.
	 */
	void ShowAddProgress(boolean bShow) {
		if (bShow) {
			m_addProgressDialog = ProgressDialog.show(Activity_Scan.this, null, Waiting, true);
		} else {
			if (m_addProgressDialog != null) {
				try {
					m_addProgressDialog.cancel();
				} catch (Exception e) {

				}
				m_addProgressDialog = null;
			}
		}
	}

	private void addDevice(final Ifound ifound) {
		// Nothing happens if the service rejects the device. Otherwise the connection is checked
		// once, after AppDefaultSetting.Add_Device_Waiting_Time milliseconds. A connected device
		// closes the screen; any other status marks the device isSelected, calls
		// Service_ifoundControl.RemoveDevice and shows a not-in-pairing alert.
		final boolean iAdd = Service_ifoundControl.addDevice(ifound);
		if (iAdd) {

			Service_ifoundControl.isWorking = true;
			ShowAddProgress(true);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (ifound.ConnectStatus == Ifound.ConnectStatus_Connected) {
						Activity_Scan.this.finish();
						ShowAddProgress(false);
					} else {
						ifound.isSelected = true;
						Service_ifoundControl.RemoveDevice();
						AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Scan.this);
						builder.setTitle("iFOUND");
						String strOk = "Ok";
						switch (Utility.GetLanguage(getApplicationContext())) {
						case Utility.Lang_Cht:// cn
							builder.setMessage("此裝置已經不在配對狀態");
							strOk = "確認";
							break;
						default:// en
							builder.setMessage("This iFOUND is not in pairing status");
							break;
						}

						builder.setNegativeButton(strOk, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {

							}
						});
						AlertDialog alertDialog = builder.create();
						ShowAddProgress(false);
						alertDialog.show();
					}
				}
			}, AppDefaultSetting.Add_Device_Waiting_Time);
		}
	}

	class LVAdapter extends ArrayAdapter<Ifound> {

		private static final int mResource = R.layout.listitem_scandevice;

		protected LayoutInflater mInflater;

		public LVAdapter(List<Ifound> items) {
			super(getApplicationContext(), R.layout.listitem_scandevice, items);
			mInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (null != observer) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is never reused.
			View view = mInflater.inflate(mResource, parent, false);
			final Ifound tmpObject = getItem(position);

			TextView TV_Name = (TextView) view.findViewById(R.id.TV_Name);
			final ImageView IV_Signal = (ImageView) view.findViewById(R.id.IV_Signal);
			final Button BTN_Add = (Button) view.findViewById(R.id.buttonAddDevice);

			switch (Utility.GetLanguage(getApplicationContext())) {
			case Utility.Lang_Cht:// cn
				BTN_Add.setBackgroundResource(R.drawable.add_sensor_cn);
				break;
			default:// en
				break;
			}

			// Name is the device name plus the last four hex digits of its address. For
			// AA:BB:CC:DD:EE:FF, removing the colons leaves 12 characters and substring(8) keeps
			// EEFF, giving ifoundEEFF for a device named ifound.
			tmpObject.Name = tmpObject.deviceInfo.getBluetoothDevice().getName()
					+ tmpObject.deviceInfo.getBluetoothDevice().getAddress().replace(":", "").substring(8);

			TV_Name.setText(tmpObject.Name);
			BTN_Add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mac is filled in only when the user taps Add, and it is the value the scan
					// callback compares against the service's devices.
					tmpObject.Mac = tmpObject.deviceInfo.getBluetoothDevice().getAddress();
					addDevice(tmpObject);
				}
			});

			// The range -220 to -60 is cut into five bands of 32, plus a sixth band from -60 to
			// -28. Bounds are inclusive at both ends, so a boundary value takes the lower band.
			// For example, RSSI -100 falls in -124..-92 and gives level 3, and -188 gives level 0.
			int nMax = -60;
			int nMin = -220;
			int nSpace = ((nMax - nMin) / 5);
			int nRssiLevel = 0;

			for (int n = 0; n < 6; n++) {
				int nStart = nMin + (nSpace * n);
				int nEnd = nMin + (nSpace * (n + 1));
				if (tmpObject.deviceInfo.getRssi() >= nStart && tmpObject.deviceInfo.getRssi() <= nEnd) {
					nRssiLevel = n;
					break;
				}
			}

			// Values outside the banded range are clamped: below -220 to level 0, above -60 to
			// level 5.
			if (tmpObject.deviceInfo.getRssi() < nMin) {
				nRssiLevel = 0;
			}

			if (tmpObject.deviceInfo.getRssi() > nMax) {
				nRssiLevel = 5;
			}

			// Level 5 and any unexpected value use the strongest signal icon.
			switch (nRssiLevel) {
			case 0:
				IV_Signal.setImageResource(R.drawable.sensor_0);
				break;
			case 1:
				IV_Signal.setImageResource(R.drawable.sensor_1);
				break;
			case 2:
				IV_Signal.setImageResource(R.drawable.sensor_2);
				break;
			case 3:
				IV_Signal.setImageResource(R.drawable.sensor_3);
				break;
			case 4:
				IV_Signal.setImageResource(R.drawable.sensor_4);
				break;
			default:
				IV_Signal.setImageResource(R.drawable.sensor_5);
				break;
			}
			return view;
		}
	}
}
