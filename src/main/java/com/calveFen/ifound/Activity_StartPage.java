/*
 * Splash screen that clears every notification of the app, then after three seconds finishes
 * itself and opens Activity_Main. While it is in front it starts Service_ifoundControl if that is
 * not running, and answers a turn-Bluetooth-on broadcast by asking the system to enable Bluetooth.
 */
package com.calveFen.ifound;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

public class Activity_StartPage extends Activity {
	
	// Set the duration of the splash screen
	private static int SPLASH_TIME_OUT = 3000;
	private int REQUEST_ENABLE_BT = 1;
	private Handler mSplashHandler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        NotificationManager mNotificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
        
        mSplashHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// This method will be executed once the timer is over
				// Start the main activity
				Intent i = new Intent(Activity_StartPage.this, Activity_Main.class);
				// Finishing first keeps the splash out of the back stack behind the main screen.
				finish();
				startActivity(i);
			}
		}, SPLASH_TIME_OUT);
        
    }
    @Override
    public void onResume(){
    	super.onResume();
    	 IntentFilter mFilter = new IntentFilter();
    	 mFilter.addAction(AppDefaultSetting.Intent_Turn_Bluetooth_On);
         registerReceiver(mReceiver, mFilter);
         
         if (!Utility.isMyServiceRunning(getApplicationContext(),Service_ifoundControl.class)) {
				Intent i = new Intent(getApplicationContext(),Service_ifoundControl.class);
				startService(i);
			}
    }
    @Override
    public void onPause(){
    	super.onPause();
    	// Pairs with the registration in onResume, so the receiver is active only while the splash
    	// is in front.
    	unregisterReceiver(mReceiver);
    }
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Leaving the splash before its time is up opens no main screen.
    	mSplashHandler.removeCallbacksAndMessages(null);
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
    		// Shows the system prompt to enable Bluetooth; its result is not handled in this
    		// activity.
    		if (intent.getAction().equals(AppDefaultSetting.Intent_Turn_Bluetooth_On)){
    			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    		}
    	}
    };
}
