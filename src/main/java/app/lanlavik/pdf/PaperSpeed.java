/*
 * Four quality levels whose sampling step doubles from each level to the next; next() walks them
 * in declaration order.
 */
package app.lanlavik.pdf;

/**
 * Drawing quality of a PDF page: every getSpeed()-th sample is drawn, so a lower quality gives a
 * smaller file. The order must match R.array.camera_quality_entries.
 */
public enum PaperSpeed {
    QualityFull(1),
    QualityHigh(2),
    QualityMedium(4),
    QualityLow(8);

    private final int speed;

    PaperSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Samples per drawn point.
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * The next lower quality, or null for the lowest.
     */
    public PaperSpeed next() {
        // QualityMedium (ordinal 2) gives QualityLow. QualityLow gives index 4, which equals
        // values().length, so the result is null.
        int i = ordinal() + 1;
        return i < values().length ? values()[i] : null;
    }
}
