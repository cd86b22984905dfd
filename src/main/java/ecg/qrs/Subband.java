/*
 * Computes one scale of a continuous wavelet transform over a window of samples. configure sizes
 * the buffers and picks the wavelet shape and its bandwidth parameter. transform then samples that
 * wavelet into a kernel centred in realPart (and imagPart for the complex Morlet kinds), trims the
 * kernel where its tail becomes negligible, and correlates it with the signal at every position
 * through convolveAt. Samples that fall past either end of the window come from mirroring, a
 * caller constant or the nearest edge sample. The returned array is the object's own output
 * buffer, and the next call overwrites it.
 */
package ecg.qrs;

import java.util.Arrays;

public class Subband {
    /**
     * Holds the value passed as scale to configure; it sets the MORLFULL oscillation rate and that
     * type's normalize factor.
     */
    private double bandwidth;
    private Subband.WaveletType type;
    private double[] signal;
    /**
     * Set by transform when the kernel was cut short; convolveAt then limits its direct sum to the
     * kernel's support.
     */
    private boolean truncated;
    /**
     * Kernel half-width in samples, centre included; transform fills realPart from index
     * size-effectiveLength upward.
     */
    private int effectiveLength;
    /**
     * When true, off-window samples reflect about the first or last sample, and that edge sample
     * itself is not repeated.
     */
    private boolean mirror;
    /**
     * Used for off-window samples on the left only when mirroring is off and the value is
     * non-zero; 0.0 falls back to the first sample.
     */
    private double leftConstant;
    /**
     * Right-hand counterpart: 0.0 falls back to the last sample.
     */
    private double rightConstant;
    private int size;
    private final double samplingRate;
    private Subband.ScaleType scale;
    private double[] output;
    /**
     * Kernel of length 2*size-1 with lag zero at index size-1, so index size-1+k holds the wavelet
     * at lag k.
     */
    private double[] realPart;
    /**
     * Imaginary kernel, filled and read only for MORLPOW and MORLFULL.
     */
    private double[] imagPart;

    /**
     * Allocates buffers for size; type stays null until configure runs, and transform cannot run
     * before then because its switch on a null type throws.
     */
    public Subband(int size, double rate) {
        this.size       = size;
        this.samplingRate = rate;
        scale           = ScaleType.LINEAR_SCALE;
        output          = null;
        realPart        = new double[size * 2 - 1];
        imagPart        = new double[size * 2 - 1];
        output          = new double[size];
    }

    /**
     * Correlates the kernel with the window around position and returns the scaled coefficient;
     * scale here is the normalized value from transform, not the bandwidth. The direct sum covers
     * window samples, and the next two loops cover kernel taps that land before index offset or
     * after offset+size-1. The signal must hold at least offset+size samples.
     */
    private double convolveAt(int position, double scale, int offset) {
        double realSum = 0.0;
        double imagSum = 0.0;

        int t;
        for (t = 0; t < this.size; ++t) {
            // 截断时只在有效长度范围内累加
            if (this.truncated) {
                // With truncation, t jumps to the first sample inside the kernel support and stops
                // past it; e.g. position 100 and effectiveLength 40 sum t from 61 to 139.
                if (t < position - (this.effectiveLength - 1)) {
                    t = position - (this.effectiveLength - 1);
                }
                if (t >= this.effectiveLength + position) {
                    break;
                }
            }
            // Kernel index size-1-position+t equals size-1+(t-position), so the tap at lag
            // t-position multiplies sample t.
            realSum += this.realPart[this.size - 1 - position + t] *
                       this.signal[t + offset];
            if (this.type == WaveletType.MORLPOW || this.type == WaveletType.MORLFULL) {
                imagSum += this.imagPart[this.size - 1 - position + t] *
                           this.signal[t + offset];
            }
        }

        // Taps below size-1-position fall left of the window. With mirror, tap size-2-position
        // reads signal[offset+1], the next lower tap signal[offset+2], and so on.
        for (t = this.size - this.effectiveLength;
             t < this.size - 1 - position; ++t) {
            if (this.mirror) {
                realSum += this.realPart[t] *
                           this.signal[this.size + offset - 1 - t - position];
            } else if (this.leftConstant != 0.0) {
                realSum += this.realPart[t] * this.leftConstant;
            } else {
                realSum += this.realPart[t] * this.signal[offset];
            }

            if (this.type == WaveletType.MORLPOW || this.type == WaveletType.MORLFULL) {
                if (this.mirror) {
                    imagSum += this.imagPart[t] *
                               this.signal[this.size + offset - 1 - t - position];
                } else if (this.leftConstant != 0.0) {
                    imagSum += this.imagPart[t] * this.leftConstant;
                } else {
                    imagSum += this.imagPart[t] * this.signal[offset];
                }
            }
        }

        // Taps from 2*size-1-position upward fall right of the window, and the mirror reads start
        // at signal[offset+size-2] and move left; e.g. size 500 and position 499 start at tap 500.
        for (t = this.size * 2 - (position + 1);
             t < this.size + this.effectiveLength - 1; ++t) {
            if (this.mirror) {
                realSum += this.realPart[t] *
                           this.signal[this.size + offset - 2 - (t - (this.size * 2 -
                             (position + 1)))];
            } else if (this.rightConstant != 0.0) {
                realSum += this.realPart[t] * this.rightConstant;
            } else {
                realSum += this.realPart[t] * this.signal[this.size + offset - 1];
            }

            if (this.type == WaveletType.MORLPOW || this.type == WaveletType.MORLFULL) {
                if (this.mirror) {
                    imagSum += this.imagPart[t] *
                               this.signal[this.size + offset - 2 - (t - (this.size * 2 -
                                 (position + 1)))];
                } else if (this.rightConstant != 0.0) {
                    imagSum += this.imagPart[t] * this.rightConstant;
                } else {
                    imagSum += this.imagPart[t] * this.signal[this.size + offset - 1];
                }
            }
        }

        // MORLPOW and MORLFULL return the modulus of the complex sum and MORL a scaled real part;
        // every other type keeps the raw real sum.
        switch (this.type) {
            case MORLPOW:
                realSum = Math.sqrt(realSum * realSum + imagSum * imagSum) *
                          (1.0 / Math.sqrt(6.28));
                break;
            case MORLFULL:
                realSum = Math.sqrt(realSum * realSum + imagSum * imagSum) *
                          (1.0 / Math.pow(3.14, 0.25));
                break;
            case MORL:
                realSum *= 1.0 / Math.sqrt(6.28);
        }

        // Every result is divided by sqrt(scale); e.g. scale 4 halves it.
        return 1.0 / Math.sqrt(scale) * realSum;
    }

    public void clear() {

    }

    /**
     * Samples the configured wavelet at the given scale, then fills output with one coefficient
     * per window position, reading signal from index offset. mirror, left and right choose how
     * samples beyond the window are supplied, as convolveAt describes.
     */
    public double[] transform(double[] signal, double scale, boolean mirror,
                              double left, double right, int offset) {
        double sine;
        double cosine;
        double x;
        this.mirror       = mirror;
        this.leftConstant = left;
        this.rightConstant = right;
        this.truncated    = false;
        this.effectiveLength = 0;
        // normalized is samples per unit of wavelet time: samplingRate times a per-type factor,
        // divided by scale.
        double normalized = this.normalize(scale, this.samplingRate, this.type,
                                           this.bandwidth);

        sine   = 0.0;
        cosine = 0.0;

        int i;
        for (i = 0; i < this.size; ++i) {
            // Example: rate 250, MHAT and scale 5 give normalized 250*0.22222/5 ≈ 11.11, so sample
            // 11 sits at x ≈ 0.99.
            x = (double) i / normalized;
            // sine and cosine stay 0 for the types that do not set them, and only the Morlet cases
            // read them.
            if (this.type == WaveletType.MORL || this.type == WaveletType.MORLPOW) {
                sine = Math.sin(x * 6.28);
                cosine = Math.cos(x * 6.28);
            }

            if (this.type == WaveletType.MORLFULL) {
                sine = Math.sin(this.bandwidth * x);
                cosine = Math.cos(this.bandwidth * x);
            }

            switch (this.type) {
                case MHAT:
                    this.realPart[this.size - 1 + i] = (-(x * x) + 1.0) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case INV:
                    this.realPart[this.size - 1 + i] = x * Math.exp(-(x * x) / 2.0);
                    break;
                case MORL:
                    this.realPart[this.size - 1 + i] = (cosine - sine) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case MORLPOW:
                    this.realPart[this.size - 1 + i] = cosine * Math.exp(-(x * x) / 2.0);
                    this.imagPart[this.size - 1 + i] = sine * Math.exp(-(x * x) / 2.0);
                    break;
                case MORLFULL:
                    this.realPart[this.size - 1 + i] = (cosine -
                                                        Math.exp(-(this.bandwidth * this.bandwidth) /
                                                                 2.0)) *
                                                       Math.exp(-(x * x) / 2.0);
                    this.imagPart[this.size - 1 + i] = (sine -
                                                        Math.exp(-(this.bandwidth * this.bandwidth) /
                                                                 2.0)) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS:
                    this.realPart[this.size - 1 + i] = Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS1:
                    this.realPart[this.size - 1 + i] = -x * Math.exp((x * -x) / 2.0);
                    break;
                case GAUS2:
                    this.realPart[this.size - 1 + i] = (x * x - 1.0) *
                                                       Math.exp((-(x * x)) / 2.0);
                    break;
                case GAUS3:
                    this.realPart[this.size - 1 + i] = (x * 2.0 + x - x * x * x) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS4:
                    this.realPart[this.size - 1 + i] = (3.0 - x * 6.0 * x + x * x * x * x) *
                                                       Math.exp((-(x * x)) / 2.0);
                    break;
                case GAUS5:
                    this.realPart[this.size - 1 + i] = (x * -15.0 + x * 10.0 * x * x -
                                                        x * x * x * x * x) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS6:
                    this.realPart[this.size - 1 + i] = (x * 45.0 * x + -15.0 -
                                                        x * 15.0 * x * x * x +
                                                        x * x * x * x * x * x) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS7:
                    this.realPart[this.size - 1 + i] = (x * 105.0 - x * 105.0 * x * x +
                                                        x * 21.0 * x * x * x * x -
                                                        x * x * x * x * x * x * x) *
                                                       Math.exp(-(x * x) / 2.0);
            }

            // Counts every tiny tap, not just consecutive ones, so a value under 1e-7 near a zero
            // crossing also counts.
            if (Math.abs(this.realPart[this.size - 1 + i]) < 1.0E-7) {
                ++this.effectiveLength;
            }

            // On the sixteenth tiny tap the kernel is cut at the current lag i; e.g. if that
            // happens at i = 85, effectiveLength becomes 85 and lags of 85 and beyond are not
            // read.
            if (this.effectiveLength > 15) {
                this.effectiveLength = i;
                this.truncated = true;
                break;
            }
        }

        // Without a cut, the kernel spans the whole window on both sides.
        if (!this.truncated) {
            this.effectiveLength = this.size;
        }

        // Fills lags -1 down to -(effectiveLength-1) with the same formulas; for odd shapes such
        // as INV these values are the negatives of their mirror images.
        for (i = -(this.effectiveLength - 1); i < 0; ++i) {
            x = (double) i / normalized;
            if (this.type == WaveletType.MORL || this.type == WaveletType.MORLPOW) {
                sine = Math.sin(x * 6.28);
                cosine = Math.cos(x * 6.28);
            }

            if (this.type == WaveletType.MORLFULL) {
                sine = Math.sin(this.bandwidth * x);
                cosine = Math.cos(this.bandwidth * x);
            }

            switch (this.type) {
                case MHAT:
                    this.realPart[this.size - 1 + i] = (-(x * x) + 1.0) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case INV:
                    this.realPart[this.size - 1 + i] = x * Math.exp(-(x * x) / 2.0);
                    break;
                case MORL:
                    this.realPart[this.size - 1 + i] = (cosine - sine) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case MORLPOW:
                    this.realPart[this.size - 1 + i] = cosine * Math.exp(-(x * x) / 2.0);
                    this.imagPart[this.size - 1 + i] = sine * Math.exp(-(x * x) / 2.0);
                    break;
                case MORLFULL:
                    this.realPart[this.size - 1 + i] = (cosine -
                                                        Math.exp(-(this.bandwidth * this.bandwidth) /
                                                                 2.0)) *
                                                       Math.exp(-(x * x) / 2.0);
                    this.imagPart[this.size - 1 + i] = (sine -
                                                        Math.exp(-(this.bandwidth * this.bandwidth) /
                                                                 2.0)) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS:
                    this.realPart[this.size - 1 + i] = Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS1:
                    this.realPart[this.size - 1 + i] = -x * Math.exp((x * -x) / 2.0);
                    break;
                case GAUS2:
                    this.realPart[this.size - 1 + i] = (x * x - 1.0) *
                                                       Math.exp((-(x * x)) / 2.0);
                    break;
                case GAUS3:
                    this.realPart[this.size - 1 + i] = (x * 2.0 + x - x * x * x) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS4:
                    this.realPart[this.size - 1 + i] = (3.0 - x * 6.0 * x + x * x * x * x) *
                                                       Math.exp((-(x * x)) / 2.0);
                    break;
                case GAUS5:
                    this.realPart[this.size - 1 + i] = (x * -15.0 + x * 10.0 * x * x -
                                                        x * x * x * x * x) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS6:
                    this.realPart[this.size - 1 + i] = (x * 45.0 * x + -15.0 -
                                                        x * 15.0 * x * x * x +
                                                        x * x * x * x * x * x) *
                                                       Math.exp(-(x * x) / 2.0);
                    break;
                case GAUS7:
                    this.realPart[this.size - 1 + i] = (x * 105.0 - x * 105.0 * x * x +
                                                        x * 21.0 * x * x * x * x -
                                                        x * x * x * x * x * x * x) *
                                                       Math.exp(-(x * x) / 2.0);
            }
        }

        // Kept as a reference for convolveAt; the array is read, not copied.
        this.signal = signal;

        for (i = 0; i < this.size; ++i) {
            output[i] = convolveAt(i, normalized, offset);
        }

        // The same array is returned on every call, so a caller that keeps it sees the next
        // transform's values.
        return output;
    }


    /**
     * Divides the sampling rate, scaled by a per-type factor, by value. MORL and MORLPOW use the
     * rate as it is, and MORLFULL also multiplies by period. For example, rate 250, GAUS1 and
     * value 2 give 250*0.16/2 = 20.
     */
    public double normalize(double value, double normal,
                            Subband.WaveletType type, double period) {
        switch (type) {
            case MHAT:
                normal *= 0.22222;
                break;
            case INV:
                normal *= 0.15833;
                break;
            case MORL:
                break;
            case MORLPOW:
                break;
            case MORLFULL:
                normal *= period;
                normal *= 0.1589;
                break;
            case GAUS:
                normal *= 0.2;
                break;
            case GAUS1:
                normal *= 0.16;
                break;
            case GAUS2:
                normal *= 0.224;
                break;
            case GAUS3:
                normal *= 0.272;
                break;
            case GAUS4:
                normal *= 0.316;
                break;
            case GAUS5:
                normal *= 0.354;
                break;
            case GAUS6:
                normal *= 0.388;
                break;
            case GAUS7:
                normal *= 0.42;
                break;
            default:
                normal = 0.0;
                break;
        }

        return normal / value;
    }

    /**
     * Reuses the buffers when size is unchanged, zeroing them so that taps the next transform does
     * not rewrite read as 0; a new size reallocates all three. The scale argument is stored as
     * bandwidth and is not used as a transform scale.
     */
    public void configure(int size, WaveletType type, double scale) {
        if (this.size != size) {
            this.size   = size;
            realPart    = new double[size * 2 - 1];
            imagPart    = new double[size * 2 - 1];
            output      = new double[size];
        } else {
            Arrays.fill(realPart, 0);
            Arrays.fill(imagPart, 0);
            Arrays.fill(output, 0);
        }

        this.bandwidth = scale;
        this.type      = type;
    }

    public int getSize() {
        return size;
    }

    public static enum ScaleType {
        LINEAR_SCALE,
        LOG_SCALE;
    }

    public static enum WaveletType {
        MHAT,
        INV,
        MORL,
        MORLPOW,
        MORLFULL,
        GAUS,
        GAUS1,
        GAUS2,
        GAUS3,
        GAUS4,
        GAUS5,
        GAUS6,
        GAUS7;
    }
}
