/*
 * Fetches notification messages with the stored token and shows each one not seen before. A
 * SharedPreferences file named globalMessages holds one true flag per messageId, so a message
 * shown once is skipped on later loads. A single instance is lazily created under a static lock
 * and keeps the application context.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import analytics.AnalyticsTracker;

import app.request.SendTask;

import app.network.InformationRequest;
import app.notification.GlobalNotification;

import ru.ixrevia.ecgdongle.model.NotificationMessage;
import ru.ixrevia.transport.services.TokenStore;

public class DeviceMessageLoader {
    private static final Object lock = new Object();

    private static volatile DeviceMessageLoader instance;

    private final Context appContext;

    public DeviceMessageLoader(Context context) {
        appContext = context.getApplicationContext();
    }

    public static DeviceMessageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DeviceMessageLoader(context);
                }
            }
        }
        return instance;
    }

    /**
     * For each message whose id has no stored flag, the flag is queued, a GlobalNotification is
     * shown and analytics is told. Reads go to the stored values, not to pending edits, so an id
     * repeated within one result passes the check each time; apply runs only when something was
     * queued.
     */
    private void markMessagesShown(SendTask message, NotificationMessage[] result) {
        SharedPreferences prefs = appContext.getSharedPreferences("globalMessages", Context.MODE_PRIVATE);
        boolean isChanged = false;
        SharedPreferences.Editor editor = prefs.edit();
        for (NotificationMessage notice : result) {
            boolean isShown = prefs.getBoolean(notice.messageId, false);
            if (!isShown) {
                editor.putBoolean(notice.messageId, true);
                isChanged = true;
                new GlobalNotification(appContext, notice).show();
                AnalyticsTracker.getInstance(appContext).markShown(notice);
            }
        }
        if (isChanged) {
            editor.apply();
        }
    }

    public void loadMessages() {
        String token = new TokenStore(appContext).getToken();
        new InformationRequest(token)
                .setSuccessListener((task, result) -> markMessagesShown(task, (NotificationMessage[]) result))
                .setHandler(new Handler(Looper.getMainLooper()))
                .start();
    }
}
