package app.ui2;

import dongle.api.ConnectionType;
import dongle.api.RetryMode;

import app.ui3.AppDependencies;
import app.ui3.BuildFlags;

import app.device.source.DeviceSource;

import app.prefs.PreferencesProvider;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrutchHelper {

    public static void applyRouteConfig() {
        // Does nothing unless the build flag is set.
        if (!BuildFlags.frcr) return;
        // The pattern is matched against a fixed string; when it finds no match the method returns
        // without changing anything.
        Pattern pattern = Pattern.compile("-frcr-(\\d+)-(usb)?");
        Matcher matcher = pattern.matcher("1.44-se");
        if (matcher.find() && matcher.group(1) != null) {
            int mode = Integer.parseInt(matcher.group(1));
            ConnectionType connectionType = null;
            if ("usb".equalsIgnoreCase(matcher.group(2))) {
                connectionType = ConnectionType.USB;
            }
            DeviceSource device = null;
            if (connectionType == null) {
                device = AppDependencies.instance.getClient();
            } else {
                device = AppDependencies.instance.getClient().sourceFor(connectionType);
            }
            if (device != null) {
                // Mode indexes RetryMode.values() directly, so a number outside the enum range
                // throws ArrayIndexOutOfBoundsException.
                device.applyConfig(RetryMode.values()[mode]);
            }
        }
    }

    public static void resetCrutchesIfNeeded(Context context) {
        SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        int lastResetCrutchesVersion = prefs.getInt("resetCrutchesVersion", 0);
        // The stored value is 98 while the check is below 92, so once written the reset never runs
        // again.
        if (lastResetCrutchesVersion < 92) {
            AppDependencies.instance.registerListener(context, RetryMode.SingleCommandIgnoreBadReplies);
            prefs.edit().putInt("resetCrutchesVersion", 98).apply();
        }
    }

}
