/*
 * Plays the Android system's part for the app in Robolectric tests. The constructor clears
 * process-wide singletons, then creates DongleResearchService and registers its binder so that
 * bindService connects to that instance; start() builds the activity afterwards. idle() is the
 * pump every other method uses: it drains the main looper and every other live looper except the
 * audio dongle's IO looper, then hands queued service starts to the service. Each test must end
 * with finish(), which drops a running recording and releases the process-wide holders.
 */
package ru.ixrevia.ecgdongle.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.audio.MadeDongleAudio;
import ru.ixrevia.common.db2.DatabaseHelperHolder;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;

/**
 * Test host of the app under Robolectric: starts the launcher activity, plays the system's part for
 * DongleResearchService (its binder for bindService, onStartCommand for startForegroundService) and
 * moves the clock in 100 ms steps so the demo device, the app's handler threads and the main looper
 * run together.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<DongleResearchService> service;
    /** The phone's audio input: the audio dongle playing made ECG audio, 5 times real time. */
    public final MadeDongleAudio microphone = new MadeDongleAudio(5).install();
    public ActivityController<MainActivityEcgStick> activity;
    /**
     * Start ids delivered to the service begin at 1 and rise by one with each delivery.
     */
    private int startId;

    public AppHost() {
        // Done before the service is created, so nothing the service builds finds a previous
        // test's singletons.
        forgetProcessWideState();
        DongleResearchService.currentJob = null; // a new app process has no recording running
        // a new process holds no database helper either (DatabaseHelperHolder is process-wide): an
        // earlier test class that starts the app without this host leaves its own open
        DatabaseHelperHolder.release();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Only create() runs here; start commands arrive later through idle().
        service = Robolectric.buildService(DongleResearchService.class).create();
        // bindService then resolves to this same service instance, the one that also receives
        // onStartCommand.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DongleResearchService.class),
                service.get().onBind(new Intent(app, DongleResearchService.class)));
    }

    /** Launches the app as the launcher does. */
    public AppHost start() {
        activity = Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        idle();
        return this;
    }

    public MainActivityEcgStick activity() {
        return activity.get();
    }

    public Fragment page() {
        return activity().getSupportFragmentManager().findFragmentById(R.id.page);
    }

    public void click(int id) {
        // There is no null check, so a missing view throws a NullPointerException here.
        activity().findViewById(id).performClick();
        idle();
    }

    /** Runs what is due now on every looper, and delivers service starts. */
    public void idle() {
        // Two passes are made, so that a message posted to the main looper by a worker looper, or
        // a service start queued during the first pass, runs in the second.
        for (int pass = 0; pass < 2; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !readsByItself(looper)) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException quitMeanwhile) {
                        // a looper that quit while being idled has nothing left to run
                    }
                }
            }
            Intent started;
            // Only DongleResearchService intents are delivered; any other started service is taken
            // off the queue and dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (DongleResearchService.class.getName().equals(started.getComponent().getClassName())) {
                    service.withIntent(started).startCommand(0, ++startId);
                }
            }
        }
    }

    /**
     * The audio dongle's IO thread reads the audio input without pause (each read queues the next),
     * so it never runs empty: it runs by itself, not waited on.
     */
    private static boolean readsByItself(Looper looper) {
        return looper.getThread().getName().startsWith("Usb Dongle IO thread");
    }

    /** Advances the clock by ms in 100 ms steps; plain threads (the detector) get a moment each step. */
    public void advance(long ms) {
        // The clock moves in 100 ms steps, so a value that is not a multiple of 100 rounds up: 250
        // runs three steps, 300 ms in all.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
            Thread.yield();
        }
    }

    /**
     * Advances until the condition holds, at most maxMs of app time; then, as the detector and the
     * saver also work in real time, keeps running what is due for up to 10 s before giving up.
     */
    public boolean advanceUntil(BooleanSupplier condition, long maxMs) {
        // The condition is checked before each step, and a step still follows the last check. With
        // maxMs 1000 there are 11 checks and 1100 ms of advancing.
        for (long t = 0; t <= maxMs; t += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            advance(100);
        }
        // counted in sleeps: the app's clock (and with it System.currentTimeMillis) stands still here
        for (int waited = 0; !condition.getAsBoolean() && waited < 1_000; waited++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends early with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * The legacy store's helper is process-wide (app.storage.BaseRepository); a new application
     * (each test's) must not reach the previous one's database through it, nor the previous one's
     * charging state.
     */
    private static void forgetProcessWideState() {
        try {
            // set(null, null) clears a static field. A renamed field makes the constructor fail
            // with an IllegalStateException.
            java.lang.reflect.Field helper = Class.forName("app.storage.BaseRepository").getDeclaredField("sharedHelper");
            helper.setAccessible(true);
            helper.set(null, null);
            // the charging state (BatteryChargingManager) is process-wide too
            java.lang.reflect.Field charging = Class.forName("ru.ixrevia.ecgdongle.manager.BatteryChargingManager").getDeclaredField("instance");
            charging.setAccessible(true);
            charging.set(null, null);
            // and so is the sync of unsent recordings, whose worker thread died with an earlier
            // test's closed database (the next test's saver posted to it and stopped)
            java.lang.reflect.Field sync = Class.forName("ru.ixrevia.ecgdongle.manager.CardioCloudNotifier").getDeclaredField("instance");
            sync.setAccessible(true);
            sync.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the run: the app's process-wide holders do not outlive the test's application. */
    public void finish() {
        // a recording still running is dropped: the audio dongle's IO thread must not outlive the test
        if (service.get().job != null) {
            service.get().abortJob();
        }
        // activity is null when start() was never called.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        // It is cleared at the end as well as in the constructor, because this test's recording
        // may have set it.
        DongleResearchService.currentJob = null;
        DatabaseHelperHolder.release();
        // nor the charging state, whose receivers belong to this test's application
        forgetProcessWideState();
    }
}
