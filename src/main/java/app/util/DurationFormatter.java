/*
 * Formats a millisecond duration with one of three resource strings, chosen by its length; hours
 * wrap at 24.
 */
package app.util;

import android.content.res.Resources;

import dongle.transport.StringIds;

public class DurationFormatter {
    public static String formatDuration(Resources resources, long runningTimeMs) {
        long seconds = runningTimeMs / 1000;
        int sec = (int) (seconds % 60);
        long minutes = seconds / 60;
        int minute = (int) (minutes % 60);
        long hours = minutes / 60;
        int hour = (int) (hours % 24);

        String durationString;
        // E.g. 3725000 ms gives hour 1, minute 2 and sec 5 with the three-field string, while
        // 90000 ms gives minute 1 and sec 30.
        if (runningTimeMs < 60000) {
            durationString = resources.getString(StringIds.timeStringSec, sec);
        } else if (runningTimeMs < 3600000) {
            durationString = resources.getString(StringIds.timeStringMin, minute, sec);
        } else {
            durationString = resources.getString(StringIds.timeString, hour, minute, sec);
        }
        return durationString;
    }
}
