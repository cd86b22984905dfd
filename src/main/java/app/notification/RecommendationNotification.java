/*
 * Posts a recommendation under fixed id 10, tagged with the message's request id, so a new
 * recommendation with the same request id replaces the shown one. A tap opens the message URL in a
 * viewer when there is one. Otherwise the tap opens a dialog activity that shows the title and
 * message. The title and the text are each set only when present.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ecg.dongle.message.NotificationMessage;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;

public class RecommendationNotification extends AppNotification {

    private final NotificationMessage recommendation;

    public RecommendationNotification(Context context, NotificationMessage recommendation) {
        super(context, 10, recommendation.getRequestId());
        this.recommendation = recommendation;
    }

    @Override
    public PendingIntent createContentIntent() {

        Intent intent;
        // A URL takes precedence, and the dialog content is built only when getUrl returns null.
        if(recommendation.getUrl() != null){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(recommendation.getUrl()));

        }else{
            DialogContent content = new RecommendationDialogHandler(recommendation);
            intent = DialogActivityWithContent.createIntent(context, content);
        }

        // The request code is derived from the message tag, so a new recommendation cancels only
        // the PendingIntent of an earlier one with the same tag.
        return getActivityPendingIntent(context, String.valueOf(recommendation.getRequestId()).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

    }

    @Override
    protected NotificationCompat.Builder buildNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Other");
        if(recommendation.getTitle() != null){
            builder.setContentTitle(recommendation.getTitle());
        }
        if(recommendation.getMessage() != null){
            builder.setContentText(recommendation.getMessage());
        }

        builder.setSmallIcon(R.drawable.ic_stat_research);
        // The value -1 enables every default alert: sound, vibration and lights.
        builder.setDefaults(-1);
        builder.setAutoCancel(true);
        // The category is a custom string rather than one of the Notification category constants.
        builder.setCategory("recommendation");

        builder.setColor(context.getResources().getColor(R.color.colorAccent));

        // The big text style shows the whole message when the notification is expanded, and it is
        // applied even when the message is null.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(recommendation.getMessage())).setContentIntent(createContentIntent());
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            Bitmap notificationLargeIconBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.vh_ic_ecg4all_launcher_round)).getBitmap();
            builder.setLargeIcon(notificationLargeIconBitmap);
        }

        return builder;
    }

    /**
     * Dialog content for recommendations without a URL: the title, the message and a single OK
     * button, with no confirm listener set.
     */
    private static class RecommendationDialogHandler implements DialogContent {

        private final NotificationMessage recommendation;

        public RecommendationDialogHandler(NotificationMessage recommendation) {
            this.recommendation = recommendation;
        }

        @Override
        public void showIn(DialogActivityWithContent dialog) {

            dialog.setTitle(recommendation.getTitle());

            dialog.setMessage(recommendation.getMessage());

            dialog.setConfirmButtonText(android.R.string.ok);

        }
    }
}
