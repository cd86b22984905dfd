/*
 * Combines a resource and chunk view with running state, a state code, a recording target and
 * acquire.
 */
package dongle.api;

import app.ecg.RecordingSession;
import app.util.Resource;
import dongle.ecg.ChunkView;

public interface Receiver extends Resource, ChunkView {
    boolean isRunning();
    void setTarget(RecordingSession recorder);
    int getState();
    void acquire();
}
