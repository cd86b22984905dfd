/*
 * Callback contract that receives the research session each time it is created or changes.
 */
package client;

import ru.ixrevia.ecgdongle.model.ResearchSession;

/**
 * Told when the service's recording session is created or changes.
 */
public interface JobCallback {
    void onJobStateChanged(ResearchSession job);
}
