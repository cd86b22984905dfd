/*
 * Names the fiducial points and beat labels that detector markers carry, and turns a marker's
 * integer code into one of them; each constant reports itself as not reclaimable.
 */
package ecg.qrs;

import dongle.ecg.Reclaimable;

public enum BeatKind implements Reclaimable {
    PWAVE_ONSET,
    PWAVE_PEAK,
    PWAVE_OFFSET,
    QRS_ONSET,
    QPEAK_BIG,
    QPEAK_SMALL,
    RPEAK_BIG,
    RPEAK_SMALL,
    SPEAK_BIG,
    SPEAK_SMALL,
    QRS_OFFSET,
    TWAVE_ONSET,
    TWAVE_PEAK,
    TWAVE_OFFSET,
    NOISE,
    ARTFCT,
    ECTOPIC;

    /**
     * Maps a marker code to its constant by exact match, e.g. 47 gives RPEAK_SMALL and 48
     * RPEAK_BIG; the codes do not follow declaration order, so ordinal() cannot stand in for this
     * table.
     */
    public static BeatKind fromCode(int code) {
        switch (code) {
            case 1:
                return QRS_ONSET;
            case 14:
                return NOISE;
            case 15:
                return QPEAK_SMALL;
            case 16:
                return ARTFCT;
            case 17:
                return QPEAK_BIG;
            case 24:
                return PWAVE_PEAK;
            case 27:
                return TWAVE_PEAK;
            case 40:
                return QRS_OFFSET;
            case 42:
                return PWAVE_ONSET;
            case 43:
                return PWAVE_OFFSET;
            case 44:
                return TWAVE_ONSET;
            case 45:
                return TWAVE_OFFSET;
            case 46:
                return ECTOPIC;
            case 47:
                return RPEAK_SMALL;
            case 48:
                return RPEAK_BIG;
            case 49:
                return SPEAK_SMALL;
            case 50:
                return SPEAK_BIG;
            // Any unlisted code, such as 0 or 2, yields null, so a caller must expect null.
            default:
                return null;
        }
    }

    @Override
    public boolean isReclaimable() {
        return false;
    }
}
