package app.resources2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionMediator;
import com.permissionx.guolindev.PermissionX;

/**
 * Utility class for handling permissions.
 * 
 * This class provides methods for checking notifications and single permissions
 * and for creating permission requests from a fragment or an activity.
 */
public class PermissionUtils {
    
    /**
     * Checks if notifications are enabled for the application.
     * 
     * @param context The context.
     * @return true if notifications are enabled, false otherwise.
     */

    public static boolean hasNotificationPermission(Context context) {
        // Notification check goes through the z_2 helper from androidx.core.app.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
    
    /**
     * Creates a PermissionRequestBuilder for a Fragment.
     * 
     * @param fragment The Fragment that will request permissions.
     * @return A new PermissionRequestBuilder instance.
     */

    public static PermissionMediator forFragment(Fragment fragment) {
        return PermissionX.init(fragment);
    }
    
    /**
     * Creates a PermissionRequestBuilder for an Activity.
     * 
     * @param activity The FragmentActivity that will request permissions.
     * @return A new PermissionRequestBuilder instance.
     */

    public static PermissionMediator forActivity(FragmentActivity activity) {
        return PermissionX.init(activity);
    }
    
    /**
     * Checks if a specific permission is granted.
     * 
     * @param context The context.
     * @param permission The permission to check.
     * @return true if the permission is granted, false otherwise.
     */

    public static boolean isPermissionGranted(Context context, String permission) {
        // Only an exact PERMISSION_GRANTED counts; any other result, including denial, gives
        // false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
