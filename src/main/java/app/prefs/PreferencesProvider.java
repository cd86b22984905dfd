/*
 * Always resolves through the application context, so every caller gets the same default
 * preferences file whatever context it passes in.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application's shared preferences (the default file, where the profile and client id are
 * kept too).
 */
public class PreferencesProvider {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
