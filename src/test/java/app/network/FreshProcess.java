/*
 * Puts the test JVM back into a first-start state in a fixed order. It waits for the background
 * pool of the previous test to drain, then nulls static fields through reflection. Next it swaps
 * the ServiceLocator's current set for an empty one and initializes it against the new
 * Application. Last, it resets the process lifecycle owner and installs its initializer again.
 * Caches are cleared only once the pool is idle, and the services exist again before any lifecycle
 * callback of the new test can reach them.
 */
package app.network;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import ru.ixrevia.transport.services.ServiceLocator;

/**
 * Robolectric makes a new Application for every test but keeps the app's static singletons, which
 * then hold the Application (and its preferences, alarms, notifications) of an earlier test. This
 * clears those of the server, billing, sync, message and location classes, as a new process
 * would have them, sets up the services again as TheApplicationEcgDongle.onCreate does, and
 * restarts the process lifecycle (Robolectric creates manifest providers only on first use).
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void reset() throws Exception {
        // Requests and lookups of an earlier test still running would fill the caches again.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait is capped at 20 s; after that the reset goes on even with tasks still active,
        // so one stuck task of an earlier test cannot hang every later test.
        long end = System.currentTimeMillis() + 20_000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        clear("billing.dongle.BillingManager", "INSTANCE");
        clear("app.core.DeviceMessageLoader", "instance");
        clear("ru.ixrevia.ecgdongle.manager.CardioCloudNotifier", "instance");
        clear("app.geo.CountryDetector", "cachedEstimates");
        clear("app.geo.CountryDetector", "cachedEstimate");
        clear("app.geo.FrequencyTable", "INSTANCE");
        // ServiceSet is reached by name and through setAccessible because its constructor is not
        // public; with a null factory and context it holds no services, so initialize below builds
        // from nothing rather than on the earlier test's set.
        Class<?> setClass = Class.forName("ru.ixrevia.transport.services.ServiceSet");
        Constructor<?> empty = setClass.getDeclaredConstructor(ServiceLocator.ProviderFactory.class, Context.class);
        empty.setAccessible(true);
        Field current = ServiceLocator.class.getDeclaredField("current");
        current.setAccessible(true);
        // The empty set replaces the earlier one before initialize runs, because initialize on the
        // old set would reuse services bound to the earlier Application.
        current.set(ServiceLocator.instance, empty.newInstance(null, null));
        ServiceLocator.instance.initialize(RuntimeEnvironment.getApplication());

        // The process lifecycle starts over: no activity started yet, observers of earlier tests
        // gone; then its initializer runs, as Android runs the manifest's providers at start.
        Object owner = ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        set(owner, "mRegistry", new LifecycleRegistry((LifecycleOwner) owner));
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * The null target in Field.set works only for static fields; a class or field that is not
     * found throws, so the reset fails instead of leaving earlier state in place.
     */
    private static void clear(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
