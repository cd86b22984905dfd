/*
 * Creates its ToneGenerator lazily on the notification stream and reuses it for every beep.
 */
package feedback;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/**
 * Audible beat feedback: each trigger plays a short beep, a new trigger cutting the previous one
 * short, so beeps never pile up however fast they come; reset silences it.
 */
public class ThrottleTimer {
    private static final int BEEP_MS = 60;
    private ToneGenerator tone;

    public static ThrottleTimer create() {
        return new ThrottleTimer();
    }

    public void trigger() {
        try {
            if (tone == null) {
                // Volume 60 is on ToneGenerator's 0 to 100 scale. The generator is kept, so only
                // the first trigger pays for creating it.
                tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
            }
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        } catch (RuntimeException e) {
            // No audio output available: the beat simply goes unheard.
            Log.w("ThrottleTimer", "beep failed", e);
        }
    }

    public void reset() {
        if (tone != null) {
            // Before the first trigger there is no generator, and so nothing to stop.
            tone.stopTone();
        }
    }
}
