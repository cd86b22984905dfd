package app.resources2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.z_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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
        return z_2.b(context).a();
    }
    
    /**
     * Creates a PermissionRequestBuilder for a Fragment.
     * 
     * @param fragment The Fragment that will request permissions.
     * @return A new PermissionRequestBuilder instance.
     */

    public static PermissionRequestBuilder forFragment(Fragment fragment) {
        return new PermissionRequestBuilder(fragment);
    }
    
    /**
     * Creates a PermissionRequestBuilder for an Activity.
     * 
     * @param activity The FragmentActivity that will request permissions.
     * @return A new PermissionRequestBuilder instance.
     */

    public static PermissionRequestBuilder forActivity(FragmentActivity activity) {
        return new PermissionRequestBuilder(activity);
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
        return androidx.core.content.a_2.a(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
