/*
 * Notification type for a sent recording, posting on the Research channel with the research-sent
 * string as both the notification title and the dialog title. The constructor passes a null
 * context and id 0 to the base class, then ends with throw null. buildNotification also ends with
 * throw null after setting the title, and so does the dialog handler's showIn.
 */
package app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import ecg.dongle.message.BaseEcgMessage;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.dialog.DialogContent;

public class ResearchStubNotification extends AppNotification {

    public ResearchStubNotification(Context context, BaseEcgMessage research) {
        super(null, 0, null);


        throw null;


    }

    @Override
    public PendingIntent createContentIntent() {

        // The dialog handler is given null and stores nothing from its argument.
        DialogContent content = new ResearchDialogHandler(null);
        Intent intent = DialogActivityWithContent.createIntent(context, content);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return getActivityPendingIntent(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    }

    @Override
    protected NotificationCompat.Builder buildNotification() {

        // The research-sent string serves as the notification title here and as the dialog title
        // in showIn.
        String contentText = context.getString(R.string.str_dlg_ui3_notification_research_sent_title);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Research");
        builder.setContentTitle(contentText);
        throw null;
    }

    private static class ResearchDialogHandler implements DialogContent {

        public ResearchDialogHandler(BaseEcgMessage research) {

        }

        @Override
        public void showIn(DialogActivityWithContent dialog) {
            dialog.setTitle(R.string.str_dlg_ui3_notification_research_sent_title);

            throw null;
        }
    }
}
