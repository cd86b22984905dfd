/*
 * Decides whether a profile's stored researches over a recent number of days stayed above an HRV
 * limit on every day, reading them from the research DAO.
 */
package app.research.limits;

import java.util.List;

import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;

public class ResearchLimitChecker
{
    final UserProfile profile;
    private final int limit;

    public ResearchLimitChecker(UserProfile profile, int limit)
    {
        this.profile = profile;
        this.limit = limit;
    }

    public boolean meetsStreakRequirement(int days, boolean incomplete)
    {
        // Windows are fixed 24-hour slices counted back from now, not calendar days; days = 3
        // starts the window 259200000 ms ago.
        long intervalStart = System.currentTimeMillis() - 86400000L * days;
        List<Research> researches = DaoProvider.getInstance().getResearchDao().findResearchSince(intervalStart, profile);
        // When incomplete, every one of the days slices must qualify. Otherwise days − 1 slices
        // must qualify and the final stretch up to now must only hold no low research; for days =
        // 3 that means two slices checked, then the last one.
        int dayCount = incomplete ? days : days - 1;

        // each checked day needs a research above the limit and none (above 30) at or below it
        for (int day = 0; day < dayCount; day++)
        {
            long nextDay = intervalStart + 86400000;
            boolean found = false;
            for (int researchNum = 0; researchNum < researches.size(); researchNum++)
            {
                Research research = researches.get(researchNum);
                if (research.getStartTime() < intervalStart || research.getStartTime() >= nextDay)
                    continue;
                // HRV is truncated to int, and readings at or below 30 are skipped.
                if ((int)research.getHrv() <= 30)
                    continue;
                if ((int)research.getHrv() > limit)
                {
                    found = true;
                }
                else
                {
                    // A counted reading at or below the limit fails the whole check at once.
                    return false;
                }
            }
            // A slice with no reading above the limit also fails the check.
            if (!found)
                return false;
            intervalStart = nextDay;
        }
        if (!incomplete)
        {
            for (int researchNum = 0; researchNum < researches.size(); researchNum++)
            {
                Research research = researches.get(researchNum);
                // This last pass keeps no 30 floor and no truncation, so any reading in the final
                // stretch at or below the limit fails.
                if (research.getStartTime() >= intervalStart && research.getHrv() <= limit)
                    return false;
            }
        }
        return true;
    }
}
