/*
 * Builds the trial-expired notification and its tap action. The constructor registers it under id
 * 7, tagged with the message's request id. buildNotification sets the text, style and channel and
 * attaches the intent from createContentIntent. That intent either views the message's URL, or
 * opens the dialog activity with a handler that fills in the fixed title, text and OK button.
 */
package app.screen;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import app.notification.AppNotification;
import ecg.dongle.message.SubscribeTrialExpireMessage;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;

/**
 * Notification that the trial subscription has expired; tapping it opens the message's link, or
 * shows the text in the dialog activity when there is none.
 */
public class FieldConstraint extends AppNotification {

    private final SubscribeTrialExpireMessage expiry;

    public FieldConstraint(Context context, SubscribeTrialExpireMessage expiry) {
        // Fixed id 7 with the request id as tag.
        super(context, 7, expiry.getRequestId());
        this.expiry = expiry;
    }

    @Override
    public PendingIntent createContentIntent() {
        Intent intent;
        // With a URL, tapping hands it to any activity that can view it. Without one, the in-app
        // dialog shows the same strings as the notification.
        if (expiry.getUrl() != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(expiry.getUrl()));
        } else {
            intent = DialogActivityWithContent.createIntent(context, new TrialExpiredDialogHandler());
        }
        // NEW_TASK lets the activity start from the notification, which has no activity context of
        // its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CANCEL_CURRENT replaces any earlier pending intent with the same request code, so the
        // newest message's target is the one opened.
        return getActivityPendingIntent(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        String contentText = context.getString(R.string.msg_ui3_notification_trial_expired);

        // Posted on the channel with id Other.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Other");
        builder.setContentTitle(context.getString(R.string.ui3_str_notification_trial_expired_title));
        builder.setContentText(contentText);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        builder.setSmallIcon(R.drawable.ic_stat_research);
        // The value -1 turns on every default: sound, vibration and lights.
        builder.setDefaults(-1);
        // Auto cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setColor(context.getResources().getColor(R.color.colorAccent));
        builder.setContentIntent(createContentIntent());
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        return builder;
    }

    private static class TrialExpiredDialogHandler implements DialogContent {

        @Override
        public void showIn(DialogActivityWithContent dialog) {
            dialog.setTitle(R.string.ui3_str_notification_trial_expired_title);
            dialog.setMessageResId(R.string.msg_ui3_notification_trial_expired);
            dialog.setConfirmButtonText(android.R.string.ok);
        }
    }
}
