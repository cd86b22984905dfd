/*
 * Runs ThresholdDetector one sample at a time over synthetic signals and collects the R peaks it
 * reports, turning each back-counted index into an absolute sample position. The made ECG sums
 * Gaussian bumps in each 800 ms beat, the tallest at 270 ms. The tests check that every reported R
 * peak lies at that point in each beat and in order, that a slow sinusoidal baseline does not
 * disturb this, and that flat or weak noise input reports none.
 */
package ecg.qrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Beat detection as the live detector thread runs it (1000 Hz, 100-sample chunks, a 40-chunk
 * symmetric window) on a made ECG: 75 bpm, R wave 270 ms into each 800 ms beat.
 */
public class ThresholdDetectorTest {
    private static final int RATE = 1000;

    /**
     * A Gaussian of the given height at centre, falling to about 61 % of it one width away.
     */
    private static double gauss(double t, double centre, double width, double height) {
        double d = (t - centre) / width;
        return height * Math.exp(-0.5 * d * d);
    }

    /** One sample of the made lead II ECG in mV, t in ms. */
    static double ecg(int t) {
        // b is the position within the 800 ms beat; the tallest term, 1.0 mV at 270 ms, is the R
        // wave the tests look for.
        double b = t % 800;
        return gauss(b, 160, 20, 0.15) + gauss(b, 250, 8, -0.1) + gauss(b, 270, 10, 1.0)
                + gauss(b, 292, 8, -0.2) + gauss(b, 520, 40, 0.3);
    }

    /** Absolute sample positions of the R peaks reported over the signal. */
    private static List<Integer> rPeaks(double[] signal) {
        ThresholdDetector detector = new ThresholdDetector(RATE, 40, 1, 100, true);
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < signal.length; i++) {
            // A positive return is taken as the cue that getPeaks holds new results; only R peak
            // kinds are kept below.
            if (detector.indexOf(signal[i]) > 0) {
                for (Object o : detector.getPeaks()) {
                    IndexedSummary peak = (IndexedSummary) o;
                    // the index counts back from the newest sample
                    if (peak.value == BeatKind.RPEAK_BIG || peak.value == BeatKind.RPEAK_SMALL) {
                        // For example, index 30 at i = 1300 places the peak at sample 1270.
                        found.add(i - peak.index);
                    }
                }
            }
        }
        return found;
    }

    @Test
    public void findsEveryRWaveOnceWhereItIs() {
        double[] signal = new double[30 * RATE];
        for (int t = 0; t < signal.length; t++) {
            signal[t] = ecg(t);
        }
        List<Integer> peaks = rPeaks(signal);
        // windows overlap by half; together they cover all but the last half window
        assertTrue(peaks.toString(), peaks.size() >= 30);
        for (int k = 0; k < peaks.size(); k++) {
            // Entry k must match beat k, so a missed, doubled or misplaced peak shifts every later
            // comparison; the tolerance is 3 samples (3 ms).
            assertEquals("beat " + k, 270 + 800 * k, peaks.get(k), 3);
        }
    }

    @Test
    public void baselineWanderDoesNotHideTheBeats() {
        double[] signal = new double[30 * RATE];
        for (int t = 0; t < signal.length; t++) {
            // The added sine is 0.8 mV at 0.3 Hz, nearly as tall as the R wave, with one period
            // about every 3.3 s.
            signal[t] = ecg(t) + 0.8 * Math.sin(2 * Math.PI * 0.3 * t / RATE);
        }
        List<Integer> peaks = rPeaks(signal);
        assertTrue(peaks.toString(), peaks.size() >= 30);
        for (int k = 0; k < peaks.size(); k++) {
            assertEquals("beat " + k, 270 + 800 * k, peaks.get(k), 5);
        }
    }

    @Test
    public void noBeatsWithoutAnEcg() {
        // a flat line (electrodes off) and a weak broadband noise give no R waves
        assertTrue(rPeaks(new double[20 * RATE]).isEmpty());
        // A fixed seed keeps the noise (standard deviation 0.005 mV) the same on every run.
        java.util.Random random = new java.util.Random(7);
        double[] noise = new double[20 * RATE];
        for (int t = 0; t < noise.length; t++) {
            noise[t] = 0.005 * random.nextGaussian();
        }
        assertEquals(0, rPeaks(noise).size());
    }
}
