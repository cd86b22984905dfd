/*
 * Posts a message from a NotificationMessage model: its title and body become the notification
 * text, and a tap opens a dialog activity that shows the same message. When the model has a link,
 * an extra action button sends that link to a broadcast receiver. The dialog content is a nested
 * handler built from the same model, and its confirm button opens the link in a viewer. The
 * notification id and both request codes are derived from the model's integer id, so different
 * messages get their own notifications and pending intents.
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

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.UriLauncherBroadcasrReceiver;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;
import ru.ixrevia.ecgdongle.model.NotificationMessage;
import ru.ixrevia.transport.writeable.DocumentIntentLauncher;

public class GlobalNotification extends AppNotification {

    /**
     * The caller's own context is used for the builder and the intents, while the base class keeps
     * the application context.
     */
    private final Context callerContext;
    private final NotificationMessage model;

    public GlobalNotification(Context context, NotificationMessage model) {
        // The id is offset by 1000 from the model id. For a model id of 7, the notification id is
        // 1007 and the link action's request code below is 507, so for the same message the two
        // never coincide.
        super(context, model.toIntId() + 1000, model.getTag());
        this.callerContext = context;
        this.model = model;
    }

    @Override
    public PendingIntent createContentIntent() {

        DialogContent content = new GlobalDialogHandler(model);
        Intent intent = DialogActivityWithContent.createIntent(callerContext, content);
        // NEW_TASK together with MULTIPLE_TASK starts the dialog in a new task rather than placing
        // it in an existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // CANCEL_CURRENT cancels an earlier matching pending intent with this request code and
        // replaces it, so a tap shows the newest message posted under this id.
        return getActivityPendingIntent(callerContext, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    }

    @Override
    protected NotificationCompat.Builder buildNotification() {

        String contentText = model.body;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(callerContext, "Global");
        builder.setContentTitle(model.title);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.ic_stat_research);
        // The value -1 turns on all default sound, vibration and light settings.
        builder.setDefaults(-1);
        builder.setAutoCancel(true);
        builder.setCategory(Notification.CATEGORY_STATUS);

        builder.setColor(callerContext.getResources().getColor(R.color.colorAccent));

        builder.setContentIntent(createContentIntent());

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(contentText);
        builder.setStyle(style);

        // Without a link there is no action button, and only the tap on the notification itself
        // remains.
        if(model.link != null){
            Intent msgIntent = new Intent(callerContext, UriLauncherBroadcasrReceiver.class);
            msgIntent.setData(Uri.parse(model.link));
            // The tag and id sent with the broadcast are the same values that show uses to post
            // this notification.
            msgIntent.putExtra("UriLauncherBroadcasrReceiver.tag", model.getTag());
            msgIntent.putExtra("UriLauncherBroadcasrReceiver.notificationId", notificationId);

            PendingIntent msgPendingIntent;

            int requestCode = model.toIntId() + 500;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                msgPendingIntent = PendingIntent.getBroadcast(callerContext, requestCode, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                msgPendingIntent = PendingIntent.getBroadcast(callerContext, requestCode, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            builder.addAction(0, callerContext.getString(R.string.str_dlg_ui3_global_notification_open_message), msgPendingIntent);
        }

        builder.setPriority(Notification.PRIORITY_DEFAULT);

        // The large icon is set only below API 20, KitKat Watch.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
            Bitmap notificationLargeIconBitmap = ((BitmapDrawable) callerContext.getResources().getDrawable(R.drawable.vh_ic_ecg4all_launcher_round)).getBitmap();
            builder.setLargeIcon(notificationLargeIconBitmap);

        }

        return builder;
    }

    /**
     * Dialog content for a tapped message. It is built from the same model, so the dialog always
     * shows the text that was in the notification.
     */
    private static class GlobalDialogHandler implements DialogContent {

        private final NotificationMessage model;
        public GlobalDialogHandler(NotificationMessage model) {
            this.model = model;
        }


        private void openUrl(DialogActivityWithContent dialog){
            if(model.link!= null) {
                Uri uri = Uri.parse(model.link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DocumentIntentLauncher.instance.launchIntent(dialog, intent);
            }
        }

        @Override
        public void showIn(DialogActivityWithContent dialog) {
            dialog.setTitle(model.title);

            dialog.setMessage(model.body);

            // This OK label is always overwritten by one of the two branches below.
            dialog.setConfirmButtonText(android.R.string.ok);

            // Without a link there is one close button. With a link, confirm reads as go to
            // browser and a separate close button appears.
            if(model.link == null){
                dialog.setConfirmButtonText(R.string.btn_close);

            }else {
                dialog.setConfirmButtonText(R.string.str_btn_go_browser);
                dialog.setCancelButtonText(R.string.btn_close);
            }

            // The confirm listener is set in both cases, and openUrl does nothing when the link is
            // null.
            dialog.setOnConfirmListener(this::openUrl);

        }
    }
}
