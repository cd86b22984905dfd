/*
 * Values of one reading, volatile so that other threads see each update.
 */
package heartrate;

public class HeartRateReading {
    public volatile double peakRate;
    public volatile double estimate;
    public volatile long timestamp;
}
