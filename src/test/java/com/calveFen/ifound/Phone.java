package com.calveFen.ifound;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ti.android.ble.common.BluetoothLeService;

/**
 * Plays the phone under Robolectric: Bluetooth LE present and on, and the services that the app
 * starts or binds created as the system would.
 */
class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	final BluetoothLeService bleService;
	ServiceController<Service_ifoundControl> control;

	Phone() throws Exception {
		// Statics are cleared before any service is built, so nothing left from an earlier test is
		// seen.
		resetControlService();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Bluetooth LE is reported present and on, so the app's Bluetooth checks pass.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		bleService = Robolectric.buildService(BluetoothLeService.class).create().get();
		// Binding BluetoothLeService hands out this one instance's binder, so the app and the test
		// share it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), bleService.onBind(null));
	}

	/** Creates the control service that the app asked to start and reports it running. */
	void runStartedServices() {
		Intent intent;
		// This drains every start request. Only the control service is built; the others are
		// dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (Service_ifoundControl.class.getName().equals(intent.getComponent().getClassName())) {
				control = Robolectric.buildService(Service_ifoundControl.class, intent).create().startCommand(0, 1);
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = intent.getComponent();
				ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
				// Listed as running so the app's running-service queries find it.
				shadowOf(am).setServices(Collections.singletonList(info));
			}
		}
	}

	/** Starts the control service as the splash does. */
	void startControlService() {
		app.startService(new Intent(app, Service_ifoundControl.class));
		runStartedServices();
		// init has run when the service follows the phone's place
		LocationManager places = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both a location listener and the bound BLE service must exist before init counts as
		// done.
		idleUntil(() -> !shadowOf(places).getLocationUpdateListeners().isEmpty() && bleService.equals(field("mBluetoothLeService")));
	}

	/** Saves a tag as Add does, starts the control service and waits until it has set the tag up. */
	Ifound linkSavedTag(Tag tag, String name) {
		Ifound saved = new Ifound();
		saved.Name = name;
		saved.Mac = tag.mac;
		// Saved before the service starts, so its load from the database finds the tag.
		new DBUtility(app).UpdateDevice(saved);
		startControlService();
		Ifound ifound = find(tag.mac);
		awaitSetUp(tag, ifound);
		return ifound;
	}

	/** Waits until the tag is linked, set up and its signal polled; it acknowledges each link-loss setting on ffe1. */
	static void awaitSetUp(Tag tag, Ifound ifound) {
		// Cleared so the wait below needs a fresh poll, not a stale reading.
		ifound.RSSI = 0;
		idleUntil(() -> {
			// When the app writes 1 to 1803/2a06, the fake tag sets it back to 0 and answers with
			// 3 on ffe0/ffe1.
			if (ifound.ConnectStatus == 1 && tag.value("1803/2a06") == 1) {
				tag.get("1803/2a06").setValue(new byte[] { 0 });
				tag.notify("ffe0/ffe1", 3);
			}
			return ifound.isAlertOK && ifound.RSSI == tag.rssi;
		});
	}

	static Ifound find(String mac) {
		for (Ifound f : Service_ifoundControl.getDevices())
			if (f.Mac.equals(mac))
				return f;
		return null;
	}

	/** Runs the main looper until done holds; the app's own threads run meanwhile. */
	static void idleUntil(BooleanSupplier done) {
		// The limit is 20 s of real time, because the app's threads run on the wall clock.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The looper is idled every round so work posted from other threads runs on the main
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static Object field(String name) {
		try {
			Field f = Service_ifoundControl.class.getDeclaredField(name);
			f.setAccessible(true);
			// get(null) works only because every field read here is static.
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Robolectric keeps the app's statics between tests: the service's are set back here. */
	static void resetControlService() throws Exception {
		for (Field f : Service_ifoundControl.class.getDeclaredFields()) {
			int m = f.getModifiers();
			// Instance, final, Handler and Runnable fields keep their values.
			if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType() == Handler.class || f.getType() == Runnable.class)
				continue;
			f.setAccessible(true);
			// Timers are cancelled before the field is dropped, so their tasks stop firing.
			if (f.get(null) instanceof Timer)
				((Timer) f.get(null)).cancel();
			// Among primitives, only boolean and int are handled; set throws
			// IllegalArgumentException for a null on any other primitive type.
			f.set(null, f.getType() == boolean.class ? Boolean.FALSE : f.getType() == int.class ? (Object) 0 : null);
		}
		// After clearing, these are set back to true, as at a fresh start of the app.
		Service_ifoundControl.isWorking = true;
		Service_ifoundControl.isAboutSleep = Service_ifoundControl.isScanSleep = Service_ifoundControl.isSettingSleep = true;
		Service_ifoundControl.isMainSleep = Service_ifoundControl.isPurchaseSleep = Service_ifoundControl.isImageSleep = true;
	}
}
