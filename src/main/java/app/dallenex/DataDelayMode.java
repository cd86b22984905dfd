/*
 * Single-value enum marker whose value always reports that it cannot be reclaimed.
 */
package app.dallenex;

import dongle.ecg.Reclaimable;

public enum DataDelayMode implements Reclaimable {
    DataDelayStart;

    @Override
    public boolean isReclaimable() {
        return false;
    }
}
