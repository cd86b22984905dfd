/*
 * Estimates the output size for one research from its duration and lead count. The estimate is a
 * signal term divided by the paper speed plus a per-page term, with coefficients chosen by Android
 * SDK level.
 */
package app.lanlavik.pdf;

import android.os.Build;

import ru.ixrevia.common.model.Research;

public class SizeEstimator {

    private final long durationMs;
    Research research;
    private final int leadCount;

    public SizeEstimator(Research research) {
        this.research = research;
        this.leadCount = research.getResearchConfig().getLeadMapper().getLeads().length;
        this.durationMs=research.getDuration();
    }


    private static float estimateBytes(int sdkInt, int speed, PaperSpeed paperSpeed, int leadCount,long durationMs) {
        // Page count comes from LanlavikLayout, so an unsupported leadCount throws here.
        int pages = new LanlavikLayout(PaperSize.A4, speed, leadCount).pageAt(durationMs );

        double a;
        double b;

        if (sdkInt < 23) {
            a = 3.7359999999999995e-05;
            b = 0.067D ;
        } else {

            a = 7.3272e-06;
            b = 0.02475D;
        }

        // Example with SDK 23 or later, 60000 ms, 12 leads, speed 25 and getSpeed() 25: there are
        // 11 pages, giving 0.21102 + 0.27225 = 0.48327.
        return (float) (a * durationMs * leadCount / paperSpeed.getSpeed() + b * pages );
    }

    public float estimate(int speed,PaperSpeed paperSpeed ) {
      return  estimateBytes(android.os.Build.VERSION.SDK_INT, speed, paperSpeed, leadCount, durationMs);
    }

}
