/*
 * Static hooks the main activity calls during its lifecycle. onCreateActivity creates singletons
 * and starts background lookups. scheduleOnResume trims old research and sets up a device check
 * for resume. shutdownConnections disconnects the location provider. The device check sends
 * pending analytics whenever no usable device is found.
 */
package app.ui3;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import analytics.AnalyticsTracker;
import app.core.DeviceGuard;
import app.core.DeviceMessageLoader;
import app.core.ResearchTrimmer;
import app.geo.CountryDetector;
import app.geo.FrequencyTable;

import billing.dongle.BillingManager;
import billing.dongle.ResendScheduler;

import profile.ProfileManager;

import ru.ixrevia.ecgdongle.manager.CardioCloudNotifier;
import ru.ixrevia.ecgdongle.util.OneTimeOnResumeExecutor;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.services.ServiceLocator;

public class AppStartup {

    /**
     * Sends pending analytics for disconnected device.
     */
    private static void checkDeviceConnected(Context context) {
        IDevice client = AppDependencies.instance.getClient().findDevice(null, true);
        // The null test comes first, so the later calls never run on a missing device. A device
        // that is connected but unsupported also triggers sending.
        if (client == null || !client.isDeviceConnected(context) || !client.isSupported(context)) {
            AnalyticsTracker.getInstance(context).sendPending();
        }
    }

    public static void shutdownConnections(Activity context) {
        DeviceGuard.ensureDeviceConnected(context);
        ServiceLocator.instance.getLocationProvider().disconnect();
    }

    private static void checkDeviceOnResume(final AppCompatActivity context) {
        checkDeviceConnected(context.getApplicationContext());
    }

    public static void onCreateActivity(AppCompatActivity context) {
        // These getInstance calls create the singletons early; their return values are discarded.
        ProfileManager.getInstance(context);
        // Billing and device messages are set up only when the service locator reports services as
        // enabled.
        if (ServiceLocator.instance.getServicesAvailability().isServiceEnabled()) {
            BillingManager.getInstance(context.getApplicationContext(), new ResendScheduler(context));
            DeviceMessageLoader.getInstance(context).loadMessages();
        }
        // Takes the activity, but the page store keeps only its application context.
        PersistentPages.getInstance(context);
        AppDependencies.instance.getCallbacks().onEnter(context);
        // Unsent recordings are synced on every resume of the app; the country and with it the
        // mains frequency are looked up in the background.
        CardioCloudNotifier.getInstance();
        FrequencyTable.init(context);
        CountryDetector.detectAsync(context);
    }

    public static void scheduleOnResume(final AppCompatActivity activity) {
        ResearchTrimmer.trimOldResearch(activity.getApplicationContext());
        // The executor is not stored here. The lambda captures the activity and checks with its
        // application context.
        new OneTimeOnResumeExecutor(activity.getLifecycle(), () -> checkDeviceOnResume(activity));
    }
}
