package ru.ixrevia.common.lanlavik;

import ecg.qrs.BeatKind;
import ecg.qrs.PeakType;

import feedback.ThrottleTimer;

import ru.ixrevia.common.lanlavik.gl.SampleBuffer;

/**
 * Fires the {@link ThrottleTimer} when a frame contains a beat label of the
 * current {@link PeakType} family ({@link BeatKind#RPEAK_BIG}/{@link BeatKind#RPEAK_SMALL}
 * for R-peaks, {@link BeatKind#SPEAK_BIG}/{@link BeatKind#SPEAK_SMALL} for S-peaks),
 * at most once per 150 ms.
 */
public class PeakDetector {

    /**
     * The peak family to react to — {@link PeakType#R_PEAKS} or
     * {@link PeakType#S_PEAKS}. Defaults to R and changes when a
     * {@link PeakType} label appears in a frame.
     */
    private PeakType peakType = PeakType.R_PEAKS;

    /** Time of the last trigger, for the 150-ms cooldown. */
    long lastBeatTime = 0;

    private final ThrottleTimer throttle = ThrottleTimer.create();

    /**
     * Evaluates the labels of the frame's samples.
     *
     * @param sample the frame's {@link SampleBuffer}; only its sample count
     *               and labels are read.
     */
    public void onSamplesReady(SampleBuffer sample) {
        // Only the first frameSampleCount labels are read; later entries in the array may belong
        // to earlier frames.
        int frameSampleCount = sample.frameSampleCount;
        Object[] sampleLabels = sample.labels;

        // If several PeakType labels appear in one frame, the last one wins, and it applies to
        // beats in the same frame even when they come before it.
        PeakType newPeakType = null;
        boolean rBeat = false;
        boolean sBeat = false;

        for (int i = 0; i < frameSampleCount; i++) {
            Object label = sampleLabels[i];
            if (label == null) continue;
            if (label instanceof PeakType) {
                newPeakType = (PeakType) label;
            } else if (label instanceof BeatKind) {
                switch ((BeatKind) label) {
                    case RPEAK_BIG:
                    case RPEAK_SMALL:
                        rBeat = true;
                        break;
                    case SPEAK_BIG:
                    case SPEAK_SMALL:
                        sBeat = true;
                        break;
                }
            }
        }

        // Only change peakType if the frame carried one.
        if (newPeakType != null) {
            peakType = newPeakType;
        }

        boolean fired = (rBeat && peakType == PeakType.R_PEAKS)
                     || (sBeat && peakType == PeakType.S_PEAKS);

        // Even when no beat fired, a frame still updates peakType. Wall-clock time is used, so a
        // change of the system clock can shorten or lengthen the cooldown.
        if (fired && (System.currentTimeMillis() - lastBeatTime) > 150) {
            throttle.trigger();
            lastBeatTime = System.currentTimeMillis();
        }
    }

    /** Resets the throttle timer. */
    public void reset() {
        // lastBeatTime is kept, so the 150 ms cooldown still runs after a reset.
        throttle.reset();
    }
}
