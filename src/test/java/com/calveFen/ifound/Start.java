/*
 * Drives the app's start-up on Robolectric and prints what it finds instead of asserting it. The
 * splash activity is built, the services it started are run, the clock moves on, and the main
 * activity is built from the intent the splash started. The printed lines then report the control
 * service, its Bluetooth binding, which screen is in front and each listed tag.
 */
package com.calveFen.ifound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on Robolectric's phone: launches the splash, lets it pass and prints the main
 * screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		Activity splash = Robolectric.buildActivity(Activity_StartPage.class).setup().get();
		phone.runStartedServices();
		// Moves the main looper's virtual clock three seconds ahead, so work the splash posted
		// with a delay up to that long runs and its next-activity intent can be read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Activity_Main.class, next).setup().get();
		// Returns once mBluetoothLeService, as Phone.field reads it, is set; the binding line
		// below then compares it by identity with phone.bleService.
		Phone.idleUntil(() -> Phone.field("mBluetoothLeService") != null);

		System.out.println("Service_ifoundControl runs: " + Utility.isMyServiceRunning(main, Service_ifoundControl.class));
		System.out.println("bound to BluetoothLeService: " + (Phone.field("mBluetoothLeService") == phone.bleService));
		System.out.println("in front: " + main.getClass().getSimpleName() + (splash.isFinishing() ? ", splash finished" : ""));
		ListView list = main.findViewById(R.id.LV);
		System.out.println("Activity_Main lists " + list.getCount() + " tag(s)");
		for (int i = 0; i < list.getCount(); i++) {
			Ifound f = (Ifound) list.getItemAtPosition(i);
			// A ConnectStatus of 1 is printed as linked; any other value is printed as lost.
			System.out.println("  " + f.Name + (f.ConnectStatus == 1 ? " linked" : " lost"));
		}
	}
}
