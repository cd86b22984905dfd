/*
 * Callback told when a research record is added or removed.
 */
package ru.ixrevia.ecgdongle.model;

public interface ResearchListener {
    public void onRecordAdded(ResearchRecord r);

    public void onRecordRemoved(ResearchRecord r);
}
