/*
 * Runs beat detection over a sliding window of samples fed one at a time. indexOf appends each
 * sample; once windowSize samples are held, it asks QrsDetector for beats and markers and keeps
 * the markers in this window's reporting band. It then drops the oldest advance samples. Because
 * upperBound always equals preSamples + advance, the bands of successive windows meet end to end.
 * getPeaks reports the last window's markers counted back from the window's end.
 */
package ecg.qrs;

import java.util.ArrayList;

public class ThresholdDetector implements PeakSource {
    private final QrsDetector waveDetector;
    /**
     * When set, receives a copy of each full window just before the oldest samples are discarded;
     * its array must be no longer than windowSize.
     */
    public DoubleBuffer copyTarget;
    private ArrayList       detections        = new ArrayList();
    private final double    sampleRate;
    private int             segmentCount;
    private final int       windowSize;
    private double          windowSeconds;
    private boolean         firstPass;
    private int             samplesPerSegment;
    private int             preSegments;
    private int             postSegments;
    private int             preSamples;
    private int             postSamples;
    private int             splitSamples;
    private int             advance;
    private int             tailSamples;
    private int             upperBound;
    private DoubleBuffer    buffer;
    private double          splitRatio;

    /**
     * Splits the window at threshold samples, 40% before and 60% after; e.g. 10 segments of 250
     * and threshold 1000 give windowSize 2500, preSamples 400, advance 1500 and upperBound 1900.
     * symmetric instead splits at half the window, with 40% of that half as postSamples.
     */
    public ThresholdDetector(double sampleRate, int segments,
                             int threshold, int samplesPerSegment,
                             boolean symmetric) {
        this.sampleRate   = sampleRate;
        segmentCount      = segments;
        windowSize        = segments * samplesPerSegment;
        windowSeconds     = (double) windowSize / sampleRate;
        splitRatio        = (double) threshold / windowSize;
        firstPass         = true;
        this.samplesPerSegment = samplesPerSegment;
        splitSamples      = threshold;

        if (symmetric) {
            splitRatio = 0.5D;
            splitSamples = (int) ((double) windowSize * 0.5D);
            postSamples = (int) ((double) splitSamples * 0.4D);
            preSamples = splitSamples - postSamples;
            tailSamples = windowSize - splitSamples;
        } else {
            preSamples = (int) ((double) threshold * 0.4D);
            postSamples = threshold - preSamples;
            tailSamples = windowSize - threshold;
        }

        advance     = windowSize - splitSamples;
        preSegments = preSamples / samplesPerSegment;
        postSegments = postSamples / samplesPerSegment;
        upperBound  = windowSize - postSamples;
        buffer      = new DoubleBuffer(windowSize);
        waveDetector = new QrsDetector(windowSize, sampleRate);
    }

    /**
     * Builds the window from whole segments; e.g. 250 samples per segment with 2, 6 and 2 segments
     * give windowSize 2500, advance 1500 and a reporting band of [500, 2000).
     */
    public ThresholdDetector(double sampleRate, int samplesPerSegment,
                             int preSegs, int midSegs, int postSegs,
                             float noiseRatio) {
        this.sampleRate     = sampleRate;
        segmentCount        = preSegs + midSegs + postSegs;
        windowSize          = samplesPerSegment * segmentCount;
        windowSeconds       = (double) windowSize / sampleRate;
        firstPass           = true;
        this.samplesPerSegment = samplesPerSegment;
        preSegments         = preSegs;
        preSamples          = preSegs * samplesPerSegment;
        postSegments        = postSegs;
        postSamples         = postSegs * samplesPerSegment;
        splitSamples        = preSamples + postSamples;
        advance             = windowSize - splitSamples;
        tailSamples         = windowSize - splitSamples;
        upperBound          = windowSize - postSamples;
        buffer              = new DoubleBuffer(windowSize);
        waveDetector        = new QrsDetector(noiseRatio, windowSize, sampleRate);
    }

    @Override
    public void reset() {
        // Only the sample count is reset; firstPass and the last detections are kept.
        buffer.clear();
    }

    @Override
    public ArrayList getPeaks() {
        ArrayList results = new ArrayList();

        for (int i = 0; i < detections.size(); ++i) {
            IndexedSummary entry = (IndexedSummary) detections.get(i);
            // Positions are counted back from the window's last sample: windowSize 2500 and index
            // 1800 give 699.
            int mirrored = windowSize - entry.index - 1;
            results.add(new IndexedSummary(mirrored, entry.value));
        }

        return results;
    }

    @Override
    public int getCount() {
        // Samples still needed before the next detection run; right after a shift with windowSize
        // 2500 and advance 1500, this is 1500.
        return windowSize - buffer.count;
    }

    @Override
    public int indexOf(double value) {
        buffer.push(value);
        if (buffer.size() >= windowSize) {
            detections.clear();
            int[][] cycles     = waveDetector.detectBeats(buffer.samples);
            int cycleCount        = waveDetector.getQrsCount();
            if (cycles != null) {
                int[][] markers = waveDetector.buildMarkers(buffer.samples, cycles, cycleCount);
                int markerCount = waveDetector.getMarkerCount();
                int i;
                // The first window has no predecessor, so markers from position 0 are kept; later
                // windows start at preSamples, which after the shift is where the previous
                // window's band stopped.
                if (firstPass) {
                    for (i = 0; i < markerCount; ++i) {
                        int[] current = markers[i];
                        int pos = current[0];
                        // Markers at upperBound or later are left for the next window, where they
                        // land at preSamples or later.
                        if (pos < upperBound) {
                            detections.add(new IndexedSummary(pos, BeatKind.fromCode(current[1])));
                        }
                    }

                    firstPass = false;
                } else {
                    for (i = 0; i < markerCount; ++i) {
                        int[] current = markers[i];
                        int pos = current[0];
                        if (pos >= preSamples && pos < upperBound) {
                            detections.add(new IndexedSummary(pos, BeatKind.fromCode(current[1])));
                        }
                    }
                }
            }

            if (copyTarget != null) {
                copyTarget.copyFrom(buffer);
            }

            // Drops the oldest advance samples; the remaining splitSamples become the start of the
            // next window.
            buffer.discard(advance);
            return advance;
        }

        return 0;
    }

    @Override
    public int getMinimum() {

        return postSegments;
    }

    @Override
    public int getMaximum() {
        // With windowSize 2500 and advance 1500, count 1000 gives 1500 and count 2000 gives 2000.
        return buffer.count < advance ? windowSize - buffer.count : windowSize -
                buffer.count + advance;
    }


    @Override
    public int getStart() {
        return preSegments;
    }

    @Override
    public int getEnd() {
        return segmentCount;
    }
}
