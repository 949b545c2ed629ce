/*
 * Shows the devices held in static state on Service_ifoundControl as a list, and sends the user
 * back to Activity_StartPage whenever that service is not running. onResume checks the service,
 * registers a broadcast receiver and starts a repeating service check; onPause undoes both and
 * marks the main screen as sleeping. RefreshScreen is the one place that rebuilds the buttons and
 * a fresh EventAdapter, so the mute dialog, edit-mode toggles, the receiver and the Back key all
 * end by calling it. Edit mode lives in isEditing, and each row binding reads it to show delete
 * checkboxes and ignore row taps.
 */
package com.calveFen.ifound;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import ti.android.ble.common.BluetoothLeService;

public class Activity_Main extends Activity {

	/**
	 * Each RefreshScreen call replaces the adapter, so EA always points at the adapter most
	 * recently set on LV.
	 */
	private ListView LV;
	private EventAdapter EA;
	/**
	 * Shared by the buttons, the popup menu, onKeyDown and every row binding; change it only with
	 * a following RefreshScreen, or rows keep their old checkbox visibility.
	 */
	private boolean isEditing = false;

	private Button BTN_Mute;
	private Button BTN_Menu;
	private Button BTN_Del;
	private Button BTN_OK;
	/**
	 * Both stay empty until SettingLanguage runs inside RefreshScreen, so the mute button text is
	 * only valid after the first refresh.
	 */
	private String string_Mute_On = "";
	private String string_Mute_Off = "";

	private static int REQUEST_MAP_PAGE = 5;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		init();

		Service_ifoundControl.checkingBluetooth = true;

	}

	@Override
	public void onResume() {
		super.onResume();

		// The same check also runs periodically in checkServiceRunnable; this copy avoids drawing
		// a list from state the service no longer holds.
		if (!Utility.isMyServiceRunning(getApplicationContext(), Service_ifoundControl.class)) {
			finish();
			startActivity(new Intent(getApplicationContext(), Activity_StartPage.class));
		} else {
			// RefreshScreen runs before the receiver is registered, so the strings used by the
			// mute dialog and the adapter that receiver broadcasts touch already exist.
			RefreshScreen();

			IntentFilter mFilter = new IntentFilter(AppDefaultSetting.Intent_Turn_Bluetooth_On);
			mFilter.addAction(AppDefaultSetting.Intent_iFound_Status_Change);
			mFilter.addAction(AppDefaultSetting.Intent_Mute_Status_Change);
			registerReceiver(mReceiver, mFilter);

			Service_ifoundControl.isMainSleep = false;
			Service_ifoundControl.StartSleep();
			checkServiceHandler.post(checkServiceRunnable);

			
			for (Ifound f : Service_ifoundControl.getDevices()) {
				Service_ifoundControl.CheckBeepStatus(f,false);
			}
			

		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with the false set in onResume; StartSleep is called after each change so the
		// service sees the new value.
		Service_ifoundControl.isMainSleep = true;
		Service_ifoundControl.StartSleep();

		// When onResume took the finish branch the receiver was never registered, and
		// unregisterReceiver then throws IllegalArgumentException; the catch lets onPause
		// complete. The handler callback was not posted in that branch either, so skipping
		// removeCallbacks there changes nothing.
		try {
			unregisterReceiver(mReceiver);
			checkServiceHandler.removeCallbacks(checkServiceRunnable);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void init() {
		LV = (ListView) findViewById(R.id.LV);

		BTN_Mute = (Button) findViewById(R.id.buttonMute);
		BTN_Mute.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While muting, a tap ends the mute at once; otherwise it opens a picker whose
				// hours and minutes become the mute length.
				if (Service_ifoundControl.isMuting) {
					Service_ifoundControl.stopMute();
				} else {
					// Reset before each new dialog so that a Cancel on an earlier dialog cannot
					// suppress this one's onTimeSet.
					mIgnoreTimeSet = false;
					int hour = 0;
					int minute = 3;

					// A tap while a picker is still showing only closes and drops it, so the
					// button toggles the dialog rather than stacking several. One closed with
					// Back is built afresh.
					if (mTimePicker == null || !mTimePicker.isShowing()) {

					mTimePicker = new MyTimePickerDialog(
							Activity_Main.this,
							new TimePickerDialog.OnTimeSetListener() {
								public void onTimeSet(TimePicker timePicker,
										int selectedHour, int selectedMinute) {

									if (!mIgnoreTimeSet) {

										// Hours and minutes become total minutes, e.g. 1 hour 30
										// minutes gives 90, and the default 0:03 gives 3.
										int m_nMuteMin = (selectedHour * 60)
												+ selectedMinute;

										Service_ifoundControl
												.startMute(m_nMuteMin);     
										// Clearing the field lets the next tap build a fresh
										// dialog.
										mTimePicker = null;  
										RefreshScreen();
									}

								}									
							}, hour, minute, true);
					// The dialog is its own positive-button listener, so pressing OK goes through
					// TimePickerDialog's handling and delivers the chosen time to onTimeSet above.
					mTimePicker.setButton(DialogInterface.BUTTON_POSITIVE,
							Utility.GetLanguage(getApplicationContext()) == Utility.Lang_Cht ? "確定" : "OK",
									mTimePicker);
					mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE,
							Utility.GetLanguage(getApplicationContext()) == Utility.Lang_Cht ? "取消" : "CANCEL",										
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {								
								// Set before dismissing, so that any onTimeSet that still fires
								// for this dialog does nothing and no mute starts.
								mIgnoreTimeSet = true;
								mTimePicker = null;
								dialog.dismiss();
								RefreshScreen();
							}
						});
					// muteString is filled by SettingLanguage; the dialog can only open after
					// onResume has refreshed the screen, so the title is set by then.
					mTimePicker.setTitle(muteString);
					mTimePicker.show();
					}
					else
					{
						if (mTimePicker.isShowing()) {
							mTimePicker.dismiss();
						}
						mTimePicker = null;
					}

				}
			}
		});

		BTN_Del = (Button) findViewById(R.id.ButtonDeteDevice);
		BTN_Del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whatever the service removes, edit mode ends here and the list is rebuilt from
				// the service's remaining devices.
				Service_ifoundControl.RemoveDevice();

				BTN_Del.setVisibility(View.GONE);
				BTN_Mute.setVisibility(View.VISIBLE);
				isEditing = false;
				RefreshScreen();

			}
		});

		BTN_OK = (Button) findViewById(R.id.ButtonOk);
		BTN_OK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BTN_Del.setVisibility(View.GONE);
				BTN_Mute.setVisibility(View.VISIBLE);
				isEditing = false;
				RefreshScreen();

			}
		});

		BTN_Menu = (Button) findViewById(R.id.ButtonMenu);
		BTN_Menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupMenu(v);
			}
		});

	}

	/**
	 * Called on every refresh, so a language change takes effect on the next RefreshScreen without
	 * recreating the activity. muteFormatString takes hours then minutes, matching
	 * MyTimePickerDialog.onTimeChanged.
	 */
	private void SettingLanguage() {
		switch (Utility.GetLanguage(getApplicationContext())) {
		case Utility.Lang_Cht:
			string_Mute_Off = "靜音 關";
			string_Mute_On = "靜音 開";
			muteString = "靜音 0 時 3 分";
			muteFormatString = "靜音 %d 時 %d 分";
			BTN_OK.setText("完成");
			
			break;
		default:
			BTN_OK.setText("Ok");
			string_Mute_Off = "Mute off";
			string_Mute_On = "Mute on";
			muteString = "Mute 0 Hours 3 Minutes";
			muteFormatString = "Mute %d Hour(s) %d Minute(s)";

			break;

		}
	}

	private void RefreshScreen() {
		if (Service_ifoundControl.getDevices().size() == 0) // 系統回收
		{
			// With no devices and no service context, the service state cannot be reloaded, so the
			// service is stopped and the user restarts from the start page; the return keeps the
			// views below from being touched after finish.
			if (Service_ifoundControl.context == null) {
				stopService(new Intent(Activity_Main.this,
						Service_ifoundControl.class));
				finish();
				startActivity(new Intent(getApplicationContext(),
						Activity_StartPage.class));
				return;
			}
			// With a live context, an empty list is refilled from the database before the adapter
			// is built on it.
			Service_ifoundControl.getDeviceFromDB();
		}
		SettingLanguage();

	
		BTN_Mute.setText(Service_ifoundControl.isMuting ? string_Mute_On
						: string_Mute_Off);
		BTN_Mute.setTextColor(Service_ifoundControl.isMuting ? Color.RED
					: Color.WHITE);
		// Del and OK are shown only in edit mode and Menu only outside it, so exactly one of the
		// two control sets is visible.
		BTN_Del.setVisibility(isEditing ? View.VISIBLE : View.GONE);
		BTN_OK.setVisibility(isEditing ? View.VISIBLE : View.GONE);

		BTN_Menu.setVisibility(isEditing ? View.GONE : View.VISIBLE);

    	// A new adapter is built on the service's device list each time, so rows pick up isEditing
    	// and language changes made before this call.
    	EA = new EventAdapter(Service_ifoundControl.getDevices());
		LV.setAdapter(EA);
		EA.notifyDataSetChanged();
		
		
		
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Status changes only redraw the current rows; mute changes rebuild the whole screen
			// so the mute button text and colour update too.
			if (intent.getAction().equals(AppDefaultSetting.Intent_iFound_Status_Change)) {
				try {

					// Adapter notifications must run on the UI thread, so the redraw is posted
					// there.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							EA.notifyDataSetChanged();

						}
					});

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
			else if (intent.getAction().equals(AppDefaultSetting.Intent_Mute_Status_Change))
			{
				RefreshScreen();
			}
			else if (intent.getAction().equals(AppDefaultSetting.Intent_iFound_Ifound_Change)) {
				RefreshScreen();

			}

		}

	};


	class EventAdapter extends ArrayAdapter<Ifound> {

		private final static int mResource = R.layout.listitem_device;
		protected LayoutInflater mInflater;

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null)
				super.unregisterDataSetObserver(observer);
		}

		public EventAdapter(List<Ifound> items) {
			super(getApplicationContext(), mResource, items);
			mInflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled: a new view is inflated and its children are looked up once, then
			// cached in a ViewHolder tag for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(mResource, parent, false);
				holder = new ViewHolder();
				holder.LL = (LinearLayout) convertView
						.findViewById(R.id.linearLayoutObject);

				holder.CB_Delete = (CheckBox) convertView
						.findViewById(R.id.checkBoxDeviceDelete);
				holder.LL_Disconnect = (LinearLayout) convertView
						.findViewById(R.id.linearLayoutConnectStatus);
				holder.IV_Icon = (ImageView) convertView
						.findViewById(R.id.icon);

				holder.TV_Title = (TextView) convertView
						.findViewById(R.id.TV_Title);
				holder.IV_Battery1 = (ImageView) convertView
						.findViewById(R.id.IV_Battery1);
				holder.IV_Battery2 = (ImageView) convertView
						.findViewById(R.id.IV_Battery2);
				holder.IB_Beep = (ImageButton) convertView
						.findViewById(R.id.IB_Beep);
				holder.IB_Pos = (ImageButton) convertView
						.findViewById(R.id.IB_Pos);

				holder.TV_Bat1 = (TextView) convertView
						.findViewById(R.id.TextViewBattery1);
				holder.TV_Bat2 = (TextView) convertView
						.findViewById(R.id.TextViewBattery2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Ifound tmpObject = getItem(position);
			// Every listener below is set again on each bind because a recycled row may now show a
			// different device; tmpObject captures the current one.
			holder.LL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In edit mode a tap on the row does nothing, so only the checkbox acts;
					// otherwise the device's Mac is passed to the settings screen.
					if (!isEditing) {

						Bundle b = new Bundle();
						b.putString("Mac", tmpObject.Mac);
						Intent intent = new Intent(Activity_Main.this,
								Activity_SettingDevice.class);
						intent.putExtras(b);
						startActivity(intent);
					}
				}
			});

			holder.CB_Delete.setVisibility(isEditing ? View.VISIBLE : View.GONE);
			holder.CB_Delete.setChecked(tmpObject.isSelected);
			final ViewHolder finalHolder = holder;
			holder.CB_Delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The selection flag lives on the device object, not the view, so it survives
					// recycling and is restored by setChecked on the next bind.
					tmpObject.isSelected = !tmpObject.isSelected;
					finalHolder.CB_Delete.setChecked(tmpObject.isSelected);
				}
			});

			if (tmpObject.Icon != null)
				holder.IV_Icon.setImageBitmap(tmpObject.Icon);

			holder.TV_Title.setText(tmpObject.Name);
			// The icon shows only for a positive level, and the thresholds are strict: 91 and
			// above shows battery5, 80 shows battery4, 51 shows battery3, 26 shows battery2, and
			// 25 or less shows battery1.
			holder.IV_Battery1.setVisibility(tmpObject.Battery1Level > 0 ? View.VISIBLE
					: View.INVISIBLE);
			if (tmpObject.Battery1Level > 90) {
				holder.IV_Battery1.setImageResource(R.drawable.battery5);
			} else if (tmpObject.Battery1Level > 75) {
				holder.IV_Battery1.setImageResource(R.drawable.battery4);
			} else if (tmpObject.Battery1Level > 50) {
				holder.IV_Battery1.setImageResource(R.drawable.battery3);
			} else if (tmpObject.Battery1Level > 25) {
				holder.IV_Battery1.setImageResource(R.drawable.battery2);
			} else {
				holder.IV_Battery1.setImageResource(R.drawable.battery1);
			}

			holder.IV_Battery2.setVisibility(tmpObject.Battery2Level > 0 ? View.VISIBLE
					: View.INVISIBLE);
			if (tmpObject.Battery2Level > 90) {
				holder.IV_Battery2.setImageResource(R.drawable.battery5);
			} else if (tmpObject.Battery2Level > 75) {
				holder.IV_Battery2.setImageResource(R.drawable.battery4);
			} else if (tmpObject.Battery2Level > 50) {
				holder.IV_Battery2.setImageResource(R.drawable.battery3);
			} else if (tmpObject.Battery2Level > 25) {
				holder.IV_Battery2.setImageResource(R.drawable.battery2);
			} else {
				holder.IV_Battery2.setImageResource(R.drawable.battery1);
			}

			
			holder.IB_Beep.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps on devices that are not connected are ignored. The button is disabled
					// until the background work finishes, so repeated taps cannot start
					// overlapping calls.
					if (tmpObject.ConnectStatus == Ifound.ConnectStatus_Connected) {
						
						finalHolder.IB_Beep.setEnabled(false);
						
						new Thread(new Runnable() {

							@Override
							public void run() {
									// A normal device is marked Beeping before CallIfound(true),
									// so a redraw meanwhile already shows the beeping icon; in any
									// other state the beep is stopped and the call is cancelled.
									if (tmpObject.DeviceStatus == Ifound.DeviceStatus_Normal)
										{
											Log.i(AppDefaultSetting.TAG,"Call ifound.");
											tmpObject.DeviceStatus = Ifound.DeviceStatus_Beeping;
											Service_ifoundControl.CallIfound(tmpObject, true);											
										}
									else{
										
										Service_ifoundControl.DoBTBeep(tmpObject, false);
										Service_ifoundControl.CallIfound(tmpObject, false);
									}

							// The button and the list are UI objects, so re-enabling and redrawing
							// go back to the UI thread once the service calls return.
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									finalHolder.IB_Beep.setEnabled(true);
									EA.notifyDataSetChanged();
								}
							});
									
									
							}

						}).start();
	
						
					}
				}
			});
			
			// Picks the beep button icon from the device status, with the plain call icon for
			// Normal and any other value.
			switch (tmpObject.DeviceStatus) {
			case Ifound.DeviceStatus_Beeping:
				holder.IB_Beep.setImageResource(R.drawable.call_off_light);
				break;
			case Ifound.DeviceStatus_Moving:
				holder.IB_Beep.setImageResource(R.drawable.run_light);
				break;
			case Ifound.DeviceStatus_OutOfRange:
				holder.IB_Beep.setImageResource(R.drawable.out_light);
				break;
			default:
				holder.IB_Beep.setImageResource(R.drawable.call);
				break;
			}
			
			holder.IB_Pos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					show_Map(tmpObject);
				}
			});
			// Disconnected, closing and disconnecting devices hide the battery icons and disable
			// beep; their background shows object_b when AutoConnect is set. Any other status,
			// including connected, enables beep and hides the map button.
			switch (tmpObject.ConnectStatus) {
			case Ifound.ConnectStatus_Disconnected:
				// A longitude of 360 or less is treated as a stored position, so the map button
				// appears. Larger values hide it.
				if (tmpObject.Longitude <= 360)
					holder.IB_Pos.setVisibility(View.VISIBLE);
				else
					holder.IB_Pos.setVisibility(View.INVISIBLE);
		
				holder.IV_Battery1.setVisibility(View.INVISIBLE);
				holder.IV_Battery2.setVisibility(View.INVISIBLE);
				holder.IB_Beep.setEnabled(false);

				holder.LL_Disconnect
						.setBackgroundResource(tmpObject.AutoConnect ? R.drawable.object_b
								: R.drawable.object_a);

				break;
			case Ifound.ConnectStatus_Close:
			case Ifound.ConnectStatus_Disconnecting:
				holder.IV_Battery1.setVisibility(View.INVISIBLE);
				holder.IV_Battery2.setVisibility(View.INVISIBLE);
				holder.IB_Beep.setEnabled(false);

				holder.LL_Disconnect
						.setBackgroundResource(tmpObject.AutoConnect ? R.drawable.object_b
								: R.drawable.object_a);

				if (tmpObject.Longitude <= 360)
					holder.IB_Pos.setVisibility(View.VISIBLE);
				else
					holder.IB_Pos.setVisibility(View.INVISIBLE);
				
				break;
			default:
				holder.IB_Beep.setEnabled(true);
				holder.LL_Disconnect
						.setBackgroundResource(R.drawable.object_a);
				holder.IB_Pos.setVisibility(View.INVISIBLE);
				break;

			}

			// Done after the status switch because that switch can hide the battery icons, and the
			// percentage texts must follow the final icon state.
			holder.TV_Bat1.setVisibility(holder.IV_Battery1.getVisibility());
			holder.TV_Bat2.setVisibility(holder.IV_Battery2.getVisibility());

			// The signal background is only computed for connected devices with AutoConnect; all
			// other rows get signal0 and the plain call icon.
			if (tmpObject.ConnectStatus == Ifound.ConnectStatus_Connected && tmpObject.AutoConnect ) {
				int nMin = -120;
                
				// RSSI is shifted by 120 and divided into 10 dB steps, then clamped to 0..5. E.g.
				// -75 gives 45/10 = 4.5, truncated to 4 (signal4); -60 gives 6, clamped to 5; -130
				// gives -1, clamped to 0 (signal0).
				int nRssiLevel = (int)((tmpObject.RSSI -nMin)/10f);
				if (nRssiLevel>5)
				{
					nRssiLevel=5;
				}
				if (nRssiLevel<0)
					nRssiLevel = 0;
				Log.i(tmpObject.Mac+" RSSI Level",nRssiLevel+" "+tmpObject.RSSI);
				switch(nRssiLevel)
				{
				case 1:
					holder.LL.setBackgroundResource(R.drawable.signal1);
					break;
				case 2:
					holder.LL.setBackgroundResource(R.drawable.signal2);
					break;
				case 3:
					holder.LL.setBackgroundResource(R.drawable.signal3);
					break;
				case 4:
					holder.LL.setBackgroundResource(R.drawable.signal4);
					break;
				case 5:
					holder.LL.setBackgroundResource(R.drawable.signal5);
					break;
				default:
					holder.LL.setBackgroundResource(R.drawable.signal0);
					break;
				}
			} else
			{
				holder.LL.setBackgroundResource(R.drawable.signal0);		
				holder.IB_Beep.setImageResource(R.drawable.call);
			}
				

			return convertView;
		}

		/**
		 * Caches a row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			LinearLayout LL;
			CheckBox CB_Delete;
			ImageButton IB_Beep;
			ImageButton IB_Pos;
			LinearLayout LL_Disconnect;
			ImageView IV_Icon;
			TextView TV_Title;
			ImageView IV_Battery1;
			ImageView IV_Battery2;
			TextView TV_Bat1;
			TextView TV_Bat2;
		}

	}

	private void showPopupMenu(View v) {
		PopupMenu popupMenu = new PopupMenu(this, v);
		// Chooses the Chinese or default menu resource; both are handled by the same item IDs
		// below.
		switch (Utility.GetLanguage(getApplicationContext())) {
		case Utility.Lang_Cht:
			popupMenu.getMenuInflater().inflate(R.menu.main_cht,
					popupMenu.getMenu());
			break;
		default:
			popupMenu.getMenuInflater().inflate(R.menu.main, popupMenu.getMenu());
			break;
		}
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent();
						switch (item.getItemId()) {
						case R.id.menuAddNew:
							intent.setClass(Activity_Main.this,
									Activity_Scan.class);
							startActivity(intent);
							break;
						case R.id.menuEdit:
						

							// Edit toggles mode. Entering it needs an adapter already built, since
							// the checkboxes appear only through RefreshScreen rebuilding rows.
							if (isEditing) {
								isEditing = false;
								BTN_Del.setVisibility(View.GONE);
								BTN_OK.setVisibility(View.GONE);
								BTN_Mute.setVisibility(View.VISIBLE);
								RefreshScreen();

							} else {
								if (EA != null) {
									
									isEditing = true;
									BTN_Del.setVisibility(View.VISIBLE);
									BTN_OK.setVisibility(View.VISIBLE);
									BTN_Mute.setVisibility(View.GONE);
									RefreshScreen();
								}
							}

							break;
						case R.id.menuExit:

							// Shutdown order: the control service stops its work, then both
							// services are stopped, then the activity closes.
							Service_ifoundControl.stopWorking();

							Intent serviceIntent = new Intent(Activity_Main.this,
									Service_ifoundControl.class);
							stopService(serviceIntent);

							serviceIntent = new Intent(Activity_Main.this,
									BluetoothLeService.class);
							stopService(serviceIntent);

							finish();

							break;
						case R.id.menuAbout:
							intent.setClass(Activity_Main.this,
									Activity_About.class);
							startActivity(intent);
							break;

						}
						return true;
					}
				});
		popupMenu.show();
	}

	private void show_Map(Ifound ifound) {

		String vDirectionUrl;
		try {

			
			// Builds a directions URL to the device's last latitude and longitude, with the name
			// URL-encoded in parentheses as the destination label.
			vDirectionUrl = "https://maps.google.com/maps?f=w&daddr="
					+ ifound.Latitude + "," + ifound.Longitude + "("
					+ URLEncoder.encode(ifound.Name, "UTF-8") + ")" + "&hl=tw";
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(vDirectionUrl));

			// Targets the maps app's activity directly instead of letting the system choose a
			// handler for the URL.
			intent.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");

			startActivityForResult(intent, REQUEST_MAP_PAGE);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set when the dialog's Cancel is pressed and cleared before each new dialog; onTimeSet checks
	 * it before starting a mute.
	 */
	private boolean mIgnoreTimeSet;
	/**
	 * Non-null while a picker may be showing; it is cleared after a time is set, after Cancel, or
	 * on the toggle tap, so the next mute tap builds a new dialog.
	 */
	private MyTimePickerDialog mTimePicker = null;
	private String muteString ;
	private String muteFormatString;
	
	/**
	 * Keeps the dialog title in step with the wheels as they move.
	 */
	class MyTimePickerDialog extends android.app.TimePickerDialog {

		MyTimePickerDialog(Context context, OnTimeSetListener callBack,
				int hourOfDay, int minute, boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// For example 1 and 30 give "Mute 1 Hour(s) 30 Minute(s)" in the default language;
			// muteFormatString must already be set by SettingLanguage.
			setTitle(String.format(muteFormatString, hourOfDay, minute));
		}
	}
	
	
	Handler checkServiceHandler = new Handler();
	/**
	 * Reschedules itself every AppDefaultSetting.Check_Time, even after calling finish; only
	 * removeCallbacks in onPause stops the loop.
	 */
	Runnable checkServiceRunnable = new Runnable() {

		@Override
		public void run() {

			if (!Utility.isMyServiceRunning(getApplicationContext(),
					Service_ifoundControl.class)) {
				finish();
				startActivity(new Intent(getApplicationContext(),
						Activity_StartPage.class));
			}
			checkServiceHandler.postDelayed(checkServiceRunnable, AppDefaultSetting.Check_Time);

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in edit mode leaves edit mode and clears every device's selection, so a later edit
		// session starts with nothing ticked; outside edit mode Back behaves normally.
		if (keyCode == KeyEvent.KEYCODE_BACK && isEditing) {
			isEditing = false;
			BTN_Mute.setVisibility(View.VISIBLE);
			for (Ifound f : Service_ifoundControl.getDevices()) {
				f.isSelected = false;				
			}

			RefreshScreen();
	
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

   
}
