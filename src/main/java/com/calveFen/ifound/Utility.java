/*
 * Gives static helpers that pick the interface language from stored preferences or the system
 * locale, and that test whether a given service class is running.
 */
package com.calveFen.ifound;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Utility {

    public static final int Lang_Eng = 0;
    public static final int Lang_Cht = 1;

    public static int GetLanguage(Context context) {
        String strLang = PreferenceManager.getDefaultSharedPreferences(context).getString("Lang", "");
        // On the first call no preference exists yet, so one is chosen from the default locale's
        // display country and written with commit before returning.
        if (strLang.equals("")) {
            if (Locale.getDefault().getDisplayCountry().equalsIgnoreCase("台灣")) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("Lang", "Cht");
                editor.commit();
                strLang = "Cht";
            } else {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("Lang", "Enu");
                editor.commit();
                strLang = "Eng";
            }
        }
        // The check ignores case, so any stored value other than Cht, including the Enu written
        // above, yields Lang_Eng.
        return strLang.equalsIgnoreCase("Cht") ? Lang_Cht : Lang_Eng;
    }

    /**
     * Check if the service still exists.
     */
    public static boolean isMyServiceRunning(Context mcontext , Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mcontext. getSystemService( Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager .getRunningServices(Integer. MAX_VALUE)) {
            // Services are matched by fully qualified class name.
            if (serviceClass.getName().equals(service. service.getClassName())) {
                return true ;
            }
        }
        return false ;
    }
}
