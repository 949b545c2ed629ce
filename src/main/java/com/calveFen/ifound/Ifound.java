/*
 * Holds one tracked device's state as public fields that other code reads and writes directly,
 * with int constant groups for device, connection and notification status and for range. DBUtility
 * persists the name, MAC, icon, flags, range, location and battery levels, and the remaining
 * fields are kept only in memory.
 */
package com.calveFen.ifound;

import android.graphics.Bitmap;

import java.util.ArrayList;

import ti.android.ble.common.BleDeviceInfo;

public class Ifound {

    public static final int DeviceStatus_Normal = 0;
    public static final int DeviceStatus_Beeping = 1;
    public static final int DeviceStatus_Moving = 2;
    public static final int DeviceStatus_OutOfRange = 3;

    public static final int ConnectStatus_Close = 0;
    public static final int ConnectStatus_Connected = 1;
    public static final int ConnectStatus_Disconnecting = 2;
    /**
     * Disconnected uses -1, so it stays distinct from Close at 0.
     */
    public static final int ConnectStatus_Disconnected = -1;

    public static final int NotificationStatus_Normal = 0;
    public static final int NotificationStatus_Calling = 1;
    public static final int NotificationStatus_Moving = 2;
    public static final int NotificationStatus_OutOfRange = 3;
    public static final int NotificationStatus_Disconnect = 4;

    public static final int Range_Near = 0;
    public static final int Range_Middle = 1;
    public static final int Range_Far = 2;

    public BleDeviceInfo deviceInfo;
	public String Name;
    public String Mac;
    public int RSSI = 0;

    ArrayList<Integer> RSSIs = new ArrayList<>();

    public int ConnectStatus = ConnectStatus_Close;
    public int DeviceStatus = DeviceStatus_Normal;
    public int NotificationStatus = NotificationStatus_Normal;
    public boolean MovingWarning = false;
    public boolean AutoConnect = true;
    /**
     * Defaults to Range_Far, and DBUtility overwrites it with the stored value on load.
     */
    public int Range = Range_Far;
    public Bitmap Icon = null;
    /**
     * Both levels stay -1 until a reading is assigned.
     */
    public int Battery1Level = -1;
    public int Battery2Level = -1;
    public boolean isSelected = false;
    public boolean isBeeping = false;
    public boolean isAlertOK = false;

    public double Latitude = 0;
    /**
     * 400 lies outside the -180 to 180 range of real longitudes.
     */
    public double Longitude = 400;

    public int LastNotification = 0;
    public long LastNotiTime = 0;

    public boolean isffe1 = false;
    
    public int err1803=0;

    /**
     * The last set-up run that the service started for this device.
     */
    Thread setupThread;

       
}
