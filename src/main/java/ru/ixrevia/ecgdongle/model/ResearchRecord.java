package ru.ixrevia.ecgdongle.model;

import app.research.DongleResearchController;
import ru.ixrevia.common.model.Research;

/**
 * A stored research with the milliseconds saved so far and its controller status.
 */
public interface ResearchRecord {
    public Research getResearch();

    public long getSavedMillis();

    DongleResearchController getStatus();
}
