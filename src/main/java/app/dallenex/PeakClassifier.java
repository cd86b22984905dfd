/*
 * Tracks R and S peak events for the current period and keeps the last five periods in ring
 * buffers of flags. Callers report events with onEvent, read classify, then call advance to store
 * the period and clear its flags.
 */
package app.dallenex;

import ecg.qrs.BeatKind;
import ecg.qrs.PeakType;

public class PeakClassifier {
    private final boolean[] rPeakWindow = new boolean[5];
    private final boolean[] sPeakWindow = new boolean[5];
    private int windowIndex;
    private boolean rPeakSeen = false;
    private boolean sPeakSeen = false;


    public void onEvent(BeatKind kind) {
        switch (kind) {
            case RPEAK_BIG:
            case RPEAK_SMALL:
                rPeakSeen = true;
                break;
            case SPEAK_BIG:
            case SPEAK_SMALL:
                sPeakSeen = true;
                break;
            default:
                // Other kinds do not affect classification.
                break;
        }
    }

    /**
     * An R peak in the current period wins. Otherwise S_PEAKS needs two or more S periods,
     * counting the current one, against fewer than two R periods. E.g. one R slot, an S now and
     * one S slot give S_PEAKS.
     */
    public PeakType classify() {
        if (rPeakSeen) {
            return PeakType.R_PEAKS;
        }

        int rCount = 0;
        int sCount = 0;
        if (sPeakSeen)
            sCount++;

        for (int i = 0; i < 5; i++) {
            if (rPeakWindow[i])
                rCount++;
            if (sPeakWindow[i])
                sCount++;
        }

        if (rCount < 2 && sCount >= 2) {
            return PeakType.S_PEAKS;
        }
        return PeakType.R_PEAKS;
    }

    public void advance() {
        rPeakWindow[windowIndex] = rPeakSeen;
        sPeakWindow[windowIndex] = sPeakSeen;

        windowIndex++;
        if (windowIndex == 5) {
            windowIndex = 0;
        }
        rPeakSeen = false;
        sPeakSeen = false;
    }
}
