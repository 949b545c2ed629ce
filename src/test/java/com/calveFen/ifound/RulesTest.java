/*
 * Checks the rules the app's jobs rest on, each on a fresh Phone: the database upserting tags by
 * address, the alarm dialog's priority, how the scan and main lists filter tags and grade signal,
 * the range bar's snapping, the choice of language, and the warnings for a lost link or for
 * Bluetooth turned off. Helpers build tags in memory, return the single scan callback once the
 * scan screen has registered it, and make named remote devices to feed it.
 */
package com.calveFen.ifound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The rules and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	static final String KEYS = "00:11:22:33:44:01";
	static final String BAG = "00:11:22:33:44:02";

	@After
	public void tearDown() {
		Service_ifoundControl.stopWorking();
	}

	/**
	 * Builds the tag in memory only; callers save it or hand it to the service themselves.
	 */
	static Ifound tag(String name, String mac) {
		Ifound ifound = new Ifound();
		ifound.Name = name;
		ifound.Mac = mac;
		return ifound;
	}

	static BluetoothAdapter.LeScanCallback scanning(Phone phone) {
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// The scan screen starts scanning asynchronously, so the callback is taken only once one
		// is registered.
		Phone.idleUntil(() -> !adapter.getLeScanCallbacks().isEmpty());
		return adapter.getSingleLeScanCallback();
	}

	static BluetoothDevice device(String mac, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		// The scan list filters on the advertised name, so each fake device is given one, or null
		// to test that filter.
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void databaseUpsertsByMacKeepsAStoredPictureDeletesAndResets() {
		DBUtility db = new DBUtility(RuntimeEnvironment.getApplication());
		Ifound keys = tag("Keys", KEYS);
		keys.Icon = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// The second save of the same address updates the row: the name and range change, and a
		// null icon keeps the stored picture.
		db.UpdateDevice(keys);
		keys.Name = "Car keys";
		keys.Icon = null;
		keys.Range = Ifound.Range_Middle;
		db.UpdateDevice(keys);
		db.UpdateDevice(tag("Bag", BAG));

		List<Ifound> all = db.getDevices();
		// Two rows, not three, because the second save of KEYS matched on the address.
		assertEquals(2, all.size());
		// The updated row stays first, ahead of Bag.
		assertEquals("Car keys", all.get(0).Name);
		assertEquals(Ifound.Range_Middle, all.get(0).Range);
		assertNotNull(all.get(0).Icon);
		db.DelDevice(keys);
		assertEquals("Bag", db.getDevices().get(0).Name);
		assertEquals(1, db.getDevices().size());
		// After DelAllDevice, getDevices gives an empty list rather than null.
		db.DelAllDevice();
		assertTrue(db.getDevices().isEmpty());
	}

	@Test
	public void alarmDialogsKeepTheHigherAlarmAndOpenOncePerTagAndType() throws Exception {
		Phone phone = new Phone();
		new DBUtility(phone.app).UpdateDevice(tag("Keys", KEYS));
		phone.startControlService();
		Ifound keys = Phone.find(KEYS);
		Ifound bag = tag("Bag", BAG);
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The first moving alarm for Keys opens a dialog and returns true; the same tag and type
		// again returns false and opens nothing.
		keys.NotificationStatus = Ifound.NotificationStatus_Moving;
		assertTrue(Service_ifoundControl.ShowDialog(keys));
		AlertDialog moving = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(Service_ifoundControl.ShowDialog(keys));
		// a call is notified but never replaces a higher alarm
		bag.NotificationStatus = Ifound.NotificationStatus_Calling;
		assertFalse(Service_ifoundControl.ShowDialog(bag));
		assertSame(moving, ShadowAlertDialog.getLatestAlertDialog());
		// Three notifications after the three calls so far.
		assertEquals(3, shadowOf(nm).getAllNotifications().size());
		// an unknown status shows nothing
		bag.NotificationStatus = 9;
		assertFalse(Service_ifoundControl.ShowDialog(bag));
		assertEquals(3, shadowOf(nm).getAllNotifications().size());
		// another tag's higher alarm replaces the dialog
		bag.NotificationStatus = Ifound.NotificationStatus_OutOfRange;
		// OutOfRange ranks above Moving, so the bag's dialog opens and the keys' moving dialog is
		// dismissed.
		assertTrue(Service_ifoundControl.ShowDialog(bag));
		assertFalse(moving.isShowing());
	}

	@Test
	public void scanSkipsKnownOrNamelessDevicesAndGradesTheSignal() throws Exception {
		Phone phone = new Phone();
		new DBUtility(phone.app).UpdateDevice(tag("Keys", KEYS));
		phone.startControlService();
		Activity scan = Robolectric.buildActivity(Activity_Scan.class).setup().get();
		BluetoothAdapter.LeScanCallback found = scanning(phone);

		// KEYS is already saved, so it is skipped even though its name matches.
		found.onLeScan(device(KEYS, "ifound"), -50, null);
		// A device with a null name is skipped.
		found.onLeScan(device(BAG, null), -50, null);
		// Pairs each RSSI with its expected image: -230 and -200 both give sensor_0, -150 gives
		// sensor_2, -100 sensor_3, and -60 and -59 fall either side of the step from sensor_4 to
		// sensor_5.
		int[] rssi = { -230, -200, -150, -100, -60, -59 };
		int[] level = { R.drawable.sensor_0, R.drawable.sensor_0, R.drawable.sensor_2, R.drawable.sensor_3, R.drawable.sensor_4, R.drawable.sensor_5 };
		// Six new addresses ending 0 to 5, all named in uppercase IFOUND, which the scan accepts.
		for (int i = 0; i < rssi.length; i++)
			found.onLeScan(device("00:11:22:33:45:0" + i, "IFOUND"), rssi[i], null);
		// A second report from an address already listed adds no row, so the count stays at six.
		found.onLeScan(device("00:11:22:33:45:00", "IFOUND"), -50, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(rssi.length, ((android.widget.ListView) scan.findViewById(R.id.LV)).getAdapter().getCount());
		for (int i = 0; i < rssi.length; i++)
			assertEquals("rssi " + rssi[i], level[i], AppTest.resId(((ImageView) ScreensTest.row(scan, i).findViewById(R.id.IV_Signal)).getDrawable()));
	}

	@Test
	public void addingATagThatDoesNotLinkRemovesItAndSaysSo() throws Exception {
		Phone phone = new Phone();
		phone.startControlService();
		Activity scan = Robolectric.buildActivity(Activity_Scan.class).setup().get();
		scanning(phone).onLeScan(device(KEYS, "ifound"), -70, null);
		shadowOf(Looper.getMainLooper()).idle();
		ScreensTest.row(scan, 0).findViewById(R.id.buttonAddDevice).performClick();
		assertEquals(1, new DBUtility(phone.app).getDevices().size());

		// Ten seconds of looper time pass with no tag answering, which deletes the saved tag and
		// shows the pairing message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(new DBUtility(phone.app).getDevices().isEmpty());
		assertEquals("This iFOUND is not in pairing status", TagLinkTest.message(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(scan.isFinishing());
	}

	@Test
	public void mainListGradesTheSignalOfLinkedAutoConnectTagsOnly() throws Exception {
		Phone phone = new Phone();
		new DBUtility(phone.app).UpdateDevice(tag("Keys", KEYS));
		phone.startControlService();
		Service_ifoundControl.stopWorking();
		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		Ifound keys = Phone.find(KEYS);
		keys.ConnectStatus = Ifound.ConnectStatus_Connected;
		keys.DeviceStatus = Ifound.DeviceStatus_Moving;

		// -50 gives signal5, -85 signal3 and -135 signal0, and a moving tag shows run_light on its
		// beep button at every level.
		int[] rssi = { -50, -85, -135 };
		int[] level = { R.drawable.signal5, R.drawable.signal3, R.drawable.signal0 };
		for (int i = 0; i < rssi.length; i++) {
			keys.RSSI = rssi[i];
			View row = ScreensTest.row(main, 0);
			assertEquals("rssi " + rssi[i], level[i], AppTest.resId(row.findViewById(R.id.linearLayoutObject).getBackground()));
			assertEquals(R.drawable.run_light, AppTest.resId(((ImageView) row.findViewById(R.id.IB_Beep)).getDrawable()));
		}
		// With AutoConnect off, even -50 draws as signal0 and the beep button shows call.
		keys.AutoConnect = false;
		keys.RSSI = -50;
		View row = ScreensTest.row(main, 0);
		assertEquals(R.drawable.signal0, AppTest.resId(row.findViewById(R.id.linearLayoutObject).getBackground()));
		assertEquals(R.drawable.call, AppTest.resId(((ImageView) row.findViewById(R.id.IB_Beep)).getDrawable()));
	}

	@Test
	public void rangeBarSnapsToFarMiddleOrNear() throws Exception {
		Phone phone = new Phone();
		Ifound keys = tag("Keys", KEYS);
		keys.AutoConnect = false;
		new DBUtility(phone.app).UpdateDevice(keys);
		phone.startControlService();
		keys = Phone.find(KEYS);
		SeekBar bar = ScreensTest.settings(phone, KEYS).findViewById(R.id.seekBarRange);

		// Each case is progress set, progress after release and range expected: 10 snaps to 0 for
		// Far, 30 to 50 for Middle, 75 to 100 for Near.
		int[][] cases = { { 10, 0, Ifound.Range_Far }, { 30, 50, Ifound.Range_Middle }, { 75, 100, Ifound.Range_Near } };
		for (int[] c : cases) {
			bar.setProgress(c[0]);
			// The bar snaps on release, so the stop-tracking callback is fired straight after
			// setProgress.
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
			assertEquals(c[1], bar.getProgress());
			assertEquals(c[2], keys.Range);
		}
	}

	@Test
	public void languageIsChosenFromTheCountryOnFirstUseThenKept() {
		Context context = RuntimeEnvironment.getApplication();
		Locale before = Locale.getDefault();
		try {
			// With no saved choice, the country of the default locale decides: Taiwan gives Cht.
			Locale.setDefault(Locale.TAIWAN);
			assertEquals(Utility.Lang_Cht, Utility.GetLanguage(context));
			// Clearing the preferences removes the stored choice, so the next call decides again.
			PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
			Locale.setDefault(Locale.US);
			assertEquals(Utility.Lang_Eng, Utility.GetLanguage(context));
			// The first decision is saved under Lang, here as Enu.
			assertEquals("Enu", PreferenceManager.getDefaultSharedPreferences(context).getString("Lang", ""));
			// A stored Cht wins over the US locale.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Lang", "Cht").commit();
			assertEquals(Utility.Lang_Cht, Utility.GetLanguage(context));
		} finally {
			// The default locale is process-wide, so it is put back even when an assertion fails.
			Locale.setDefault(before);
		}
	}

	@Test
	public void noLinkFor30SecondsWarnsAndBluetoothOffAsksToTurnItOn() throws Exception {
		Phone phone = new Phone();
		new DBUtility(phone.app).UpdateDevice(tag("Keys", KEYS));
		phone.startControlService();
		// Backdating the last link by 31 seconds passes the 30 second limit, so the service's next
		// check raises the disconnect dialog.
		phone.control.get().lastConnectTime = System.currentTimeMillis() - 31000;
		Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Bluetooth disconnected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Bluetooth turned off while the main screen has been opened
		Service_ifoundControl.checkingBluetooth = true;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The service notices the adapter is off by itself and starts the request to turn
		// Bluetooth on.
		Phone.idleUntil(() -> {
			Intent started = shadowOf(phone.app).getNextStartedActivity();
			return started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction());
		});
		// A scan screen opened with Bluetooth off asks through startActivityForResult, so the
		// answer comes back to it.
		Activity scan = Robolectric.buildActivity(Activity_Scan.class).setup().get();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scan).getNextStartedActivityForResult().intent.getAction());
	}
}
