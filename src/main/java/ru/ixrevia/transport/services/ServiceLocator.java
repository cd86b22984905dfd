/*
 * Process-wide holder of the current ServiceSet, reached through the static instance. It starts
 * with a set built without a factory, so every getter returns a null implementation until
 * setFactory and then initialize have been called. That first initialize replaces the default set
 * with one built by the factory; later calls only bind an Activity to the location provider.
 * Getters copy the current set under the lock and call it outside the lock.
 */
package ru.ixrevia.transport.services;

import android.app.Activity;
import android.content.Context;

import app.logging.Logger;

public class ServiceLocator {
    private ProviderFactory factory;
    private final EventDispatcher dispatcher = new EventDispatcher();
    private ServiceSet current = new ServiceSet(null, (Context) null);

    public interface ProviderFactory {
        TokenManager createTokenManager(Context context);

        LocationProvider createLocationProvider(Context context);

        Logger.LogBackend getAnalyticsFactory();

        ServiceEventListener createEventListener(Context context);

        AuthFlow createAuthFlow(Context context);

        ServicesAvailability createServicesAvailability(Context context);
    }

    public static final ServiceLocator instance = new ServiceLocator();

    public ServiceEventListener getEventListener() {
        ServiceSet cur;
        synchronized (this) {
            cur = this.current;
        }
        return cur.getEventListener();
    }

    public EventDispatcher getDispatcher() {
        return this.dispatcher;
    }

    public AuthFlow getAuthFlow() {
        ServiceSet cur;
        synchronized (this) {
            cur = this.current;
        }
        return cur.getAuthFlow();
    }

    public void shutdown() {
    }

    public void initialize(Context ctx) {
        ProviderFactory f;
        synchronized (this) {
            f = this.factory;
        }
        if (f != null) {
            synchronized (this) {
                // Only the first initialize after a factory is set builds services. A later
                // setFactory does not rebuild them, because the set is no longer default.
                if (this.current.isDefault()) {
                    this.current = new ServiceSet(f, ctx);
                } else if (ctx instanceof Activity) {
                    // A plain non-Activity context on a later call changes nothing.
                    this.current.bindActivity((Activity) ctx);
                }
            }
        }
    }

    public LocationProvider getLocationProvider() {
        ServiceSet cur;
        synchronized (this) {
            cur = this.current;
        }
        return cur.getLocationProvider();
    }

    public TokenManager getTokenManager() {
        ServiceSet cur;
        synchronized (this) {
            cur = this.current;
        }
        return cur.getTokenManager();
    }

    public ServicesAvailability getServicesAvailability() {
        ServiceSet cur;
        synchronized (this) {
            cur = this.current;
        }
        return cur.getServicesAvailability();
    }

    public synchronized void setFactory(ProviderFactory f) {
        this.factory = f;
        // Also points Logger at the factory's backend, so passing a null factory throws here.
        Logger.setBackend(f.getAnalyticsFactory());
    }
}
