/*
 * Persistence operations for cloud research records: lookup by request id or by linked research,
 * counting, time-range counting, saving, deleting and listing unfinished ones.
 */
package ru.ixrevia.common.db2;

import java.util.List;

import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Research;

public interface CardioCloudResearchDao {
    void deleteResearch(CardioCloudResearch record);
    int count();
    CardioCloudResearch findByRequestId(String requestId);
    int countInTimeRange(long start, long stop);
    CardioCloudResearch findByResearch(Research research);
    void saveOrUpdate(CardioCloudResearch research);
    List findUnfinished();
}
