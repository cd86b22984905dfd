/*
 * Persistence contract for research records and their files: adding, updating through an Updatable
 * callback, fetching by id, deleting a research or its files, and listing by profile, earliest,
 * latest or all.
 */
package ru.ixrevia.common.db2;

import java.sql.SQLException;
import java.util.List;

import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;

public interface ResearchDao {
    void addFile(LanlavikFile file);
    void addResearch(Research record);
    int count();
    void updateResearch(Research research, Updatable update);
    Research get(int id);
    void deleteResearch(Research research);
    void saveResearch(Research research);
    void deleteFiles(Research research);
    List findResearchSince(long until, UserProfile profile);
    Research findLatest() throws SQLException;
    Research findEarliest() throws SQLException;
    List findAll();
}
