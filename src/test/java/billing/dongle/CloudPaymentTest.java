package billing.dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.network.FreshProcess;
import app.network.Poll;
import app.network.SavedRecording;
import app.network.StandInServer;
import app.research.cards.ResearchResultsViewModel;
import app.util.TriState;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.iap.ResendIAPBroadcastReceiver;
import ru.ixrevia.ecgdongle.model.FullVersionHelper;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.transport.services.ServiceLocator;
import standin.billing.PlayBillingStandIn;

/**
 * Paying for the cloud analysis of a sent recording: the pay card starts the purchase through
 * BillingManager, the billing stand-in answers unpaid until the test completes the purchase, the
 * purchase goes to the stand-in server as payment_notify, and a notice that failed is resent by
 * the alarm receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPaymentTest {
    private Context context;
    private Path server;
    private MainActivityEcgStick activity;
    /**
     * The unpaid cloud record made in setUp; its request id keys both the status lookups and the
     * payment entries.
     */
    private CardioCloudResearch record;
    private PlayBillingStandIn billing;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        FreshProcess.reset();
        context = RuntimeEnvironment.getApplication();
        billing = (PlayBillingStandIn) ServiceLocator.instance.getAuthFlow();
        Research research = SavedRecording.create(context, 60_000);
        // The activity opens straight on the results page of the saved research through the page's
        // own intent.
        activity = Robolectric.buildActivity(MainActivityEcgStick.class,
                Page.forResearch(research, null).toIntent(context)).setup().get();
        Poll.settle();
        // The recording is sent to the cloud first; its cloud record asks for payment.
        activity.findViewById(R.id.research_results_menu_cardio_cloud).performClick();
        Poll.settle();
        // The patient form the cloud send asks for, filled before the terms box is ticked and the
        // form is saved.
        fill(R.id.ageLayout, "45");
        fill(R.id.weightLayout, "80");
        fill(R.id.heightLayout, "180");
        fill(R.id.emailLayout, "patient@example.org");
        ((CheckBox) activity.findViewById(R.id.cardio_cloud_accept_card)).setChecked(true);
        activity.findViewById(R.id.greenSaveButton).performClick();
        // The record is written asynchronously after the send, so this waits for both the stored
        // record and the card's pay button.
        Poll.until("the cloud record", () -> DaoProvider.getInstance().getCardioCloudResearchDao().findByResearch(research) != null
                && activity.findViewById(R.id.flow_buttons) != null);
        record = DaoProvider.getInstance().getCardioCloudResearchDao().findByResearch(research);
        // Every test starts from this unpaid state.
        assertEquals(CardioCloudResearch.PaymentStatus.NotPayed, record.getStatus());
    }

    @Test
    public void unpaidStaysUnpaidUntilThePurchaseAndThePurchaseIsReported() throws Exception {
        // The pay button of the cloud-research card (bindResearch keeps it hidden in this build).
        activity.findViewById(R.id.flow_buttons).performClick();
        Poll.settle();
        assertEquals(TriState.No, BillingManager.getInstance(context).querySkuDetails(record.getIapSku()));
        assertEquals(CardioCloudResearch.PaymentStatus.NotPayed, status());
        // Nothing has been reported to the server yet.
        assertTrue(paymentsFor(record.getRequestId()).isEmpty());

        // the phone's collector runs meanwhile: what the page listens with must stay reachable
        System.gc();
        // The order id and token given here are the ones the server must receive in the payment
        // notice.
        billing.completePurchase("GPA.3301-0001", "purchase-token-1");

        // The status reaches CloudConfirmedPayedGPlay only after the server has accepted the
        // notice.
        Poll.until("the confirmed payment", () -> status() == CardioCloudResearch.PaymentStatus.CloudConfirmedPayedGPlay);
        // the results page hears of it: its cloud record, which the cards show, is paid
        Poll.settle();
        // The activity-scoped view model is the one the cards observe, so its value is what the
        // page shows.
        CardioCloudResearch shown = (CardioCloudResearch) new ViewModelProvider(activity)
                .get(ResearchResultsViewModel.class).getCloudResearch().getValue();
        assertEquals(CardioCloudResearch.PaymentStatus.CloudConfirmedPayedGPlay, shown.getStatus());
        List<JSONObject> payments = paymentsFor(record.getRequestId());
        // Exactly one notice, so the purchase was reported once and not repeated.
        assertEquals(1, payments.size());
        JSONObject payment = payments.get(0);
        assertEquals("paid", payment.getString("result"));
        assertEquals(record.getIapSku(), payment.getString("product"));
        assertEquals("GPA.3301-0001", payment.getString("order_id"));
        assertEquals("purchase-token-1", payment.getString("purchase_token"));
        assertEquals(record.getClientId(), payment.getString("clientid"));
        // Answered for, the purchase is consumed: nothing is owned any more.
        assertEquals(TriState.No, BillingManager.getInstance(context).querySkuDetails(record.getIapSku()));
    }

    /** The underlined "Pay N RUB" link of the cloud card opens the payment page (the server gave no paymentUrl). */
    @Test
    public void payLinkOpensThePaymentPage() {
        TextView details = activity.findViewById(R.id.pay_research_four);
        // The text may hold more than one link; the pay link is taken as the last span.
        URLSpan[] links = ((Spanned) details.getText()).getSpans(0, details.getText().length(), URLSpan.class);
        links[links.length - 1].onClick(details);
        // Robolectric records the started activity instead of opening a browser.
        Intent browser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(record.getPaymentUri(), browser.getData());
    }

    @Test
    public void failedNoticeIsResentByTheAlarmReceiver() throws Exception {
        activity.findViewById(R.id.flow_buttons).performClick();
        Poll.settle();
        // The shadow lists the scheduled alarms without firing them.
        ShadowAlarmManager alarms = org.robolectric.Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // With the server down, the payment notice fails.
        StandInServer.stop();
        try {
            billing.completePurchase("GPA.3301-0002", "purchase-token-2");
            // Paid in the store and marked so at once; the notice failed, so a resend is set.
            Poll.until("the resend alarm", () -> alarms.peekNextScheduledAlarm() != null);
        } finally {
            // Restarted in finally, so the rest of the test and later tests have a server even
            // when the wait times out.
            StandInServer.start();
        }
        // PayedGplay means paid in the store but not yet confirmed by the server.
        assertEquals(CardioCloudResearch.PaymentStatus.PayedGplay, status());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Example: an alarm set 60 000 ms ahead and checked 2 000 ms later gives 58 000, inside
        // the accepted range of above 50 000 and up to 60 000.
        long delay = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("about a minute: " + delay, delay > 50_000 && delay <= 60_000);
        // The alarm's PendingIntent must target the resend receiver.
        assertEquals(ResendIAPBroadcastReceiver.class.getName(),
                org.robolectric.Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Nothing reached the server while it was down.
        assertTrue(paymentsFor(record.getRequestId()).isEmpty());

        // The alarm goes off.
        alarm.operation.send();
        Poll.until("the confirmed payment", () -> status() == CardioCloudResearch.PaymentStatus.CloudConfirmedPayedGPlay);
        // The resend carries the token of the same purchase.
        assertEquals("purchase-token-2", paymentsFor(record.getRequestId()).get(0).getString("purchase_token"));
    }

    @Test
    public void purchaseTheServerRefusesIsNotConfirmed() throws Exception {
        // A purchase token the server has already counted for another request.
        activity.findViewById(R.id.flow_buttons).performClick();
        Poll.settle();
        // Seeds the same token under request "0", so for the server that token is already counted
        // for another request.
        JSONObject earlier = new JSONObject().put("payments", new JSONArray().put(new JSONObject()
                .put("requestId", "0").put("purchase_token", "purchase-token-3").put("result", "paid")));
        // Overwrites any payments.json the server had.
        Files.write(server.resolve("payments.json"), earlier.toString().getBytes(StandardCharsets.UTF_8));

        billing.completePurchase("GPA.3301-0003", "purchase-token-3");

        // Waits for the server's own entry for this request, which it writes even when refusing.
        Poll.until("the refused payment", () -> !paymentsFor(record.getRequestId()).isEmpty());
        assertEquals("unpaid", paymentsFor(record.getRequestId()).get(0).getString("result"));
        Poll.settle();
        // Only the confirmed state is ruled out; the test does not pin which unconfirmed state
        // remains.
        assertNotEquals(CardioCloudResearch.PaymentStatus.CloudConfirmedPayedGPlay, status());
    }

    @Test
    public void otherProductsAreNotReportedAsResearchPayments() throws Exception {
        // Precondition: the full version must not already be owned.
        assertTrue(!FullVersionHelper.isFullVersionBought(context));
        FullVersionHelper.buyFullVersion(activity);
        // Completes the full-version purchase, which must not be reported as a research payment.
        PlayBillingStandIn.Purchase full = billing.completePurchase("GPA.3301-0004", "purchase-token-4");
        try {
            Poll.settle();
            assertTrue(FullVersionHelper.isFullVersionBought(context));
            assertTrue(paymentsFor(record.getRequestId()).isEmpty());
            // payments.json may not exist at all; if it does, it must not mention this token.
            assertTrue(!Files.exists(server.resolve("payments.json")) || !read(server.resolve("payments.json")).contains("purchase-token-4"));
        } finally {
            // Runs in finally, so it happens even when an assertion above fails.
            billing.signInWith(full);
        }
    }

    /**
     * Looks the record up again by request id, so it sees the latest stored status rather than the
     * copy read in setUp.
     */
    private CardioCloudResearch.PaymentStatus status() {
        CardioCloudResearch r = DaoProvider.getInstance().getCardioCloudResearchDao().findByRequestId(record.getRequestId());
        // A missing record fails the test here instead of with a NullPointerException.
        assertNotNull(r);
        return r.getStatus();
    }

    /**
     * Entries are matched with optString, so an entry without a requestId reads as "" and never
     * matches a real id.
     */
    private List<JSONObject> paymentsFor(String requestId) {
        List<JSONObject> out = new ArrayList<>();
        try {
            Path file = server.resolve("payments.json");
            if (!Files.exists(file)) {
                // No file yet means nothing was reported, so the list is empty.
                return out;
            }
            JSONArray all = new JSONObject(read(file)).getJSONArray("payments");
            for (int i = 0; i < all.length(); i++) {
                if (requestId.equals(all.getJSONObject(i).optString("requestId"))) {
                    out.add(all.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            // Any read or parse error fails the test with its cause attached.
            throw new AssertionError(e);
        }
        return out;
    }

    private void fill(int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    /**
     * The file is decoded as UTF-8, the same charset the test uses to write it.
     */
    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }
}
