/*
 * Tests what the app's background service does with a linked tag, each test starting from a fresh
 * Phone and a Tag with battery 80 linked under the name "Keys". Tests drive the tag's side through
 * Tag with notifications, signal readings and a disconnection. They observe the app's side through
 * the returned Ifound, the tag's characteristic values, the dialogs Robolectric records, the
 * database and built activities. Asynchronous work is awaited either with Phone.idleUntil on a
 * condition or by moving the main looper's virtual clock, and the service is stopped after every
 * test.
 */
package com.calveFen.ifound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The background service's work on a linked tag: set-up, signal, battery, beep and alarms. */
@RunWith(RobolectricTestRunner.class)
public class TagLinkTest {
	/**
	 * Used both to create the tag and to report its disconnection, so the two must agree.
	 */
	static final String MAC = "00:11:22:33:44:55";

	Phone phone;
	Tag tag;
	Ifound ifound;

	@Before
	public void linkATag() throws Exception {
		phone = new Phone();
		tag = new Tag(MAC, 80);
		// The returned Ifound is the object whose fields the assertions read as the app changes
		// them.
		ifound = phone.linkSavedTag(tag, "Keys");
	}

	@After
	public void tearDown() {
		// The service is reached through static members, so it is stopped here rather than left
		// running into the next test.
		Service_ifoundControl.stopWorking();
	}

	static View row(Activity main) {
		ListView list = main.findViewById(R.id.LV);
		// Builds a fresh view for the first row with no view to reuse, so each call shows the
		// item's state at that moment; the beep test calls it again to see the changed icon.
		return list.getAdapter().getView(0, null, list);
	}

	static AlertDialog dialogAfter(AlertDialog before) {
		// Waits until the latest recorded dialog is a different object; passing null waits for any
		// dialog at all.
		Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void idleFor(int seconds) {
		// Advances the virtual clock, so delayed tasks due within that span run; no wall time
		// passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void serviceConnectsASavedTagAndSetsItUp() throws Exception {
		assertEquals(Ifound.ConnectStatus_Connected, ifound.ConnectStatus);
		assertEquals(-50, ifound.RSSI);
		// These five characteristics must have notifications enabled; the two 2a06 characteristics
		// are not in the list.
		for (String key : new String[] { "ffe0/ffe1", "ffa0/ffa3", "ffa0/ffa4", "ffa0/ffa5", "180f/2a19" })
			assertArrayEquals(key, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tag.get(key).getDescriptor(Tag.uuid("2902")).getValue());

		// a screen of the app coming to the front sends the link-loss setting again
		tag.get("1803/2a06").setValue(new byte[] { 0 });
		Robolectric.buildActivity(Activity_BuildInImagePage.class).setup();
		// The value was reset to 0 just before, so seeing 1 proves a fresh write made after the
		// screen came up.
		Phone.idleUntil(() -> tag.value("1803/2a06") == 1);
		// and the thread that sent it ends
		Phone.idleUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(TagLinkTest::waitsInAServiceLooper));
	}

	/** A thread that the service started, parked in a Looper of its own, other than the one that follows the phone's place. */
	static boolean waitsInAServiceLooper(StackTraceElement[] stack) {
		// A stack counts when it has an android.os.Looper frame and a frame of a nested or
		// anonymous class of Service_ifoundControl (a name after "$"); e.g. Looper.loop under
		// Service_ifoundControl$2.run gives true.
		boolean looper = false, service = false;
		for (StackTraceElement frame : stack) {
			looper |= frame.getClassName().equals("android.os.Looper");
			service |= frame.getClassName().startsWith(Service_ifoundControl.class.getName() + "$");
			// A startGPS frame anywhere rules the thread out at once, even if both flags are
			// already set.
			if (frame.getMethodName().equals("startGPS"))
				return false;
		}
		return looper && service;
	}

	@Test
	public void batteryLevelIsReadShownAndSaved() throws Exception {
		Phone.idleUntil(() -> ifound.Battery1Level == 80);
		// The same level must also reach the stored device, read back through a new DBUtility.
		assertEquals(80, new DBUtility(phone.app).getDevices().get(0).Battery1Level);
		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		// The row must show level 80 with the battery4 image.
		assertEquals(R.drawable.battery4, AppTest.resId(((ImageView) row(main).findViewById(R.id.IV_Battery1)).getDrawable()));
	}

	@Test
	public void beepButtonCallsTheTagAndASecondTapStopsIt() throws Exception {
		Activity main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		View beep = row(main).findViewById(R.id.IB_Beep);

		beep.performClick();
		// Waits until the button is enabled again, that is, until the click's call to the tag has
		// finished; 2 in 1802/2a06 is the call value.
		Phone.idleUntil(() -> beep.isEnabled());
		assertEquals(2, tag.value("1802/2a06"));
		assertTrue(ifound.isBeeping);
		assertEquals(R.drawable.call_off_light, AppTest.resId(((ImageView) row(main).findViewById(R.id.IB_Beep)).getDrawable()));

		beep.performClick();
		Phone.idleUntil(() -> beep.isEnabled());
		// The second click must write 0, the stop value, and clear isBeeping.
		assertEquals(0, tag.value("1802/2a06"));
		assertFalse(ifound.isBeeping);
	}

	@Test
	public void tagPressRaisesTheCallAlarmAndOkClearsIt() throws Exception {

		// Value 2 on ffe0/ffe1 is the tag's button press, which raises the call alarm.
		tag.notify("ffe0/ffe1", 2);
		AlertDialog dialog = dialogAfter(null);
		assertEquals("Keys is looking for you.", message(dialog));
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's text is read from extras under "android.text", the key that
		// Notification.EXTRA_TEXT names.
		assertEquals("Keys is looking for you.", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
		// Robolectric only records started activities without launching them, so the wake screen's
		// intent is taken from the application's shadow and built by hand next.
		Intent wake = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(Activity_TurnScreenOn.class.getName(), wake.getComponent().getClassName());
		ActivityController<Activity_TurnScreenOn> screen = Robolectric.buildActivity(Activity_TurnScreenOn.class, wake).setup();
		int flags = screen.get().getWindow().getAttributes().flags;
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		assertTrue(Service_ifoundControl.isScreenOn);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the OK click posted before the dialog, the screen and the status are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(screen.get().isFinishing());
		assertEquals(Ifound.NotificationStatus_Normal, ifound.NotificationStatus);
	}

	@Test
	public void buttonValuesCancelACallAndStopTheBeep() throws Exception {

		tag.notify("ffe0/ffe1", 2);
		AlertDialog dialog = dialogAfter(null);
		// a second press cancels the call
		tag.notify("ffe0/ffe1", 2);
		// Only the main looper is drained, with no clock move, so the cancel must take effect
		// without any delay.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// value 1 stops the tag's beep
		tag.get("1802/2a06").setValue(new byte[] { 2 });
		// The beep value was set to 2 first, so reaching 0 shows the app wrote the stop in answer
		// to value 1.
		tag.notify("ffe0/ffe1", 1);
		Phone.idleUntil(() -> tag.value("1802/2a06") == 0);
	}

	@Test
	public void movingAlarmFollowsTheSwitchAndIsNotRepeatedWithinFiveSeconds() throws Exception {

		// MovingWarning starts off here, so this movement must raise no dialog.
		tag.notify("ffa0/ffa3", 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		ifound.MovingWarning = true;
		tag.notify("ffa0/ffa3", 5);
		AlertDialog dialog = dialogAfter(null);
		assertEquals("Keys moving.", message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A further movement value right after the first alarm, with the clock unmoved, must not
		// raise a second dialog; the latest dialog stays the same object.
		tag.notify("ffa0/ffa4", 7);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Ifound.DeviceStatus_Normal, ifound.DeviceStatus);
	}

	/** A call or stop loop reads the tag back until it agrees, 900 ms a pass. */
	static void beepLoopEnds() {
		// Uses wall time, not the looper's virtual clock: the loop is waited out for 2000 ms, more
		// than two 900 ms passes.
		long end = System.currentTimeMillis() + 2000;
		Phone.idleUntil(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void outOfRangeFollowsTheAverageOfTheLastFiveReadingsPerRange() throws Exception {
		// The service is stopped before the readings, which all come by hand through reportRssi.
		Service_ifoundControl.stopWorking();

		// The out-of-range threshold for Range values 0, 1 and 2.
		int[] thresholds = { -70, -90, -120 };
		for (int range = 0; range < 3; range++) {
			ifound.Range = range;
			for (int i = 0; i < 4; i++)
				tag.reportRssi(thresholds[range]);
			// For range 0 the last five readings sum to -354, an average of -70.8 (-70 in integer
			// arithmetic), which must still count as in range, so one low reading alone does not
			// trip the alarm.
			tag.reportRssi(thresholds[range] - 4);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("range " + range, Ifound.DeviceStatus_Normal, ifound.DeviceStatus);
			for (int i = 0; i < 5; i++)
				tag.reportRssi(thresholds[range] - 1);
			// Five readings of threshold minus 1 fill the window, an average of -71 for range 0,
			// and must count as out of range.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("range " + range, Ifound.DeviceStatus_OutOfRange, ifound.DeviceStatus);
			// Only range 0 checks the out-of-range dialog and that the tag is made to beep; the
			// other ranges check the status alone.
			if (range == 0) {
				assertEquals("Keys will be out of range.", message(ShadowAlertDialog.getLatestAlertDialog()));
				Phone.idleUntil(() -> ifound.isBeeping && tag.value("1802/2a06") == 2);
				beepLoopEnds();
			}
			// back in range clears the alarm and stops the tag's beep
			for (int i = 0; i < 5; i++)
				tag.reportRssi(thresholds[range]);
			// Five readings at the threshold replace the low ones and must clear isBeeping and
			// write 0 to the tag.
			Phone.idleUntil(() -> !ifound.isBeeping && tag.value("1802/2a06") == 0);
			assertEquals("range " + range, Ifound.DeviceStatus_Normal, ifound.DeviceStatus);
			// Waits out the stop loop before the next range is set.
			beepLoopEnds();
		}
	}

	@Test
	public void onlyAnUnaskedDisconnectStoresThePlaceAndRaisesTheLinkLossAlarm() throws Exception {
		Location here = new Location("network");
		here.setLatitude(25.03);
		here.setLongitude(121.56);
		// A known place is put in the service's static location, so the stored longitude below can
		// be checked against 121.56.
		Service_ifoundControl.myLoc = here;

		Service_ifoundControl.DisconnectDevice(ifound);
		// An asked disconnect ends in ConnectStatus_Close and raises no dialog, even after five
		// virtual seconds.
		Phone.idleUntil(() -> ifound.ConnectStatus == Ifound.ConnectStatus_Close);
		idleFor(5);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// the poll links it again; then the link is lost
		Phone.awaitSetUp(tag, ifound);
		// The shadow reports a loss the app did not ask for.
		shadowOf(tag.gatt).notifyDisconnection(MAC);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Ifound.ConnectStatus_Disconnected, ifound.ConnectStatus);
		assertEquals(121.56, new DBUtility(phone.app).getDevices().get(0).Longitude, 0);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// There is no alarm right after the loss; it must appear within four virtual seconds.
		idleFor(4);
		assertEquals("Keys link loss alarm.", message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
