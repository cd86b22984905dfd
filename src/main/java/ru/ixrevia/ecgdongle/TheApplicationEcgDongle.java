/*
 * Sets up the process-wide services once per process, in an order that matters: the research
 * factory before the database, the service factory before ServiceLocator initializes, then the
 * document launcher, the push message sink and the notification channels. getAppContext exposes
 * the application context to code that has no Context of its own.
 */
package ru.ixrevia.ecgdongle;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.ui2.DocumentOpener;
import ecg.dongle.message.EcgMessageDispatcher;

import ru.ixrevia.common.db2.DatabaseHelperHolder;
import ru.ixrevia.common.model.ResearchFactory;
import ru.ixrevia.ecgdongle.model.research.EcgDongleResearchFactory;
import ru.ixrevia.transport.services.ServiceLocator;
import ru.ixrevia.transport.writeable.DocumentIntentLauncher;

/**
 * The application: holds the application context and sets up the process-wide services before any
 * component runs.
 */
public class TheApplicationEcgDongle extends Application {
    /**
     * Volatile, so a reader on any thread sees the value written in onCreate; it stays null until
     * onCreate has run.
     */
    private static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Installed before the database opens: its first creation migrates legacy rows through it.
        ResearchFactory.setInstance(new EcgDongleResearchFactory());
        DatabaseHelperHolder.init(this);
        // The factory has to be set before initialize, which builds services from it.
        ServiceLocator.instance.setFactory(new AppServiceFactory());
        ServiceLocator.instance.initialize(this);
        // The launcher set here is what UriLauncherBroadcasrReceiver uses to open a notification's
        // URI.
        DocumentIntentLauncher.setInstance(new DocumentOpener());
        // Push messages (FCMListenerService -> the dispatcher) are shown by the message dispatcher.
        ServiceLocator.instance.getDispatcher().setSink(new EcgMessageDispatcher(this));
        createNotificationChannels();
    }

    /**
     * The channels that the app's notifications are posted to (needed from API 26).
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The ids here have to match the channel ids that notifications are posted with; creating
        // a channel that already exists only updates its name.
        manager.createNotificationChannel(new NotificationChannel("Global",
                getString(R.string.channel_global), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("Other",
                getString(R.string.channel_other), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("Research",
                getString(R.string.channel_research), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("ResearchProcessing",
                getString(R.string.channel_research_processing), NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("ResearchAborted",
                getString(R.string.channel_research_aborted), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
