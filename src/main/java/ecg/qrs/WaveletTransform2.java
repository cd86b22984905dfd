package ecg.qrs;

import java.util.Arrays;

/**
 * The Class SWaveletTransform. This class provides facilities for running a SWaveletTransform on a digital signal.
 * 
 */

public class WaveletTransform2 {

    /** The Constant LOWPASS_FILTER_1. */
    private final static double[] LOWPASS_FILTER_1 = new double[] { 1.0 };

    /** The Constant HIGHPASS_FILTER_2. */
    private final static double[] HIGHPASS_FILTER_2 = new double[] { 0, 0, .25, -.5, .25, };

    /** The Constant LOWPASS_FILTER_2. */
    private final static double[] LOWPASS_FILTER_2 = new double[] { .25, .5, .25 };

    /** The Constant HIGHPASS_FILTER_1. */
    private final static double[] HIGHPASS_FILTER_1 = new double[] { 1.0 };

    /** The Constant SYNTHETIC_LOW_FILTER_3. */
    private final static double[] SYNTHETIC_LOW_FILTER_3 = new double[] { 0.3415063509462205, 0.5915063509458669,
            0.15849364905377947, -0.09150635094586698 };

    /** The Constant SYNTHETIC_HIGH_FILTER_3. */
    private final static double[] SYNTHETIC_HIGH_FILTER_3 = new double[] { -0.09150635094586698,
            -0.15849364905377947, 0.5915063509458669, -0.3415063509462205 };

    /** The Constant ANALYSIS_LOW_FILTER_3. */
    private final static double[] ANALYSIS_LOW_FILTER_3 = new double[] { 0.3415063509462205, 0.5915063509458669,
            0.15849364905377947, -0.09150635094586698 };

    /** The Constant ANALYSIS_HIGH_FILTER_3. */
    private final static double[] ANALYSIS_HIGH_FILTER_3 = new double[] { -0.09150635094586698,
            -0.15849364905377947, 0.5915063509458669, -0.3415063509462205 };

    // filter coefficients used by the forward step
    private double[] synthHigh = null;

    private double[] synthLow = null;

    // filter coefficients used by the inverse step
    private double[] analysisHigh = null;

    private double[] analysisLow = null;

    // filter lengths
    private int analysisHighSize = 0;

    private int analysisLowSize = 0;

    private int synthHighSize = 0;

    private int synthLowSize = 0;

    // filter centre offsets
    private int analysisHighOffset = 0;

    private int analysisLowOffset = 0;

    private int synthHighOffset = 0;

    private int synthLowOffset = 0;

    /** The current decomposition level. */
    private int level = 0;

    /** The detail offsets per level. */
    private int[] offsets = null;

    // full size of the signal
    private final int size;

    // current number of coefficients
    private int currentLength;

    // baseline number of coeffs
    private int baseLength;

    // primary data area for this signal
    private final double[] output;

    // workspace for the coefficients of one step
    private final double[] scratch;

    // start of the approximation coefficients in the workspace
    private int lowBase;

    // start of the detail coefficients in the workspace
    private int highBase;

    /**
     * Instantiates a new SWaveletTransform object.
     * 
     * @param n The size of the signal to analyse
     */
    public WaveletTransform2(final int n) {

        // All three lengths start at the full signal size; load resets them the same way, so one
        // instance can be reused for another signal.
        this.size = n;
        this.currentLength = n;
        this.baseLength = n;

        // Both arrays are fixed at n, so every level must address indices below n.
        this.output = new double[n];
        this.scratch = new double[n];
        // Lets always align the start of output with 0
        this.lowBase = 0;
        // highBase starts one past the end; forwardLevels moves it back by half the current length
        // before each step, so it points at where that level's details go.
        this.highBase = n;
    }

    /**
     * Inverses the wavelet transform for one level. Note this will happen in place for the data-cache, so if it is
     * wanted - take a copy before doing wavelet!
     */
    private void inverseStep() {
        // copy out the original approximations and details.
        // This is one level of filters.

        for (int i = 0; i < baseLength; i++) {
            // The whole baseLength prefix is copied so the approximations and all coarser details
            // survive while output is overwritten below.
            scratch[i] = output[i];
        }

        int i, k, t;
        for (i = 0; i < currentLength; i++) {
            double summationLow = 0;
            double summationHigh = 0;
            int k2 = 0;
            // Index t is reflected at both ends: a negative t becomes -t, and any t at or past
            // currentLength becomes currentLength - 2. With currentLength 8, t = -2 reads 2 and t
            // = 9 reads 6.
            for (k = -analysisLowOffset; k < analysisLowSize - analysisLowOffset; k++) {
                t = (i - k);
                if (t < 0) {
                    t = 0 - t;
                } // boundary - reflect
                if (t >= currentLength) {
                    // advance double bound if necessary
                    t -= t + 2 - currentLength;
                }

                // Even taps feed the even output sample and odd taps the odd one, so each input
                // coefficient contributes to two outputs.
                k2 = 2 * k;
                if ((k2 >= -analysisLowOffset) && (k2 < analysisLowSize - analysisLowOffset)) {
                    summationLow += (analysisLow[k2 + analysisLowOffset] * scratch[lowBase + t]);
                }
                k2++;
                if ((k2 >= -analysisLowOffset) && (k2 < analysisLowSize - analysisLowOffset)) {
                    summationHigh += (analysisLow[k2 + analysisLowOffset] * scratch[lowBase + t]);
                }
            }
            for (k = -analysisHighOffset; k < analysisHighSize - analysisHighOffset; k++) {
                t = (i - k);
                if (t < 0) {
                    t = 0 - t;
                } // boundary
                if (t >= currentLength) {
                    // advance double boundary
                    t -= t + 2 - currentLength;
                }

                k2 = 2 * k;
                if ((k2 >= -analysisHighOffset) && (k2 < analysisHighSize - analysisHighOffset)) {
                    summationLow += (analysisHigh[k2 + analysisHighOffset] * scratch[highBase + t]);
                }
                k2++;
                if ((k2 >= -analysisHighOffset) && (k2 < analysisHighSize - analysisHighOffset)) {
                    summationHigh += (analysisHigh[k2 + analysisHighOffset] * scratch[highBase + t]);
                }
            }
            // Output grows to 2 * currentLength values, and the factor 2 restores the scale.
            // currentLength must be at most half of the array length here.
            output[i * 2] = summationLow * 2;
            output[(i * 2) + 1] = summationHigh * 2;
        }
    }

    /**
     * Forward step. Calculates a wavelet transform at one level - based on the filters in play.
     */
    private void forwardStep() {

        int i, k, t;
        // Each pass yields currentLength / 2 pairs; with an odd length the last sample only enters
        // through the filter taps.
        for (i = 0; i < currentLength / 2; i++) {
            double a = 0;
            double d = 0;
            for (k = -synthLowOffset; k < synthLowSize - synthLowOffset; k++) {
                // Same boundary rule as inverseStep: reflect below 0, and any index at or past
                // currentLength reads currentLength - 2.
                t = (2 * i + k);
                if (t < 0) {
                    t = 0 - t;
                } // boundary - reflect
                if (t >= currentLength) {
                    // advance double bound if necessary
                    t -= t + 2 - currentLength;
                }

                a += synthLow[k + synthLowOffset] * output[t];
            }
            for (k = -synthHighOffset; k < synthHighSize - synthHighOffset; k++) {
                t = (2 * i + k);
                if (t < 0) {
                    t = 0 - t;
                } // boundary
                if (t >= currentLength) {
                    // advance double boundry
                    t -= t + 2 - currentLength;
                }

                d += synthHigh[k + synthHighOffset] * output[t];
            }

            // Approximations fill the front of scratch, and details land at highBase, which
            // forwardLevels set just after them.
            scratch[lowBase + i] = a;
            scratch[highBase + i] = d;
        }
        // Copying baseLength values back keeps the details of earlier, finer levels in place
        // further along the array.
        for (i = 0; i < baseLength; i++) {
            output[i] = scratch[i];
        }
    }

    /**
     * Selects the filter coefficient set currently to be used in the wavelet levels.
     * 
     * @param choice the new filter
     */
    private void selectFilters(final int choice) {
        // Choice 1 splits the sets: analysis ends with the 3-tap low and 1-tap high filters, while
        // synthesis keeps the 1-tap low and 5-tap high filters set first. Any other choice leaves
        // all fields unchanged.
        if (choice == 1) {
            analysisLowSize = synthLowSize = 1;
            analysisLowOffset = synthLowOffset = 0;
            analysisLow = synthLow = LOWPASS_FILTER_1;
            analysisHighSize = synthHighSize = 5;
            analysisHighOffset = synthHighOffset = 3;
            analysisHigh = synthHigh = HIGHPASS_FILTER_2;
            analysisLowSize = 3;
            analysisLowOffset = 1;
            analysisLow = LOWPASS_FILTER_2;
            analysisHighSize = 1;
            analysisHighOffset = 0;
            analysisHigh = HIGHPASS_FILTER_1;
        } else if (choice == 2) {
            analysisLowSize = synthLowSize = 4;
            analysisLowOffset = synthLowOffset = 1;
            analysisLow = ANALYSIS_LOW_FILTER_3;
            synthLow = SYNTHETIC_LOW_FILTER_3;
            analysisHighSize = synthHighSize = 4;
            analysisHighOffset = synthHighOffset = 1;
            analysisHigh = ANALYSIS_HIGH_FILTER_3;
            synthHigh = SYNTHETIC_HIGH_FILTER_3;
        }
    }

    /**
     * Clears the analysis filters and cache.
     */
    public void clearState() {
        // After this, neither step can run until load selects filters again.
        synthHigh = null;
        synthLow = null;
        analysisHigh = null;
        analysisLow = null;
        analysisHighSize = 0;
        analysisLowSize = 0;
        synthHighSize = 0;
        synthLowSize = 0;
        analysisHighOffset = 0;
        analysisLowOffset = 0;
        synthHighOffset = 0;
        synthLowOffset = 0;
        level = 0;
        offsets = null;
    }

    /**
     * Performs a specified number of wavelet inverse transform levels, at the end of which the working data area is
     * updated.
     * 
     * @param levels the number of levels of wavelet to transform.
     */
    public void inverseLevels(final int levels) {
        int x;

        for (x = 0; x < levels; x++) {
            inverseStep();

            // This reads offsets from computeOffsets, so that must run first with at least this
            // many levels.
            highBase += offsets[x]; // offset to details
            currentLength = (currentLength * 2);
            level--;
        }
    }

    /**
     * Forward levels.
     * 
     * @param levels the levels
     */
    public void forwardLevels(final int levels) {
        int x;

        for (x = 0; x < levels; x++) {
            // With size 8, the first level moves highBase from 8 to 4; the next level, with
            // currentLength 4, moves it to 2.
            highBase -= currentLength / 2; // offset to details
            forwardStep();
            currentLength = (currentLength / 2);
            level++;
        }
    }

    public double[] getOutput() {
        return output;
    }

    /**
     * Compute offsets. Calculates the detail offset for each of the given number of levels.
     * 
     * @param levels The number of levels that should be accommodated..
     * @param reportSize The report buffer size
     * @return an integer array holding the offset for each level
     */
    public int[] computeOffsets(final int levels, final int reportSize) {
        int x;

        offsets = new int[levels];

        for (x = 0; x < levels; x++) {
            // Offsets double per level: levels 3 and reportSize 64 give 8, 16 and 32.
            offsets[x] = reportSize / (int) Math.pow(2, levels - x);
        }
        return offsets;
    }

    public int getCurrentLength() {
        return currentLength;
    }

    /**
     * Compute offset values.
     * 
     * @param levels The number of levels being computed.
     * @param reportSize The report buffer size
     * @param totalOffset It is the offset to the first detail coeff, at the end of approx coeffs.
     * @param next The next approxomation size, without detail.
     */
    public void computeOffsetValues(final int levels, int reportSize, final MutableInteger totalOffset,
            final MutableInteger next) {
        int n_offset = 0;
        int x;

        next.setValue(n_offset);
        totalOffset.setValue(n_offset);

        for (x = 0; x < levels; x++) {
            // Halving is integer division: reportSize 64 with 3 levels gives totalOffset 32 + 16 +
            // 8 = 56 and next 8.
            reportSize /= 2;
            totalOffset.setValue(totalOffset.getValue() + reportSize);
        }
        next.setValue(reportSize);
    }

    /**
     * A filterID below 1 is refused with false. Values above 2 are accepted but select no filters.
     * sig must hold at least size values.
     */
    public boolean load(final int filterID, final double[] sig) {
        if (filterID < 1) {
            return false;
        }

        // do filter initialisation
        selectFilters(filterID);

        currentLength = size;
        baseLength = size;

        lowBase = 0;
        highBase = size;

        // Scratch is zeroed so values from an earlier run cannot leak into a new transform.
        Arrays.fill(scratch, 0.0d);
        System.arraycopy(sig, 0, output, 0, size);

        level = 0;
        return true;
    }
}
