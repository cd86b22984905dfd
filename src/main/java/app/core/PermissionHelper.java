/*
 * Requests runtime permissions through the PermissionX mediator from PermissionUtils and turns the
 * outcome into the caller's callbacks. Location requests ask for fine and coarse location when the
 * constructor flag says so, plus notification posting on Android 13 and later, and succeed when
 * either location permission is granted or neither was denied. Storage requests ask for external
 * storage write access, show a reason dialog or a settings dialog on refusal, and succeed only
 * when everything is granted. Notification requests report a Boolean, which is true without asking
 * below Android 13.
 */
package app.core;

import app.resources2.PermissionUtils;

import com.permissionx.guolindev.PermissionMediator;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import android.Manifest;
import android.content.res.Resources;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.function.Consumer;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.ecgdongle.R;

public class PermissionHelper {
    private final FragmentActivity activity;
    private final boolean storageRequested;
    private final boolean locationRequired;

    public PermissionHelper(FragmentActivity activity, boolean requestStorage, boolean locationRequired) {
        this.activity = activity;
        this.storageRequested = requestStorage;
        this.locationRequired = locationRequired;
    }

    /**
     * Success needs only one location permission, fine or coarse, or none if location was not
     * requested; allAllowed is ignored, so a
     * denied notification permission does not block onAllowed.
     */
    private static void onLocationResult(Runnable onAllowed, Runnable onDeclined, boolean allAllowed, List<String> allowed, List<String> denied) {
        // For example, fine denied and coarse granted calls onAllowed, while both denied calls
        // onDeclined. When only the notification permission was asked for, neither location name
        // is in either list, so onAllowed runs. onAllowed is run without a null check, so it must
        // not be null.
        if (allowed.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                || allowed.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
                || (!denied.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                        && !denied.contains(Manifest.permission.ACCESS_COARSE_LOCATION))) {
            onAllowed.run();
        } else {
            if (onDeclined != null) {
                onDeclined.run();
            }
        }
    }

    private static void showLocationRationale(Resources resources, ExplainScope rationale, List<String> list) {
        rationale.showRequestReasonDialog(list, resources.getString(R.string.msgRequestLocationRationale),
                resources.getString(android.R.string.ok),
                resources.getString(android.R.string.cancel));
    }

    private static void showStorageRationale(Resources resources, ForwardScope rationale, List<String> list) {
        // The settings dialog text joins the location rationale string and the storage label on
        // two lines.
        rationale.showForwardToSettingsDialog(list, resources.getString(R.string.msgRequestLocationRationale)
                        + "\n" + resources.getString(R.string.lb_permission_storage),
                resources.getString(R.string.lb_goto_permissions),
                resources.getString(android.R.string.cancel));
    }

    private static void onStorageResult(Runnable onAllowed, Runnable onDeclined, boolean allAllowed, List<String> allowed, List<String> denied) {
        // Unlike the location path, both callbacks may be null here, and a single denial counts as
        // a decline.
        if (allAllowed) {
            if (onAllowed != null) {
                onAllowed.run();
            }
        } else {
            if (onDeclined != null) {
                onDeclined.run();
            }
        }
    }

    /**
     * The allowed and denied lists are dropped; only the overall result reaches the callback.
     */
    private static void notifyConsumer(Consumer<Boolean> callback, boolean accepted, List<String> allowed, List<String> denied) {
        callback.accept(accepted);
    }

    private static void requestStorage(Resources resources, PermissionMediator request, Runnable onAllowed, Runnable onDeclined) {
        // The explain-reason step reuses the location rationale dialog, and the
        // forward-to-settings step uses the storage dialog above.
        request.permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onExplainRequestReason((rationale, list) -> showLocationRationale(resources, rationale, list))
                .onForwardToSettings((rationale, list) -> showStorageRationale(resources, rationale, list))
                .request((allAllowed, allowed, denied) -> onStorageResult(onAllowed, onDeclined, allAllowed, allowed, denied));
    }

    /**
     * Static, so a fragment can ask without building a helper; it uses the fragment's resources
     * and mediator.
     */
    public static void requestStorageFromFragment(Fragment fragment, Runnable onAllowed, Runnable onDeclined) {
        requestStorage(fragment.getResources(), PermissionUtils.forFragment(fragment), onAllowed, onDeclined);
    }

    public void requestLocationPermissions(Runnable onAllowed, Runnable onDeclined) {
        List<String> permissions = new ArrayList<>();
        // Fine and coarse are requested together, so the result handler can accept either one.
        if (locationRequired) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (locationRequired) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // An empty list means nothing is asked: below Android 13 with location not required,
        // onAllowed runs at once and onDeclined never does.
        if (permissions.size() == 0) {
            onAllowed.run();
            return;
        }
        PermissionUtils.forActivity(activity).permissions(permissions).request((allAllowed, allowed, denied) -> onLocationResult(onAllowed, onDeclined, allAllowed, allowed, denied));
    }

    public void requestStorageFromActivity(Runnable onAllowed, Runnable onDeclined) {
        requestStorage(activity.getResources(), PermissionUtils.forActivity(activity), onAllowed, onDeclined);
    }

    public void requestNotificationPermission(Consumer<Boolean> onComplete) {
        // Android has no runtime notification permission before Android 13, so the callback gets
        // true without a request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onComplete.accept(true);
            return;
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        PermissionUtils.forActivity(activity).permissions(permissions).request((accepted, allowed, denied) -> notifyConsumer(onComplete, accepted, allowed, denied));
    }
}
