package app.research.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import app.network.FreshProcess;
import app.network.Poll;
import app.network.SavedRecording;
import app.network.StandInServer;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.router.Page;

/**
 * The send-to-cloud card of the results page, its patient form and the upload to the
 * stand-in server (stubs/server), which stores the recording and answers with the cloud record.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSendTest {
    private Context context;
    private Path server;
    private Research research;
    private MainActivityEcgStick activity;

    @Before
    public void setUp() throws Exception {
        // The server starts before the reset, so outside the Maven build the server URL property
        // already exists when the services are set up again.
        server = StandInServer.start();
        FreshProcess.reset();
        context = RuntimeEnvironment.getApplication();
        // 60_000 gives a one-minute recording that ends at setup time.
        research = SavedRecording.create(context, 60_000);
        // The results page of the recording, opened from the launcher activity as the app does.
        activity = Robolectric.buildActivity(MainActivityEcgStick.class,
                Page.forResearch(research, null).toIntent(context)).setup().get();
        // Settling lets the results page build its cards before the cloud menu item is clicked;
        // the second settle lets the send card and its form appear.
        Poll.settle();
        activity.findViewById(R.id.research_results_menu_cardio_cloud).performClick();
        Poll.settle();
    }

    @Test
    public void sentRecordingIsStoredOnServerAndItsCloudRecordKept() throws Exception {
        fill(R.id.ageLayout, "45");
        fill(R.id.weightLayout, "80");
        fill(R.id.heightLayout, "180");
        fill(R.id.emailLayout, "patient@example.org");
        fill(R.id.commentLayout, "palpitations at night");
        ((CheckBox) activity.findViewById(R.id.cardio_cloud_accept_card)).setChecked(true);
        activity.findViewById(R.id.greenSaveButton).performClick();

        // The cloud record is stored only after the upload and the server's answer, so its
        // presence marks the end of the send.
        Poll.until("the cloud record", () -> cloudRecord() != null);
        CardioCloudResearch record = cloudRecord();
        // The server keeps each request in a folder named after the request id that the app got
        // back.
        Path stored = server.resolve("requests").resolve(record.getRequestId());

        // The server has the recording and the profile as the form gave them.
        JSONObject header = new JSONObject(read(stored.resolve("header.json")));
        JSONObject personal = header.getJSONObject("personal");
        assertEquals(45, personal.getInt("age"));
        assertEquals(80.0, personal.getDouble("weight"), 0);
        assertEquals(180, personal.getInt("height"));
        assertEquals("patient@example.org", personal.getString("email"));
        assertEquals("palpitations at night", personal.getString("description"));
        assertTrue(header.getBoolean("demo"));
        File recording = new File(((LanlavikFile) research.getFiles().get(0)).getPath());
        assertEquals(recording.getName(), header.getJSONArray("files").getJSONObject(0).getString("filename"));
        // The uploaded file must equal byte for byte the ZIP that SavedRecording wrote, under the
        // name the header lists.
        assertArrayEquals(Files.readAllBytes(recording.toPath()), Files.readAllBytes(stored.resolve(recording.getName())));

        // The app keeps the record the server answered with, and the client id for later sends.
        JSONObject serverRecord = new JSONObject(read(stored.resolve("record.json")));
        assertEquals(serverRecord.getString("clientid"), record.getClientId());
        assertEquals(serverRecord.getJSONObject("cost").getString("in_app_purchase"), record.getIapSku());
        assertEquals(150.0, record.getAmount(), 0);
        // With no promo code the record waits for payment, unlike the free code in
        // freePromoCodeNeedsNoPayment.
        assertEquals(CardioCloudResearch.PaymentStatus.NotPayed, record.getStatus());
        assertEquals(serverRecord.getString("processing_center"), record.getProcessingCenter().getId());
        // The research read back from the database keeps the profile it was sent with.
        assertNotNull(DaoProvider.getInstance().getResearchDao().get(research.getId()).getSendProfileJson());

        // The paid cloud-research card replaces the send card and shows the request.
        Poll.until("the cloud-research card", () -> activity.findViewById(R.id.description_three) != null
                && record.getRequestId().equals(text(R.id.description_three)));
        assertEquals(context.getString(R.string.test_card_waiting_payments), text(R.id.description_one));
        assertTrue(isShown(R.id.description_three));
        assertFalse(isShown(R.id.greenSaveButton));
        // The patient profile stored on the device holds the same client id as the cloud record.
        assertEquals(record.getClientId(), PatientProfile.load(context).clientId);
    }

    @Test
    public void incompleteFormOrNoConsentSendsNothing() throws Exception {
        // Request folders counted before any click; each attempt below must be refused, so the
        // count has to stay the same.
        int before = requestCount();
        fill(R.id.ageLayout, "45");
        fill(R.id.weightLayout, "80");
        fill(R.id.heightLayout, "180");
        ((CheckBox) activity.findViewById(R.id.cardio_cloud_accept_card)).setChecked(true);

        // The e-mail is required for the doctor's report.
        activity.findViewById(R.id.greenSaveButton).performClick();
        Poll.settle();
        // Every other field holds a valid value at this point, so the error can only come from the
        // missing e-mail.
        assertNotNull(layout(R.id.emailLayout).getError());

        // A height outside 50..250 cm.
        fill(R.id.emailLayout, "patient@example.org");
        // 20 cm is below the allowed range, so only the height is refused now that the e-mail is
        // valid.
        fill(R.id.heightLayout, "20");
        activity.findViewById(R.id.greenSaveButton).performClick();
        Poll.settle();
        assertNotNull(layout(R.id.heightLayout).getError());

        // A promo code not in the form 1234-5678-9012-3456.
        fill(R.id.heightLayout, "180");
        // Four digits lack the grouped form, so the promo field is refused while the rest of the
        // form stays valid.
        fill(R.id.promoTextInputLayout, "1234");
        activity.findViewById(R.id.greenSaveButton).performClick();
        Poll.settle();
        assertNotNull(layout(R.id.promoTextInputLayout).getError());

        // The terms not accepted.
        fill(R.id.promoTextInputLayout, "");
        ((CheckBox) activity.findViewById(R.id.cardio_cloud_accept_card)).setChecked(false);
        activity.findViewById(R.id.greenSaveButton).performClick();
        Poll.settle();
        // Missing consent is reported by a toast, not by an error on a field.
        assertEquals(context.getString(R.string.send_card_consent_request_text), ShadowToast.getTextOfLatestToast());

        // An adult by weight with no age given: the age must be confirmed first.
        ((CheckBox) activity.findViewById(R.id.cardio_cloud_accept_card)).setChecked(true);
        // An age of 0 with the adult weight entered above opens a confirmation dialog instead of
        // sending; the test leaves it unanswered.
        fill(R.id.ageLayout, "0");
        activity.findViewById(R.id.greenSaveButton).performClick();
        Poll.settle();
        Dialog ageDialog = ShadowDialog.getLatestDialog();
        assertTrue(ageDialog != null && ageDialog.isShowing());

        // One more settle gives a send started by mistake time to reach the server before the
        // request count is compared.
        Poll.settle();
        assertEquals(before, requestCount());
        assertNull(cloudRecord());
    }

    @Test
    public void serverDownShowsTheFailureAndKeepsNoRecord() throws Exception {
        fill(R.id.ageLayout, "45");
        fill(R.id.weightLayout, "80");
        fill(R.id.heightLayout, "180");
        fill(R.id.emailLayout, "patient@example.org");
        ((CheckBox) activity.findViewById(R.id.cardio_cloud_accept_card)).setChecked(true);
        // The server is stopped only after the form is filled, so only the upload meets the closed
        // port.
        StandInServer.stop();
        try {
            activity.findViewById(R.id.greenSaveButton).performClick();
            Poll.until("the failure dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Restarting in finally keeps the shared server up for later tests even if the wait
            // times out; it returns on the same port with its data.
            StandInServer.start();
        }
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        // The failure text is the dialog's title, read from the appcompat alertTitle view.
        assertEquals(context.getString(R.string.errorSendFailed),
                ((TextView) failure.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(cloudRecord());

        // Sent again once the server is back.
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.greenSaveButton).performClick();
        Poll.until("the cloud record", () -> cloudRecord() != null);
    }

    @Test
    public void freePromoCodeNeedsNoPayment() throws Exception {
        fill(R.id.ageLayout, "45");
        fill(R.id.weightLayout, "80");
        fill(R.id.heightLayout, "180");
        fill(R.id.emailLayout, "patient@example.org");
        // A code the server's tariff gives at no cost.
        fill(R.id.promoTextInputLayout, "1111-2222-3333-4444");
        ((CheckBox) activity.findViewById(R.id.cardio_cloud_accept_card)).setChecked(true);
        activity.findViewById(R.id.greenSaveButton).performClick();

        Poll.until("the cloud record", () -> cloudRecord() != null);
        // The free code gives DoNotNeedToPay instead of the NotPayed status of a paid send.
        assertEquals(CardioCloudResearch.PaymentStatus.DoNotNeedToPay, cloudRecord().getStatus());
        JSONObject header = new JSONObject(read(server.resolve("requests").resolve(cloudRecord().getRequestId()).resolve("header.json")));
        assertEquals("1111-2222-3333-4444", header.getString("promocode"));
        // Without payment the card shows the generating text rather than the waiting-for-payment
        // text.
        Poll.until("the cloud-research card", () -> activity.findViewById(R.id.description_one) != null
                && context.getString(R.string.test_card_generating_text).equals(text(R.id.description_one)));
    }

    /**
     * Returns null until the app stores a cloud record for this research, which is why the tests
     * poll on it.
     */
    private CardioCloudResearch cloudRecord() {
        return DaoProvider.getInstance().getCardioCloudResearchDao().findByResearch(research);
    }

    private int requestCount() {
        // list() returns null when the requests folder does not exist yet, which counts as no
        // requests.
        String[] names = server.resolve("requests").toFile().list();
        return names == null ? 0 : names.length;
    }

    private TextInputLayout layout(int id) {
        return activity.findViewById(id);
    }

    private void fill(int layoutId, String text) {
        // requireNonNull makes the test fail at once if a layout has no edit field.
        Objects.requireNonNull(layout(layoutId).getEditText()).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean isShown(int id) {
        return activity.findViewById(id).isShown();
    }

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), java.nio.charset.StandardCharsets.UTF_8);
    }
}
