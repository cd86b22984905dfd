package heartrate;

/**
 * Analytický odhad tepu.
 */

public class Estimate {
    /**
     * Mean interval of the most frequent histogram buckets, in seconds.
     */
    double value;

    /**
     * Number of samples relied on to calculate this estimate.
     */
    int samples;


}
