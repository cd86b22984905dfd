package ru.ixrevia.ecgdongle.model;

import app.research.DongleResearchController;
import ru.ixrevia.common.model.Research;

/**
 * A stored research with its timestamp and controller status.
 */
public interface ResearchRecord {
    public Research getResearch();

    public long getTimestamp();

    DongleResearchController getStatus();
}
