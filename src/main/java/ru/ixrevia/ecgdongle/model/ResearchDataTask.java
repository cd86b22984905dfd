/*
 * Finds, off the main thread, whether the profile meets a research streak requirement and whether
 * any research falls within the last given number of days. It then hands both flags to the
 * callback in onPostExecute. The volatile fields carry the results from the background step to
 * that callback.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;
import android.os.AsyncTask;

import app.research.limits.ResearchLimitChecker;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.UserProfile;

public class ResearchDataTask extends AsyncTask {

    final Context context;
    private final UserProfile profile;
    private final int days;
    private final int limit;
    private final boolean includeAll;
    private final ResultCallback callback;
    private volatile boolean hasRecords;
    private volatile boolean reportReady;

    public ResearchDataTask(Context context, UserProfile profile, int days, int limit, boolean includeAll, ResultCallback callback) {
        this.context = context;
        this.profile = profile;
        this.days = days;
        this.limit = limit;
        this.includeAll = includeAll;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        ResearchLimitChecker limitChecker = new ResearchLimitChecker(profile, limit);
        // ResearchLimitChecker decides the streak from the profile and limit, and this call passes
        // it the day count and the includeAll flag.
        reportReady = limitChecker.meetsStreakRequirement(days, includeAll);

        // The 1000L factor keeps the product in long; for days = 7 the window starts 604,800,000
        // ms before now.
        long periodStart = System.currentTimeMillis() - days * (1000L * 60 * 60 * 24);
        long timeMillis = System.currentTimeMillis();
        // Any research counted in the window sets hasRecords.
        hasRecords = DaoProvider.getInstance().getCardioCloudResearchDao().countInTimeRange(periodStart, timeMillis) > 0;

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        // AsyncTask runs this on the main thread, after doInBackground has set both flags.
        callback.onResult(reportReady, hasRecords);
    }

    public interface ResultCallback {
        void onResult(boolean reportReady, boolean hasRecords);
    }
}
