/*
 * Deletes research records so that at most ten remain, each deletion removing both the database
 * row and the research folder. The work runs on the AsyncTask thread pool, and the class lock
 * makes overlapping trims run one after another.
 */
package app.core;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.Research;

public class ResearchTrimmer {
    public static void trimOldResearch(Context context) {
        new TrimTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class TrimTask extends AsyncTask {
        Context context;

        public TrimTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            synchronized (ResearchTrimmer.class) {
                List<Research> researchList = DaoProvider.getInstance().getResearchDao().findAll();

                // Keep at most 10 researches, removing from the head of the list
                while (researchList.size() > 10) {
                    // Entries are taken from index 0, so whichever come first in findAll's order
                    // are removed; with 13 records, the first three are deleted.
                    Research research = researchList.get(0);
                    DaoProvider.getInstance().getResearchDao().deleteResearch(research);
                    research.deleteFolder(context);
                    researchList.remove(0);
                }
                return null;
            }
        }
    }
}
