/*
 * Token manager for the Firebase messaging provider. TokenManager does the shared work; this
 * subclass only names the provider and says how a stored token is forgotten.
 */
package ru.ixrevia.services.google;

import android.content.Context;

import ru.ixrevia.transport.services.TokenManager;
import ru.ixrevia.transport.services.TokenStatus;
import ru.ixrevia.transport.services.TokenStore;

/**
 * The push token manager of Firebase Cloud Messaging: FCMListenerService.onNewToken hands each new
 * token to setToken; the token, its status and the previous token live in TokenStore.
 */
public class FcmTokenManager extends TokenManager {

    public FcmTokenManager(Context context) {
        super(context);
    }

    /**
     * Forgets the stored token; the next token Firebase hands over is then sent as a new one.
     */
    @Override
    protected void clearStoredToken() {
        // Without an application context no TokenStore can be opened, so nothing is cleared.
        if (appContext == null) {
            return;
        }
        // Status, token and old token are reset in one edit and saved together.
        new TokenStore(appContext).edit().setStatus(TokenStatus.None).setToken(null).setOldToken(null).save();
    }

    @Override
    public String getProviderName() {
        return "google";
    }
}
