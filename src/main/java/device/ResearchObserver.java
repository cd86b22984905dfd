/*
 * Receives both the events and the state changes a ResearchStatus dispatches, always on the main
 * thread.
 */
package device;

import app.ecg.RecordingState;

public interface ResearchObserver {
    void onResearchEvent(ResearchStatus researchStatus, ResearchEvent event);

    void onResearchStateChanged(ResearchStatus researchStatus, RecordingState oldState, RecordingState newState);

}
