/*
 * Tells the user a recording is being processed, under fixed id 5 tagged with the request id.
 * Tapping it opens a dialog whose confirm button opens the request's info page in a viewer. The
 * static cancelNotification removes the notification by tag without needing an instance. With
 * showPromo on, the dialog message also carries the promo code.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.ui3.BuildFlags;
import ecg.dongle.message.ProcessingMessage;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;
import ru.ixrevia.transport.writeable.DocumentIntentLauncher;

public class ResearchProcessingNotification extends AppNotification {

    private final ProcessingMessage research;

    public ResearchProcessingNotification(Context context, ProcessingMessage research) {
        super(context, 5, research.getRequestId());
        this.research = research;
    }

    /**
     * The id 5 used here must stay equal to the id the constructor passes, or this cancel would
     * miss the notification.
     */
    public static void cancelNotification(Context context, String tag){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, 5);

    }

    @Override
    public PendingIntent createContentIntent() {

        DialogContent content = new ResearchProcessingDialogHandler(research);
        Intent intent = DialogActivityWithContent.createIntent(context, content);
        // NEW_TASK together with MULTIPLE_TASK starts the dialog in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The request code is the fixed id 5. With CANCEL_CURRENT, an earlier matching pending
        // intent under that code is cancelled and replaced.
        return getActivityPendingIntent(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    }

    @Override
    protected NotificationCompat.Builder buildNotification() {

        String contentText = context.getString(R.string.msg_ui3_cn_research_processing);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ResearchProcessing");
        // setOnlyAlertOnce makes a repost under the same tag and id update the notification
        // without sounding or vibrating again.
        builder
                .setContentTitle(context.getString(R.string.str_ui3_cn_research_processing_title))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_stat_research)
                .setDefaults(-1)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentIntent(createContentIntent())
                .setOnlyAlertOnce(true);
        builder.setPriority(Notification.PRIORITY_DEFAULT);

        // The large icon is set only below API 20.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            Bitmap notificationLargeIconBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.vh_ic_ecg4all_launcher_round)).getBitmap();
            builder.setLargeIcon(notificationLargeIconBitmap);

        }

        return builder;
    }

    private static class ResearchProcessingDialogHandler implements DialogContent {

        private final ProcessingMessage research;
        public ResearchProcessingDialogHandler(ProcessingMessage research) {
            this.research = research;
        }


        private void openUrl(DialogActivityWithContent dialog){

            // The request id value fills the %s, so a value of 42 gives the query id=42.
            String rawUrl = "https://records.example/service/requestInfo/?id=%s";
            String url = String.format(rawUrl, research.getRequestIdValue());

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DocumentIntentLauncher.instance.launchIntent(dialog, intent);

        }

        @Override
        public void showIn(DialogActivityWithContent dialog) {
            dialog.setTitle(R.string.str_ui3_cn_research_processing_title);

            // With showPromo on, the promo code is appended on a new line, after a leading space
            // and in quotes. Otherwise only the resource message is shown.
            if(BuildFlags.showPromo) {
                String msg = dialog.getString(R.string.msg_ui3_cn_research_processing);
                msg += "\n";

                msg += " promocode: \"" + research.getPromoCode() + "\"";
                dialog.setMessage(msg );

            }else{
                dialog.setMessageResId(R.string.msg_ui3_cn_research_processing);
            }


            // Confirm opens the info page. Cancel only closes the dialog, because no cancel
            // listener is set.
            dialog.setConfirmButtonText(android.R.string.ok);
            dialog.setCancelButtonText(android.R.string.cancel);
            dialog.setOnConfirmListener(this::openUrl);

        }
    }
}
