/*
 * Records the facts of a device session in a private preferences file and turns them into
 * analytics events. setDeviceConnected opens a session, trackDataPresent and setElapsedSeconds
 * update it, and sendPending reports it once and then clears the file. The other events go out
 * immediately through send. The session methods are synchronized on the single instance, so a
 * report and its clear cannot interleave with an update.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import client.DeviceRequest;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.NotificationMessage;
import ru.ixrevia.transport.services.ServiceLocator;

/**
 * Usage analytics of device sessions and recordings, sent through the service locator's event
 * listener. The state of the current device session (connected, demo, foreground, data seen,
 * seconds recorded) is kept in preferences, so a session that ended with the app killed is still
 * reported later by sendPending.
 */
public class AnalyticsTracker {
    private static final String PREFS = "analyticsTracker";
    private static final String KEY_CONNECTED = "connected";
    private static final String KEY_DEMO = "demo";
    private static final String KEY_FOREGROUND = "foreground";
    private static final String KEY_DATA = "dataPresent";
    private static final String KEY_SECONDS = "elapsedSeconds";

    /**
     * Created lazily under getInstance's class lock; later calls ignore the context they pass.
     */
    private static AnalyticsTracker instance;

    private final SharedPreferences prefs;

    private AnalyticsTracker(Context context) {
        // Uses the application context, so the instance held in a static field keeps no reference
        // to the caller's context.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null)
            instance = new AnalyticsTracker(context);
        return instance;
    }

    /**
     * Forgets the current device session without reporting it.
     */
    public synchronized void reset() {
        // Clearing also removes KEY_CONNECTED, so a later sendPending returns without sending
        // anything.
        prefs.edit().clear().apply();
    }

    /**
     * Marks a device session as open: whether the device is the demo one and whether the recording
     * service runs in the foreground.
     */
    public synchronized void setDeviceConnected(boolean demo, boolean foreground) {
        prefs.edit()
                .putBoolean(KEY_CONNECTED, true)
                .putBoolean(KEY_DEMO, demo)
                .putBoolean(KEY_FOREGROUND, foreground)
                .apply();
    }

    /**
     * The device gave signal during the session.
     */
    public synchronized void trackDataPresent() {
        prefs.edit().putBoolean(KEY_DATA, true).apply();
    }

    /**
     * Overwrites rather than adds, so only the last value set before sendPending is reported.
     */
    public synchronized void setElapsedSeconds(int seconds) {
        prefs.edit().putInt(KEY_SECONDS, seconds).apply();
    }

    /**
     * Reports a recording that ran to its end.
     */
    public void trackFinished(Research research, DeviceRequest.Options options) {
        Bundle b = new Bundle();
        if (research != null)
            b.putLong("durationSeconds", research.getDuration() / 1000);
        if (options != null)
            b.putBoolean("reconnect", options.reconnect);
        // The demo flag comes from the stored session, so it reads false when no session was
        // marked connected.
        b.putBoolean(KEY_DEMO, prefs.getBoolean(KEY_DEMO, false));
        send("researchCompleted", b);
    }

    /**
     * Reports the stored device session, if there is one, and forgets it.
     */
    public synchronized void sendPending() {
        // Only the connected flag decides; data, seconds and foreground are not checked here.
        if (!prefs.getBoolean(KEY_CONNECTED, false))
            return;
        Bundle b = new Bundle();
        b.putBoolean(KEY_DEMO, prefs.getBoolean(KEY_DEMO, false));
        b.putBoolean(KEY_FOREGROUND, prefs.getBoolean(KEY_FOREGROUND, false));
        b.putBoolean(KEY_DATA, prefs.getBoolean(KEY_DATA, false));
        b.putInt(KEY_SECONDS, prefs.getInt(KEY_SECONDS, 0));
        // The values are copied into the bundle before the clear, and the clear runs before send,
        // so a send that throws does not leave this session to be reported again.
        prefs.edit().clear().apply();
        send("deviceSession", b);
    }

    /**
     * A server message was shown to the user for the first time.
     */
    public void markShown(NotificationMessage message) {
        Bundle b = new Bundle();
        // message must not be null; its messageId is sent as it is.
        b.putString("messageId", message.messageId);
        send("messageShown", b);
    }

    /**
     * The user began sending a recording.
     */
    public void logNewResearch() {
        send("newResearch", new Bundle());
    }

    private static void send(String event, Bundle params) {
        // Every event goes to whichever listener ServiceLocator.instance holds at the moment of
        // sending.
        ServiceLocator.instance.getEventListener().onEvent(event, params);
    }
}
