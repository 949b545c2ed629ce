/*
 * Wakes the screen and shows over the lock screen while an alarm dialog is up, and closes itself
 * when the dismiss broadcast arrives. Resume and pause each record whether the screen is on in
 * Service_ifoundControl, then call its StartSleep.
 */
package com.calveFen.ifound;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started with every alarm dialog: turns the screen on and shows over the lock screen until the
 * dialog is dismissed.
 */
public class Activity_TurnScreenOn extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(AppDefaultSetting.Intent_Dialog_Dismiss);
		// The receiver is registered in onCreate and unregistered in onDestroy, so it lives
		// exactly as long as the activity.
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		Service_ifoundControl.isScreenOn = true;
		Service_ifoundControl.StartSleep();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing clears the flag before StartSleep runs, the mirror of onResume.
		Service_ifoundControl.isScreenOn = false;
		Service_ifoundControl.StartSleep();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AppDefaultSetting.Intent_Dialog_Dismiss)) {
				finish();
			}
		}
	};
}
