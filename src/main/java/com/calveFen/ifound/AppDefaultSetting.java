/*
 * Constants shared across the app: time limits in milliseconds, as the trailing comments show with
 * 10000 as 10s, and the action strings the app's broadcasts use.
 */
package com.calveFen.ifound;

public class AppDefaultSetting {
	public static final boolean isTesting = true;
	public static final String TAG="iFound BLE";
	public static final long Notification_Between_Time = 5000;
	public static final long Scan_Time = 10000; //10s
	public static final long Check_Time = 3000; //3s
	public static final long Alert_Time = 30000; //30s
	public static final long Add_Device_Waiting_Time = 10000; //10s
	public static final long Connect_Time = 10000; //10s
	public static final long Notification_Disconnect_Delay_Time = 4000; //4s
	public static final int GATT_TIMEOUT = 5000; //5s
	
	/**
	 * Senders and receiver filters must use these same strings, since a broadcast only reaches
	 * receivers whose filter lists its exact action.
	 */
	public static final String Intent_Mute_Status_Change = "com.iFound.MuteStatusChange";
	public static final String Intent_iFound_Status_Change = "com.iFound.StatusChange";
	public static final String Intent_iFound_Ifound_Change = "com.iFound.IfoundChange";
	public static final String Intent_iFound_Moving_Change = "com.iFound.MovingChange";
	public static final String Intent_Dialog_Dismiss = "com.iFound.DialogDismiss";
	public static final String Intent_Turn_Bluetooth_On = "com.iFound.TurnBluetoothOn";
	public static final String Intent_GPS_Location_Change = "com.iFound.GPSLocationChange";
	
}
