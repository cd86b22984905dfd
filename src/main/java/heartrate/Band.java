/*
 * Keeps a tolerance band of plus or minus a fraction around the last anchor passed to update; with
 * width 0.2 and anchor 1000 it accepts 800 to 1200.
 */
package heartrate;

public class Band {
    final double lowerFactor;
    final double upperFactor;
    double low;
    double high;
    double last = 0;

    public Band(double width) {
        upperFactor = 1 + width;
        lowerFactor = 1 - width;
    }

    public boolean accepts(double i) {
        // Accepts everything until a nonzero anchor has been stored.
        return last == 0 || i >= low && i <= high;
    }

    public void update(double anchor) {
        last = anchor;
        high = upperFactor * anchor;
        low = lowerFactor * anchor;
    }
}
