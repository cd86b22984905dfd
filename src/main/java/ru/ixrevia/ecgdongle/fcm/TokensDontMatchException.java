/*
 * Carries the token stored by the app, the token FCM reports and a TokenStatus, and exposes them
 * as a string map or a debug log line.
 */
package ru.ixrevia.ecgdongle.fcm;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import ru.ixrevia.common.HandledException;
import ru.ixrevia.transport.services.TokenStatus;

/**
 * Raised when the notification token stored in the application
 * is different from the one being reported by FCM
 */
public class TokensDontMatchException extends HandledException {
    /**
     * Kept as given; neither constructor nor getters check for null.
     */
    private final String storedToken, actualToken;
    private final TokenStatus status;

    public TokensDontMatchException(String storedToken,
                                    String actualToken, TokenStatus status) {
        this.storedToken = storedToken;
        this.actualToken = actualToken;
        this.status = status;
    }

    /**
     * Keys are storedToken, actualToken and status; status.name() throws NullPointerException if
     * status is null.
     */
    public Map toMap() {
        HashMap<String, String> map=new HashMap<>();
        map.put("storedToken", storedToken);
        map.put("actualToken", actualToken);
        map.put("status", status.name());
        return map;
    }

    /**
     * Logs at debug level under the tag TokensDontMatch.
     */
    public void logMismatch() {
        Log.d("TokensDontMatch",
                String.format("stored: %s, actual: %s, status: %s",
                storedToken, actualToken, status.name()));
    }
}
