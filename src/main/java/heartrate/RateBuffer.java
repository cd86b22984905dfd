/*
 * Collects up to a fixed number of outlying intervals and checks each new one against their
 * average within a tolerance.
 */
package heartrate;

/**
 * Window consisting of several intervals that are compressed using sum but allows to evaluate its quality with isPlausible()
 */

public class RateBuffer {
    final int[] values;
    int count;
    int sum;
    double minFactor;
    double maxFactor;

    public RateBuffer(int length, double band) {
        this.values = new int[length];
        setTolerance(band);
    }

    public void add(int value) {
        // Values past capacity are dropped without error.
        if (count < values.length) {
            values[count++] = value;
            sum += value;
        }
    }

    public double average() {
        return count == 0 ? -1 : (double) sum / count;
    }

    public void clear() {
        count = 0;
        sum = 0;
    }

    public boolean isPlausible(int value) {
        double middle = average();
        // An empty buffer accepts any value. With tolerance 0.2 and stored values 900 and 1100,
        // the average is 1000, so 800 to 1200 pass.
        return count == 0 || value >= minFactor * middle && value <= maxFactor * middle;
    }

    public boolean isFull() {
        return count == values.length;
    }

    public void setTolerance(double upToTolerance) {
        this.minFactor = 1 - upToTolerance;
        this.maxFactor = 1 + upToTolerance;
    }
}
