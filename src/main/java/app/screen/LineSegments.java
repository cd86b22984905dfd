/*
 * Shows a notification that a research was rejected, with the server's reason when one is given.
 * messageOf picks the plain text or the text with the reason. The same helper fills both the
 * notification body and the dialog opened on tap, so the two always match. The dialog handler
 * keeps the message itself, and the pending intent is rebuilt with CANCEL_CURRENT each time the
 * notification is built.
 */
package app.screen;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.notification.AppNotification;
import ecg.dongle.message.ResearchRejectedMessage;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;

/**
 * Notification that the server rejected a sent research, with the reason it gives; tapping it
 * shows the reason in the dialog activity.
 */
public class LineSegments extends AppNotification {

    private final ResearchRejectedMessage rejection;

    public LineSegments(Context context, ResearchRejectedMessage rejection) {
        // Fixed id 6 with the request id as tag, so a repeated rejection of one research replaces
        // the earlier notification.
        super(context, 6, rejection.getRequestId());
        this.rejection = rejection;
    }

    private static String messageOf(Context context, ResearchRejectedMessage rejection) {
        String reason = rejection.getReason();
        // A null or empty reason uses the text without a reason, so no blank placeholder appears.
        if (reason == null || reason.length() == 0) {
            return context.getString(R.string.msg_ui3_notification_research_rejected);
        }
        // The reason is passed as a format argument to the resource string.
        return context.getString(R.string.msg_ui3_notification_research_rejected_reason, reason);
    }

    @Override
    public PendingIntent createContentIntent() {
        DialogContent content = new ResearchRejectedDialogHandler(rejection);
        Intent intent = DialogActivityWithContent.createIntent(context, content);
        // MULTIPLE_TASK together with NEW_TASK starts a new task on every tap, even when a dialog
        // is already open.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return getActivityPendingIntent(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected NotificationCompat.Builder buildNotification() {
        String contentText = messageOf(context, rejection);

        // Posted on the channel with id Research, unlike the trial notification, which uses Other.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Research");
        builder.setContentTitle(context.getString(R.string.ui3_str_notification_research_rejected_title));
        builder.setContentText(contentText);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        builder.setSmallIcon(R.drawable.ic_stat_research);
        builder.setDefaults(-1);
        builder.setAutoCancel(true);
        builder.setCategory(Notification.CATEGORY_STATUS);
        builder.setColor(context.getResources().getColor(R.color.colorAccent));
        builder.setContentIntent(createContentIntent());
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        return builder;
    }

    private static class ResearchRejectedDialogHandler implements DialogContent {

        private final ResearchRejectedMessage rejection;

        public ResearchRejectedDialogHandler(ResearchRejectedMessage rejection) {
            this.rejection = rejection;
        }

        @Override
        public void showIn(DialogActivityWithContent dialog) {
            dialog.setTitle(R.string.ui3_str_notification_research_rejected_title);
            // The dialog activity serves as the Context, so the text is resolved when the dialog
            // is shown.
            dialog.setMessage(messageOf(dialog, rejection));
            dialog.setConfirmButtonText(android.R.string.ok);
        }
    }
}
