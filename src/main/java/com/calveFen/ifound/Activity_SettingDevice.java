/*
 * Lets the user edit one tracked device, found by the "Mac" extra in the list held by
 * Service_ifoundControl: its name, auto-connect pairing, moving alarm, alert range and icon, with
 * a map of its location. onResume looks the device up and binds the views through init, draws them
 * with RefreshScreen and listens for status, moving and location broadcasts, and onPause stops
 * listening and saves the device. Switch clicks change the device object, call the service and
 * show a wait dialog that closes itself after ten seconds and redraws. The flags canEditable,
 * isCheckMoving and isClosing, shared by click handlers and the receiver, decide whether controls
 * are enabled and whether a broadcast may redraw.
 */
package com.calveFen.ifound;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class Activity_SettingDevice extends Activity {
	
	private static int REQUEST_ENABLE_BT = 1;
	EditText ET_Name;
	/**
	 * False while the device is set to auto-connect but is not connected yet; the controls then
	 * stay disabled and RefreshScreen skips its branch that would clear AutoConnect and
	 * disconnect.
	 */
	boolean canEditable = true;
	SeekBar	 m_seekbarRange;
	Switch	 m_tbConnect;
	Switch	 m_tbMove;
	
	TextView m_tvPair;
	TextView m_tvMove;
	TextView m_tvRange;
	TextView m_tvRange_1;
	TextView m_tvRange_2;
	TextView m_tvRange_3;
	
	private LinearLayout LL_Map;
	/**
	 * Text for the wait dialog, set in the current language by RefreshScreen.
	 */
	String Waiting="";
	private GoogleMap map;
	/**
	 * Set once the user moves the map or taps the my-location button, so later redraws keep the
	 * user's view instead of snapping back to zoom 16; cleared whenever the map area is hidden.
	 */
	private boolean isCameraChange = false;
	
	/**
	 * True from a moving-switch click until the wait dialog closes; while set, moving-change
	 * broadcasts resend the switch state instead of redrawing, and status-change broadcasts do not
	 * redraw.
	 */
	private boolean isCheckMoving = false;
	/**
	 * Set by a pairing-switch click; while set, status-change broadcasts update the switch but do
	 * not call RefreshScreen.
	 */
	private boolean isClosing = false;

    Button buttonBack;
    Ifound ifound;
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
     }
     
     @Override
     public void onResume(){
     	super.onResume();

    	// init runs on every resume, not in onCreate, so the device is looked up again from the
    	// service after returning from the image page or the crop app; with no match it finishes
    	// the activity and leaves ifound null.
    	init();
    	if (ifound == null)
    		return;

    	// RefreshScreen needs the views that init has just bound.
    	RefreshScreen();
    	 IntentFilter mFilter = new IntentFilter();
    	 mFilter.addAction(AppDefaultSetting.Intent_Turn_Bluetooth_On);
    	 mFilter.addAction(AppDefaultSetting.Intent_iFound_Status_Change);
    	 mFilter.addAction(AppDefaultSetting.Intent_iFound_Moving_Change);
    	 mFilter.addAction(AppDefaultSetting.Intent_GPS_Location_Change);
         registerReceiver(mReceiver, mFilter);
         // Tells the service the settings screen is in front; onPause sets the flag back to true.
         Service_ifoundControl.isSettingSleep = false;
         Service_ifoundControl.StartSleep();
     }
     @Override
     public void onPause(){
     	super.onPause();
     	if (ifound == null)
     		return;
     	unregisterReceiver(mReceiver);
     	// The edited name is copied to the device only here, when the screen is left or covered.
     	ifound.Name = ET_Name.getEditableText().toString();
     	Service_ifoundControl.UpdateDevice(ifound);
     	Service_ifoundControl.isSettingSleep = true;
        Service_ifoundControl.StartSleep();
     }
     @Override
     public void onDestroy(){
     	super.onDestroy();
     }
     
     /**
      * Finds the device whose Mac equals the "Mac" extra, binds every view and listener and
      * applies the first enabled state; a missing bundle, a missing extra or an unknown address
      * all end in RESULT_CANCELED and finish.
      */
     private void init(){
     	Bundle bundle = this.getIntent().getExtras();
     	if(bundle != null){
     		String Mac = bundle.getString("Mac", null);
     		if(Mac != null){
     			for(Ifound device: Service_ifoundControl.getDevices()){
     				if(device.Mac.equals(Mac)){
     					ifound = device;
     					break;
     				}
     			}
     		}
     	}
     	if(ifound == null){
     		this.setResult(RESULT_CANCELED);
     		this.finish();
     		return;
     	}
         ET_Name = (EditText) findViewById(R.id.editTextDeviceName);
         ET_Name.setText(ifound.Name);
         m_seekbarRange = (SeekBar) findViewById(R.id.seekBarRange);
         m_seekbarRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 			@Override
 			public void onStopTrackingTouch(SeekBar seekBar) {
 				// snap to one of the three range steps
 				int step = seekBar.getProgress();
				// Snaps the released thumb to 0, 50 or 100: progress 0-24 picks Far, 25-74 Middle,
				// 75-100 Near, so 60 snaps to 50 and selects Middle. The range only reaches the
				// device object here and is saved later with the rest of the device.
				if(step<25) {
					seekBar.setProgress(0);
					SelectRange(Ifound.Range_Far);
				}else if(step>=25 && step<75) {
					seekBar.setProgress(50);
					SelectRange(Ifound.Range_Middle);
				}else if(step>=75) {
					seekBar.setProgress(100);
					SelectRange(Ifound.Range_Near);
				}	
 			}
 			@Override
 			public void onStartTrackingTouch(SeekBar seekBar) {
 			}
 			@Override
 			public void onProgressChanged(SeekBar seekBar, int progress,
 					boolean fromUser) {
 			}
 		 });
 		 
 		 // Reverse of the snapping: Near sits at 100, Middle at 50, and any other value, Far
 		 // included, at 0.
 		 switch(ifound.Range) {
 		 case Ifound.Range_Near:
 			 m_seekbarRange.setProgress(100);
			 break;
 		 case Ifound.Range_Middle: 
			m_seekbarRange.setProgress(50);
			break;
 		default:
 			m_seekbarRange.setProgress(0);
			break;
 		 }
 		 
 		 m_tvPair = (TextView) findViewById(R.id.textViewPair);
 		 m_tvMove = (TextView) findViewById(R.id.textViewMove);
 		 m_tvRange = (TextView) findViewById(R.id.textViewRange);
    	 
 		 m_tbConnect  = (Switch) findViewById(R.id.switchPair);
 		 m_tbMove  = (Switch) findViewById(R.id.SwitchMove);
 		 LL_Map = (LinearLayout) findViewById(R.id.linearLaout_map);
 		 
 		 // The map may be null here; every use below and in ShowMap and ShowMapAt checks it first.
 		 map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
         if(map!=null){        	     
    		 map.clear();
         }

         // A device set to auto-connect but not yet connected gets its controls locked until a
         // status-change broadcast allows editing again.
         if(ifound.AutoConnect){
			 if(ifound.ConnectStatus!=Ifound.ConnectStatus_Connected){
				 canEditable = false;
				 m_tbConnect.setEnabled(false);
				 m_tbMove.setEnabled(false);
				 m_seekbarRange.setEnabled(false);
			 }
		 }
         // A zero latitude or a zero longitude counts as no stored location, so the map is not
         // placed.
         if(ifound.Latitude != 0 && ifound.Longitude != 0)
        	 ShowMapAt(ifound.Latitude,ifound.Longitude);
         m_tbConnect.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				ShowProgress(true);
 				isClosing=true;
				
 				// Flips the switch against the stored AutoConnect and clears AutoConnect before
 				// disconnecting, then stores the switch state: from true the result is unchecked
 				// and false, from false it is checked and true. If DisconnectDevice throws,
 				// AutoConnect keeps the value it had before that call.
 				m_tbConnect.setChecked(!ifound.AutoConnect);
 				if(ifound.AutoConnect)
 					ifound.AutoConnect = !ifound.AutoConnect;

 				try{
 					Service_ifoundControl.DisconnectDevice(ifound);
 					ifound.AutoConnect = m_tbConnect.isChecked();
 				}
 				catch(Exception e){
 					e.printStackTrace();
 				}
 			}
 		});
 		 
 		m_tbMove.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				// Marks a moving change as pending so the receiver compares the device's answer
 				// with the switch.
 				isCheckMoving = true;
 				ifound.MovingWarning = !ifound.MovingWarning;
				m_tbMove.setChecked(ifound.MovingWarning);
				// The alarm call runs on a worker thread; the wait dialog covers the time until a
				// broadcast arrives or the ten-second timer fires.
				new Thread(new Runnable(){
					@Override
					public void run() { 
						if(ifound.MovingWarning)
							Service_ifoundControl.EnableMovingAlarm(ifound);
						else
							Service_ifoundControl.DisableMovingAlarm(ifound);
					}
				}).start();
				ShowProgress(true);
 			}
 		});
         
         m_tvRange_1 = (TextView) findViewById(R.id.textViewFar);
         m_tvRange_2 = (TextView) findViewById(R.id.textViewMid);
         m_tvRange_3 = (TextView) findViewById(R.id.textViewNear);
         
         buttonBack = (Button) findViewById(R.id.ButtonGoBack);
         buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Saves on a worker thread and finishes at once without waiting for the save;
				 // onKeyDown does the same for the Back key.
				 new Thread(new Runnable() {
						@Override
						public void run() {
							Service_ifoundControl.UpdateDevice(ifound);
						}
				 }).start();

	        	 setResult(RESULT_OK);
				finish();
			}
		});
         
         IV_Icon = (ImageView) findViewById(R.id.imageViewThumbnail);
         // Tapping the thumbnail opens its context menu, built in onCreateContextMenu.
         this.registerForContextMenu(IV_Icon);
         IV_Icon.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				openContextMenu(v);
 			}
 		});
         
     }
     
     
     /**
      * Redraws the labels in the chosen language and syncs the controls with the device. When
      * editable, an unchecked pairing switch turns AutoConnect off and disconnects so the device
      * follows the screen; a checked one re-enables moving and range and closes any wait dialog.
      */
     private void RefreshScreen(){
         if(ifound.Icon != null)
        	 IV_Icon.setImageBitmap(ifound.Icon);
     	
         int Language = Utility.GetLanguage(getApplicationContext()); 
 		 switch(Language){
 		 case Utility.Lang_Cht:
 	    	 m_tvPair.setText("連結");
 	    	 m_tvMove.setText("移動");
 	    	 m_tvRange.setText("範圍");
 	    	 m_tvRange_1.setText("遠");
	    	 m_tvRange_2.setText("中");
	    	 m_tvRange_3.setText("近");
	    	Waiting="請稍後...";
	    	 buttonBack.setText("返回");
	    	 m_tbConnect.setTextOn("開啟");
	    	 m_tbConnect.setTextOff("關閉");
	    	 m_tbMove.setTextOn("開啟");
	    	 m_tbMove.setTextOff("關閉");
	    	break;
 	    default:
 	    	 m_tvPair.setText("Pairing");
 	    	 m_tvMove.setText("Moving");
 	    	 m_tvRange.setText("Range");
 	    	 m_tvRange_1.setText("Far");
	    	 m_tvRange_2.setText("Middle");
	    	 m_tvRange_3.setText("Near");
	    	Waiting="Waiting...";
	    	 buttonBack.setText("Back");
	    	 m_tbConnect.setTextOn("On");
	    	 m_tbConnect.setTextOff("Off");
	    	 m_tbMove.setTextOn("On");
	    	 m_tbMove.setTextOff("Off");
	    	break;
    	 }
   	 
		 // Shown as paired only when auto-connect is on and the device is connected; a device
		 // still connecting shows off.
		 m_tbConnect.setChecked(ifound.AutoConnect && (ifound.ConnectStatus==Ifound.ConnectStatus_Connected));
        if(canEditable){
        	if(!m_tbConnect.isChecked()){
           		m_tbMove.setChecked(false);
           		m_tbMove.setClickable(false);
    			m_seekbarRange.setEnabled(false);
           		try{
           			ifound.AutoConnect = false;
           			// A failed disconnect is printed and otherwise ignored; AutoConnect is already
           			// false by then.
           			Service_ifoundControl.DisconnectDevice(ifound);
           		}
           		catch(Exception e){
           			e.printStackTrace();
           		}
           		
           		ShowMap();
           	}else{
           		ifound.AutoConnect = true;
           		
        		m_tbMove.setClickable(true);
        		m_tbMove.setChecked(ifound.MovingWarning);
        		
        		// Highlights the current range label; SelectRange writes the same value back.
        		SelectRange(ifound.Range);
        		m_seekbarRange.setEnabled(true);
           		ShowMap();
           		ShowProgress(false);
           		
           	}
        }
         
     }
     
     
     ImageView IV_Icon;
     private ProgressDialog m_progressDialog = null;
     /**
      * With true it opens an indeterminate dialog and posts a timer that after ten seconds closes
      * it, redraws and clears isCheckMoving; each such call posts its own timer and replaces the
      * stored dialog. With false it clears isCheckMoving and cancels the stored dialog, ignoring
      * any exception from cancel.
      */
     void ShowProgress(boolean bShow)
     {
         if (bShow)
         {
        	 m_progressDialog = ProgressDialog.show(this, null, Waiting, true);
        	 
        	 final Handler mHandler = new Handler();
        	 
        	 // close the dialog and refresh after 10 seconds
        	 mHandler.postDelayed(new Runnable() {
        	                @Override
        	                public void run() {
        	                	ShowProgress(false);
        	                	RefreshScreen();
        	                	isCheckMoving = false;
        	                }
        	 }, 10*1000);
         }
         else
         {
        	 isCheckMoving = false;
          		if (m_progressDialog != null)
          		{
          			try{
          				m_progressDialog.cancel();  
          			}
          			catch(Exception e){
          				
          			}
          			m_progressDialog = null;
          		}  
         }
     }
     

     
     /**
      * Registered only between onResume and onPause, after init has bound the views it touches.
      */
     private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        	@Override
            public void onReceive(Context context, Intent intent) {
        		 if (intent.getAction().equals(AppDefaultSetting.Intent_Turn_Bluetooth_On)){
        			 // nothing to do on this screen
        		 }
        		 else if (intent.getAction().equals(AppDefaultSetting.Intent_iFound_Status_Change)){
        			 // Controls are editable when the device is connected, or when it is not
        			 // connected but auto-connect is off; they are locked only while auto-connect
        			 // waits for a connection.
        			 canEditable = (ifound.ConnectStatus == Ifound.ConnectStatus_Connected);
            		 m_tbConnect.setChecked(ifound.ConnectStatus==Ifound.ConnectStatus_Connected);

                     if(!canEditable && !ifound.AutoConnect) canEditable = true;

                        if(canEditable){
                        	m_tbConnect.setEnabled(true);
		           			m_tbMove.setEnabled(true);
		           			m_seekbarRange.setEnabled(true);
                        }else{
                        	m_tbConnect.setEnabled(false);
	           			 	m_tbMove.setEnabled(false);
	           			 	m_seekbarRange.setEnabled(false);
                        }
                        // No redraw while a moving or pairing change is pending, so a status
                        // update cannot overwrite the switches mid-change.
                        if(!isCheckMoving && !isClosing)
                        	RefreshScreen();
        		 }else if(intent.getAction().equals(AppDefaultSetting.Intent_iFound_Moving_Change)){
        			// If the device's MovingWarning still differs from the switch during a pending
        			// change, the switch state is sent again on a worker thread; otherwise the
        			// screen is redrawn from the device.
        			if(isCheckMoving && ifound.MovingWarning != m_tbMove.isChecked()){
        				new Thread(new Runnable(){
    						@Override
    						public void run() { 
    							if(m_tbMove.isChecked())
    								Service_ifoundControl.EnableMovingAlarm(ifound);
    							else
    								Service_ifoundControl.DisableMovingAlarm(ifound);
    						}
    					}).start();
        			}else{
        				RefreshScreen();
        			}
        		 }else if (intent.getAction().equals(AppDefaultSetting.Intent_GPS_Location_Change)){
        			 // A new location only moves the marker while the device is connected; see
        			 // ShowMap.
        			 ShowMap();
        		 }
        	}
        };
        
 		/**
 		 * Request code for the built-in image page; onActivityResult has no case for it, and on
 		 * return onResume runs init and RefreshScreen to show the device again.
 		 */
 		int resultNum = 1;
        void EnterBuildInPage()
        {
        	Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("device_mac", ifound.Mac);
			intent.putExtras(bundle);
			intent.setClass(Activity_SettingDevice.this, Activity_BuildInImagePage.class);
			startActivityForResult(intent,resultNum);
        }
        
        Uri mImageCaptureUri;
		
        private static final int CROP_FROM_CAMERA = 200;
		private static final int SELECT_PHOTO = 100;
        /**
         * Lets the user pick any image through the system content picker; the returned Uri goes on
         * to doCrop.
         */
        void EnterAlbumPage()
        {
        	Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, SELECT_PHOTO);
        }
        
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch(requestCode)
            {
            case SELECT_PHOTO:
            	if (resultCode == RESULT_OK) {
                    // Kept in a field because doCrop reads it when it builds the crop request.
                    mImageCaptureUri = data.getData();
                    doCrop();                    
                    }
                break;
            case CROP_FROM_CAMERA:
            	if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        if (photo != null)
                        {
                        	ifound.Icon = photo;
                        	// The new icon is written to the database at once instead of waiting
                        	// for onPause.
                        	DBUtility dbUtility = new DBUtility(this);
                        	dbUtility.UpdateDevice(ifound);
                        	RefreshScreen();
                        }
                    }
                }
              break;
            }
            
        }
        /**
         * Asks for a 200 by 200 square crop of mImageCaptureUri with the bitmap returned in the
         * result, sent explicitly to the first activity that answers the crop action; when none
         * answers it shows a toast and stops.
         */
        private void doCrop() { 
            Intent intent = new Intent("com.android.camera.action.CROP"); 
            intent.setType("image/*");
    
            List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );
             
            int size = list.size();
            if (size == 0) {
                    
                Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
                    
                return;
            } else {
                intent.setData(mImageCaptureUri);
                 
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", true);
                         
                if (size != 0) {
                    Intent i     = new Intent(intent);
                    ResolveInfo res  = list.get(0);
                    i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    Activity_SettingDevice.this.startActivityForResult(i, CROP_FROM_CAMERA);
                }
            }    
        }
        
        /**
         * Resets the three range labels to one color, highlights the label matching the index and
         * stores that range in the device; an index matching no case leaves every label
         * unhighlighted and the range unchanged.
         */
        void SelectRange(int selectedIndex)
        {
        	m_tvRange_1.setTextColor(0xFF66AAFF);
        	m_tvRange_2.setTextColor(0xFF66AAFF);
        	m_tvRange_3.setTextColor(0xFF66AAFF);
        	switch(selectedIndex) {
        	case Ifound.Range_Near:
        		m_tvRange_3.setTextColor(0xFFFFFFFF);
            	ifound.Range = Ifound.Range_Near;
        		break;
        	case Ifound.Range_Middle:
        		m_tvRange_2.setTextColor(0xFFFFFFFF);
            	ifound.Range = Ifound.Range_Middle;
        		break;
        	case Ifound.Range_Far:
        		m_tvRange_1.setTextColor(0xFFFFFFFF);                		
        		ifound.Range = Ifound.Range_Far;
        		break;

        	}
        }
        
        /**
         * Places a marker titled with the device name at Service_ifoundControl.myLoc only while
         * the device is connected, a location is known and the map exists; otherwise it hides the
         * map area and clears isCameraChange so the next display centers again.
         */
        private void ShowMap()
        {
        	if(ifound.ConnectStatus==Ifound.ConnectStatus_Connected && Service_ifoundControl.myLoc!=null && map!=null){
				LatLng llLocation = new LatLng(Service_ifoundControl.myLoc.getLatitude(), Service_ifoundControl.myLoc.getLongitude());
		    	map.clear();
		        Marker marker = map.addMarker(new MarkerOptions()
		         .position(llLocation)
		         .title(ifound.Name));
		        marker.showInfoWindow();
		        
		        // Centering at zoom 16 happens only until the user moves the camera or taps
		        // my-location.
		        if(!isCameraChange)
		        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(llLocation,16));
		        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
	        		@Override
	        		public boolean onMyLocationButtonClick() {
	        			isCameraChange=true;
	        			// Returning false keeps the map's default my-location behavior.
	        			return false;
	        		}
	        	});
	        	
	        	map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
	        		@Override
	        		public void onCameraChange(CameraPosition arg0) {
	        			isCameraChange=true;
	        		}
	        	});

			    LL_Map.setVisibility(View.VISIBLE);
			}else{
				LL_Map.setVisibility(View.INVISIBLE);
				isCameraChange=false;
			}
        }
        
        
        /**
         * Same drawing as ShowMap but at the given coordinates and without the connection check;
         * init uses it for the stored location.
         */
        private void ShowMapAt(double lat,double llong)
        { 
        	if(map!=null){
        		LatLng llLocation = new LatLng(lat, llong);
		    	map.clear();
		        Marker marker = map.addMarker(new MarkerOptions()
		         .position(llLocation)
		         .title(ifound.Name));
		        marker.showInfoWindow();
		        
		        if(!isCameraChange)
		        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(llLocation,16));
		        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
	        		@Override
	        		public boolean onMyLocationButtonClick() {
	        			isCameraChange=true;
	        			return false;
	        		}
	        	});
	        	
	        	map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
	        		@Override
	        		public void onCameraChange(CameraPosition arg0) {
	        			isCameraChange=true;
	        		}
	        	});

			    LL_Map.setVisibility(View.VISIBLE);
			}else{
				LL_Map.setVisibility(View.INVISIBLE);
				isCameraChange=false;
			}
        }
        
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);
            // Only the thumbnail has a context menu; the menu resource and header follow the app
            // language.
            if(v.getId() == R.id.imageViewThumbnail)
            {
                int Language = Utility.GetLanguage(getApplicationContext()); 
            	switch(Language){
				case Utility.Lang_Cht:
					this.getMenuInflater().inflate(R.menu.icon_cht, menu);
					menu.setHeaderTitle("選取照片");
					break;
				default:
					this.getMenuInflater().inflate(R.menu.icon, menu);
					menu.setHeaderTitle("Choose Photo for iFOUND");
					break;
				}
            }
        }
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // The two items open the built-in image page or the image picker; any other item goes
            // to the superclass.
            switch(item.getItemId()){
        	case R.id.menuBuildIn:
        		EnterBuildInPage();
                return true;
        	case R.id.menuAlbum:
        		EnterAlbumPage();
        		return true;
            }
            return super.onContextItemSelected(item);
        }
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {   
    		// Back saves the device on a worker thread, reports RESULT_OK and finishes, then
    		// returns false; other keys keep their default handling.
    		if (keyCode == KeyEvent.KEYCODE_BACK){
    			new Thread(new Runnable() {
    				
    				@Override
    				public void run() {
    					Service_ifoundControl.UpdateDevice(ifound);
    				}
    			}).start();
    			setResult(RESULT_OK);
    			finish();
    		}
            else{
            	return super.onKeyDown(keyCode, event);
            }
            return false;
        }
}
