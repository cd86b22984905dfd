/*
 * Holds five service implementations in final fields. Each is asked of the factory once with the
 * given context. When the factory is absent or returns null for one, a no-op or null
 * implementation replaces it, so no getter returns null. isDefault reports whether the set was
 * built without a factory, which ServiceLocator uses to decide whether to replace it.
 */
package ru.ixrevia.transport.services;

import android.app.Activity;
import android.content.Context;

class ServiceSet {
    private final ServiceLocator.ProviderFactory factory;
    private final LocationProvider locationProvider;
    private final AuthFlow authFlow;
    private final ServicesAvailability servicesAvailability;
    private final ServiceEventListener eventListener;
    private final TokenManager tokenManager;

    public ServiceSet(ServiceLocator.ProviderFactory factory, Context appCtx) {
        LocationProvider lp;
        ServicesAvailability sas;
        ServiceEventListener listener;
        TokenManager tm;
        AuthFlow authFlow;
        this.factory = factory;
        // Each creator is called at most once per set, in the order written, always with the same
        // context.
        if (factory != null) {
            lp = factory.createLocationProvider(appCtx);
        } else {
            lp = null;
        }
        if (factory != null) {
            sas = factory.createServicesAvailability(appCtx);
        } else {
            sas = null;
        }
        if (factory != null) {
            listener = factory.createEventListener(appCtx);
        } else {
            listener = null;
        }
        if (factory != null) {
            tm = factory.createTokenManager(appCtx);
        } else {
            tm = null;
        }
        if (factory != null) {
            authFlow = factory.createAuthFlow(appCtx);
        } else {
            authFlow = null;
        }
        // Anything the factory does not provide falls back to a no-op implementation
        if (lp == null) {
            lp = new NullLocationProvider();
        }
        if (sas == null) {
            sas = new NullServicesAvailability();
        }
        if (listener == null) {
            listener = new NoOpEventListener();
        }
        if (tm == null) {
            tm = new NullTokenManager();
        }
        if (authFlow == null) {
            authFlow = new NullAuthFlow();
        }
        this.locationProvider = lp;
        this.servicesAvailability = sas;
        this.eventListener = listener;
        this.tokenManager = tm;
        this.authFlow = authFlow;
    }

    /**
     * This overload only widens to Context, so the factory receives the activity itself, not its
     * application context.
     */
    public ServiceSet(ServiceLocator.ProviderFactory factory, Activity activity) {
        this(factory, (Context) activity);
    }

    public ServiceEventListener getEventListener() {
        return this.eventListener;
    }

    public LocationProvider getLocationProvider() {
        return this.locationProvider;
    }

    public AuthFlow getAuthFlow() {
        return this.authFlow;
    }

    public TokenManager getTokenManager() {
        return this.tokenManager;
    }

    public ServicesAvailability getServicesAvailability() {
        return this.servicesAvailability;
    }

    public boolean isDefault() {
        return this.factory == null;
    }

    /**
     * Only the location provider is rebound; the other services keep the context they were built
     * with.
     */
    public void bindActivity(Activity act) {
        this.locationProvider.bindActivity(act);
    }
}
