/*
 * Builds the ongoing, low-importance notification of the recording service on a channel it creates
 * before each build. A tap reopens the launcher activity. build hands the finished Notification to
 * the caller, and hide removes it through the base class's cancel2.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.notification.AppNotification;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;

/**
 * Ongoing notification of the recording service while it runs in the foreground (id 1, the id
 * given to startForeground); the text tells a demo recording from a device one.
 */
public class ForegroundNotification extends AppNotification {
    public static final String CHANNEL_ID = "ResearchForeground";

    private final boolean fake;

    public ForegroundNotification(Context context, boolean fake) {
        super(context, 1, null);
        this.fake = fake;
    }

    public boolean isFake() {
        return fake;
    }

    public Notification build() {
        // Each call makes a fresh builder, so the channel check and the content intent are redone
        // every time.
        return buildNotification().build();
    }

    public void hide() {
        cancel2();
    }

    @Override
    public PendingIntent createContentIntent() {
        // ACTION_MAIN with the launcher category is the same intent the launcher sends, so a tap
        // acts like opening the app from the home screen.
        Intent intent = new Intent(context, MainActivityEcgStick.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return getActivityPendingIntent(context, 1, intent, 0);
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        createChannel();
        // fake changes only the title. Ongoing plus alert-once keeps the persistent notice from
        // sounding again on rebuilds, and PRIORITY_LOW matches the channel's IMPORTANCE_LOW on
        // versions that have no channels.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(fake ? R.string.notification_recording_demo_title : R.string.notification_recording_title))
                .setContentText(context.getString(R.string.notification_recording_text))
                .setSmallIcon(R.drawable.ic_stat_research)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(createContentIntent());
    }

    /**
     * Creating an existing channel again changes nothing, so this runs before every build.
     */
    private void createChannel() {
        // Notification channels exist only from API 26, so earlier versions rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.channel_recording), NotificationManager.IMPORTANCE_LOW));
    }
}
