/*
 * Supplies the services of this build to ServiceLocator, which asks the factory for each one. The
 * only wiring between services is on the token manager, whose token-change listener is tied to the
 * research uploader; the rest are returned directly or as null.
 */
package ru.ixrevia.ecgdongle;

import android.content.Context;

import app.logging.LocalLogger;
import app.logging.Logger;
import ecg.dongle.message.ResearchUploader;

import ru.ixrevia.services.google.FcmTokenManager;
import ru.ixrevia.transport.services.AuthFlow;
import ru.ixrevia.transport.services.LocationProvider;
import ru.ixrevia.transport.services.ServiceEventListener;
import ru.ixrevia.transport.services.ServiceLocator;
import ru.ixrevia.transport.services.ServicesAvailability;
import ru.ixrevia.transport.services.TokenManager;

import standin.billing.PlayBillingStandIn;
import standin.services.PlayServicesStandIn;

/**
 * The services of this build for ServiceLocator. The log backend is the local logger; the push
 * token is Firebase's (FcmTokenManager); billing and the services check are the stand-ins of the
 * Play hosts (stubs/java/standin); a service returned as null is replaced by ServiceLocator with
 * its no-op fallback.
 */
class AppServiceFactory implements ServiceLocator.ProviderFactory {
    /**
     * One logger instance is made per factory and returned by every call to getAnalyticsFactory.
     */
    private final Logger.LogBackend logBackend = new LocalLogger();

    @Override
    public TokenManager createTokenManager(Context context) {
        // The push token (FCMListenerService.onNewToken) is sent to the server on each change.
        TokenManager tokenManager = new FcmTokenManager(context);
        // The method reference binds a ResearchUploader built here from the given context, so each
        // token manager gets its own uploader and each token change calls its sendPending.
        tokenManager.setListener(new ResearchUploader(context)::sendPending);
        return tokenManager;
    }

    @Override
    public LocationProvider createLocationProvider(Context context) {
        // This build has no location provider of its own.
        return null;
    }

    @Override
    public Logger.LogBackend getAnalyticsFactory() {
        return logBackend;
    }

    @Override
    public ServiceEventListener createEventListener(Context context) {
        // This build has no event listener of its own.
        return null;
    }

    @Override
    public AuthFlow createAuthFlow(Context context) {
        // Auth flow and services availability come from the PlayBillingStandIn and
        // PlayServicesStandIn classes under standin.
        return new PlayBillingStandIn();
    }

    @Override
    public ServicesAvailability createServicesAvailability(Context context) {
        return new PlayServicesStandIn();
    }
}
