/*
 * Announces that an analyzed recording's results are ready, under fixed id 4 tagged with the
 * request id. Tapping it opens a dialog whose confirm button opens the request's info page in a
 * viewer. The rating code is added to that address when the message has one. With showPromo on,
 * the dialog message also carries the promo code.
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

import app.ui3.BuildFlags;
import ecg.dongle.message.ResearchAnalyzedMessage;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;
import ru.ixrevia.transport.writeable.DocumentIntentLauncher;

public class ResearchRequestNotification extends AppNotification {

    private final ResearchAnalyzedMessage researchInfo;

    public ResearchRequestNotification(Context context, ResearchAnalyzedMessage researchInfo) {
        super(context, 4, researchInfo.getRequestId());
        this.researchInfo = researchInfo;
    }

    @Override
    public PendingIntent createContentIntent() {

        DialogContent content = new ResearchRequestDialogHandler(researchInfo);
        Intent intent = DialogActivityWithContent.createIntent(context, content);
        // NEW_TASK together with MULTIPLE_TASK opens the dialog in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The request code is the fixed id 4. With CANCEL_CURRENT, the pending intent of an
        // earlier matching request notification is cancelled and replaced.
        return getActivityPendingIntent(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    }

    @Override
    protected NotificationCompat.Builder buildNotification() {

        String contentText = context.getString(R.string.msg_ui3_notification_research_request);

        // Posts on the Research channel, the same channel id that ResearchStubNotification uses.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Research");
        builder.setContentTitle(context.getString(R.string.ui3_str_notification_research_request_title));
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.ic_stat_research);
        builder.setDefaults(-1);
        builder.setAutoCancel(true);
        builder.setCategory(Notification.CATEGORY_STATUS);

        builder.setColor(context.getResources().getColor(R.color.colorAccent));

        builder.setContentIntent(createContentIntent());

        builder.setPriority(Notification.PRIORITY_DEFAULT);

        // The large icon is set only below API 20.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            Bitmap notificationLargeIconBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.vh_ic_ecg4all_launcher_round)).getBitmap();
            builder.setLargeIcon(notificationLargeIconBitmap);
        }

        return builder;
    }

    private static class ResearchRequestDialogHandler implements DialogContent {

        private final ResearchAnalyzedMessage researchInfo;
        public ResearchRequestDialogHandler(ResearchAnalyzedMessage researchInfo) {
            this.researchInfo = researchInfo;
        }

        /**
         * Builds the info page address. The request id always goes in the id parameter, and code
         * is added only when the rating code is non-null. For id 42 and rating code A1 the query
         * becomes id=42&code=A1, and with no rating code it is just id=42. String.format inserts
         * both values as they are.
         */
        private Uri buildUri(){

            Uri uri;

            String requestId = researchInfo.getRequestIdValue();
            String ratingCode = researchInfo.getRatingCode();

            if(ratingCode == null) {

                String rawUrl = "https://records.example/service/requestInfo/?id=%s";
                String url = String.format(rawUrl, requestId);

                uri = Uri.parse(url);

            }else {

                String rawUrl = "https://records.example/service/requestInfo/?id=%s&code=%s";
                String url = String.format(rawUrl, requestId, ratingCode);

                uri = Uri.parse(url);

            }

            return uri;

        }

        private void openUri(DialogActivityWithContent dialog){

            Uri uri = buildUri();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // setFlags replaces any existing flags with NEW_TASK, so the viewer starts in its own
            // task from the dialog.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DocumentIntentLauncher.instance.launchIntent(dialog, intent);

        }

        @Override
        public void showIn(DialogActivityWithContent dialog) {

            dialog.setTitle(R.string.ui3_str_notification_research_request_title);

            // With showPromo on, the promo code follows the dialog message on a new line.
            // Otherwise the message comes straight from its resource id.
            if(BuildFlags.showPromo) {
                String msg = dialog.getString(R.string.msg_ui3_dlg_notification_research_request);
                msg += "\n";

                msg += " promocode: \"" + researchInfo.getPromoCode() + "\"";
                dialog.setMessage(msg);
            }else{
                dialog.setMessageResId(R.string.msg_ui3_dlg_notification_research_request);
            }


            // The confirm button reuses the open message label and opens the built address. Cancel
            // only closes the dialog.
            dialog.setConfirmButtonText(R.string.str_dlg_ui3_global_notification_open_message);
            dialog.setCancelButtonText(android.R.string.cancel);
            dialog.setOnConfirmListener(this::openUri);

        }
    }
}
