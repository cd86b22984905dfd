/*
 * Checks that a context and a research are present and that the research has at least one file.
 * Each failed check becomes an exception that is logged rather than passed to the caller.
 */
package app.research.cards;

import app.logging.Logger;

import android.content.Context;

import ru.ixrevia.common.model.Research;

public class ResearchChecker {
    private final Context context;
    private final Research research;

    public ResearchChecker(Context context, Research dg) {
        this.context = context;
        this.research = dg;
    }

    public void validate() {
        try {
            if (context == null) {
                throw new NullPointerException("ctx is null");
            }
            if (research == null) {
                throw new NullPointerException("research is null");
            }
            if (research.getFiles().size() == 0) {
                throw new RuntimeException("research has no files, duration = " + research.getDuration());
            }
        } catch (Exception e) {
            // Every failure ends here, so validate always returns normally and callers keep
            // running after a failed check.
            Logger.recordException(e, null, 500);
        }
    }
}
