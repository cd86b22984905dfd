/*
 * Keeps lanlavik display settings in memory and writes them as JSON through StoredLanlavikSettings
 * to preferences. The demo flag picks which of two keys is read and written, so demo and real
 * records keep separate settings. setResearch sets that flag from the research and reloads. Each
 * setter saves at once, so setResearch should come before any change that is meant for that
 * research's key.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dongle.ecg.Lead;
import app.ecg.RecordingSession;
import app.prefs.PreferencesProvider;
import ru.ixrevia.common.lanlavik.LanlavikSettings;
import ru.ixrevia.common.lanlavik.LanlavikSettingsListener;

/**
 * Manages lanlavik settings specifically for demo records (FAKE) and Real records
 * Both of them are stored in different SharedPreferences value
 */
public class LanlavikSettingsManager implements LanlavikSettings {

    private final Context context;
    /**
     * False until setResearch runs, so a fresh manager reads and writes the real-record key.
     */
    private boolean demo;
    private boolean showGrid = LanlavikSettings.LanlavikDefaults.defaultActive();
    private boolean showLabels = LanlavikSettings.LanlavikDefaults.defaultShowLabels();
    private int speed = LanlavikSettings.LanlavikDefaults.defaultSpeed();
    private float voltageScale = LanlavikSettings.LanlavikDefaults.defaultVoltageScale();
    private boolean showScale = LanlavikSettings.LanlavikDefaults.defaultScrolling();
    private RecordingSession research;

    public LanlavikSettingsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void loadSettings() {
        final SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        // With no stored value, the empty string fails to parse, and fromJsonString falls back to
        // the defaults for this demo flag.
        String storedValue = prefs.getString(demo ? "settings.lanlavik.demo" : "settings.lanlavik", "");
        StoredLanlavikSettings settings = StoredLanlavikSettings.fromJsonString(demo, storedValue);
        showLabels = settings.showLabels;
        speed = settings.speed;
        voltageScale = settings.voltageScale;
        showScale = settings.showScale;
    }

    public void resetSettings() {
        showGrid = LanlavikSettings.LanlavikDefaults.defaultActive();
        showLabels = LanlavikSettings.LanlavikDefaults.defaultShowLabels();
        speed = LanlavikSettings.LanlavikDefaults.defaultSpeed();
        voltageScale = LanlavikSettings.LanlavikDefaults.defaultVoltageScale();
        showScale = LanlavikSettings.LanlavikDefaults.defaultScrolling();
        // This overrides the default label setting just above: labels end up shown exactly when
        // the records are demo ones.
        showLabels = demo;
        String key = demo ? "settings.lanlavik.demo" : "settings.lanlavik";
        final SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        // With the key removed, the next loadSettings gets the defaults.
        prefs.edit().remove(key).apply();
    }

    @Override
    public boolean isActive() {
        return showGrid;
    }

    public void saveSettings() {
        String key = demo ? "settings.lanlavik.demo" : "settings.lanlavik";
        StoredLanlavikSettings s = new StoredLanlavikSettings(demo, showGrid, showLabels, speed, voltageScale, showScale);
        final SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        // An unchanged JSON string skips the write; a missing key reads as null, which never
        // equals the new string, so the first save always writes.
        String saved = prefs.getString(key, null);
            if (!s.toJsonString().equals(saved))
                prefs.edit().putString(key, s.toJsonString()).apply();

    }

    @Override
    public void setSpeed(int paperSpeed) {
        speed = paperSpeed;
        saveSettings();
    }

    @Override
    public void setListener(LanlavikSettingsListener listener) {
    }

    public void setResearch(RecordingSession research) {
        // Reuses the loaded values when the same instance is passed again; a null research returns
        // here only while none is set, and after that isFlagged would be called on it.
        if (this.research == research)
            return;
        this.research = research;
        demo = research.isFlagged();
        loadSettings();
    }

    /**
     * Whether the current research is a demo one (flagged), set by setResearch.
     */
    public boolean isDemo() {
        return demo;
    }

    @Override
    public boolean isScrolling() {
        return showScale;
    }

    @Override
    public Lead[] getAllLeads() {
        // With no research yet, the lead list is Lead.EMPTY.
        return research == null ? Lead.EMPTY : research.getLeadMapper().getAllLeads();
    }

    @Override
    public boolean[] getSelectedLeads() {
        // The selection is not stored: every lead of the current research counts as selected.
        return LanlavikDefaults.allLeadsSelected(getAllLeads());
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public float getVoltageScale() {
        return voltageScale;
    }

    @Override
    public void setVoltageScale(float voltageScale) {
        this.voltageScale = voltageScale;
        saveSettings();
    }

    @Override
    public boolean isShowingLabels() {
        return showLabels;
    }

    @Override
    public void setScrollingLanlavik(boolean scroll) {
        this.showScale = scroll;
        saveSettings();
    }

    @Override
    public void setLanlavikSettings(LanlavikSettings settings) {
        // Each of these setters saves on its own, so one call can write the preferences up to
        // three times.
        setSpeed(settings.getSpeed());
        setVoltageScale(settings.getVoltageScale());
        // Assigned directly so it is persisted by the following setScrollingLanlavik save.
        showLabels = settings.isShowingLabels();
        setScrollingLanlavik(settings.isScrolling());

        // Set after the last save in this method, so it reaches the preferences only with a later
        // save.
        showGrid = settings.isActive();
    }

    @Override
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
        // For real records the choice is also written as a separate boolean in the default shared
        // preferences; demo choices stay only in the demo JSON.
        if (!demo)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("settings.showLabels", showLabels).apply();

        saveSettings();
    }
}
