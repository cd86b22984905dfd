/*
 * Base class for the app's notifications. A subclass supplies the builder through
 * buildNotification and the tap action through createContentIntent. The show method builds the
 * notification and posts it to the system NotificationManager under the stored tag and id, and
 * cancel2 removes that same tag and id pair. A subclass must therefore reuse both values to
 * replace or remove its own notification.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public abstract class AppNotification {

    private final String tag;
    protected final Context context;

    protected final int notificationId;

    protected AppNotification(Context context, int notificationId, String tag) {

        // Only the application context is kept, so this object does not hold a reference to a
        // caller such as an activity.
        this.context = context.getApplicationContext();

        this.notificationId = notificationId;
        this.tag = tag;

    }

    public void show() {

        NotificationCompat.Builder notificationBuilder = buildNotification();
        Notification n = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(tag, notificationId, n);

    }

    public void cancel2(){

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A null tag takes the untagged cancel. Otherwise both the tag and the id must match what
        // show posted.
        if(tag == null){
            notificationManager.cancel(notificationId);
        }else{
            notificationManager.cancel(tag, notificationId);
        }

    }

    protected abstract NotificationCompat.Builder buildNotification();

    protected static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags){
        // On API 23 and later FLAG_IMMUTABLE is added to whatever flags the caller passed, so the
        // system cannot fill in the wrapped intent.
        if(Build.VERSION.SDK_INT>=23){
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);

    }

    public abstract PendingIntent createContentIntent();
}
