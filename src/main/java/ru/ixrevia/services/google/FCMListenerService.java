/*
 * Receives Firebase Cloud Messaging pushes and token refreshes and hands them to components taken
 * from the ServiceLocator singleton. Message data goes to the dispatcher, keyed by sender, and
 * each new token goes to the token manager.
 */
package ru.ixrevia.services.google;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.ixrevia.transport.services.ServiceLocator;

public class FCMListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        String msg = data.get("message");
        Log.d("_FCM_listener", "From: " + from);
        Log.d("_FCM_listener", "Message: " + data.toString());
        // The sender can be null, so the literal string "null" is used in its place and the
        // dispatcher always gets a non-null sender key.
        if (from == null) {
            from = "null";
        }
        ServiceLocator.instance.getDispatcher().dispatch(from, data);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("_FCM_listener", "Refreshed token");
        ServiceLocator.instance.getTokenManager().setToken(token);
    }
}
