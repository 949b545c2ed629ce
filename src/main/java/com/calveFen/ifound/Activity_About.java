/*
 * Settings screen that switches the app's text between English and Traditional Chinese, offers a
 * factory reset and opens a purchase page. SetLanguage writes the chosen code to the default
 * shared preferences under "Lang" and then calls RefreshScreen, which relabels the views and shows
 * one of the two check marks; RefreshScreen also runs on every resume. The reset dialog clears
 * that preference, flags every known device as selected and calls Service_ifoundControl.resetAll.
 * On resume and pause the activity sets Service_ifoundControl.isAboutSleep and then calls
 * StartSleep, so the flag is already updated when StartSleep runs.
 */
package com.calveFen.ifound;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Activity_About extends Activity
{
	/**
	 * Check marks beside the two language rows; RefreshScreen makes exactly one of them visible,
	 * matching the current language.
	 */
	ImageView IV_Enu;
	ImageView IV_Cht;
	/**
	 * Kept as fields because init wires their clicks once and RefreshScreen relabels them later;
	 * the version and guide buttons are looked up again on each refresh instead.
	 */
	Button buttonBack;
	Button buttonReset;
	Button buttonBuyInfo;
    boolean isReset = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
		init();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        RefreshScreen();
        // The flag is set before StartSleep so the call sees this screen as active; onPause
        // mirrors this with true.
        Service_ifoundControl.isAboutSleep = false;
        Service_ifoundControl.StartSleep();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Service_ifoundControl.isAboutSleep = true;
        Service_ifoundControl.StartSleep();
    }

    private void init()
    {
	    IV_Enu = (ImageView) findViewById(R.id.IV_Enu);
	    IV_Cht = (ImageView) findViewById(R.id.IV_Cht);

	    LinearLayout LV_Enu = (LinearLayout) findViewById(R.id.LV_Enu);
	    // Each language can be chosen by tapping its row or by its own button further down; both
	    // paths call SetLanguage with the same code.
	    LV_Enu.setOnClickListener
	    (
	      new View.OnClickListener()
		  {
		      public void onClick(View v)
		      {
			      SetLanguage("Enu");
		      }
		  }
	    );

	    LinearLayout LV_Cht = (LinearLayout) findViewById(R.id.LV_Cht);
	    LV_Cht.setOnClickListener
	    (
	       new View.OnClickListener()
		   {
		       public void onClick(View v)
		       {
			       SetLanguage("Cht");
		       }
		   }
	     );

	    buttonBack = (Button) findViewById(R.id.ButtonGoBack);
        buttonBack.setOnClickListener
        (
          new View.OnClickListener()
          {
              public void onClick(View v)
              {
                  // RESULT_OK is returned whether or not anything was changed on this screen.
                  setResult(RESULT_OK);
                  finish();
              }
          }
        );

        buttonReset = (Button) findViewById(R.id.ButtonReset);
        buttonReset.setOnClickListener
        (
          new View.OnClickListener()
          {
              public void onClick(View v)
              {
                  ShowResetAlert();
              }
          }
        );

		Button buttonEnu = (Button) findViewById(R.id.ButtonEnu);
		buttonEnu.setOnClickListener
		(
		    new View.OnClickListener()
		    {
			    public void onClick(View v)
			    {
                    SetLanguage("Enu");
			    }
		    }
		);

		Button buttonCht = (Button) findViewById(R.id.ButtonCht);
		buttonCht.setOnClickListener
		(
		    new View.OnClickListener()
		    {
			    public void onClick(View v)
			    {
                    SetLanguage("Cht");
			    }
		    }
		);

        buttonBuyInfo = (Button) findViewById(R.id.ButtonBuyInfo);
        buttonBuyInfo.setOnClickListener
        (
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent i = new Intent(Activity_About.this, Activity_Purchase.class);
                    startActivity(i);
                }
            }
        );

    }

    private void RefreshScreen()
    {

        Button buttonVersion = (Button) findViewById(R.id.ButtonVersion);
        Button buttonHow = (Button) findViewById(R.id.ButtonHow);
	    TextView tvLanguage = (TextView) findViewById(R.id.TextViewLanguage);
	    TextView tvInfo = (TextView) findViewById(R.id.TextViewInfo);
        // Traditional Chinese has its own branch; any other value returned by GetLanguage falls to
        // the English labels in default.
        switch (Utility.GetLanguage(getApplicationContext()))
        {
            // Traditional Chinese
            case Utility.Lang_Cht:
	            IV_Enu.setVisibility(View.INVISIBLE);
	            IV_Cht.setVisibility(View.VISIBLE);
                buttonBack.setText("返回");
                buttonReset.setText("重設");
                buttonHow.setText("使用說明");
                buttonBuyInfo.setText("採購資訊");
	            tvLanguage.setText("語言切換");
	            tvInfo.setText("原廠資訊");
                // If the package cannot be found, the exception is only printed and the version
                // button keeps its previous text.
                try
                {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    buttonVersion.setText("版本資訊 Ver." + packageInfo.versionName);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                break;
            default:
	            IV_Enu.setVisibility(View.VISIBLE);
	            IV_Cht.setVisibility(View.INVISIBLE);
                buttonBack.setText("Back");
                buttonReset.setText("Reset");
                buttonHow.setText("iFound Guide");
                buttonBuyInfo.setText("iFound info.");
	            tvLanguage.setText("Language");
	            tvInfo.setText("iFOUND Info.");
                try
                {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    buttonVersion.setText("Version Info. Ver." + packageInfo.versionName);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                break;

        } // switch

    }

    /**
     * commit writes the preference before returning, so it is already stored when RefreshScreen
     * runs. For example, tapping the Cht row stores "Cht" under "Lang" and then relabels the
     * screen.
     */
    void SetLanguage(String strLang)
    {

        SharedPreferences  pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("Lang", strLang);
        editor.commit();
        RefreshScreen();
    }

    void ShowResetAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("iFOUND");
        // Labels default to English and are replaced only when the current language is Traditional
        // Chinese.
        String strOk = "Ok", strCancel = "Cancel";
        if (Utility.GetLanguage(getApplicationContext()) == Utility.Lang_Cht)
        {
            builder.setMessage("是否要回復原廠設定？");
            strOk = "確認";
            strCancel = "取消";
        }
        else
        {
            builder.setMessage("Restore to factory default？");
        }
        // The confirming label goes on the negative button and the cancel label on the positive
        // one, so the reset runs from the negative slot.
        builder.setNegativeButton(strOk, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Passing null to putString removes the "Lang" key, which returns the
                    // preference to its unset state.
                    SetLanguage(null);
                    RefreshScreen();
                    // Every device from getDevices is flagged isSelected in this loop, and only
                    // after that is resetAll called.
                    for (Ifound ifound : Service_ifoundControl.getDevices())
                    {
                        ifound.isSelected = true;
                    }
                    Service_ifoundControl.resetAll();
                }
            }
        );
        builder.setPositiveButton(strCancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling only closes the dialog; no preference or device is changed.
                    dialog.dismiss();
                }
            }
        );
        AlertDialog m_alertDialog = builder.create();
        m_alertDialog.show();
    }

}
