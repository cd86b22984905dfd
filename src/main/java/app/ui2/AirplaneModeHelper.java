package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Thin wrapper over the system airplane-mode setting, holding an application context so it can
 * outlive the caller.
 */
public class AirplaneModeHelper {

    private Context appContext;

    public AirplaneModeHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    public boolean isAirplaneModeOn() {
        return Settings.System.getInt(
                appContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON,
                0
        ) != 0;
    }

    public void setContext(Context context) {
        this.appContext = context;
    }

    /**
     * Only opens the settings screen; apps cannot toggle airplane mode themselves.
     */
    public void openAirplaneSettings() {
        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        // Required because the context may be the application context, which has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

}
