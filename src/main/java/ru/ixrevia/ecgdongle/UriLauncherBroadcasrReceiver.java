/*
 * Handles a notification action in two independent steps: opening the intent's data URI, and
 * cancelling the notification; either step is skipped when its input is missing.
 */
package ru.ixrevia.ecgdongle;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.ixrevia.transport.writeable.DocumentIntentLauncher;

/**
 * Action of a message notification: opens the intent's URI in a viewer, then removes the
 * notification named by the "tag" and "notificationId" extras.
 */
public class UriLauncherBroadcasrReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because the activity is started from a receiver's context, which
            // is not an activity.
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The launch goes through the launcher set by the application, not through
            // context.startActivity.
            DocumentIntentLauncher.instance.launchIntent(context, viewIntent);
        }
        // Without the id extra the notification is left in place.
        if (intent.hasExtra("UriLauncherBroadcasrReceiver.notificationId")) {
            String tag = intent.getStringExtra("UriLauncherBroadcasrReceiver.tag");
            int id = intent.getIntExtra("UriLauncherBroadcasrReceiver.notificationId", 0);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing tag gives null, which cancels an untagged notification that has this id.
            notificationManager.cancel(tag, id);
        }
    }
}
