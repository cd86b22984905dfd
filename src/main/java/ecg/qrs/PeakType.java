/*
 * Two peak categories, R and S, neither reclaimable.
 */
package ecg.qrs;

import dongle.ecg.Reclaimable;

public enum PeakType implements Reclaimable {
    R_PEAKS, S_PEAKS;

    @Override
    public boolean isReclaimable() {
        return false;
    }
}
