/*
 * Maps a value to a localized distress label through fixed thresholds, and gives null below 30.
 */
package heartrate;

import android.content.Context;
import app.resources4.StringIds;

public class DistressLabels {

    public static String distressLabel(int v, Context context) {
        if (v < 30) {
            return null;
        }
        // The checks run in rising order, so the first bound the value falls under picks the
        // label; 250 gives risky.
        if (v < 120)
            return context.getString(StringIds.distress_normal);
        if (v < 250)
            return context.getString(StringIds.distress_compensated);
        if (v < 400)
            return context.getString(StringIds.distress_risky);
        if (v < 800)
            return context.getString(StringIds.distress_damaging);
        return context.getString(StringIds.distress_critical);
    }
}
