/*
 * Starts scanning for a host fragment, first going through an optional airplane-mode prompt and a
 * location-permission request. The constructor registers the task as an observer of the host
 * lifecycle. run either shows the air-mode dialog, whose three callbacks lead to deferUntilResume,
 * runWithoutAirMode or rememberAirModeAndRun, or moves on to startOrConnect, routed through the
 * main activity's permission request when needsMainActivity is set. deferUntilResume opens the
 * airplane settings and marks the task pending, so the ON_RESUME handler calls run again.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import app.ui3.AppDependencies;

import android.app.Activity;
import android.preference.PreferenceManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.onboarding.ActivityHelper;
import app.ui2.ActivityProvider;
import app.ui2.AirplaneModeHelper;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.transport.services.ServiceLocator;

public class StartResearchTask implements Runnable, LifecycleObserver {

    private final ActivityHelper airModeManager;
    private final AirplaneModeHelper scanner;
    private final Host host;
    private final StartScanningConfig scanConfig;
    /**
     * Once set, run returns at once, so later resumes or dialog callbacks cannot start a second
     * time.
     */
    private boolean started = false;
    /**
     * Set only when the airplane settings screen is opened, and cleared at the start of each run.
     */
    private boolean pendingResume = false;
    /**
     * Cleared by the two dialog choices that run again at once, so the next run skips the dialog
     * branch.
     */
    private boolean airModeAllowed;
    private boolean needsMainActivity;

    public StartResearchTask(ActivityHelper airModeManager, Host host,
                             boolean airModeAllowed, boolean needsMainActivity,
                             StartScanningConfig scanConfig) {
        this.airModeManager = airModeManager;
        scanner = airModeManager.airMode;
        this.host = host;
        this.airModeAllowed = airModeAllowed;
        this.needsMainActivity = needsMainActivity;
        this.scanConfig = scanConfig;
        observeLifecycle();
    }

    private void rememberAirModeAndRun() {
        // Store the choice so the air mode question is not asked again
        PreferenceManager.getDefaultSharedPreferences(airModeManager.getContext())
                .edit().putBoolean("neverAskForAirMode", true).apply();
        // Clearing the flag makes the following run() skip the dialog branch.
        airModeAllowed = false;
        run();
    }

    /**
     * Ignores resumes unless deferUntilResume asked for a retry.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        if (pendingResume)
            run();
    }

    private void runWithoutAirMode() {
        airModeAllowed = false;
        run();
    }

    private void deferUntilResume() { // Opens airplane mode settings and retries on resume
        pendingResume = true;
        scanner.openAirplaneSettings();
    }

    private void startDirectly() {
        startOrConnect();
    }

    /**
     * Queries the ServiceLocator's services availability before starting; startDirectly is the
     * other permission callback and skips that query.
     */
    private void prepareAndStart() {
        ServiceLocator.instance.getServicesAvailability();
        startOrConnect();
    }

    /**
     * A connected device opens navigation with the config and the host's fragment kind; otherwise
     * the navigator receives the host. Either way onTaskFinished follows, so the host can drop its
     * reference to the task.
     */
    private void startOrConnect() {
        started = true;
        if (scanConfig.device.isDeviceConnected(airModeManager.getContext()))
            AppDependencies.instance.getNavigator().openWithConfig(scanConfig, host.getFragmentKind());
        else
            AppDependencies.instance.getNavigator().onHostChanged(host);
        host.onTaskFinished();
    }

    public void observeLifecycle() {
        host.getLifecycle().addObserver(this);
    }

    @Override
    public void run() {
        if (started)
            return;

        pendingResume = false;
        // The dialog appears only when it is allowed, the manager wants it for this device, and
        // airplane mode is currently off.
        if (airModeAllowed && airModeManager.shouldShowAirModeDialog(scanConfig.device) && !scanner.isAirplaneModeOn()) {
            airModeManager.showConfirmDialog(this::deferUntilResume, this::runWithoutAirMode, this::rememberAirModeAndRun);
        } else {
            final Activity activity = host.getActivity();
            if (needsMainActivity && activity != null) {
                // The cast needs the host's activity to be a MainActivityEcgStick; any other
                // activity throws ClassCastException.
                final MainActivityEcgStick mainActivity = (MainActivityEcgStick) activity;
                mainActivity.getBackgroundExecutor().requestLocationPermissions(this::prepareAndStart, this::startDirectly);
            } else
                startOrConnect();
        }
    }

    /**
     * Gives the task the fragment kind, the activity and the lifecycle it needs, plus
     * onTaskFinished, which startOrConnect calls after navigating.
     */
    public interface Host extends FragmentHost, ActivityProvider, LifecycleOwner {
        void onTaskFinished();
    }

}
