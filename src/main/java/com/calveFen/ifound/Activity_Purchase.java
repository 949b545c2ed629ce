/*
 * Shows an information screen whose back button and text follow the app's language setting, and
 * whose image button opens a web page in whatever app handles ACTION_VIEW. While the screen is in
 * the foreground, Service_ifoundControl.isPurchaseSleep is false; pausing sets it back to true,
 * and StartSleep is called after each change.
 */
package com.calveFen.ifound;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class Activity_Purchase extends Activity{
	
	Button buttonBack;
	ImageButton buttonWeb;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purshase);
		init();
	}
	
	@Override
    public void onResume()
    {
        super.onResume();
        RefreshScreen();     
        // The flag is written before StartSleep is called; onPause sets it back to true in the
        // same order.
        Service_ifoundControl.isPurchaseSleep = false;
        Service_ifoundControl.StartSleep();
    }
	
	@Override
    public void onPause()
    {
        super.onPause();
        Service_ifoundControl.isPurchaseSleep = true;
        Service_ifoundControl.StartSleep();
    }
	
	private void init(){
		buttonBack = (Button)findViewById(R.id.ButtonGoBack);
		buttonBack.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v)
			{
				// Hands the launching intent back unchanged with RESULT_OK, so a caller that used
				// startActivityForResult gets a success result.
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		buttonWeb = (ImageButton)findViewById(R.id.imageButtonWeb);
		buttonWeb.setOnClickListener(new Button.OnClickListener() 
		{
			public void onClick(View v)
			{
				String url = "http://www.vendor.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
	}
	
	private void RefreshScreen(){
		String strInfo = "";
		TextView tvInfo = (TextView)findViewById(R.id.textViewInfo);
		
		// Any language other than Utility.Lang_Cht falls through to the English text.
		switch(Utility.GetLanguage(getApplicationContext())){
			case Utility.Lang_Cht://cn
				buttonBack.setText("返回");
				strInfo = "iFOUND 藍牙4.0 (藍牙低功耗技術) 應用於Android 4.3 (或Android 4.4) 支援藍牙4.0裝置.";
				break;
			default://en
				buttonBack.setText("Back");
				strInfo = "iFOUND Bluetooth 4.0 (Bluetooth Low Energy) supports Android 4.3 (or Android 4.4 ) devices with Bluetooth 4.0.";
				break;
		}
		tvInfo.setText(strInfo);
	}
}
