/*
 * Shows a status notification under fixed id 3 with no tag. Its text is a resource message in
 * which the _DEVICE_ placeholder is replaced by the app's welcome text. Tapping it starts the main
 * activity with the same action and category the home screen uses.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.ui3.AppDependencies;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;

public class LauncherNotification extends AppNotification {
    public LauncherNotification(Context context) {
        super(context, 3, null);
    }

    public PendingIntent createContentIntent(){

        // ACTION_MAIN plus CATEGORY_LAUNCHER matches the intent the home screen sends to start the
        // app.
        Intent mainIntent = new Intent(context, MainActivityEcgStick.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 2 is fixed, so every launcher notification shares one pending intent.
        return getActivityPendingIntent(context, 2, mainIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

    }

    @Override
    protected NotificationCompat.Builder buildNotification() {


        // replaceAll treats _DEVICE_ as a regular expression and the welcome text as a replacement
        // string. A dollar sign or backslash in that text therefore has special meaning.
        String message = context.getString(R.string.msg_ui3_notification_launcher_auto_disconnect).replaceAll("_DEVICE_", AppDependencies.instance.getWelcomeText(context));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ResearchAborted");
        builder
                .setContentTitle(context.getString(R.string.str_notification_ststuss_message))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_research)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentIntent(createContentIntent());

        builder.setPriority(Notification.PRIORITY_DEFAULT);

        // The large icon is added only below API 20, where the bitmap is read from the round
        // launcher drawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            Bitmap notificationLargeIconBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.vh_ic_ecg4all_launcher_round)).getBitmap();
            builder.setLargeIcon(notificationLargeIconBitmap);

        }

        return builder;
    }
}
