/*
 * Drives two settings surfaces under Robolectric through their real views: the display popup
 * opened from the start page, and the filters panel of the recording page. Each test acts as a
 * user would, by clicking or checking views, and then checks two things: what the views show, and
 * what left the code. The output is read from the default SharedPreferences, from the calls a
 * LanlavikSettingsListener receives, or from the TransportFilter objects collected in a list.
 * shownFiltersPanel builds the filters panel outside any page, so publishing can be watched
 * without a running recording. The display tests read the application's default preferences, which
 * start empty in each Robolectric test.
 */
package app.ui.settings;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.research.DongleResearchController;
import ru.ixrevia.common.lanlavik.MadeSignal;
import ru.ixrevia.common.lanlavik.RecordingPage;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.fragment.research.ResearchFragment;
import ru.ixrevia.transport.filter.TransportFilter;

/**
 * The display settings popup (start page) and the filters panel (recording page).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelsTest {

    /**
     * Start page, Display: the chosen speed, amplitude, labels and scrolling are shown in the
     * summary line, stored (settings.lanlavik), and handed to the recording when it starts (cs_*).
     */
    @Test
    public void displaySettingsFromTheStartPage() throws Exception {
        // Clicking write_command opens the display popup, and the shadow of app.app returns the
        // latest popup window, which is that one.
        RecordingPage app = new RecordingPage();
        app.view(R.id.write_command).performClick();
        PopupWindow popup = Shadows.shadowOf(app.app).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getContentView();
        CompoundButton speed50 = content.findViewById(R.id.speedC);
        CompoundButton amplitude20 = content.findViewById(R.id.voltageC);
        // The label checks tie speedC to 50 mm/s and voltageC to 20 mm/mV, so the numbers asserted
        // below follow from these two choices.
        assertEquals("50 mm/s", speed50.getText().toString());
        assertEquals("20 mm/mV", amplitude20.getText().toString());

        // The speed and amplitude are chosen by clicks, while the two switches are set directly;
        // the assertions read the switches back as labels (l) and scrolling (r).
        speed50.performClick();
        amplitude20.performClick();
        ((CompoundButton) content.findViewById(R.id.powerSwitch)).setChecked(true);
        ((CompoundButton) content.findViewById(R.id.voltageSwitch)).setChecked(true);

        // The summary line lists the speed first, then a comma and a space, then the amplitude,
        // and it is updated while the popup is still open.
        assertEquals("50 mm/s, 20 mm/mV", ((TextView) app.view(R.id.line1)).getText().toString());
        // speedB must lose its check once speedC is chosen, so only one speed is ever checked at a
        // time.
        assertFalse(((CompoundButton) content.findViewById(R.id.speedB)).isChecked());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
        // All display settings live in one JSON string. With the "{}" default, a missing entry
        // makes getInt throw instead of passing.
        JSONObject stored = new JSONObject(prefs.getString("settings.lanlavik", "{}"));
        assertEquals(50, stored.getInt("p"));
        // The amplitude is stored as its inverse: 20 mm/mV becomes c = 1/20 = 0.05. It is compared
        // as a float within 1e-6.
        assertEquals(1 / 20f, (float) stored.getDouble("c"), 1e-6f);
        assertTrue(stored.getBoolean("l"));
        assertTrue(stored.getBoolean("r"));
        // The label choice is also written to its own boolean key, outside the JSON.
        assertTrue(prefs.getBoolean("settings.showLabels", false));

        // Starting the demo recording copies the chosen values into the cs_* keys. The defaults of
        // 0 and false make a key that was never written fail the asserts.
        app.openDemoRecording();
        assertEquals(50, prefs.getInt("cs_speed", 0));
        assertEquals(1 / 20f, prefs.getFloat("cs_vscale", 0), 1e-6f);
        assertTrue(prefs.getBoolean("cs_labels", false));
        assertTrue(prefs.getBoolean("cs_scroll", false));
    }

    /**
     * Recording page, filters panel (the page's "request_proposal" menu item opens it): while the
     * recording is being saved the panel shows its title and every control is locked.
     */
    @Test
    public void filtersPanelIsLockedWhileTheRecordingIsSaved() {
        // openDemoRecording returns the same RecordingPage, so app already has a recording
        // running.
        RecordingPage app = new RecordingPage().openDemoRecording();
        ResearchFragment page = (ResearchFragment) app.page();
        // Polls for up to 5000 ms until the recording job exists and reports that it is saving;
        // the panel is opened only after that, so it must come up locked.
        assertTrue(RecordingPage.waitFor(() -> RecordingPage.job() != null && RecordingPage.job().isSaving(), 5000));
        // The menu item is passed straight to onOptionsItemSelected. Idling the main looper
        // afterwards runs the posted view work before the views are looked up.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.request_proposal));
        ShadowLooper.idleMainLooper();
        View toggle = app.view(R.id.toggle_switch);
        // toggle_switch is found only after the panel has been inflated, so null means the menu
        // item did not open it.
        assertNotNull("filters panel shown", toggle);
        // The title is visible while saving; filtersPanelPublishesTheFilter expects it to be GONE
        // before saving.
        assertEquals(View.VISIBLE, app.view(R.id.title_text).getVisibility());
        assertFalse(toggle.isEnabled());
        assertFalse(app.view(R.id.option_one_button).isEnabled());
        assertFalse(app.view(R.id.volume_seek_bar).isEnabled());
        // the same menu item closes it
        page.onOptionsItemSelected(new RoboMenuItem(R.id.request_proposal));
        // Closing hides container_card (GONE) rather than removing it, so the view can still be
        // found.
        assertEquals(View.GONE, app.view(R.id.container_card).getVisibility());
    }

    /**
     * The filters panel shown as the recording page shows it, before saving: 35 Hz publishes a
     * filter and turns the level bar off (it is for 100 Hz); back at 100 Hz a moved level is
     * published when the finger lifts; filtering off publishes a disabled filter and locks the
     * options. Each published filter carries the threshold of the one before.
     */
    @Test
    public void filtersPanelPublishesTheFilter() {
        // Collects every TransportFilter the panel publishes, in order; the last element is always
        // the newest one.
        java.util.List<TransportFilter> published = new java.util.ArrayList<>();
        // The filter is bound enabled, at level 10, at 100 Hz and with threshold 7, which the
        // assertions below read back as toggle, progress, frequency and threshold.
        ViewGroup card = shownFiltersPanel(published, new TransportFilter(true, false, 10, TransportFilter.Frequency.Hz100, 7));

        CompoundButton toggle = card.findViewById(R.id.toggle_switch);
        org.adw.library.widgets.discreteseekbar.DiscreteSeekBar level = card.findViewById(R.id.volume_seek_bar);
        assertTrue(toggle.isChecked());
        assertTrue(toggle.isEnabled());
        assertEquals(View.GONE, card.findViewById(R.id.title_text).getVisibility());
        assertEquals(10, level.getProgress());
        assertTrue(level.isEnabled());
        // Binding and showing the panel publish nothing at level 10; only the user's changes below
        // publish.
        assertTrue(published.isEmpty());

        ((CompoundButton) card.findViewById(R.id.option_two_button)).setChecked(true);
        // Checking option_two_button selects 35 Hz and publishes at once. The published filter
        // keeps threshold 7 from the bound filter, and the level bar is disabled.
        TransportFilter last = published.get(published.size() - 1);
        assertEquals(TransportFilter.Frequency.Hz35, last.frequency);
        assertTrue(last.enabled);
        assertEquals(7, last.threshold);
        assertFalse(level.isEnabled());

        ((CompoundButton) card.findViewById(R.id.option_one_button)).setChecked(true);
        // option_one_button is the 100 Hz choice and enables the level bar again.
        assertTrue(level.isEnabled());
        int count = published.size();
        level.setProgress(15);
        // setProgress alone publishes nothing, so the count is unchanged. Only the finger lift
        // does, simulated by calling onStopTrackingTouch on the listener taken from the bar's
        // shadow.
        assertEquals(count, published.size());
        Shadows.shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        last = published.get(published.size() - 1);
        assertEquals(TransportFilter.Frequency.Hz100, last.frequency);
        // The filter published on the lift carries the new level 15 at 100 Hz.
        assertEquals(15, last.progress);

        toggle.setChecked(false);
        last = published.get(published.size() - 1);
        // Turning filtering off publishes a filter with enabled false that still carries level 15,
        // and both the option buttons and the level bar are locked.
        assertFalse(last.enabled);
        assertEquals(15, last.progress);
        assertFalse(card.findViewById(R.id.option_one_button).isEnabled());
        assertFalse(level.isEnabled());
    }

    /** The filters panel bound to the filter and shown as the recording page shows it, before saving. */
    private static ViewGroup shownFiltersPanel(java.util.List<TransportFilter> published, TransportFilter filter) {
        // The card is inflated into a FrameLayout under AppTheme, and the panel later finds its
        // children by id under that card.
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.widget.FrameLayout card = new android.widget.FrameLayout(
                new android.view.ContextThemeWrapper(context, R.style.AppTheme));
        android.view.LayoutInflater.from(card.getContext()).inflate(R.layout.card_filter_settings, card, true);
        FilterSettingsPanel panel = new FilterSettingsPanel();
        // Every filter the panel publishes goes to published::add. It is set before bindData and
        // showPanel, so anything those steps publish is also recorded.
        panel.setSettings(published::add);
        panel.bindData(MadeSignal.session(2), filter);
        // initView must come after bindData, because the views it sets up read the bound filter,
        // such as level 10 or 60.
        panel.initView(card);
        // showPanel(false) shows the state before saving, with the controls unlocked and the title
        // hidden.
        panel.showPanel(false);
        return card;
    }

    /** A stored filter on the wide level range (24..100) shows and publishes its own level. */
    @Test
    public void filtersPanelKeepsAWideRangeLevel() {
        java.util.List<TransportFilter> published = new java.util.ArrayList<>();
        // Here the second flag is true, which puts the level on the wide 24..100 range. Level 60
        // lies inside that range.
        ViewGroup card = shownFiltersPanel(published, new TransportFilter(true, true, 60, TransportFilter.Frequency.Hz100, 7));

        assertEquals(60, ((org.adw.library.widgets.discreteseekbar.DiscreteSeekBar) card.findViewById(R.id.volume_seek_bar)).getProgress());
        // Unlike the case at level 10, showing this panel publishes a filter, and its progress
        // stays 60.
        assertEquals(60, published.get(published.size() - 1).progress);
    }

    /**
     * Display settings are kept apart for demo and real recordings; only a real recording's
     * label choice goes to "settings.showLabels"; reset removes the stored choice and turns labels
     * on for the demo, off otherwise. The panel shows the loaded values, and its reset button
     * tells the listener only when the labels changed.
     */
    @Test
    public void displaySettingsPerKindOfRecording() {
        // All the managers below share these default preferences, so each new manager loads what
        // the earlier ones wrote.
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        app.ecg.RecordingSession real = MadeSignal.session(2);
        app.ecg.RecordingSession demo = MadeSignal.session(2);
        // setFlagged(true) is what makes demoSettings report isDemo; real stays unflagged.
        demo.setFlagged(true);

        ru.ixrevia.ecgdongle.model.LanlavikSettingsManager realSettings = new ru.ixrevia.ecgdongle.model.LanlavikSettingsManager(context);
        realSettings.setResearch(real);
        realSettings.setSpeed(100);
        realSettings.setShowLabels(false);
        ru.ixrevia.ecgdongle.model.LanlavikSettingsManager demoSettings = new ru.ixrevia.ecgdongle.model.LanlavikSettingsManager(context);
        demoSettings.setResearch(demo);
        assertTrue(demoSettings.isDemo());
        // A fresh demo manager starts at speed 25, not at the real recording's 100, so the two
        // kinds do not share values.
        assertEquals(25, demoSettings.getSpeed());
        demoSettings.setSpeed(10);
        demoSettings.setShowLabels(true);
        // settings.showLabels is still the false written by the real manager, so the demo's true
        // did not reach it.
        assertFalse(prefs.getBoolean("settings.showLabels", true));

        ru.ixrevia.ecgdongle.model.LanlavikSettingsManager again = new ru.ixrevia.ecgdongle.model.LanlavikSettingsManager(context);
        again.setResearch(real);
        // New managers reload each kind separately: real gives 100 with labels off, demo gives 10
        // with labels on.
        assertEquals(100, again.getSpeed());
        assertFalse(again.isShowingLabels());
        ru.ixrevia.ecgdongle.model.LanlavikSettingsManager demoAgain = new ru.ixrevia.ecgdongle.model.LanlavikSettingsManager(context);
        demoAgain.setResearch(demo);
        assertEquals(10, demoAgain.getSpeed());
        assertTrue(demoAgain.isShowingLabels());

        // the panel over the real settings
        ViewGroup root = (ViewGroup) android.view.LayoutInflater.from(new android.view.ContextThemeWrapper(context, R.style.AppTheme))
                .inflate(R.layout.popup_lanlavik_settings, null);
        LanlavikSettingsPanel panel = new LanlavikSettingsPanel(again);
        panel.bindView(root);
        // The panel shows the loaded values: speedD checked for 100, and powerSwitch off because
        // labels are off.
        assertTrue(((CompoundButton) root.findViewById(R.id.speedD)).isChecked());
        assertFalse(((CompoundButton) root.findViewById(R.id.powerSwitch)).isChecked());
        java.util.List<String> heard = new java.util.ArrayList<>();
        // panelListener clears heard before returning, so only calls made from here on are
        // recorded.
        panel.setListener(panelListener(heard));
        ((CompoundButton) root.findViewById(R.id.speedB)).performClick();
        // Choosing speedB reports exactly one call, speed 25, and unchecks speedD.
        assertEquals(java.util.Collections.singletonList("speed 25"), heard);
        assertFalse(((CompoundButton) root.findViewById(R.id.speedD)).isChecked());
        heard.clear();
        // extra_section acts as reset here. For a real recording, reset leaves labels off, so the
        // listener hears nothing about them.
        root.findViewById(R.id.extra_section).performClick();
        assertTrue(heard.isEmpty()); // labels were off and stay off for a real recording
        assertEquals(25, again.getSpeed());
        ru.ixrevia.ecgdongle.model.LanlavikSettingsManager reloaded = new ru.ixrevia.ecgdongle.model.LanlavikSettingsManager(context);
        reloaded.setResearch(real);
        assertEquals(25, reloaded.getSpeed());
        // After the reset, a manager that reloads the real settings reads speed 25 and a voltage
        // scale of exactly 0.1f, since the tolerance is zero.
        assertEquals(0.1f, reloaded.getVoltageScale(), 0f);

        LanlavikSettingsPanel demoPanel = new LanlavikSettingsPanel(demoAgain);
        // Labels are turned off before bindView, so the demo panel's switch starts unchecked and
        // the reset then turns it on.
        demoAgain.setShowLabels(false);
        ViewGroup demoRoot = (ViewGroup) android.view.LayoutInflater.from(new android.view.ContextThemeWrapper(context, R.style.AppTheme))
                .inflate(R.layout.popup_lanlavik_settings, null);
        demoPanel.bindView(demoRoot);
        demoPanel.setListener(panelListener(heard));
        demoRoot.findViewById(R.id.extra_section).performClick();
        // The demo reset reports labels true because the labels changed; the speed falls back to
        // 25.
        assertTrue(heard.toString(), heard.contains("labels true"));
        assertTrue(heard.contains("speed 25"));
        assertTrue(((CompoundButton) demoRoot.findViewById(R.id.powerSwitch)).isChecked());
        ru.ixrevia.ecgdongle.model.LanlavikSettingsManager demoReloaded = new ru.ixrevia.ecgdongle.model.LanlavikSettingsManager(context);
        demoReloaded.setResearch(demo);
        assertEquals(25, demoReloaded.getSpeed());
        // The demo's reset values are stored: a reload gives speed 25 with labels on.
        assertTrue(demoReloaded.isShowingLabels());
    }

    /**
     * Records each listener call as "name value" text, for example "speed 25", after clearing
     * heard.
     */
    private static ru.ixrevia.common.lanlavik.LanlavikSettingsListener panelListener(java.util.List<String> heard) {
        heard.clear();
        return new ru.ixrevia.common.lanlavik.LanlavikSettingsListener() {
            @Override public void setSpeed(int speed) { heard.add("speed " + speed); }
            @Override public void setVoltageScale(float scale) { heard.add("scale " + scale); }
            @Override public void setShowLabels(boolean show) { heard.add("labels " + show); }
            @Override public void setScrollingLanlavik(boolean scrolling) { heard.add("scrolling " + scrolling); }
        };
    }

    /**
     * Returns the controller RecordingPage holds, whatever page is passed in.
     */
    private static DongleResearchController recording(ResearchFragment page) {
        return RecordingPage.recording();
    }
}
