/*
 * Decides from a compatibility status whether a device action may go ahead, and tells the user
 * when it cannot.
 */
package guards;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.flavorconfig.CompatibilityStatus;

/**
 * Checks that a device may be used before an action runs on it.
 */
public class GuardBase {

    /**
     * A usable device runs onContinue (when given) and returns true. Otherwise, when an action was
     * waiting on the device, a dialog in the given theme tells the user why it does not start.
     */
    public static boolean check(Activity activity, CompatibilityStatus status, int themeResId, Runnable onContinue) {
        // Every status except NonCompatible counts as usable.
        if (status != CompatibilityStatus.NonCompatible) {
            if (onContinue != null) {
                onContinue.run();
            }
            return true;
        }
        // Called without an action, the method only answers. The dialog is also skipped for an
        // activity that is already finishing.
        if (onContinue != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity, themeResId)
                    .setMessage(R.string.guard_device_not_ready)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
        return false;
    }
}
