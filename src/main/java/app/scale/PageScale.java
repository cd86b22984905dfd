/*
 * Works out the on-screen amplitude factor of a research. The value passed in Settings is the
 * fallback. When the research has a session config, the voltage scale saved for it in
 * LanlavikSettingsManager replaces the fallback, and factor returns the reciprocal.
 */
package app.scale;

import android.content.Context;

import app.ecg.RecordingSession;
import app.resources4.ColorPalette;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.LanlavikSettingsManager;

/**
 * Amplitude scale of a research as the user sees it on screen: the voltage scale (mV per mm) kept
 * in the display settings for this kind of research (demo or not), else the default of the
 * settings. factor() is its reciprocal in mm per mV.
 */
public class PageScale {
    private final Research research;
    private final Context context;
    private final Settings settings;

    public PageScale(Research research, Context context, Settings settings) {
        this.research = research;
        this.context = context;
        this.settings = settings;
    }

    /**
     * Defaults taken from a palette: its default voltage scale (entry 1).
     */
    public static Settings settingsFor(ColorPalette palette) {
        // The result depends only on the static table, entry 1, which is 0.1.
        return new Settings(ColorPalette.voltageDividers[1]);
    }

    public float factor() {
        float voltageScale = settings.voltageScale;
        RecordingSession session = research.getResearchConfig();
        // Without a session config the fallback value is used as it is.
        if (session != null) {
            LanlavikSettingsManager stored = new LanlavikSettingsManager(context);
            stored.setResearch(session);
            voltageScale = stored.getVoltageScale();
        }
        // Example: a scale of 0.1 gives a factor of 10 mm per mV, and 0.05 gives 20.
        return 1.0f / voltageScale;
    }

    public static class Settings {
        public final float voltageScale;

        public Settings(float voltageScale) {
            this.voltageScale = voltageScale;
        }
    }
}
