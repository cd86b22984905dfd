/*
 * Holds the digital samples of one signal for one data record and serializes them in the EDF data
 * layout.
 */
package format;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Samples of one signal in one data record, written as 16-bit little-endian integers.
 */
public class SignalData {
    /**
     * The caller's array is stored as given, so changing it later changes what writeTo writes.
     */
    private final int[] samples;

    public SignalData(int[] samples) {
        this.samples = samples;
    }

    public int[] getSamples() {
        return samples;
    }

    /**
     * Writes exactly sampleCount samples; missing ones are written as 0 and values outside the
     * 16-bit range are clipped to it.
     */
    public void writeTo(OutputStream os, int sampleCount) throws IOException {
        // The new array is all zeros, so the positions past the end of samples stay 0.
        byte[] bytes = new byte[sampleCount * 2];
        for (int i = 0; i < sampleCount && i < samples.length; i++) {
            int v = Math.max(-32768, Math.min(32767, samples[i]));
            // Low byte first: -2 is 0xFFFE and is written as FE, then FF.
            bytes[2 * i] = (byte) v;
            bytes[2 * i + 1] = (byte) (v >> 8);
        }
        os.write(bytes);
    }
}
