/*
 * Runs as a long-lived Android service that keeps a list of Bluetooth LE tags from the database,
 * keeps them connected, watches their signal strength, button and motion reports, and raises
 * alarms. Most state sits in static fields, so screens can call the static methods (add, remove,
 * mute, beep) while the service instance drives the work. onStartCommand runs init on a new
 * thread; init binds BluetoothLeService, loads the tags, starts a Timer poll that reconnects
 * auto-connect tags or asks for RSSI, and then blocks in startGPS's Looper. Results come back as
 * broadcasts to BluetoothReceiver, which updates each Ifound, raises a notification and a
 * system-level dialog through ShowDialog, and rebroadcasts status intents. GATT work on a tag
 * writes or reads fixed service and characteristic UUIDs, with waitIdle called after each request
 * before the next one.
 */
package com.calveFen.ifound;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ti.android.ble.common.BluetoothLeService;

public class Service_ifoundControl extends Service {
	private static BluetoothAdapter				mBtAdapter					= null;
	/**
	 * Set by mServiceConnection once the bound service connects, and cleared in
	 * onServiceDisconnected and stopAllService. Some GATT helpers check it for null first; others
	 * let the resulting exception fall into their catch blocks.
	 */
	private static BluetoothLeService			mBluetoothLeService			= null;
	private static BluetoothManager				mBluetoothManager;
	static int									REQUEST_ENABLE_BT			= 1;
	/**
	 * The shared tag list. It is loaded from DBUtility and walked by the poll thread, the receiver
	 * and onDestroy while screens add and remove tags, so several loops catch
	 * ConcurrentModificationException and carry on.
	 */
	private static ArrayList<Ifound>			ifounds;
	private static Timer						mTimer						= null;
	private static TimerTask					mTimerTask					= null;
	/**
	 * Guards DoGetDeviceStatus, so a timer tick whose pass starts while the previous pass is still
	 * walking the list does nothing.
	 */
	private static boolean						isChecking					= false;
	protected static Context					context;
	/**
	 * While true, PlayAlert starts no sound. startMute sets it and stopMute clears it.
	 */
	public static boolean						isMuting					= false;
	private static Timer						muteTimer					= null;
	private static TimerTask					muteTimerTask				= null;
	private static DBUtility					dbUtility;
	/**
	 * The single alarm dialog, the tag it belongs to and that tag's NotificationStatus at the time
	 * it was shown. ShowDialog and the ffe1 handler use them to skip repeats and to let a tag's
	 * second call close its own dialog. Confirming the dialog sets LastAlarmType back to
	 * NotificationStatus_Normal.
	 */
	private static AlertDialog					m_alertDialog				= null;
	private static Ifound						LastIfound;
	private static int							LastAlarmType				= 0;
	/**
	 * Incremented before each notify, so each alarm gets a new notification entry instead of
	 * replacing the previous one.
	 */
	private static int							m_nNotifyID					= 0;
	public static boolean						isWorking					= true;
	public static boolean						checkingBluetooth			= false;
	/**
	 * Set at init and at each accepted GATT connect. The poll compares it with the clock for the
	 * one-time restart-Bluetooth warning, and isRestartWarning records that the warning was
	 * already shown for this service instance.
	 */
	public long									lastConnectTime				= 0;
	public boolean								isRestartWarning			= false;

	/**
	 * Counts whole minutes of the current mute. startMute resets it to 0, and the mute timer adds
	 * one per minute.
	 */
	private static int							TimeCount					= 0;
	/**
	 * Latest fix from MyLocationListener, or null after the provider is disabled. Link-loss
	 * handling and onDestroy copy it onto tags.
	 */
	public static Location						myLoc						= null;
	/**
	 * A Handler built without a Looper argument binds to the Looper of the thread that runs this
	 * class's static initializer. The alarm sound loop and its removal both go through it.
	 */
	static Handler								AlertHandler				= new Handler();
	static Handler								RetryHandler;
	/**
	 * The two runnables post each other, so the alarm sound toggles every Alert_Time ms until both
	 * are removed from AlertHandler. For example, with Alert_Time 1000 the ringtone plays for 1 s,
	 * stops for 1 s, and repeats.
	 */
	static Runnable								PlayAlertRunnable			= new Runnable() {
																				@Override
																				public void run() {
																					PlayAlert();
																					AlertHandler.postDelayed(StopAlertRunnable, AppDefaultSetting.Alert_Time);
																				}
																			};
	static Runnable								StopAlertRunnable			= new Runnable() {
																				@Override
																				public void run() {
																					StopAlert();
																					AlertHandler.postDelayed(PlayAlertRunnable, AppDefaultSetting.Alert_Time);
																				}
																			};
	static Ringtone								m_Ringtone					= null;
	/**
	 * Flags set by the app's screens. StartSleep skips the link-loss write only when all six are
	 * true and isScreenOn is false.
	 */
	public static boolean						isAboutSleep				= true;
	public static boolean						isScanSleep					= true;
	public static boolean						isSettingSleep				= true;
	public static boolean						isMainSleep					= true;
	public static boolean						isPurchaseSleep				= true;
	public static boolean						isImageSleep				= true;
	public static boolean						isScreenOn					= false;

	/**
	 * Built while mBluetoothLeService may still be null. The connection callback later hands the
	 * receiver the bound service through SetBluetoothLeService.
	 */
	private BluetoothReceiver					mReceiver					= new BluetoothReceiver(mBluetoothLeService);

	/**
	 * The static field is set even when initialize() fails. Only the receiver's own copy waits for
	 * a successful initialize.
	 */
	private final ServiceConnection				mServiceConnection			= new ServiceConnection() {
																				@Override
																				public void onServiceConnected(ComponentName componentName, IBinder service) {
																					mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
																					if (!mBluetoothLeService.initialize()) {
																						Log.e(AppDefaultSetting.TAG, "Unable to initialize BluetoothLeService");
																					} else {
																						mReceiver.SetBluetoothLeService(mBluetoothLeService);
																					}
																				}

																				@Override
																				public void onServiceDisconnected(ComponentName componentName) {
																					mBluetoothLeService = null;
																					Log.i(AppDefaultSetting.TAG, "BluetoothLeService disconnected");
																				}
																			};
	LocationManager								locationManager				= null;

	MyLocationListener							locationListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		RetryHandler = new Handler(thread.getLooper());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		dbUtility = new DBUtility(context);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				init();

			}
		}).start();
		return START_STICKY;
	}

	/**
	 * Order matters: the GATT binding and receiver exist before the poll starts, and
	 * lastConnectTime is set so the 30 s restart check counts from here. startGPS comes last
	 * because it does not return while its Looper runs.
	 */
	void init() {
		initBluetooth();
		getDeviceFromDB();
		startWorking();

		lastConnectTime = System.currentTimeMillis();

		startGPS();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopWorking();
		RetryHandler.getLooper().quitSafely();

		// Only tags still marked Connected take the current fix. Tags that lost their link kept
		// the position stored at disconnect.
		for (Ifound f : ifounds) {
			if (f.ConnectStatus == Ifound.ConnectStatus_Connected) {
				if (myLoc != null) {
					f.Latitude = myLoc.getLatitude();
					f.Longitude = myLoc.getLongitude();
				}
			}

		}

		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, as happens if BLE setup never ran. That is ignored here.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}

		stopGPS();

		stopAllService();
		dbUtility.close();
		dbUtility = null;
	}

	/**
	 * Replaces the shared list with fresh objects from the database, so runtime fields held only
	 * on the old objects are lost. Listeners are then told the list changed.
	 */
	public static void getDeviceFromDB() {
		if (dbUtility == null)
			dbUtility = new DBUtility(context);
		ifounds = dbUtility.getDevices();

		SendBroadcastCommand(AppDefaultSetting.Intent_iFound_Ifound_Change);

	}

	/**
	 * Sends an intent that carries only the action string, with no extras.
	 */
	private static void SendBroadcastCommand(String command) {
		Intent intent = new Intent(command);
		context.sendBroadcast(intent);
	}

	// ** BLE **//

	private void startBluetoothLeService() {
		// Registers mReceiver for adapter state and GATT actions, then starts and binds
		// BluetoothLeService. The binding result arrives later in mServiceConnection, so
		// mBluetoothLeService is not usable right after this returns.
		IntentFilter mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		mFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		mFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		mFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		mFilter.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
		mFilter.addAction(BluetoothLeService.ACTION_GATT_RSSI);
		mFilter.addAction(BluetoothLeService.ACTION_DATA_READ);
		mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(mReceiver, mFilter);

		Intent bindIntent = new Intent(context, BluetoothLeService.class);
		context.startService(bindIntent);

		boolean f = bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if (f) {
			Log.d(AppDefaultSetting.TAG, "BluetoothLeService - success");
		} else {
			Log.e(AppDefaultSetting.TAG, "BluetoothLeService - failed");
		}
	}

	/**
	 * Turns on notifications for characteristic ffe1 in service ffe0. The receiver's
	 * ACTION_DATA_NOTIFY branch handles the values 0x01, 0x02 and 0x03 that arrive there.
	 */
	void enablePushButton(Ifound ifound) {

		try {
			UUID uuid_service_button = null;
			UUID uuid_button = null;
			BluetoothGattService serviceButton = null;
			BluetoothGattCharacteristic pBluetoothGattCharacteristic = null;
			// A null GATT, or no service list, ends in the catch block with nothing done.
			BluetoothGatt m_getBtGatt = mBluetoothLeService.getBtGatt(ifound.Mac);
			List<BluetoothGattService> mServiceList = m_getBtGatt.getServices();
			// With no services cached yet, discovery is started instead. The button notification
			// is then enabled from TurnWarningOn after ACTION_GATT_SERVICES_DISCOVERED.
			if (mServiceList.size() == 0)
				m_getBtGatt.discoverServices();
			else {
				uuid_service_button = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
				uuid_button = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

				serviceButton = m_getBtGatt.getService(uuid_service_button);
				if (serviceButton != null) {
					pBluetoothGattCharacteristic = serviceButton.getCharacteristic(uuid_button);

					if (pBluetoothGattCharacteristic != null) {
						mBluetoothLeService.setCharacteristicNotification(ifound.Mac, pBluetoothGattCharacteristic, true);
						// Waits through waitIdle before returning, so the next setup step in
						// TurnWarningOn does not start its request right away.
						mBluetoothLeService.waitIdle(500);
					}
				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Writes the Alert Level characteristic 2a06 of the Immediate Alert service 1802: value 2 asks
	 * the tag to beep and 0 asks it to stop. A missing service or characteristic writes nothing,
	 * and only NullPointerException is swallowed.
	 */
	public static void DoBTBeep(Ifound ifound, boolean bEnable) {

			try {
				UUID uuid_service_beep = null;
				UUID uuid_beep = null;
				BluetoothGattService serviceAlert = null;
				BluetoothGattCharacteristic pBluetoothGattCharacteristic = null;

				BluetoothGatt m_getBtGatt = mBluetoothLeService.getBtGatt(ifound.Mac);

					uuid_service_beep = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
					uuid_beep = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
				serviceAlert = m_getBtGatt.getService(uuid_service_beep);
				if (serviceAlert != null) {
					pBluetoothGattCharacteristic = serviceAlert.getCharacteristic(uuid_beep);

					if (pBluetoothGattCharacteristic != null) {
						// new byte[1] holds a single 0, the "off" level.
						byte[] dataOn = { 2 };
						byte[] dataOff = new byte[1];
						if (bEnable) {
							mBluetoothLeService.writeCharacteristicEx(ifound.Mac, pBluetoothGattCharacteristic, dataOn);
						} else
							mBluetoothLeService.writeCharacteristicEx(ifound.Mac, pBluetoothGattCharacteristic, dataOff);

						mBluetoothLeService.waitIdle(500);

					}
				}
			} catch (NullPointerException e) {

			}

	}

	/**
	 * Sleeps between passes, so callers start it on its own thread. The read from CheckBeepStatus
	 * returns through ACTION_DATA_READ, which updates isBeeping and DeviceStatus for the next pass
	 * to test. Because the state is tested before the write, the pass that ends the loop still
	 * writes and reads once more.
	 */
	public static void CallIfound(Ifound ifound, boolean enable) {

		boolean reCheck = true;
		// The loop ends after a pass in which the tag's reported beep state matches
		// DeviceStatus, or once the tag is no longer linked. Each pass writes the alert level
		// again, reads it back, and waits 900 ms.
		while (reCheck && ifound.ConnectStatus == Ifound.ConnectStatus_Connected) {
			if (ifound.DeviceStatus > 0 && ifound.isBeeping)
				reCheck = false;
			else if (ifound.DeviceStatus == 0 && !ifound.isBeeping)
				reCheck = false;

			try {
				DoBTBeep(ifound, enable);
				CheckBeepStatus(ifound, true);
				Thread.sleep(900);
			} catch (NullPointerException e) {
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Only requests a read; the value arrives later as ACTION_DATA_READ for 2a06. On
	 * ConcurrentModificationException it tries once more, with checkAgain false so the retry
	 * cannot recurse again. Other exceptions are printed and dropped.
	 */
	public static void CheckBeepStatus(Ifound ifound, boolean checkAgain) {

		if (ifound.ConnectStatus == Ifound.ConnectStatus_Connected) {
			try {
				UUID uuid_service_beep = null;
				UUID uuid_beep = null;
				BluetoothGattService serviceAlert = null;
				BluetoothGattCharacteristic pBluetoothGattCharacteristic = null;

				BluetoothGatt m_getBtGatt = mBluetoothLeService.getBtGatt(ifound.Mac);

					uuid_service_beep = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
					uuid_beep = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

				serviceAlert = m_getBtGatt.getService(uuid_service_beep);
				if (serviceAlert != null) {
					pBluetoothGattCharacteristic = serviceAlert.getCharacteristic(uuid_beep);

					if (pBluetoothGattCharacteristic != null) {
						mBluetoothLeService.readCharacteristic(ifound.Mac, pBluetoothGattCharacteristic);

					}
					mBluetoothLeService.waitIdle(AppDefaultSetting.GATT_TIMEOUT);

				}
			} catch (ConcurrentModificationException e) {
				e.printStackTrace();
				if (checkAgain) {
					CheckBeepStatus(ifound, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Without the BLE feature nothing is bound and mBluetoothLeService stays null. The poll then
	 * calls startBluetoothLeService itself whenever the adapter is on.
	 */
	private void initBluetooth() {

		// BLE check and init adapter.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(context, "BLE not support", Toast.LENGTH_LONG).show();
		} else {

			mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBtAdapter = mBluetoothManager.getAdapter();
			startBluetoothLeService();

		}

	}

	/**
	 * Schedules the poll with the first run after 1000 ms, then every Check_Time ms. Each tick
	 * starts a fresh thread with its own Looper, so handlers created during the pass, such as
	 * RestartWarningHandler, have a queue.
	 */
	public void startWorking() {
		if (ifounds == null) {
			if (dbUtility == null)
				dbUtility = new DBUtility(context);
			ifounds = dbUtility.getDevices();
		}

		isWorking = true;
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			public void run() {

				new Thread(new Runnable() {
					Ifound ifound;

					public void run() {
						if (isWorking) {
							Looper.prepare();
							// The adapter is fetched again on every pass, so switching Bluetooth
							// off is seen on the next tick.
							mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
							mBtAdapter = mBluetoothManager.getAdapter();

							if (mBtAdapter != null && mBtAdapter.isEnabled()) {
								checkingBluetooth = false;
								if (mBluetoothLeService == null) {
									startBluetoothLeService();
								} else {
									DoGetDeviceStatus();
								}
							} else {

								// Within this code checkingBluetooth is only ever cleared. When it
								// is true and the adapter is off, the user is asked to enable
								// Bluetooth, the GATT service is shut down, and the flag is reset
								// so this happens once per request.
								if (checkingBluetooth) {
									// might be disconnect bluetooth

									Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									context.startActivity(enableBtIntent);

									stopAllService();

									checkingBluetooth = false;

								}

							}
							// quitSafely() is called before loop(), so loop() delivers what this
							// pass posted (the Bluetooth warning) and then returns.
							Looper.myLooper().quitSafely();
							Looper.loop();
						}
					}

					// Only auto-connect tags are handled. An unlinked tag is closed if the service
					// still reports a link, and asked to connect otherwise. A linked tag without
					// the setup acknowledgement gets TurnWarningOn again; one with it gets an RSSI
					// request, whose result arrives as ACTION_GATT_RSSI. A tag the service no
					// longer reports as linked is marked Disconnected here, without the link-loss
					// dialog.
					private void DoGetDeviceStatus() {

						if (!isChecking) {
							isChecking = true;
							int connects = 0;
							boolean hasAutoConnect = false;

							try {

								for (Ifound f : ifounds) {
									ifound = f;
									if (ifound.AutoConnect) {
										hasAutoConnect = true;

										switch (f.ConnectStatus) {
										case Ifound.ConnectStatus_Disconnected:
										case Ifound.ConnectStatus_Close:
										case Ifound.ConnectStatus_Disconnecting:

											try {
												if (mBluetoothLeService.IsDeviceConnected(ifound.Mac)) {
													// The stored status says unlinked while the service
													// still holds a link, so that link is closed. A
													// later tick then finds it unlinked and calls
													// connect.
													mBluetoothLeService.closeDevice(ifound.Mac);
												} else
													mBluetoothLeService.connect(ifound.Mac);
											} catch (Exception e) {
												e.printStackTrace();

											}
											break;

										default:
											if (!f.isAlertOK) {
												TurnWarningOn(ifound);
											} else {
												try {

													if (mBluetoothLeService.IsDeviceConnected(ifound.Mac) && ifound.ConnectStatus == Ifound.ConnectStatus_Connected) {

														connects++;

														mBluetoothLeService.GetDeviceRSSI(ifound.Mac);

													} else
														ifound.ConnectStatus = Ifound.ConnectStatus_Disconnected;
												} catch (Exception e) {
													e.printStackTrace();

												}
											}

											break;
										}
									}
								}
							} catch (ConcurrentModificationException e) {
								e.printStackTrace();
							}

							// Example: with one auto-connect tag that has not come back, 31 s
							// after lastConnectTime connects is still 0, so the dialog is sent.
							// isRestartWarning then stops it from being shown again by this
							// service instance.
							if (!isRestartWarning && System.currentTimeMillis() - lastConnectTime > 30000 && hasAutoConnect && connects < 1) {

								new RestartWarningHandler().sendEmptyMessage(0);
								isRestartWarning = true;

							}
							isChecking = false;
						}
					}
				}).start();

			}
		};

		mTimer.schedule(mTimerTask, 1000, AppDefaultSetting.Check_Time);

	}

	/**
	 * Only cancels the timer. A pass already running still finishes, and a thread a tick had
	 * already started skips its work because isWorking is false.
	 */
	public static void stopWorking() {
		isWorking = false;
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	/**
	 * Duplicates are decided by Ifound.equals; a duplicate returns false and nothing is stored. A
	 * new tag is appended to the live list and saved through the same UpdateDevice call used for
	 * edits.
	 */
	public static boolean addDevice(Ifound ifound) {
		if (ifounds == null) {
			if (dbUtility == null)
				dbUtility = new DBUtility(context);
			ifounds = dbUtility.getDevices();
		}
		for (Ifound f : ifounds) {
			if (f.equals(ifound))
				return false;
		}
		ifounds.add(ifound);

		InsertDevice(ifound);
		return true;
	}

	/**
	 * Walks a clone so removing from the live list does not break the loop. Each selected tag is
	 * disconnected on its own thread, dropped from the list and deleted from the database. The
	 * list is then reloaded from the database, even when a null list sent control to the catch.
	 */
	public static void RemoveDevice() {

		try {
			Object fs = ifounds.clone();
			for (final Ifound f : (ArrayList<Ifound>) fs) {
				if (f.isSelected) {
					new Thread(new Runnable() {
						@Override
						public void run() {

							try {
								mBluetoothLeService.disconnect(f);
							} catch (NullPointerException e) {

							} catch (Exception e) {
								e.printStackTrace();

							}
						}
					}).start();

					ifounds.remove(f);
					if (dbUtility == null)
						dbUtility = new DBUtility(context);
					dbUtility.DelDevice(f);
				}
			}
		} catch (NullPointerException e) {
		}
		getDeviceFromDB();
	}

	/**
	 * Returns the live shared list, not a copy, so callers see later changes. With nothing loaded
	 * it returns a new empty list that is not kept.
	 */
	public static ArrayList<Ifound> getDevices() {

		if (ifounds == null)
			return new ArrayList<Ifound>();
		else
			return ifounds;

	}

	/**
	 * The next addDevice or startWorking reloads the list from the database.
	 */
	public static void cleanDevices() {
		ifounds = null;
	}

	private static boolean InsertDevice(Ifound ifound) {
		if (dbUtility == null)
			dbUtility = new DBUtility(context);
		dbUtility.UpdateDevice(ifound);

		return true;
	}

	public static boolean UpdateDevice(Ifound ifound) {
		if (dbUtility == null)
			dbUtility = new DBUtility(context);
		dbUtility.UpdateDevice(ifound);

		return true;
	}

	/**
	 * Marks the tag Disconnecting before the disconnect, so the ACTION_GATT_DISCONNECTED handler
	 * moves it to Close instead of raising the link-loss dialog. The work runs on a new thread and
	 * any failure is dropped.
	 */
	public static void DisconnectDevice(final Ifound ifound) throws Exception {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ifound.ConnectStatus = Ifound.ConnectStatus_Disconnecting;
					mBluetoothLeService.disconnect(ifound);
					mBluetoothLeService.closeDevice(ifound.Mac);
				} catch (Exception e) {

				}

			}
		}).start();

	}

	/**
	 * Writes alert level 1 to the Link Loss service 1803 so the tag itself can alert when the link
	 * drops. It returns quietly when the tag, the service connection, the GATT, the service or the
	 * characteristic is missing.
	 */
	void EnableDisconnectAlarm(Ifound ifound) {
		if (ifound == null)
			return;
		if (mBluetoothLeService == null)
			return;
		UUID uuid_service_disconnect;
		UUID uuid_beep;
		BluetoothGattService serviceAlert;
		BluetoothGattCharacteristic pBluetoothGattCharacteristic;
		BluetoothGatt deviceBtGatt = mBluetoothLeService.getBtGatt(ifound.Mac);
		if (deviceBtGatt == null)
			return;
		uuid_service_disconnect = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
		uuid_beep = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
		serviceAlert = deviceBtGatt.getService(uuid_service_disconnect);
		if (serviceAlert != null) {
			pBluetoothGattCharacteristic = serviceAlert.getCharacteristic(uuid_beep);

			if (pBluetoothGattCharacteristic != null) {

				try {
					// err1803 starts from 0 so send1803 gets its full three writes. Trace: call
					// one makes it 1, the retry at 1 makes it 2, the retry at 2 makes it 3, and 3
					// < 3 stops further retries.
					ifound.err1803 = 0;
					send1803(new byte[] { 1 }, ifound);
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Sends the same value to each tag the service reports as linked, each with its own retry
	 * count and acknowledgement flag. An exception on one tag ends the loop for the rest.
	 */
	static void send1803(byte[] b) throws Exception {
		for (final Ifound ifound : ifounds) {
			if (mBluetoothLeService.IsDeviceConnected(ifound.Mac)) {
				ifound.err1803 = 0;
				send1803(b, ifound);
			}
		}
	}

	/**
	 * Each call counts one attempt in err1803. If no ffe1 acknowledgement sets isffe1 within 1000
	 * ms, the write is repeated. Since callers reset err1803 to 0, at most three writes happen per
	 * request. The retries run on the service's background thread, whatever thread calls.
	 */
	static void send1803(final byte[] b, final Ifound ifound) throws Exception {
		ifound.err1803++;
		ifound.isffe1 = false;
		UUID uuid_service_disconnect;
		UUID uuid_beep;
		BluetoothGattService serviceAlert;
		BluetoothGattCharacteristic pBluetoothGattCharacteristic;
		// A null GATT throws on getService below, before the retry is posted, so that call is not
		// retried.
		BluetoothGatt deviceBtGatt = mBluetoothLeService.getBtGatt(ifound.Mac);

		uuid_service_disconnect = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
		uuid_beep = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

		serviceAlert = deviceBtGatt.getService(uuid_service_disconnect);
		if (serviceAlert != null) {
			pBluetoothGattCharacteristic = serviceAlert.getCharacteristic(uuid_beep);

			if (pBluetoothGattCharacteristic != null) {

				mBluetoothLeService.writeCharacteristicEx(ifound.Mac, pBluetoothGattCharacteristic, b);
				mBluetoothLeService.waitIdle(AppDefaultSetting.GATT_TIMEOUT);

			}

		}
		// retry up to three times until the device acknowledges on ffe1
		RetryHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!ifound.isffe1)
					try {
						if (ifound.err1803 < 3)
							send1803(b, ifound);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}, 1000);
	}

	public static void EnableMovingAlarm(Ifound ifound) {
		Log.i(AppDefaultSetting.TAG, "Enable moving alarm.");
		// MovingWarning is set to false here and set again from the ffa1 read that checkMoving
		// triggers.
		ifound.MovingWarning = false;
		// The accelerometer enable write comes before checkMoving's read, so the read follows the
		// new setting.
		enableAccelerometer(ifound.Mac);
		checkMoving(ifound);

	}

	/**
	 * Enables notifications on ffa1 and then reads it. The value returns as ACTION_DATA_READ,
	 * where a first byte of 1 sets MovingWarning and anything else clears it. The 500 ms sleep
	 * separates the two requests. A missing service, GATT or characteristic returns with nothing
	 * done.
	 */
	public static void checkMoving(Ifound ifound) {
		UUID uuid_service_acc;
		UUID uuid_acc_enable;

		BluetoothGattService mService;
		BluetoothGattCharacteristic pBluetoothGattCharacteristic;

		uuid_service_acc = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
		uuid_acc_enable = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");

		if (mBluetoothLeService == null)
			return;
		BluetoothGatt m_getBtGatt = mBluetoothLeService.getBtGatt(ifound.Mac);
		if (m_getBtGatt == null)
			return;
		mService = m_getBtGatt.getService(uuid_service_acc);
		if (mService != null) {

			pBluetoothGattCharacteristic = mService.getCharacteristic(uuid_acc_enable);

			if (pBluetoothGattCharacteristic != null) {

				try {
					mBluetoothLeService.setCharacteristicNotification(ifound.Mac, pBluetoothGattCharacteristic, true);
					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}

					mBluetoothLeService.readCharacteristic(ifound.Mac, pBluetoothGattCharacteristic);
					mBluetoothLeService.waitIdle(AppDefaultSetting.GATT_TIMEOUT);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Writes 0 to ffa1, reads the state back through checkMoving, and broadcasts a status change
	 * even when the GATT lookup failed or threw.
	 */
	public static void DisableMovingAlarm(Ifound ifound) {
		Log.i(AppDefaultSetting.TAG, "Disable moving alarm.");
		UUID uuid_service_acc;
		UUID uuid_acc_enable;

		BluetoothGattService mService;
		BluetoothGattCharacteristic pBluetoothGattCharacteristic_acc;

		uuid_service_acc = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
		uuid_acc_enable = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
		try {
			BluetoothGatt m_getBtGatt = mBluetoothLeService.getBtGatt(ifound.Mac);
			if (m_getBtGatt == null)
				return;
			mService = m_getBtGatt.getService(uuid_service_acc);
			if (mService != null) {

				pBluetoothGattCharacteristic_acc = mService.getCharacteristic(uuid_acc_enable);
				byte[] dataOff = new byte[1];
				if (pBluetoothGattCharacteristic_acc != null) {

					mBluetoothLeService.writeCharacteristicEx(ifound.Mac, pBluetoothGattCharacteristic_acc, dataOff);
					mBluetoothLeService.waitIdle(AppDefaultSetting.GATT_TIMEOUT);

				}
				// The state is read back after the write, so MovingWarning follows what the tag
				// reports.
				checkMoving(ifound);
			}
		
		} catch (Exception e) {

		}
		SendBroadcastCommand(AppDefaultSetting.Intent_iFound_Status_Change);
	}

	/**
	 * Turns on notifications for ffa3, ffa4 and ffa5, one at a time with a wait after each. The
	 * receiver treats any notification from these three as movement and does not look at its data.
	 */
	private static void enableAccNotifications(String strAddress) {
		UUID uuid_service_acc;

		UUID uuid_acc_x;
		UUID uuid_acc_y;
		UUID uuid_acc_z;
		BluetoothGattService mService;

		BluetoothGattCharacteristic pBluetoothGattCharacteristic_x;
		BluetoothGattCharacteristic pBluetoothGattCharacteristic_y;
		BluetoothGattCharacteristic pBluetoothGattCharacteristic_z;
		uuid_service_acc = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
		uuid_acc_x = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");
		uuid_acc_y = UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb");
		uuid_acc_z = UUID.fromString("0000ffa5-0000-1000-8000-00805f9b34fb");
		BluetoothGatt m_getBtGatt = mBluetoothLeService.getBtGatt(strAddress);
		if (m_getBtGatt == null)
			return;
		mService = m_getBtGatt.getService(uuid_service_acc);
		if (mService != null) {

			pBluetoothGattCharacteristic_x = mService.getCharacteristic(uuid_acc_x);

			pBluetoothGattCharacteristic_y = mService.getCharacteristic(uuid_acc_y);

			pBluetoothGattCharacteristic_z = mService.getCharacteristic(uuid_acc_z);

			if (pBluetoothGattCharacteristic_x != null && mBluetoothLeService != null) {
				mBluetoothLeService.setCharacteristicNotification(strAddress, pBluetoothGattCharacteristic_x, true);
				mBluetoothLeService.waitIdle(AppDefaultSetting.GATT_TIMEOUT);
			}
			if (pBluetoothGattCharacteristic_y != null && mBluetoothLeService != null) {
				mBluetoothLeService.setCharacteristicNotification(strAddress, pBluetoothGattCharacteristic_y, true);
				mBluetoothLeService.waitIdle(AppDefaultSetting.GATT_TIMEOUT);

			}
			if (pBluetoothGattCharacteristic_z != null && mBluetoothLeService != null) {
				mBluetoothLeService.setCharacteristicNotification(strAddress, pBluetoothGattCharacteristic_z, true);
				mBluetoothLeService.waitIdle(AppDefaultSetting.GATT_TIMEOUT);

			}

		}
	}

	/**
	 * Writes 1 to ffa1; DisableMovingAlarm writes 0 to the same characteristic.
	 */
	private static void enableAccelerometer(String strAddress) {
		UUID uuid_service_acc;
		UUID uuid_acc_enable;

		BluetoothGattService mService;

		BluetoothGattCharacteristic pBluetoothGattCharacteristic_acc;

		uuid_service_acc = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");

		uuid_acc_enable = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");

		BluetoothGatt m_getBtGatt = mBluetoothLeService.getBtGatt(strAddress);
		if (m_getBtGatt == null)
			return;
		mService = m_getBtGatt.getService(uuid_service_acc);
		if (mService != null) {

			pBluetoothGattCharacteristic_acc = mService.getCharacteristic(uuid_acc_enable);
			byte[] dataOn = { 1 };

			if (pBluetoothGattCharacteristic_acc != null) {

				mBluetoothLeService.writeCharacteristicEx(strAddress, pBluetoothGattCharacteristic_acc, dataOn);
				mBluetoothLeService.waitIdle(AppDefaultSetting.GATT_TIMEOUT);

			}
		
		}
	}

	/**
	 * MuteTime is in minutes. The task first runs after 60000 ms and then every 60000 ms, adding
	 * one to TimeCount, and it calls stopMute once the count reaches MuteTime. Example: MuteTime
	 * 30 ends muting after 30 minutes, while 0 and 1 both end it after one minute. Any earlier
	 * mute timer is cancelled first, so only the latest call counts.
	 */
	public static void startMute(final int MuteTime) {
		if (muteTimer != null) {
			muteTimer.cancel();
			muteTimer = null;
		}
		TimeCount = 0;
		muteTimerTask = new TimerTask() {

			@Override
			public void run() {
				TimeCount += 1;
				if (TimeCount >= MuteTime) {
					stopMute();
				}
			}
		};
		muteTimer = new Timer();
		muteTimer.schedule(muteTimerTask, 60000, 60000);

		isMuting = true;
		SendBroadcastCommand(AppDefaultSetting.Intent_Mute_Status_Change);
	}

	public static void stopMute() {
		if (muteTimer != null) {
			muteTimer.cancel();
			muteTimer = null;
		}
		isMuting = false;
		SendBroadcastCommand(AppDefaultSetting.Intent_Mute_Status_Change);
	}

	/**
	 * Keeps only the newest fix. Disabling the provider clears it, so disconnects after that store
	 * no position.
	 */
	private class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			myLoc = loc;

			SendBroadcastCommand(AppDefaultSetting.Intent_GPS_Location_Change);
		}

		@Override
		public void onProviderDisabled(String provider) {
			myLoc = null;
			SendBroadcastCommand(AppDefaultSetting.Intent_GPS_Location_Change);
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

	/**
	 * Asks for network fixes with at least 600000 ms (10 minutes) and 10 m between updates.
	 * Looper.prepare makes the init thread the Looper for listener callbacks and the delayed
	 * check, and Looper.loop then blocks this thread for the life of the service. If 120000 ms (2
	 * minutes) pass with no fix, GPS updates are requested as well.
	 */
	private void startGPS() {
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		locationListener = new MyLocationListener();
		Looper.prepare();
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 600000, 10, locationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// fall back to GPS if the network provider gave no location yet
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (myLoc == null) {
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 600000, 10, locationListener);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 120000);
		Looper.loop();
	}

	/**
	 * Any exception is ignored, including the one from a null manager when startGPS never ran.
	 */
	private void stopGPS() {
		try {
			locationManager.removeUpdates(locationListener);
		} catch (Exception e) {
		}

	}

	/**
	 * Enables notifications on Battery Level 2a19 in the Battery service 180f and reads it once.
	 * The read result is stored in Battery1Level by the ACTION_DATA_READ branch.
	 */
	private static void BatteryReportOn(Ifound ifound) {
		UUID uuid_service_battery;
		UUID uuid_battery;

		BluetoothGattService mService;
		BluetoothGattCharacteristic pBluetoothGattCharacteristic;

		uuid_service_battery = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

		uuid_battery = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

		if (mBluetoothLeService == null)
			return;
		BluetoothGatt m_getBtGatt = mBluetoothLeService.getBtGatt(ifound.Mac);
		if (m_getBtGatt == null)
			return;
		mService = m_getBtGatt.getService(uuid_service_battery);
		if (mService != null) {

			pBluetoothGattCharacteristic = mService.getCharacteristic(uuid_battery);

			if (pBluetoothGattCharacteristic != null) {

				try {

					mBluetoothLeService.setCharacteristicNotification(ifound.Mac, pBluetoothGattCharacteristic, true);
					try {

						Thread.sleep(500);
					} catch (Exception e) {

					}

					mBluetoothLeService.readCharacteristic(ifound.Mac, pBluetoothGattCharacteristic);
					mBluetoothLeService.waitIdle(AppDefaultSetting.GATT_TIMEOUT);

				} catch (Exception e) {

				}
			}
		
		}

	}

	/**
	 * Raises a notification whenever the status has a message. The full dialog and alarm sound
	 * follow only when the filters below let them through. Returns true only when a new dialog is
	 * shown, which is what the RSSI handler checks before it starts CallIfound.
	 */
	public static boolean ShowDialog(final Ifound ifound) {
		SendBroadcastCommand(AppDefaultSetting.Intent_iFound_Status_Change);
		String title = null, message = null;

		// The message follows the app language, with Utility.Lang_Cht for Chinese and English
		// otherwise. title stays null, so the dialog has no title.
		switch (Utility.GetLanguage(context)) {
		case Utility.Lang_Cht:
			switch (ifound.NotificationStatus) {
			case Ifound.NotificationStatus_Calling:
				message = ifound.Name + " 遠端設備呼叫";
				break;
			case Ifound.NotificationStatus_Moving:
				message = ifound.Name + " 目前移動中";
				break;
			case Ifound.NotificationStatus_OutOfRange:
				message = ifound.Name + " 即將超出訊號範圍";
				break;
			case Ifound.NotificationStatus_Disconnect:
				message = ifound.Name + " 發出斷線警報";
				break;
			}
			break;
		default:
			switch (ifound.NotificationStatus) {
			case Ifound.NotificationStatus_Calling:
				message = ifound.Name + " is looking for you.";
				break;
			case Ifound.NotificationStatus_Moving:
				message = ifound.Name + " moving.";
				break;
			case Ifound.NotificationStatus_OutOfRange:
				message = ifound.Name + " will be out of range.";
				break;
			case Ifound.NotificationStatus_Disconnect:
				message = ifound.Name + " link loss alarm.";
				break;
			}
			break;
		}

		// A status without a message, such as NotificationStatus_Normal, returns before anything
		// is shown.
		if (message == null || message.isEmpty())
			return false;

		ShowNotification(ifound, message);
		// A status below 2 does not replace a pending alarm whose type is above 1. The same tag
		// raising the same status as the current alarm is also not shown again. Both cases keep
		// only the notification.
		if (ifound.NotificationStatus < 2 && LastAlarmType > 1)
			return false;
		if (ifound.equals(LastIfound) && LastAlarmType == ifound.NotificationStatus)
			return false;

		// An older dialog is dismissed and its sound loop cancelled, so a new dialog starts with
		// one sound loop.
		if (m_alertDialog != null)
		{
			m_alertDialog.dismiss();
			m_alertDialog = null;
			AlertHandler.removeCallbacks(PlayAlertRunnable);
			AlertHandler.removeCallbacks(StopAlertRunnable);
		}
		
		// Captured now so the OK button records the status that was shown, even if the tag's
		// NotificationStatus changes while the dialog is up.
		final int LastType= ifound.NotificationStatus;

		if (m_alertDialog == null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setCancelable(false)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						// Confirming resets the tag and LastAlarmType to normal, records what was
						// acknowledged and when (the movement filter in the receiver reads
						// LastNotification and LastNotiTime), stops the sound loop, and tells
						// listeners the dialog is gone.
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							m_alertDialog = null;
							ifound.LastNotification = LastType;
							ifound.LastNotiTime = System.currentTimeMillis();
							ifound.NotificationStatus = Ifound.NotificationStatus_Normal;
							ifound.DeviceStatus = Ifound.DeviceStatus_Normal;

							LastAlarmType = Ifound.NotificationStatus_Normal;
							StopAlert();
							AlertHandler.removeCallbacks(PlayAlertRunnable);
							AlertHandler.removeCallbacks(StopAlertRunnable);
							SendBroadcastCommand(AppDefaultSetting.Intent_Dialog_Dismiss);
							SendBroadcastCommand(AppDefaultSetting.Intent_iFound_Status_Change);

						}
					});

			// Starts the sound loop on AlertHandler right away; it runs until the dialog is
			// confirmed or another path removes both runnables.
			AlertHandler.post(PlayAlertRunnable);
			m_alertDialog = builder.create();
			// TYPE_SYSTEM_ALERT lets a dialog built on the service context appear with no activity
			// in front. The platform requires the system alert window permission for it.
			m_alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			m_alertDialog.show();
			LastAlarmType = ifound.NotificationStatus;
			LastIfound = ifound;

			Intent i = new Intent(context, Activity_TurnScreenOn.class);
			// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
			// context such as this service.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			return true;
		} else

			return false;

	}

	/**
	 * Each alarm posts a high-priority notification that opens Activity_Main and cancels itself
	 * when tapped.
	 */
	private static void ShowNotification(Ifound ifound, String message) {

		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence contentTitle = "iFOUND";
		CharSequence contentText = message;

		Intent notificationIntent;
		notificationIntent = new Intent(context, Activity_Main.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification.Builder builder = new Notification.Builder(context);

		// A tag with no icon gets icon_key, which is also stored on the tag for later
		// notifications.
		if (ifound.Icon == null)
			ifound.Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_key);
		try {
			// The icon is scaled to the platform's large-icon size; if scaling rejects the size,
			// the unscaled bitmap is used.
			builder.setLargeIcon(Bitmap.createScaledBitmap(ifound.Icon, context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false));
		} catch (IllegalArgumentException e) {
			builder.setLargeIcon(ifound.Icon);
		}
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);

		builder.setTicker(contentText);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.setPriority(Notification.PRIORITY_HIGH);

		builder.setOnlyAlertOnce(true);

		Notification notification = builder.build();
		// Starts at 1 on the first alarm and only grows while the process lives.
		m_nNotifyID++;
		mNotificationManager.notify(m_nNotifyID, notification);

	}

	/**
	 * Uses the default alarm sound, cached in m_Ringtone after the first play. Muting only blocks
	 * new plays; it does not stop a sound already playing. Failures are ignored.
	 */
	public static void PlayAlert() {
		if (!isMuting) {
			try {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

				if (m_Ringtone == null)
					m_Ringtone = RingtoneManager.getRingtone(context, notification);
				m_Ringtone.play();

			} catch (Exception e) {
			}
		}

	}

	public static void StopAlert() {
		if (m_Ringtone != null)
			m_Ringtone.stop();
	}

	/**
	 * Unbinds and shuts down the GATT service, stops the sound loop, and saves each tag to the
	 * database. A null met on the way jumps to the catch and skips the later steps, but
	 * mBluetoothLeService is still cleared, so a later poll tick with the adapter on calls
	 * startBluetoothLeService again.
	 */
	public void stopAllService() {
		try {
			if (mBluetoothLeService != null) {
				try {
					context.unbindService(mServiceConnection);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				mBluetoothLeService.close();
				mBluetoothLeService.stop();
			}

			Service_ifoundControl.StopAlert();
			AlertHandler.removeCallbacks(PlayAlertRunnable);
			AlertHandler.removeCallbacks(StopAlertRunnable);

			// Saves runtime fields such as status and position so the next getDevices from the
			// database returns them.
			for (Ifound f : ifounds) {

				if (dbUtility == null)
					dbUtility = new DBUtility(context);

				dbUtility.UpdateDevice(f);
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		mBluetoothLeService = null;
	}

	/**
	 * Does the GATT writes on a new thread, so the caller does not wait through their waitIdle
	 * calls.
	 */
	public static void StartSleep() {
		new Thread(new Runnable() {
			public void run() {

				Looper.prepare();
				try

				{
					// When every listed screen is asleep and the screen is off, nothing is sent.
					// Otherwise link-loss value 1 goes to all connected devices.
					if (isAboutSleep && isScanSleep && isSettingSleep && isMainSleep && isPurchaseSleep && isImageSleep && !isScreenOn) {

					} else {
						send1803(new byte[] { 1 });
					}
				} catch (Exception e)

				{
					e.printStackTrace();
				}
				// The retries run elsewhere, so this thread's Looper ends here.
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();

	}

	/**
	 * Handles each broadcast from BluetoothLeService: finds the tag by the address extra, updates
	 * its fields, and ends with a status broadcast. It keeps its own service reference. While that
	 * reference is null, a broadcast for a known tag only triggers another startBluetoothLeService
	 * and no status broadcast.
	 */
	public class BluetoothReceiver extends BroadcastReceiver {

		String			TAG	= "BluetoothReceiver";
		BluetoothLeService mBluetoothLeService;

		public BluetoothReceiver(BluetoothLeService bluetoothLeService) {
			mBluetoothLeService = bluetoothLeService;
		}

		public void SetBluetoothLeService(BluetoothLeService bluetoothLeService) {
			mBluetoothLeService = bluetoothLeService;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String strUUID = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
			final String strAddress = intent.getStringExtra(BluetoothLeService.EXTRA_ADDRESS);
			Log.i(TAG, strAddress + "[" + action + "]" + strUUID);
			Ifound tmpIfound = null;

			// Matching uses the exact Mac string. A broadcast whose address matches no tag returns
			// here with nothing changed.
			for (Ifound f : ifounds) {
				if (f.Mac.equals(strAddress)) {
					tmpIfound = f;
					break;
				}
			}

			if (tmpIfound == null)
				return;
			else {

				final Ifound ifound = tmpIfound;

				if (mBluetoothLeService == null) {
					startBluetoothLeService();

				} else {

					// Looked up once and captured by the worker below. A null GATT makes the
					// worker skip the reset and discovery.
					final BluetoothGatt getBtGatt = mBluetoothLeService.getBtGatt(strAddress);

					final int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_FAILURE);
					if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
						// adapter state changes only trigger the status broadcast below

					} else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

						// An accepted connect resets the tag's runtime fields on a worker thread
						// and starts service discovery. ACTION_GATT_SERVICES_DISCOVERED then runs
						// TurnWarningOn. Any other status closes the device and logs the status.
						if (status == BluetoothGatt.GATT_SUCCESS || status == 141) {

							new Thread(new Runnable() {

								@Override
								public void run() {
									if (getBtGatt != null) {

										ifound.ConnectStatus = Ifound.ConnectStatus_Connected;
										ifound.isBeeping = false;
										ifound.isSelected = false;

										// isAlertOK false makes each poll tick rerun TurnWarningOn
										// until the tag sends the 0x03 acknowledgement on ffe1.
										ifound.isAlertOK = false;
										ifound.NotificationStatus = Ifound.NotificationStatus_Normal;
										ifound.RSSIs = new ArrayList<Integer>();
										ifound.Latitude = 0;
										ifound.Longitude = 400.0;
										ifound.DeviceStatus = Ifound.DeviceStatus_Normal;
										getBtGatt.discoverServices();

									}
								}
							}).start();
							lastConnectTime = System.currentTimeMillis();

						} else {
							mBluetoothLeService.closeDevice(ifound.Mac);
							Log.i(AppDefaultSetting.TAG, ifound.Mac + " Connect status : " + status);
						}
					} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {

						// A disconnect the app asked for (Disconnecting) becomes Close quietly. A
						// further disconnect for a Close tag returns at once, skipping even the
						// final status broadcast. Any other disconnect is a link loss: the
						// position is stored, the dialog is delayed, and the tag is saved.
						if (ifound.ConnectStatus == Ifound.ConnectStatus_Disconnecting) {
							ifound.ConnectStatus = Ifound.ConnectStatus_Close;

						} else if (ifound.ConnectStatus == Ifound.ConnectStatus_Close) {
							return;
						} else {
							ifound.ConnectStatus = Ifound.ConnectStatus_Disconnected;
							ifound.NotificationStatus = Ifound.NotificationStatus_Disconnect;
							ifound.DeviceStatus = Ifound.DeviceStatus_Normal;
							if (myLoc != null) {
								ifound.Latitude = myLoc.getLatitude();
								ifound.Longitude = myLoc.getLongitude();
							}
							// onReceive runs on the main thread, so this Handler posts to the main
							// Looper. After Notification_Disconnect_Delay_Time the dialog opens
							// only if the tag has not reconnected in the meantime.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if (ifound.ConnectStatus == Ifound.ConnectStatus_Disconnected)
										ShowDialog(ifound);
								}

							}, AppDefaultSetting.Notification_Disconnect_Delay_Time);

							if (dbUtility == null)
								dbUtility = new DBUtility(context);

							dbUtility.UpdateDevice(ifound);
						}

					} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
						TurnWarningOn(ifound);

					} else if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
						// Button characteristic values: 0x01 clears DeviceStatus and asks the tag
						// to stop beeping. 0x02, or no data, is handled as a call from the tag.
						// 0x03 is the setup acknowledgement.
						if (strUUID.equalsIgnoreCase("0000ffe1-0000-1000-8000-00805f9b34fb")) {

							final byte[] byData = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
							if (byData != null && byData[0] == 0x01) {

								ifound.DeviceStatus = Ifound.DeviceStatus_Normal;
								new Thread(new Runnable() {

									@Override
									public void run() {

										try {
											DoBTBeep(ifound, false);
										} catch (NullPointerException e) {

										}

									}
								}).start();

							} else if (byData == null || byData[0] == 0x02) {

								if (ifound.ConnectStatus != Ifound.ConnectStatus_Connected)
									return;
								// A call from the tag whose call dialog is up closes that dialog.
								// Otherwise a call opens a dialog only when no alarm is pending,
								// so it never replaces a current alarm.
								if (ifound.equals(LastIfound) && LastAlarmType == Ifound.NotificationStatus_Calling) {
									// *** Turn dialog off ***//
									if (m_alertDialog != null) {
										StopAlert();
										LastAlarmType = Ifound.NotificationStatus_Normal;
										LastIfound = null;
										m_alertDialog.dismiss();
										SendBroadcastCommand(AppDefaultSetting.Intent_Dialog_Dismiss);
										m_alertDialog = null;
										AlertHandler.removeCallbacks(PlayAlertRunnable);
										AlertHandler.removeCallbacks(StopAlertRunnable);
									}

								} else if (ifound.equals(LastIfound) && LastAlarmType == Ifound.NotificationStatus_Normal) {
									ifound.NotificationStatus = Ifound.NotificationStatus_Calling;
									ShowDialog(ifound);

								} else if (LastAlarmType == Ifound.NotificationStatus_Normal) {
									ifound.NotificationStatus = Ifound.NotificationStatus_Calling;
									ShowDialog(ifound);

								}

							} else if (byData[0] == 0x03) {
								// isffe1 stops the send1803 retry loop, and isAlertOK lets the
								// polling loop read RSSI instead of re-running TurnWarningOn.
								ifound.isAlertOK = true;
								ifound.isffe1 = true;

							}
						} else if (strUUID.equalsIgnoreCase("0000ffa3-0000-1000-8000-00805f9b34fb") || strUUID.equalsIgnoreCase("0000ffa4-0000-1000-8000-00805f9b34fb") || strUUID.equalsIgnoreCase("0000ffa5-0000-1000-8000-00805f9b34fb")) {
							// A notification counts as movement only while MovingWarning is on and
							// the last confirmed moving alarm is at least
							// Notification_Between_Time ms old. The dialog opens once per episode,
							// because NotificationStatus stays Moving until the user confirms.
							boolean showDialog = false;
							if (ifound.MovingWarning) {
								showDialog = true;

								if (ifound.LastNotification == Ifound.NotificationStatus_Moving && System.currentTimeMillis() - ifound.LastNotiTime < AppDefaultSetting.Notification_Between_Time) {
									showDialog = false;
								}
							}

							if (showDialog) {

								ifound.DeviceStatus = Ifound.DeviceStatus_Moving;
							if (ifound.NotificationStatus != Ifound.NotificationStatus_Moving) {
									ifound.NotificationStatus = Ifound.NotificationStatus_Moving;
									ShowDialog(ifound);
								}
							}

						}
					} else if (BluetoothLeService.ACTION_GATT_RSSI.equals(action)) {

						// Keeps the last five readings and uses their integer mean; count is at
						// least 1 because a value was just added. Example: -60, -65, -70, -80, -90
						// sum to -365, giving -73. That is below -70, so a Near tag alarms, but
						// above -90, so a Middle tag does not.
						int nRssi = intent.getIntExtra(BluetoothLeService.EXTRA_RSSI, 0);
						ifound.RSSIs.add(nRssi);

						if (ifound.RSSIs.size() > 5)
							ifound.RSSIs.remove(0);
						int avg = 0;
						int count = 0;
						for (int r : ifound.RSSIs) {
							avg += r;
							count++;
						}
						ifound.RSSI = avg / count;

						Log.i(AppDefaultSetting.TAG, "RSSI : " + ifound.RSSI);
						Log.i(AppDefaultSetting.TAG, "Range : " + ifound.Range);
						// Thresholds by range: Near alarms below -70, Middle below -90, Far below
						// -120. When a tag marked OutOfRange comes back above its threshold, it is
						// reset to Normal, its beep is switched off and the phone's sound loop is
						// stopped; the dialog itself stays open.
						switch (ifound.Range) {

						case Ifound.Range_Near:
							if (ifound.RSSI < -70) {

								ifound.NotificationStatus = Ifound.NotificationStatus_OutOfRange;
								ifound.DeviceStatus = Ifound.DeviceStatus_OutOfRange;

								// The tag is told to beep only when ShowDialog opened a new
								// dialog, so repeated weak readings for the same alarm do not
								// start more CallIfound threads.
								if (ShowDialog(ifound)) {
									new Thread(new Runnable() {
										public void run() {
											CallIfound(ifound, true);

										}
									}).start();
								}
							} else {
								// Only a tag that was out of range is reset; a normal tag with a
								// good reading is left as it is.
								if (ifound.DeviceStatus == Ifound.DeviceStatus_OutOfRange) {

									ifound.DeviceStatus = Ifound.DeviceStatus_Normal;
									ifound.NotificationStatus = Ifound.NotificationStatus_Normal;
									new Thread(new Runnable() {
										public void run() {
											CallIfound(ifound, false);

										}
									}).start();

									StopAlert();
									AlertHandler.removeCallbacks(PlayAlertRunnable);
									AlertHandler.removeCallbacks(StopAlertRunnable);
								}

							}
							break;
						case Ifound.Range_Middle:

							if (ifound.RSSI < -90) {

								ifound.NotificationStatus = Ifound.NotificationStatus_OutOfRange;
								ifound.DeviceStatus = Ifound.DeviceStatus_OutOfRange;

								if (ShowDialog(ifound)) {
									new Thread(new Runnable() {
										public void run() {
											CallIfound(ifound, true);

										}
									}).start();
								}
							} else {
								if (ifound.DeviceStatus == Ifound.DeviceStatus_OutOfRange) {
									ifound.DeviceStatus = Ifound.DeviceStatus_Normal;
									ifound.NotificationStatus = Ifound.NotificationStatus_Normal;
									new Thread(new Runnable() {
										public void run() {
											CallIfound(ifound, false);

										}
									}).start();
									StopAlert();
									AlertHandler.removeCallbacks(PlayAlertRunnable);
									AlertHandler.removeCallbacks(StopAlertRunnable);

								}

							}
							break;
						case Ifound.Range_Far:
							if (ifound.RSSI < -120) {

								ifound.NotificationStatus = Ifound.NotificationStatus_OutOfRange;
								ifound.DeviceStatus = Ifound.DeviceStatus_OutOfRange;

								if (ShowDialog(ifound)) {
									new Thread(new Runnable() {
										public void run() {
											CallIfound(ifound, true);

										}
									}).start();
								}
							} else {
								if (ifound.DeviceStatus == Ifound.DeviceStatus_OutOfRange) {

									ifound.DeviceStatus = Ifound.DeviceStatus_Normal;
									ifound.NotificationStatus = Ifound.NotificationStatus_Normal;
									StopAlert();
									AlertHandler.removeCallbacks(PlayAlertRunnable);
									AlertHandler.removeCallbacks(StopAlertRunnable);
									new Thread(new Runnable() {
										public void run() {
											CallIfound(ifound, false);

										}
									}).start();
								}

							}

							break;
						}
					} else if (BluetoothLeService.ACTION_DATA_READ.equals(action)) {
						// 2a19 and FFB0 store their first byte as the two battery levels and save
						// the tag. 2a06 updates the beep state, and ffa1 updates MovingWarning. A
						// read of ffe1 changes nothing.
						byte[] extra = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
						if (strUUID.equalsIgnoreCase("00002a19-0000-1000-8000-00805f9b34fb")) {
							if (extra != null) {
								ifound.Battery1Level = extra[0];

							}
							UpdateDevice(ifound);
						} else if (strUUID.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805f9b34fb")) {
							if (extra != null) {
								ifound.Battery2Level = extra[0];

							}
							UpdateDevice(ifound);
						} else if (strUUID.equalsIgnoreCase("00002a06-0000-1000-8000-00805f9b34fb")) {
							Log.i("Beep", "Get Beep Status");
							byte[] by = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
							if (by != null) {
								// Level 2 counts as beeping. The next lines turn Normal into
								// Beeping, and a non-beeping read sets DeviceStatus back to Normal
								// whatever it was, including OutOfRange or Moving.
								ifound.isBeeping = (by[0] == 2);
							}
							if (ifound.DeviceStatus == Ifound.DeviceStatus_Normal) {
								ifound.DeviceStatus = Ifound.DeviceStatus_Beeping;

							}

							if (!ifound.isBeeping) {
								ifound.DeviceStatus = Ifound.DeviceStatus_Normal;
							}

						} else if (strUUID.equalsIgnoreCase("0000ffa1-0000-1000-8000-00805f9b34fb")) {
							Log.i("Moving", "Get Moving Status");
							if (extra[0] == 1)
								ifound.MovingWarning = true;
							else
								ifound.MovingWarning = false;
							SendBroadcastCommand(AppDefaultSetting.Intent_iFound_Moving_Change);
						} else if (strUUID.equalsIgnoreCase("0000ffe1-0000-1000-8000-00805f9b34fb")) {
							
						}
					}
					SendBroadcastCommand(AppDefaultSetting.Intent_iFound_Status_Change);

				}
			}
		}

	}

	/**
	 * Runs one tag's setup on a thread kept in setupThread, in this order: button notifications,
	 * link-loss alert level, movement notifications, the accelerometer when MovingWarning is set,
	 * the battery read, and then saving the tag. Doing the steps on one thread keeps each tag's
	 * GATT requests in sequence.
	 */
	private void TurnWarningOn(final Ifound ifound) {
		// A poll tick starts no second setup while this device's last one still runs.
		if (ifound.setupThread != null && ifound.setupThread.isAlive())
			return;
		ifound.setupThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("Turn Warning on", ifound.Mac);
				BluetoothGatt getBtGatt = mBluetoothLeService.getBtGatt(ifound.Mac);

				ifound.Longitude = 400.0;

				ifound.Latitude = 0;
				enablePushButton(ifound);
				EnableDisconnectAlarm(ifound);
				enableAccNotifications(ifound.Mac);

				if (ifound.MovingWarning) {

					EnableMovingAlarm(ifound);
				}
				BatteryReportOn(ifound);

				try {
					// A tag that has a 2a19 or ffb0 characteristic and a negative stored level
					// gets level 100 until a read provides the real value. Any exception, such as
					// a null GATT, skips this scan and goes on to the save.
					for (BluetoothGattService bGattService : getBtGatt.getServices()) {
						for (BluetoothGattCharacteristic c : bGattService.getCharacteristics()) {
							for (BluetoothGattCharacteristic c2 : c.getService().getCharacteristics()) {
								if (c2.getUuid().equals(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"))) {
									Log.i(AppDefaultSetting.TAG, "Found major battery");
									if (ifound.Battery1Level < 0)
										ifound.Battery1Level = 100;
								}
								if (c2.getUuid().equals(UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"))) {

									if (ifound.Battery2Level < 0)
										ifound.Battery2Level = 100;
									Log.i(AppDefaultSetting.TAG, "Found second battery");
								}
							}
						}
					}

				} catch (Exception e) {

				}

				if (dbUtility == null)
					dbUtility = new DBUtility(context);

				try {
					dbUtility.UpdateDevice(ifound);
				} catch (Exception e) {

				}
			}
		});
		ifound.setupThread.start();
	}

	/**
	 * Shows the restart-Bluetooth dialog on the Looper of the thread that created the handler,
	 * which is the poll thread.
	 */
	static class RestartWarningHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			final String title;
			String message;

			if (Utility.GetLanguage(context) == Utility.Lang_Cht) {
				title = "藍牙無法連線";

			} else {
				title = "Bluetooth disconnected";

			}
			if (Utility.GetLanguage(context) == Utility.Lang_Cht) {

				message = "請重新開啟藍牙";
			} else {

				message = "Please restart Bluetooth";

			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});

			AlertDialog b_alertDialog = builder.create();
			// Shown as a system alert window because there is no activity to own it. Unlike the
			// alarm dialog, it can be cancelled and plays no sound.
			b_alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			b_alertDialog.show();

		}
	}

	/**
	 * Reads the stored tags before deleting them all, so those copies can still be disconnected
	 * and closed after the list is reloaded from the database. A failure on one tag is printed and
	 * the loop goes on to the next.
	 */
	public static void resetAll() {
		ArrayList<Ifound> fs = dbUtility.getDevices();
		dbUtility.DelAllDevice();
		
		getDeviceFromDB();
		for (final Ifound ifound : fs)
		{
			try {
				mBluetoothLeService.disconnect(ifound);
				mBluetoothLeService.closeDevice(ifound.Mac);
			} catch (Exception e) {
				e.printStackTrace();

			
			}
		}
		
	
	}
}
