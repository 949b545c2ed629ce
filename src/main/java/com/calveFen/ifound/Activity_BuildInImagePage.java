/*
 * Lets the user pick one of eight built-in pictures as the icon of the device named by the
 * "device_mac" intent extra. Each image click passes its index, 1 to 8, to OnIconClick. That
 * method decodes the matching drawable through GetIconImage and sets it as the Icon of the device
 * in Service_ifoundControl.getDevices whose Mac equals the address. It then saves that device with
 * DBUtility and finishes with RESULT_OK. Resume and pause set Service_ifoundControl.isImageSleep
 * before calling StartSleep.
 */
package com.calveFen.ifound;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class Activity_BuildInImagePage extends Activity {
	ImageView ivIcon_1;
	ImageView ivIcon_2;
	ImageView ivIcon_3;
	ImageView ivIcon_4;
	ImageView ivIcon_5;
	ImageView ivIcon_6;
	ImageView ivIcon_7;
	ImageView ivIcon_8;
	
	/**
	 * MAC address of the device being edited, copied from the launching intent in onCreate;
	 * storeImage matches devices against this field.
	 */
	String m_strAddress = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.build_in_image_page);
		
		// Each listener passes a fixed index, and GetIconImage maps that index to a drawable, so
		// reordering the views in the layout needs a matching change there.
		ivIcon_1 = (ImageView)findViewById(R.id.ImageView_icon_1);
		ivIcon_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnIconClick(1);
			}
		});
		ivIcon_2 = (ImageView)findViewById(R.id.ImageView_icon_2);
		ivIcon_2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnIconClick(2);
			}
		});
		ivIcon_3 = (ImageView)findViewById(R.id.ImageView_icon_3);
		ivIcon_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnIconClick(3);
			}
		});
		ivIcon_4 = (ImageView)findViewById(R.id.ImageView_icon_4);
		ivIcon_4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnIconClick(4);
			}
		});
		ivIcon_5 = (ImageView)findViewById(R.id.ImageView_icon_5);
		ivIcon_5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnIconClick(5);
					}
				});
		ivIcon_6 = (ImageView)findViewById(R.id.ImageView_icon_6);
		ivIcon_6.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnIconClick(6);
					}
				});
		ivIcon_7 = (ImageView)findViewById(R.id.ImageView_icon_7);
		ivIcon_7.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnIconClick(7);
					}
				});
		ivIcon_8 = (ImageView)findViewById(R.id.ImageView_icon_8);
		ivIcon_8.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnIconClick(8);
					}
				});
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// The address is read once here; every later click uses this stored value.
			m_strAddress = intent.getStringExtra("device_mac");
		}
		else
		{
			finish();
		}
		
		
	}
	
	Bitmap GetIconImage(int nIndex)
	{
		// Decoded before the switch so any index outside 1 to 8 still returns the icon_backage
		// drawable; index 1 decodes that same drawable again.
		Bitmap bmpIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_backage);
		switch (nIndex)
		{
			case 1:
				bmpIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_backage);
				break;
			case 2:
				bmpIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_boy);
				break;
			case 3:
				bmpIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_camera);
				break;
			case 4:
				bmpIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_key);
				break;
			case 5:
				bmpIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_girl);
				break;
			case 6:
				bmpIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_dog);
				break;
			case 7:
				bmpIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_cat);
				break;
			case 8:
				bmpIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_wallet);
				break;
		}
		
		return bmpIcon;
	}

	void OnIconClick(int index)
	{
		
		Bitmap bmpIcon = GetIconImage(index);
		
		storeImage(bmpIcon, m_strAddress);
		
		// The result carries the intent that started this activity, so the caller gets its own
		// extras, including device_mac, back.
		Intent intent = this.getIntent();
		this.setResult(RESULT_OK, intent);
		finish();
	}
	
	private void storeImage(Bitmap image, String strAddress)
	{
		Ifound ifound = null;
		// Linear search: the first device whose Mac equals m_strAddress is used, and if none
		// matches, no icon is set and nothing is written.
		for (Ifound f : Service_ifoundControl.getDevices())
		{
			if (f.Mac.equals(m_strAddress))
			{
				ifound = f;
				break;
			}
		} // foreach ifound
		
		if (ifound != null)
		{
			ifound.Icon = image;
			// A DBUtility is opened for each update and closed right after the changed device is
			// written.
			DBUtility dbUtility = new DBUtility(this);
			dbUtility.UpdateDevice(ifound);
			dbUtility.close();
		}		
	} // storeImage method
	
	
	@Override 
	public void onResume()
	{
		super.onResume();
		// Cleared while this page is visible and set again in onPause, each time followed by
		// StartSleep.
		Service_ifoundControl.isImageSleep = false;
		Service_ifoundControl.StartSleep();
	}
	
	@Override 
	public void onPause()
	{
		super.onPause();
		Service_ifoundControl.isImageSleep = true;
		Service_ifoundControl.StartSleep();
	}

	
	
	
}
