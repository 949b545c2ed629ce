/*
 * Runs the app end to end under Robolectric: the splash starting the control service and opening
 * the main screen, the main list drawing each tag's link, signal and battery, Exit stopping both
 * services, and saved tags coming back after a restart. Each test builds a fresh Phone, which
 * resets the control service's statics and fakes Bluetooth LE. tearDown calls stopWorking after
 * every test.
 */
package com.calveFen.ifound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Start, main list, Exit and saved tags. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@After
	public void tearDown() {
		// Runs after every test, passing or failing, because the control service's state is static
		// and outlives the test.
		Service_ifoundControl.stopWorking();
	}

	static int resId(android.graphics.drawable.Drawable d) {
		// Robolectric records which resource each drawable was made from, so backgrounds and icons
		// can be compared by id.
		return shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Opens the popup from the menu button and fires its click listener with the chosen item, as a
	 * tap on that item would.
	 */
	static void menu(Activity main, int item) {
		main.findViewById(R.id.ButtonMenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	@Test
	public void splashStartsTheServiceAndOpensTheMainScreen() throws Exception {
		Phone phone = new Phone();
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before the splash opens lets the test check that the splash clears
		// the existing ones.
		nm.notify(1, new Notification.Builder(phone.app).setSmallIcon(R.drawable.icon).build());
		Activity splash = Robolectric.buildActivity(Activity_StartPage.class).setup().get();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// The splash only asks for the control service to start; runStartedServices creates it.
		phone.runStartedServices();
		assertNotNull(phone.control);
		// The splash answers this broadcast by starting the system request to turn Bluetooth on.
		phone.app.sendBroadcast(new Intent(AppDefaultSetting.Intent_Turn_Bluetooth_On));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(splash).getNextStartedActivity().getAction());

		// Three seconds of looper time run the splash's delayed hand-off, which finishes it and
		// opens the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		assertEquals(Activity_Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainListShowsEachTagsLinkSignalAndBattery() throws Exception {
		Phone phone = new Phone();
		Tag tag = new Tag("00:11:22:33:44:55", 80);
		Ifound linked = phone.linkSavedTag(tag, "Keys");
		Ifound lost = new Ifound();
		lost.Name = "Bag";
		lost.Mac = "00:11:22:33:44:66";
		lost.AutoConnect = false;
		// With AutoConnect false this tag is never linked and serves as the unlinked row.
		Service_ifoundControl.addDevice(lost);
		// Waits until the service has polled the linked tag's signal, -50, and read its battery,
		// 80.
		Phone.idleUntil(() -> linked.RSSI == -50 && linked.Battery1Level == 80);

		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		ListView list = main.findViewById(R.id.LV);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Keys", ((TextView) row.findViewById(R.id.TV_Title)).getText().toString());
		assertEquals(R.drawable.object_a, resId(row.findViewById(R.id.linearLayoutConnectStatus).getBackground()));
		// A linked tag at -50 is drawn with the top signal image, signal5.
		assertEquals(R.drawable.signal5, resId(row.findViewById(R.id.linearLayoutObject).getBackground()));
		assertEquals(View.VISIBLE, row.findViewById(R.id.IV_Battery1).getVisibility());

		row = list.getAdapter().getView(1, null, list);
		assertEquals("Bag", ((TextView) row.findViewById(R.id.TV_Title)).getText().toString());
		// The unlinked tag hides its battery and disables its beep button.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.IV_Battery1).getVisibility());
		assertFalse(row.findViewById(R.id.IB_Beep).isEnabled());

		// a status broadcast redraws the list
		boolean[] redrawn = { false };
		// The observer flags that the adapter reported changed data, which shows a redraw without
		// rendering the list.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redrawn[0] = true;
			}
		});
		phone.app.sendBroadcast(new Intent(AppDefaultSetting.Intent_iFound_Status_Change));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(redrawn[0]);
	}

	@Test
	public void exitStopsTheDeviceWorkAndBothServices() throws Exception {
		Phone phone = new Phone();
		phone.startControlService();
		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		menu(main, R.id.menuExit);

		assertFalse(Service_ifoundControl.isWorking);
		assertEquals(Service_ifoundControl.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(ti.android.ble.common.BluetoothLeService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void tagsAndTheirSettingsSurviveARestart() throws Exception {
		Phone phone = new Phone();
		phone.startControlService();
		Ifound ifound = new Ifound();
		ifound.Name = "Wallet";
		ifound.Mac = "00:11:22:33:44:77";
		ifound.AutoConnect = false;
		ifound.MovingWarning = true;
		ifound.Range = Ifound.Range_Middle;
		ifound.Icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Service_ifoundControl.addDevice(ifound);
		ifound.Battery1Level = 60;
		// Battery1Level was changed after addDevice, so reading 60 after the restart shows that
		// the later in-memory value was stored too.
		phone.control.destroy();
		// the stopped service polls no more, so nothing binds the BLE service again
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		// Null shows the BLE service reference was dropped and not set again.
		assertNull(Phone.field("mBluetoothLeService"));

		// Clearing the statics again makes the restarted service load its tags from the database.
		Phone.resetControlService();
		phone.startControlService();
		Ifound back = Phone.find("00:11:22:33:44:77");
		assertEquals("Wallet", back.Name);
		assertFalse(back.AutoConnect);
		assertTrue(back.MovingWarning);
		assertEquals(Ifound.Range_Middle, back.Range);
		assertEquals(60, back.Battery1Level);
		// Width 4 shows the picture itself was stored and read back.
		assertEquals(4, back.Icon.getWidth());
	}
}
