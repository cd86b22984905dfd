/*
 * Drives the app through the server-message flow. Each test writes messages.json into the
 * directory the test server serves from, starts MainActivityEcgStick and polls the shadowed
 * NotificationManager until the message appears. It then opens the notification's saved content
 * intent in DialogActivityWithContent. Whether the app fetched again is read from the server's log
 * by counting request lines. setUp starts the server before FreshProcess.reset and before any
 * activity is built.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.network.FreshProcess;
import app.network.Poll;
import app.network.StandInServer;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;

/**
 * The server's information messages: fetched at the app's start (DeviceMessageLoader,
 * `information`) from the stand-in server's messages.json, each shown once as a notification whose
 * tap opens it in DialogActivityWithContent.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {
    private Context context;
    private Path server;
    /**
     * Robolectric's view of the notification manager, read after the app has posted from its own
     * work.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        FreshProcess.reset();
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messageFromTheServerIsShownOnceAndOpensInTheDialog() throws Exception {
        // Numeric id 7 is expected under the tag "msg7" with notification id 1007, the id plus
        // 1000.
        writeMessages("{\"messages\": [{\"id\": \"7\", \"title\": \"Service news\","
                + " \"body\": \"Reports are ready within an hour now.\", \"priority\": 1}]}");

        Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        // The fetch runs asynchronously, so the test polls instead of asserting straight after
        // setup.
        Poll.until("the message notification", () -> notifications.getNotification("msg7", 1007) != null);
        Notification n = notifications.getNotification("msg7", 1007);
        assertEquals("Service news", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reports are ready within an hour now.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Tapping it opens the message in the dialog activity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DialogActivityWithContent.class.getName(), tap.getComponent().getClassName());
        DialogActivityWithContent dialog = Robolectric.buildActivity(DialogActivityWithContent.class, tap).setup().get();
        assertEquals("Service news", dialog.getTitle().toString());
        assertEquals("Reports are ready within an hour now.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        Button confirm = dialog.findViewById(R.id.confirm);
        assertEquals(context.getString(R.string.btn_close), confirm.getText().toString());
        // Without a link the dialog shows only a close button.
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        confirm.performClick();
        assertTrue(dialog.isFinishing());
        // Closing a message that has no link starts no activity.
        assertEquals(null, shadowOf(dialog).getNextStartedActivity());

        // The next start fetches the messages again but shows this one no more.
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Taken before the second start, so the poll can tell the new fetch from the first one.
        int fetches = count("POST /information");
        Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        Poll.until("the second fetch", () -> count("POST /information") > fetches);
        // Gives the app time after the fetch to post a notification, so an empty list means none
        // was posted rather than none yet.
        Poll.settle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void messageWithLinkOffersToOpenIt() throws Exception {
        writeMessages("{\"messages\": [{\"id\": \"spring-offer\", \"title\": \"Offer\", \"body\": \"Half price in May.\","
                + " \"priority\": 2, \"link\": \"https://cloud.example/offer\"}]}");

        Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        // A non-numeric id gives the notification id from its hash.
        int id = Math.abs("spring-offer".hashCode()) + 1000;
        Poll.until("the message notification", () -> notifications.getNotification("msgspring-offer", id) != null);
        Notification n = notifications.getNotification("msgspring-offer", id);
        // A link adds exactly one action to the notification, and its intent carries the link as
        // data.
        assertEquals(1, n.actions.length);
        assertEquals(context.getString(R.string.str_dlg_ui3_global_notification_open_message), n.actions[0].title.toString());
        Intent open = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(Uri.parse("https://cloud.example/offer"), open.getData());

        DialogActivityWithContent dialog = Robolectric.buildActivity(DialogActivityWithContent.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        Button confirm = dialog.findViewById(R.id.confirm);
        assertEquals(context.getString(R.string.str_btn_go_browser), confirm.getText().toString());
        // With a link, the confirm button becomes the browser button and cancel stays visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel).getVisibility());
        confirm.performClick();
        // The confirm click must start an ACTION_VIEW intent for the link.
        Intent browser = shadowOf(dialog).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://cloud.example/offer"), browser.getData());
    }

    private void writeMessages(String json) throws Exception {
        // Files.write truncates an existing file, so the new JSON replaces whatever was there.
        Files.write(server.resolve("messages.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    private int count(String line) {
        try {
            String log = new String(Files.readAllBytes(server.resolve("server.log")), StandardCharsets.UTF_8);
            int n = 0;
            // Each match restarts the search one character later, so every occurrence counts; a
            // log with two fetches gives 2.
            for (int i = log.indexOf(line); i >= 0; i = log.indexOf(line, i + 1)) {
                n++;
            }
            return n;
        } catch (Exception e) {
            return 0;
        }
    }
}
