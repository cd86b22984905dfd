/*
 * Immutable holder of the user's filter choices that the transport side reads; for example,
 * FilterInfo.forDemoResearch uses enabled and frequency.
 */
package ru.ixrevia.transport.filter;

/**
 * Filter settings the user picks for the transport: whether filtering is on, the low-pass
 * frequency, the signal level setting (progress) with its wide-range flag (checked) and the
 * threshold carried from one setting to the next.
 */
public class TransportFilter {

    /**
     * Low-pass frequencies the transport offers.
     */
    public enum Frequency {
        Hz35(35),
        Hz100(100);

        /**
         * The cutoff in Hz that becomes a FilterInfo low-pass value.
         */
        public final int hz;

        Frequency(int hz) {
            this.hz = hz;
        }
    }

    public final boolean enabled;
    public final boolean checked;
    public final int progress;
    public final Frequency frequency;
    public final int threshold;

    /**
     * Filtering on at 100 Hz, level 10 of the narrow range: what the settings panel shows when it
     * has no filter.
     */
    public TransportFilter() {
        this(true, false, 10, Frequency.Hz100, 0);
    }

    public TransportFilter(boolean enabled, boolean checked, int progress, Frequency frequency, int threshold) {
        this.enabled = enabled;
        this.checked = checked;
        this.progress = progress;
        this.frequency = frequency;
        this.threshold = threshold;
    }
}
