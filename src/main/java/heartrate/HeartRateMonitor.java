/*
 * Turns beat timestamps into intervals and feeds each one to a moving rate window, a primary
 * detector and, when enabled, a secondary detector. The first five onBeat calls only record their
 * time. buildReading uses the secondary rate when its interval total exceeds 120000 or the rate is
 * within 20% of the primary estimate. Otherwise it uses the primary estimate.
 */
package heartrate;

public class HeartRateMonitor {
    private final RateWindow rateWindow = new RateWindow();
    private final BeatDetector detector = new BeatDetector(true);
    private long lastTime;
    private int warmupCount;
    private int beatCount;

    HeartRateReading reading = new HeartRateReading();

    volatile BeatDetector secondary;

    public HeartRateMonitor() {
    }

    public void onBeat(long clock) {
        int ms;
        //skip the first 5 beats, only remembering their time
        if (warmupCount < 5) {
            lastTime = clock;
            warmupCount++;
            return;
        }

        // The interval is the time since the previous beat, truncated to int.
        ms = (int) (clock - lastTime);
        lastTime = clock;

        rateWindow.addBeat(ms, (int) clock);

        detector.addSample(ms, (int) lastTime);

        // beatCount only counts beats seen while a secondary detector exists, and enableSecondary
        // resets it.
        if (secondary!=null){
            secondary.addSample(ms, (int) lastTime);
            beatCount++;
        }
    }

    //Copies the current values into the shared reading
    public void updateSnapshot() {

        reading.peakRate = rateWindow.beatsPerMinute();
        reading.estimate = detector.getEstimate();
        reading.timestamp = lastTime;
    }

    public void configure(Bounds bounds) {
        rateWindow.setBounds(bounds);
        detector.configure(bounds);
    }

    public int getBeatCount() {
        return beatCount;
    }

    public HeartRateReading buildReading(){
        HeartRateReading reading = new HeartRateReading();

        // computeRate gives 0 when the secondary has no intervals, which falls through to the
        // primary estimate.
        double m = secondary == null ? 0 : secondary.computeRate();
        double clean = detector.getEstimate();

        if (m > 0 && secondary != null) {
            if (secondary.intervalCount() > 120000) {
                reading.estimate = m;
            } else {
                // With clean at 60, m from 48 to 72 is taken.
                if (m <= 1.2*clean && m >= 0.8*clean) {
                    //secondary is within 20% of the primary
                    reading.estimate = m;
                } else {
                    // secondary is too different from the primary
                    reading.estimate = clean;
                }
            }
        } else {
            reading.estimate = clean;
        }
        reading.peakRate = rateWindow.beatsPerMinute();
        return reading;
    }

    public void clearSecondary() {
        secondary = null;


    }

    public void enableSecondary() {
        secondary =  new BeatDetector(false);
        beatCount=0;
    }
}
