/*
 * Collects samples from every candidate lead into parallel buffers of one window each. When a
 * window fills, it scores each lead with the QRS detector and publishes the winner. select is
 * called once per incoming chunk and returns at once after a lead is chosen. selected is volatile,
 * so getSelected may be read from another thread. The buffers and the fill count are reused window
 * after window.
 */
package app.selection;

import java.util.Arrays;

import app.ecg.RecordingSession;
import dongle.ecg.DataChunk;
import dongle.ecg.Lead;
import ecg.qrs.QrsDetector;

/**
 * Picks the lead whose QRS complexes stand out best. Chunks are collected into a window of about
 * five seconds per candidate lead; on a full window the QRS detector runs on every lead, and the
 * lead with at least two complexes and the largest median QRS swing (maximum minus minimum inside
 * the complex) wins. When no lead has two complexes the next window is tried; after three such
 * windows the first candidate is taken.
 */
public class ProviderSelector {
    private static final double WINDOW_SECONDS = 5.0D;
    private static final int MAX_WINDOWS = 3;

    private final Lead[] leads;
    private final double sampleRate;
    private final double[][] signals;
    private final double[] chunkSamples;
    private int filled = 0;
    private int windows = 0;
    private volatile Lead selected;

    public ProviderSelector(RecordingSession source, Lead[] leads) {
        this.leads = leads;
        this.sampleRate = source.getFirstChannel().getFrequency();
        int chunkSize = source.getFirstChannel().getBufSize();
        // The window is rounded down to whole chunks. Example: 250 Hz with chunks of 128 gives
        // 1250 / 128 * 128 = 1152 samples. A window shorter than one chunk is raised to one chunk.
        int length = (int) (sampleRate * WINDOW_SECONDS) / chunkSize * chunkSize;
        if (length < chunkSize) {
            length = chunkSize;
        }
        signals = new double[leads.length][length];
        chunkSamples = new double[chunkSize];
    }

    /**
     * Adds one chunk of every candidate lead; once a lead is selected further chunks are ignored.
     */
    public void select(DataChunk frame) {
        if (selected != null) {
            return;
        }
        int length = signals[0].length;
        // The window is a whole number of chunks, so count is normally the full chunk; the min
        // only matters when a chunk is longer than the space left.
        int count = Math.min(chunkSamples.length, length - filled);
        for (int i = 0; i < leads.length; i++) {
            // Zeroing first makes any samples the frame does not fill read as 0 rather than as the
            // previous lead's data.
            Arrays.fill(chunkSamples, 0.0D);
            frame.fillDoubles(leads[i], chunkSamples.length, chunkSamples);
            System.arraycopy(chunkSamples, 0, signals[i], filled, count);
        }
        filled += count;
        if (filled < length) {
            return;
        }
        // The next window overwrites the buffers from the start.
        filled = 0;
        windows++;
        Lead best = pickLead();
        // A window with no winner leaves selected null, so collection goes on; on the third failed
        // window the first lead is taken.
        if (best == null && windows >= MAX_WINDOWS) {
            best = leads[0];
        }
        selected = best;
    }

    private Lead pickLead() {
        Lead best = null;
        double bestSwing = 0.0D;
        for (int i = 0; i < leads.length; i++) {
            double swing = medianQrsSwing(signals[i]);
            // The comparison is strict and starts from 0, so a lead with a swing of 0 never wins,
            // and on a tie the earlier lead is kept.
            if (swing > bestSwing) {
                bestSwing = swing;
                best = leads[i];
            }
        }
        return best;
    }

    /**
     * Median of max - min over the detected complexes, or 0 with fewer than two complexes.
     */
    private double medianQrsSwing(double[] signal) {
        QrsDetector detector = new QrsDetector(signal.length, sampleRate);
        int[][] intervals = detector.detectBeats(signal);
        int count = detector.getQrsCount();
        if (intervals == null || count < 2) {
            return 0.0D;
        }
        double[] swings = new double[count];
        for (int beat = 0; beat < count; beat++) {
            // intervals holds a start row and an end row per beat, each read at column 0, and both
            // ends are clamped into the signal.
            int start = Math.max(0, intervals[beat * 2][0]);
            int end = Math.min(signal.length - 1, intervals[beat * 2 + 1][0]);
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (int i = start; i <= end; i++) {
                min = Math.min(min, signal[i]);
                max = Math.max(max, signal[i]);
            }
            // An empty span counts as a swing of 0.
            swings[beat] = end >= start ? max - min : 0.0D;
        }
        Arrays.sort(swings);
        // This is the upper median. Example: the sorted swings 1, 2, 5 and 9 give index 2, which
        // is 5.
        return swings[count / 2];
    }

    /**
     * The chosen lead, or null while the selection is still running.
     */
    public Lead getSelected() {
        return selected;
    }
}
