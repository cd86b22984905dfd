package ecg.qrs;

/**
 * Pairs an index with a beat kind.
 */
public class IndexedSummary {
    /**
     * Position of the beat; no range is enforced here.
     */
    public final int index;
    public final BeatKind value;

    public IndexedSummary(int index, BeatKind value) {
        this.index = index;
        this.value = value;
    }
}
