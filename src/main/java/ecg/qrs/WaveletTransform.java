/*
 * Pools Subband objects by window size: acquire reuses a pooled one of that size after
 * reconfiguring it, or builds a new one, and release returns it for reuse.
 */
package ecg.qrs;

import java.util.ArrayList;

public class WaveletTransform {
    ArrayList pool = new ArrayList();
    final double samplingRate;

    public WaveletTransform(double rate) {
        this.samplingRate = rate;
    }

    public Subband acquire(int size, Subband.WaveletType type, double width) {
        for (int i = 0; i < pool.size(); i++) {
            Subband band = (Subband) pool.get(i);
            if (band.getSize() == size) {
                band.configure(size, type, width);
                pool.remove(i);
                return band;
            }
        }
        // 池中无可用的，则新建
        Subband band = new Subband(size, samplingRate);
        band.configure(size, type, width);
        return band;
    }

    public void release(Subband bandBuffer) {
        bandBuffer.clear();
        // The identity check keeps one object from entering the pool twice.
        if (!pool.contains(bandBuffer))
            pool.add(bandBuffer);
    }
}
