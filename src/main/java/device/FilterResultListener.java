/*
 * Receives filter result chunks; ResearchStatus implements it and leaves the method to subclasses.
 */
package device;

import dongle.ecg.ChunkView;

public interface FilterResultListener {
    void onFilterResult(ChunkView chunk);
}
