package ecg.dongle.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.j256.ormlite.dao.BaseDaoImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;

import app.network.FreshProcess;
import app.network.Poll;
import app.network.SavedRecording;
import app.network.StandInServer;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.DialogActivityWithContent;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.services.google.FCMListenerService;
import ru.ixrevia.transport.services.ServiceLocator;
import ru.ixrevia.transport.services.TokenStatus;
import ru.ixrevia.transport.services.TokenStore;

/**
 * Push messages and push tokens. Each message is handed to the app as Play services hands it
 * (the RECEIVE broadcast to firebase-messaging's receiver, with the message's data as extras),
 * which starts the app's messaging service (FCMListenerService); EcgMessageDispatcher shows it.
 * New tokens reach the service as firebase-messaging sends them and go to the stand-in server
 * through ResearchUploader.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * Sender id placed both in the "from" extra and inside every message id.
     */
    private static final String SENDER = "880012345";
    /**
     * Static, so message ids stay distinct across all tests of one run, not only within one test.
     */
    private static int messageIds;

    private Application app;
    private NotificationManager manager;
    /**
     * The shadow keeps posted notifications keyed by tag and id, which the tests look up.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        FcmBroadcastProcessor.reset();
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    @Test
    public void processingMessageShowsItsNotificationThatOpensTheResearch() throws Exception {
        // Data is given as key, value pairs. A Processing message is posted with the request id as
        // tag and id 5.
        push("type", "Processing", "requestId", "R-42", "timestamp", "1700000000000", "promocode", "1111-2222-3333-4444");

        Notification n = notifications.getNotification("R-42", 5);
        assertNotNull(n);
        assertEquals("ResearchProcessing", n.getChannelId());
        // The channel must exist, since Android 8 and later posts nothing to a channel that does
        // not.
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        assertEquals(app.getString(R.string.str_ui3_cn_research_processing_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.msg_ui3_cn_research_processing), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The promo code the server sends is kept for the next send.
        assertEquals("1111-2222-3333-4444", PatientProfile.load(app).promoCode);

        DialogActivityWithContent dialog = tap(n);
        assertEquals(app.getString(R.string.str_ui3_cn_research_processing_title), dialog.getTitle().toString());
        assertEquals(app.getString(R.string.msg_ui3_cn_research_processing), message(dialog));
        // Processing dialogs keep a cancel button, unlike the rejection and plain-message dialogs.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel).getVisibility());
        // Confirming opens the request's info page, with the request id as its id parameter.
        Intent page = confirm(dialog);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://records.example/service/requestInfo/?id=R-42"), page.getData());
    }

    @Test
    public void researchDoneReplacesTheProcessingNotificationAndOpensTheResult() throws Exception {
        push("type", "Processing", "requestId", "R-43", "timestamp", "1700000000000", "promocode", "5555-6666-7777-8888");
        assertNotNull(notifications.getNotification("R-43", 5));

        // A result for the same request uses id 4 under the same tag, and the id 5 processing
        // notice is cancelled.
        push("type", "ResearchDone", "requestId", "R-43", "timestamp", "1700000100000", "promocode", "", "ratingCode", "7f3a");
        assertNull(notifications.getNotification("R-43", 5));
        Notification n = notifications.getNotification("R-43", 4);
        assertNotNull(n);
        assertEquals("Research", n.getChannelId());
        assertEquals(app.getString(R.string.ui3_str_notification_research_request_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.msg_ui3_notification_research_request), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An empty promo code leaves the stored one.
        assertEquals("5555-6666-7777-8888", PatientProfile.load(app).promoCode);

        DialogActivityWithContent dialog = tap(n);
        assertEquals(app.getString(R.string.ui3_str_notification_research_request_title), dialog.getTitle().toString());
        assertEquals(app.getString(R.string.msg_ui3_dlg_notification_research_request), message(dialog));
        assertEquals(app.getString(R.string.str_dlg_ui3_global_notification_open_message),
                ((Button) dialog.findViewById(R.id.confirm)).getText().toString());
        // The rating code is appended as the code parameter.
        assertEquals(Uri.parse("https://records.example/service/requestInfo/?id=R-43&code=7f3a"), confirm(dialog).getData());

        // Without a rating code the result page is the request's own; cancelling opens nothing.
        push("type", "ResearchDone", "requestId", "R-44", "timestamp", "1700000200000", "promocode", "");
        // A fresh dialog is tapped and confirmed; with no rating code the URL carries only the id.
        assertEquals(Uri.parse("https://records.example/service/requestInfo/?id=R-44"),
                confirm(tap(notifications.getNotification("R-44", 4))).getData());
        // Tapping again opens a second dialog, this time to test cancel.
        dialog = tap(notifications.getNotification("R-44", 4));
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(dialog.isFinishing());
        // Cancel only finishes the dialog; no page is started.
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }

    @Test
    public void rejectedResearchShowsTheReason() throws Exception {
        push("type", "Processing", "requestId", "R-45", "timestamp", "1700000000000", "promocode", "");
        // A rejection has no type: it is told by its four fields.
        push("requestId", "R-45", "timestamp", "1700000300000", "promocode", "", "reason", "Too much noise in lead II");

        // A rejection cancels the processing notice (id 5) and posts its own under id 6.
        assertNull(notifications.getNotification("R-45", 5));
        Notification n = notifications.getNotification("R-45", 6);
        assertNotNull(n);
        assertEquals("Research", n.getChannelId());
        // The reason is formatted into the rejection text.
        String text = app.getString(R.string.msg_ui3_notification_research_rejected_reason, "Too much noise in lead II");
        assertEquals(app.getString(R.string.ui3_str_notification_research_rejected_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        DialogActivityWithContent dialog = tap(n);
        assertEquals(app.getString(R.string.ui3_str_notification_research_rejected_title), dialog.getTitle().toString());
        assertEquals(text, message(dialog));
        // Only confirm is shown, and confirming just closes the dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());

        // Without a reason (and with an empty time) the text is the plain one.
        push("requestId", "R-46", "timestamp", "", "promocode", "", "reason", "");
        // An empty reason gives the plain text, and the empty timestamp still lets the message
        // through.
        assertEquals(app.getString(R.string.msg_ui3_notification_research_rejected),
                notifications.getNotification("R-46", 6).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void trialExpiredOpensItsLinkOrTellsItInTheDialog() throws Exception {
        // Trial-expiry notices use id 7 on the "Other" channel.
        push("type", "SubscribeTrialExpire", "requestId", "R-47", "url", "https://cloud.example/subscribe");
        Notification n = notifications.getNotification("R-47", 7);
        assertNotNull(n);
        assertEquals("Other", n.getChannelId());
        assertEquals(app.getString(R.string.ui3_str_notification_trial_expired_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.msg_ui3_notification_trial_expired), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With a url, the notification opens the link directly instead of a dialog.
        Intent opened = tapped(n);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://cloud.example/subscribe"), opened.getData());

        push("type", "SubscribeTrialExpire", "requestId", "R-48");
        // Without a url, the tap opens the dialog instead.
        DialogActivityWithContent dialog = tap(notifications.getNotification("R-48", 7));
        assertEquals(app.getString(R.string.ui3_str_notification_trial_expired_title), dialog.getTitle().toString());
        assertEquals(app.getString(R.string.msg_ui3_notification_trial_expired), message(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void messageShowsItsTextAndOpensItsLinkOrTheDialog() throws Exception {
        // The server sends the text escaped.
        push("type", "Message", "title", "Clinic news", "message", "Reports within an hour.\\nAlso at night.",
                "url", "https://cloud.example/news");
        // A message with a link is tagged with its url and uses id 10.
        Notification n = notifications.getNotification("https://cloud.example/news", 10);
        assertNotNull(n);
        assertEquals("Other", n.getChannelId());
        assertEquals("Clinic news", n.extras.getString(Notification.EXTRA_TITLE));
        // The escaped "\\n" from the data becomes a real line break.
        assertEquals("Reports within an hour.\nAlso at night.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = tapped(n);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://cloud.example/news"), opened.getData());

        // Without a link the title tags it, and a tap shows the text.
        push("type", "Message", "title", "Service window", "message", "Uploads pause tonight.");
        // Tagged by its title here.
        DialogActivityWithContent dialog = tap(notifications.getNotification("Service window", 10));
        assertEquals("Service window", dialog.getTitle().toString());
        assertEquals("Uploads pause tonight.", message(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        dialog.findViewById(R.id.confirm).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }

    @Test
    public void autoCheckUnknownAndMalformedMessagesShowNothing() throws Exception {
        // None of these five messages may post anything: AutoCheckDone, an unknown type, the two
        // malformed ones and one with no data.
        push("type", "AutoCheckDone", "requestId", "R-49");
        push("type", "Survey", "requestId", "R-50");
        // A processing message without its time, a result with a time that is no number.
        push("type", "Processing", "requestId", "R-51", "promocode", "9999-0000-1111-2222");
        push("type", "ResearchDone", "requestId", "R-52", "timestamp", "yesterday", "promocode", "8888-0000-1111-2222");
        // A message with no data extras at all.
        push();

        assertEquals(0, notifications.size());
        // The promo codes of the malformed messages were not stored either.
        assertNull(PatientProfile.load(app).promoCode);
        // The service went on to the next message after each.
        push("type", "Processing", "requestId", "R-53", "timestamp", "1700000000000", "promocode", "");
        // A valid message afterwards still posts, so each bad message was handled without stopping
        // the service.
        assertNotNull(notifications.getNotification("R-53", 5));
    }

    @Test
    public void newTokenIsRegisteredAndAChangedOneUpdated() throws Exception {
        // start returns the server's directory, which the token checks read.
        Path server = StandInServer.start();
        // Clears earlier cloud research so the token is not bound to a client.
        noCloudResearch();
        boundService();

        newToken("tok-1");
        // The status becomes SentToServer only after the server accepted the token.
        Poll.until("the registered token", () -> status() == TokenStatus.SentToServer);
        JSONObject tokens = tokens(server);
        JSONObject entry = tokens.getJSONObject("tok-1");
        assertEquals("tok-1", entry.getString("push_token"));
        assertEquals("android", entry.getString("platform"));
        assertEquals("google", entry.getString("store_services"));
        // The language comes from the test locale and is sent upper-case.
        assertEquals("EN", entry.getString("language"));
        assertEquals("tok-1", ServiceLocator.instance.getTokenManager().getActiveToken());

        newToken("tok-2");
        Poll.until("the updated token", () -> status() == TokenStatus.SentToServer && tokens(server).has("tok-2"));
        tokens = tokens(server);
        // A changed token replaces the old one on the server rather than adding a second entry.
        assertFalse(tokens.has("tok-1"));
        assertEquals("google", tokens.getJSONObject("tok-2").getString("store_services"));
        // Once the update succeeds, no old token is kept.
        assertNull(new TokenStore(app).getOldToken());

        // The same token again sends nothing.
        int sent = count(server, "POST /push_token");
        newToken("tok-2");
        Poll.settle();
        // Waits for background requests to finish, so a late POST would still be counted before
        // the check.
        awaitRequests();
        assertEquals(sent, count(server, "POST /push_token"));
        assertEquals(TokenStatus.SentToServer, status());
    }

    @Test
    public void tokenOfAPhoneWithACloudResearchIsBoundToItsClient() throws Exception {
        Path server = StandInServer.start();
        noCloudResearch();
        boundService();
        // A research sent before: the server has its request, the app its record and client id.
        Files.createDirectories(server.resolve("requests").resolve("R-60"));
        // The cloud record gives the app a request id and client id to bind the token to.
        DaoProvider.getInstance().getCardioCloudResearchDao().saveOrUpdate(new CardioCloudResearch(new JSONObject(
                "{\"requestId\": \"R-60\", \"clientid\": \"client-9\","
                        + " \"cost\": {\"currency\": \"RUB\", \"in_app_purchase\": null, \"amount\": 150}}")));
        // The client id is also stored in the default preferences under this key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ecg_pr_clientId", "client-9").commit();

        newToken("tok-3");
        Poll.until("the bound token", () -> status() == TokenStatus.SentToServer);
        JSONObject entry = tokens(server).getJSONObject("tok-3");
        assertEquals("client-9", entry.getString("clientid"));
        assertEquals("R-60", entry.getString("requestId"));

        // A request the server no longer knows: the binding is refused and the token is updated
        // on its own.
        Files.delete(server.resolve("requests").resolve("R-60"));
        newToken("tok-4");
        Poll.until("the updated token", () -> status() == TokenStatus.SentToServer && tokens(server).has("tok-4"));
        assertFalse(tokens(server).has("tok-3"));
        // The token updated on its own still carries the client id.
        assertEquals("client-9", tokens(server).getJSONObject("tok-4").getString("clientid"));
    }

    @Test
    public void tokenNotSentWhileTheServerIsDownIsSentWhenResultsAreOpened() throws Exception {
        Path server = StandInServer.start();
        noCloudResearch();
        boundService();
        // With the server stopped, sending the token fails.
        StandInServer.stop();
        try {
            newToken("tok-5");
            Poll.until("the stored token", () -> status() == TokenStatus.NotSentToServer);
            // Even after all background requests have finished, the status stays NotSentToServer.
            awaitRequests();
            Poll.settle();
            assertEquals(TokenStatus.NotSentToServer, status());
        } finally {
            // Restarted in finally, so the rest of the test and later tests have a server even if
            // a wait fails.
            StandInServer.start();
        }
        // The failed send left nothing on the server.
        assertFalse(tokens(server).has("tok-5"));

        // The results page checks the token again and sends it.
        Research research = SavedRecording.create(app, 60_000);
        // Opening the results page of a new research checks the stored token again.
        Robolectric.buildActivity(MainActivityEcgStick.class, Page.forResearch(research, null).toIntent(app)).setup();
        Poll.until("the token sent from the results page", () -> status() == TokenStatus.SentToServer);
        assertEquals("tok-5", tokens(server).getJSONObject("tok-5").getString("push_token"));
    }

    /**
     * Play services hands the app a push message: the RECEIVE broadcast with the message's data
     * as extras (high priority, so firebase-messaging's receiver starts the messaging service);
     * Android then starts the service with the intent it was given. Returns once the service has
     * handled the message.
     */
    private void push(String... data) throws Exception {
        // The broadcast is limited to the app's own package.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        push.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        push.putExtra("from", SENDER);
        // The message id has the form "0:<counter>%<sender>" and is unique per call.
        push.putExtra("google.message_id", "0:" + (++messageIds) + "%" + SENDER);
        // An odd number of data arguments throws ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        app.sendBroadcast(push);

        // A one-element array lets the lambda keep the matched intent.
        Intent[] start = new Intent[1];
        // Drains the started services until one in the app's own package appears; starts meant for
        // other packages are skipped.
        Poll.until("the service start", () -> {
            Intent next = shadowOf(app).getNextStartedService();
            // Play services itself (absent here) is asked to acknowledge the message.
            if (next != null && app.getPackageName().equals(next.getPackage())) {
                start[0] = next;
            }
            return start[0] != null;
        });
        // The started service must be the app's messaging service.
        assertEquals(new ComponentName(app, FCMListenerService.class), start[0].getComponent());
        // Start id 1 is given, so the service's stopSelf with that id marks the message as
        // handled.
        ServiceController<FCMListenerService> service = Robolectric.buildService(FCMListenerService.class, start[0])
                .create().startCommand(0, 1);
        Poll.until("the message handled", () -> shadowOf(service.get()).getStopSelfResultId() == 1);
        // Destroyed, so the next push builds a fresh service.
        service.destroy();
    }

    /** Android binds the messaging service for firebase-messaging, which hands it new tokens. */
    private FCMListenerService boundService() {
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();
        // Registers this instance's binder, so binding with the MESSAGING_EVENT action reaches it.
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, FCMListenerService.class), service.onBind(bind));
        return service;
    }

    /** firebase-messaging got a new token from Play services and hands it to the service. */
    private void newToken(String token) {
        // The NEW_TOKEN intent with its token extra goes through FcmBroadcastProcessor to the
        // bound service.
        new FcmBroadcastProcessor(app).process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    /** A phone that has sent no research (the process's database keeps those of earlier tests). */
    private static void noCloudResearch() throws Exception {
        ((BaseDaoImpl<?, ?>) DaoProvider.getInstance().getCardioCloudResearchDao()).deleteBuilder().delete();
    }

    /**
     * A new TokenStore is made on each call, so every poll reads the stored status afresh.
     */
    private TokenStatus status() {
        return new TokenStore(app).getStatus();
    }

    /**
     * A missing file or missing "tokens" key gives an empty object, so has() checks return false
     * instead of failing.
     */
    private static JSONObject tokens(Path server) {
        try {
            Path file = server.resolve("push_tokens.json");
            String json = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "{}";
            JSONObject tokens = new JSONObject(json).optJSONObject("tokens");
            return tokens == null ? new JSONObject() : tokens;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts every occurrence in the server log; e.g. a log with two POST /push_token lines gives
     * 2.
     */
    private static int count(Path server, String line) throws Exception {
        String log = new String(Files.readAllBytes(server.resolve("server.log")), StandardCharsets.UTF_8);
        int n = 0;
        // The next search starts one character past the last match.
        for (int i = log.indexOf(line); i >= 0; i = log.indexOf(line, i + 1)) {
            n++;
        }
        return n;
    }

    private static void awaitRequests() throws Exception {
        // On Android, AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which makes this
        // cast hold.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool is idle when no task runs and none is queued.
        Poll.until("the requests", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** The user taps the notification: its intent opens the dialog activity. */
    private DialogActivityWithContent tap(Notification n) throws Exception {
        Intent started = tapped(n);
        // The notification must open the dialog activity before it is built with that intent.
        assertEquals(DialogActivityWithContent.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DialogActivityWithContent.class, started).setup().get();
    }

    private Intent tapped(Notification n) throws Exception {
        // Sending the content intent starts its activity, which the shadow records instead of
        // running it.
        n.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static Intent confirm(DialogActivityWithContent dialog) {
        dialog.findViewById(R.id.confirm).performClick();
        // Confirm always closes the dialog, whatever else it starts.
        assertTrue(dialog.isFinishing());
        // The page the dialog opened; a null here means confirm opened nothing.
        Intent started = shadowOf(dialog).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static String message(DialogActivityWithContent dialog) {
        // The dialog's body text, compared as a plain string.
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }
}
