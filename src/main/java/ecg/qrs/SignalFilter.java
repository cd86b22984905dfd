/*
 * Cleans a fixed-length signal in place with a multilevel wavelet pass. loadSignal copies the
 * signal into the middle of a buffer padded on both sides; extract decomposes that buffer, zeroes
 * the first block of output coefficients, reconstructs it, and writes the central part back into
 * the caller's array. loadSignal must run before extract, because extract writes through the
 * reference that loadSignal stores.
 */
package ecg.qrs;

import java.util.Arrays;

public class SignalFilter extends WaveletTransform2 {
    private int signalLength;
    private final double padding;
    private double[]     paddedBuffer;
    private double[]     signal;

    public SignalFilter(int signalLength, double padding) {
        super((int)(signalLength + padding * 2));
        this.signalLength = signalLength;
        this.padding      = padding;
        paddedBuffer      = new double[(int)(signalLength + padding * 2)];
        signal            = null;
    }

    /**
     * Keeps a reference to the caller's array, not a copy; the array must hold at least
     * signalLength samples.
     */
    public void loadSignal(double[] signal, boolean zeroPad) {
        this.signal = signal;
        Arrays.fill(paddedBuffer,0);
        System.arraycopy(this.signal, 0, this.paddedBuffer, (int) this.padding,
                         this.signalLength);
        // Mirroring reads as deep as signal[padding], so signals no longer than the padding use the
        // end samples instead.
        if (this.signalLength <= (int) this.padding) {
            zeroPad = false;
        }

        int i;
        // Mirroring skips the edge sample: with padding 3, slots 0..2 take signal[3], signal[2]
        // and signal[1], and the right side starts from signal[signalLength - 2].
        if (zeroPad) {
            // 两端镜像填充
            for (i = 0; i < (int) this.padding; ++i) {
                this.paddedBuffer[i] = this.signal[(int) this.padding - i];
            }

            for (i = (int) ((double) this.signalLength + this.padding);
                 (double) i < (double) this.signalLength + this.padding * 2.0D; ++i) {
                this.paddedBuffer[i] = this.signal[this.signalLength - 2 - (i - (this.signalLength + (int) this.padding))];
            }
        } else {
            // 两端用端点值填充
            for (i = 0; i < (int) this.padding; ++i) {
                this.paddedBuffer[i] = this.signal[0];
            }

            for (i = (int) ((double) this.signalLength + this.padding);
                 (double) i < (double) this.signalLength + this.padding * 2.0D; ++i) {
                this.paddedBuffer[i] = this.signal[this.signalLength - 1];
            }
        }
    }

    public boolean extract() {
        // The level count grows with the padding: padding 100 gives ceil(log2(125)) - 1 = 7 - 1 =
        // 6.
        int levels   = (int) (Math.ceil(Math.log(this.padding / 0.8D) / Math.log(2.0D)) -
                       1.0D);
        if (!load(2, paddedBuffer)) {
            return false;
        }
        forwardLevels(levels);
        int[] sizes = computeOffsets(levels, (int) ((double) this.signalLength + this.padding * 2.0D));
        double[] data = getOutput();
        // Only the first sizes[0] output values are cleared; the rest go into the inverse
        // unchanged.
        for (int i = 0; i < sizes[0]; ++i) {
            data[i] = 0.0D;
        }

        inverseLevels(levels);
        for (int i = 0; i < this.signalLength; ++i) {
            this.signal[i] = data[(int) this.padding + i];
        }

        clearState();
        return true;
    }

}
