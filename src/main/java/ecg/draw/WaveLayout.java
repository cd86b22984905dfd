/*
 * Keeps, for each limb lead, a row index into the buffer's output order, plus a reusable snapshot
 * and value table of BATCH samples and one WaveFrame per limb lead. consume and consumeSingle both
 * drain once through drain and then push the same samples into the frames, so all fed frames
 * advance in step. resize rebuilds the frames, which restarts the sweep.
 */
package ecg.draw;

import app.buffer.DataSnapshot;
import app.buffer.SampleBuffer;
import dongle.ecg.Lead;

/**
 * Lays the leads of a buffer out as sweep traces, one {@link WaveFrame} per entry of
 * {@link Lead#ALL} (the index the canvas renderer draws by), and feeds them from the buffer.
 */
public class WaveLayout {
    /**
     * Samples taken from the buffer in one step.
     */
    private static final int BATCH = 256;

    final SampleBuffer source;
    /**
     * Leads the buffer delivers, in its output order.
     */
    final Lead[] lanes;
    /**
     * Per entry of Lead.ALL; an entry whose lead the buffer does not deliver stays empty.
     */
    final WaveFrame[] segments = new WaveFrame[Lead.ALL.length];
    /**
     * Output row of each segment, or -1.
     */
    private final int[] rows = new int[Lead.ALL.length];
    private final DataSnapshot snapshot;
    private final float[][] values;

    public WaveLayout(SampleBuffer source, ScaleConfig config) {
        this.source = source;
        this.lanes = source.outputChannels;
        snapshot = new DataSnapshot(source.getSource().getLeadMapper(), BATCH);
        values = new float[lanes.length][BATCH];
        // Each entry of Lead.ALL takes the first matching output index: lanes [II, III] give I -1,
        // II 0, III 1 and -1 for the rest.
        for (int i = 0; i < Lead.ALL.length; i++) {
            rows[i] = -1;
            for (int j = 0; j < lanes.length; j++) {
                if (lanes[j] == Lead.ALL[i]) {
                    rows[i] = j;
                    break;
                }
            }
        }
        resize(config, config.getPixelWidth());
    }

    /**
     * Builds the traces for a lane width in pixels; the traces start empty.
     */
    public void resize(ScaleConfig config, int width) {
        // pixels per sample: pixels per millisecond times milliseconds per sample
        float dx = (float) (config.getPxPerUnit() * config.getMsPerPixel());
        // One point per sample across the width, plus one: 1000 px at 0.5 px per sample gives 2001
        // points. A non-positive spacing gives none.
        int pointCount = dx > 0 ? (int) (width / dx) + 1 : 0;
        float amplitude = config.getAmplitudeScale();
        // The gap is ten density units of width counted in points, at least 2: density 2 and dx
        // 0.5 give 40. dx is floored at 0.01 for the division.
        int gap = Math.max(2, (int) (10 * config.getDensity() / Math.max(dx, 0.01f)));
        for (int i = 0; i < segments.length; i++) {
            if (rows[i] < 0 || pointCount < 2) {
                // never fed, so it draws nothing
                segments[i] = new WaveFrame(2, dx, 0, amplitude, gap);
                continue;
            }
            Lead lead = Lead.ALL[i];
            // The zero line sits the lead's offset above the lane's bottom edge.
            float baseline = config.getLaneLength() - config.getLeadOffset(lead);
            segments[i] = new WaveFrame(pointCount, dx, baseline, amplitude, gap);
        }
    }

    /**
     * Takes up to count samples of every lead.
     *
     * @return samples taken, 0 when the buffer is empty
     */
    public int consume(int count) {
        int taken = drain(count);
        for (int i = 0; i < segments.length; i++) {
            WaveFrame frame = segments[i];
            if (rows[i] < 0) continue;
            float[] row = values[rows[i]];
            // Every fed frame gets the same number of samples from its own row, so their heads
            // stay aligned.
            for (int s = 0; s < taken; s++) {
                frame.put(row[s]);
            }
        }
        return taken;
    }

    /**
     * Same for a buffer with a single lead: only its row is copied.
     */
    public int consumeSingle(int count) {
        int taken = drain(count);
        for (int i = 0; i < segments.length; i++) {
            WaveFrame frame = segments[i];
            // Only frames mapped to row 0 are fed; any other mapped frame keeps its head where it
            // was.
            if (rows[i] != 0) continue;
            float[] row = values[0];
            for (int s = 0; s < taken; s++) {
                frame.put(row[s]);
            }
        }
        return taken;
    }

    private int drain(int count) {
        // At most BATCH per call: asking for 300 with 1000 available takes 256, so a larger count
        // needs further calls.
        int n = Math.min(Math.min(count, BATCH), source.getAvailable());
        if (n <= 0) {
            return 0;
        }
        source.drainTo(n, snapshot);
        snapshot.copyInto(values, 0, 0, snapshot.copiedCount);
        // The buffer may deliver fewer samples than asked for, so copiedCount is the real count.
        return snapshot.copiedCount;
    }
}
