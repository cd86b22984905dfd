package ecg.qrs;

/**
 * Denoising of wavelet coefficients using universal, sure and minimax thresholding.
 */
public class Denoising {

    /**
     * Denoising main body routine.
     * 
     * @param vector the vector
     * @param sampleSize Number of elements in vector
     * @param waveletSize Size of the wavelet to use
     * @param tmethod 0 minimax, 1 universal, 2 sure.
     * @param soft soft thresholding if true, hard otherwise.
     * @param offset Element offset in the vector.
     * 
     */
    public static void denoise(final double[] vector, final int sampleSize, final int waveletSize, final int tmethod,
            final boolean soft, int offset) {
        int i;
        final int numIterations;
        double th = 0.0d;
        // The vector is handled in blocks of waveletSize from offset, each with its own threshold.
        // sampleSize 100 and waveletSize 32 give 3 blocks and a remainder of 4.
        numIterations = sampleSize / waveletSize;
        for (i = 0; i < numIterations; i++) {
            // An unknown tmethod keeps th from the previous block, which is 0 for the first block.
            switch (tmethod) {
                case 0: // minimaxi
                    th = minimaxThreshold(vector, waveletSize, offset);
                    break;
                case 1: // universal
                    th = universalThreshold(vector, waveletSize, offset);
                    break;
                case 2: // sure
                    th = sureThreshold(vector, waveletSize, offset);
                    break;
            }
            if (soft) {
                softThreshold(vector, waveletSize, th, 0.0d, offset);
            } else {
                hardThreshold(vector, waveletSize, th, 0.0d, offset);
            }
            offset += waveletSize;
        }
        // A tail of 5 or fewer samples is left unchanged; a longer tail gets its own threshold.
        i = sampleSize % waveletSize;
        if (i > 5) {
            switch (tmethod) {
                case 0: // minimaxi
                    th = minimaxThreshold(vector, i, offset);
                    break;
                case 1: // universal
                    th = universalThreshold(vector, i, offset);
                    break;
                case 2: // sure
                    th = sureThreshold(vector, i, offset);
                    break;
            }
            if (soft) {
                softThreshold(vector, i, th, 0.0d, offset);
            } else {
                hardThreshold(vector, i, th, 0.0d, offset);
            }

        }
    }

    /**
     * Universal threshold.
     * 
     * @param vector the vector
     * @param size the size
     * @return th
     */
    public static double universalThreshold(final double[] vector, final int size, final int offset) {
        // With stdDev 1 and size 32, this gives sqrt(2 * 3.47), about 2.63.
        return stdDev(vector, size, offset) * Math.sqrt(2 * Math.log(size));

    }

    /**
     * Multiplies the vector elements whose absolute value is at most the threshold by destDiscard.
     * 
     * @param vector The input vector to process
     * @param size The number of samples in the vector
     * @param th The threshold that was calculated.
     * @param destDiscard the factor for elements at or below the threshold.
     * @param offset Element offset in the vector to process.
     */
    public static void hardThreshold(final double[] vector, final int size, final double th,
            final double destDiscard, final int offset) {
        for (int i = offset; i < size + offset; i++) {
            if (Math.abs(vector[i]) <= th) {
                // With destDiscard 0, these elements become zero.
                vector[i] *= destDiscard;
            }
        }
    }

    // Minimaxi threshold
    public static double minimaxThreshold(final double[] vector, final int size, final int offset) {
        // With stdDev 1 and size 32, this gives 0.3936 + 0.1829 * 3.47, about 1.03.
        return stdDev(vector, size, offset) * (0.3936 + 0.1829 * Math.log(size));
    }

    public static double mean(final double vector[], final int size, final int offset) {
        double sum = 0.0d;
        for (int i = offset; i < size + offset; i++) {
            sum += vector[i];
        }
        // A size of 0 gives NaN.
        return sum / size;
    }

    /**
     * Calculates the minimum and maximum element values in the vector passed to the function.
     * 
     * @param min reference to a location to hold the minimum value
     * @param max reference to a location to hold the maximum value
     * @param vector The vector to process
     * @param size The number of elements in vector
     * @param offset Element offset in the vector.
     */
    public static void minMax(final double vector[], final int size, final MutableDouble min, final MutableDouble max,
            final int offset) {
        // vector[offset] is always read, so size must be at least 1.
        max.setValue(vector[offset]);
        min.setValue(vector[offset]);
        for (int i = offset + 1; i < offset + size; i++) {
            if (vector[i] > max.getValue()) {
                max.setValue(vector[i]);
            }
            if (vector[i] < min.getValue()) {
                min.setValue(vector[i]);
            }
        }
    }

    // Sure threshold
    public static double sureThreshold(final double[] vector, final int size, final int offset) {
        // With stdDev 1 and size 32, ln(32 * 3.47) is about 4.71, giving sqrt(9.42), about 3.07.
        return stdDev(vector, size, offset) * Math.sqrt(2 * Math.log(size * Math.log(size)));
    }

    /**
     * Compares the value of each vector element with the threshold. Those with an absolute value at most the
     * threshold are multiplied by the noiseFactor. The others are moved toward zero by (1 - noiseFactor) times the
     * threshold.
     * 
     * @param vector The input vector to process
     * @param size The number of samples in the vector
     * @param threshold The threshold that was calculated.
     * @param noiseFactor the coefficient for items being quantized as noise.
     * @param offset Element offset in the vector to process.
     */
    public static void softThreshold(final double[] vector, final int size, final double threshold,
            final double noiseFactor, final int offset) {
        for (int i = offset; i < size + offset; i++) {
            if (Math.abs(vector[i]) <= threshold) {
                vector[i] *= noiseFactor;
            } else {
                if (vector[i] > 0.0d) {
                    // Values shrink toward zero and keep their sign: with noiseFactor 0 and
                    // threshold 1, 3 becomes 2 and -3 becomes -2.
                    vector[i] -= ((1 - noiseFactor) * threshold);
                } else {
                    vector[i] += ((1 - noiseFactor) * threshold);
                }
            }
        }
    }

    /**
     * Standard deviation.
     * 
     * @param vector the vector
     * @param size the size
     * @param offset the offset
     * @return the double
     */
    public static double stdDev(final double[] vector, final int size, final int offset) {
        final double mean = mean(vector, size, offset);
        double sum = 0;
        for (int i = offset; i < size + offset; i++) {
            sum += (vector[i] - mean) * (vector[i] - mean);
        }
        // This is the sample deviation, dividing by size - 1, so size 1 gives 0 / 0, which is NaN.
        return Math.sqrt((sum / (size - 1)));
    }
}
