/*
 * Uses AppHost to start the app, record a demo from the start page and wait until the results page
 * shows its heart-rate summary. The tests then check the summary texts and the rate-us card. They
 * also check the Export offer when the full version is missing, the new-recording item, and that
 * the page survives a recreated activity. Billing is reset before each test and the host finished
 * after it. The rate-us test seeds preferences before recording, so the card is due when the page
 * is built.
 */
package app.research.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.onboarding.ExportDialogFragment;
import app.onboarding.OngoingResearchFragment;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.service.AppHost;
import ru.ixrevia.ecgdongle.view.card.RateUsCard;
import ru.ixrevia.transport.demo.FakeDevice;

/**
 * The results page (20) that a demo recording made from the start page opens: the ECG summary
 * card, the rate-us card, the bottom menu with the full-version gate of Export.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsPageTest {
    /**
     * JUnit makes a new instance for each test, so every test drives its own host.
     */
    private final AppHost run = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Billing is reset so that a full version bought in another test cannot unlock Export
        // here.
        ru.ixrevia.ecgdongle.view.card.exports.ExportTest.freshBilling();
    }

    @After
    public void tearDown() {
        run.finish();
    }

    private void recordDemo() {
        run.start();
        run.click(R.id.write_file);
        // Up to 45_000 ms is allowed for the recording to finish and the results page to open;
        // otherwise the test fails here.
        assertTrue(run.advanceUntil(() -> run.page() instanceof ExportDialogFragment, 45_000));
        // the summary card reads the saved recording on a pool thread
        assertTrue(run.advanceUntil(() -> !text(R.id.linear_layout_today).isEmpty(), 5_000));
    }

    private String text(int id) {
        return ((TextView) run.activity().findViewById(id)).getText().toString();
    }

    /** The rate-us card among the page's cards (shown or not). */
    private RateUsCard rateCard() {
        // The cards sit inside the first child of the cards container, so only that child's
        // children are searched.
        android.view.ViewGroup content = (android.view.ViewGroup) ((android.view.ViewGroup) run.activity()
                .findViewById(R.id.cards)).getChildAt(0);
        RateUsCard card = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof RateUsCard) {
                // A second RateUsCard fails the test, so the page must build exactly one.
                assertNull("one rate-us card", card);
                card = (RateUsCard) content.getChildAt(i);
            }
        }
        assertTrue("rate-us card", card != null);
        return card;
    }

    /**
     * The summary of the 30 s demo recording (75 bpm), no rate-us card on a first recording,
     * Export unpaid offering the full version, and "New recording" starting another recording
     * like it.
     */
    @Test
    public void resultsPageShowsTheRecordingsSummaryAndMenu() {
        recordDemo();
        assertEquals("For research", text(R.id.second_line));
        assertEquals("Duration: 30 s", text(R.id.constraint_second_layout));
        assertEquals("Heart rate, bpm", text(R.id.linearLayout));
        assertEquals("75", text(R.id.linear_layout_today));
        // On a first recording the card is part of the page but hidden.
        assertEquals(View.GONE, rateCard().getVisibility());

        // Export without the full version: the offer to buy it, and no export card
        run.activity().findViewById(R.id.research_results_menu_export).performClick();
        run.idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(run.app.getString(R.string.export_full_version_confirmation),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining closes the offer, and no export card with export_one_buttom is ever added.
        run.idle();
        assertTrue(!offer.isShowing());
        assertNull(run.activity().findViewById(R.id.export_one_buttom));

        // "New recording" (the upload item) on a phone with a microphone (the audio dongle is
        // found): a new recording with the settings of this one
        shadowOf(run.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The microphone feature is set just before this click, so the item finds the audio dongle
        // and starts the recording.
        run.activity().findViewById(R.id.research_results_menu_upload).performClick();
        run.advance(1_000);
        // After 1 s the page is the ongoing recording, and its config carries the demo device used
        // for the first recording.
        assertTrue(run.page() instanceof OngoingResearchFragment);
        assertTrue(((OngoingResearchFragment) run.page()).getConfig().device instanceof FakeDevice);
    }

    /** Turning the phone on the results page (the activity is made anew) keeps the page and its summary. */
    @Test
    public void resultsPageSurvivesTurningThePhone() {
        recordDemo();
        // recreate() builds the activity anew, so the page and the summary checked below must come
        // back in the new activity.
        run.activity.recreate();
        run.idle();
        assertTrue(run.page() instanceof ExportDialogFragment);
        assertEquals("75", text(R.id.linear_layout_today));
    }

    /**
     * Once due (here: "later" was chosen four days ago) the rate-us card shows; Rate opens the
     * app's store page and the card goes for good.
     */
    @Test
    public void rateUsCardShowsWhenDueAndOpensTheStore() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(run.app);
        // Four days is 4 × 24 × 3600 × 1000 = 345,600,000 ms before now; it is stored before
        // recording so the page finds it when it builds the card.
        prefs.edit().putLong("rateUs.Later", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).apply();
        recordDemo();
        RateUsCard card = rateCard();
        assertEquals(View.VISIBLE, card.getVisibility());
        card.findViewById(R.id.invite_rate_button).performClick();
        // The store may be opened from the activity or from the application context, so both are
        // checked for the started intent.
        Intent store = shadowOf(run.activity()).getNextStartedActivity();
        if (store == null) {
            store = shadowOf(run.app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + run.app.getPackageName(), store.getDataString());
        // The card hides and rateUs.Done is stored, so it stays gone on later results pages.
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(prefs.getBoolean("rateUs.Done", false));
    }
}
