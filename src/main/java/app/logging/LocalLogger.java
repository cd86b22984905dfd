/*
 * Sends each message and exception to logcat under one tag and also passes it to BaseLogger
 * through log2 or addEntry.
 */
package app.logging;

import android.util.Log;

import java.util.Map;

/**
 * Logger backend that keeps the log on the device: entries and exceptions stay in memory for the
 * log export and also go to logcat.
 */
public class LocalLogger extends BaseLogger {
    private static final String TAG = "EcgDongle";

    @Override
    public void logMessage(String message) {
        Log.i(TAG, message);
        log2(message);
    }

    @Override
    protected void handleException(Throwable th) {
        Log.e(TAG, String.valueOf(th), th);
        addEntry(String.valueOf(th), null, 0, th);
    }

    @Override
    protected void attachCustomData(Map map) {
        // A null or empty map adds no entry.
        if (map != null && !map.isEmpty()) {
            addEntry("data", map, 0, null);
        }
    }
}
