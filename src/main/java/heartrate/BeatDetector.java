package heartrate;

import java.util.Arrays;

public class BeatDetector {
    Band band; //Known intervals get compared with data in band and if approved then added directly to intervals.
    boolean secondary;
    double estimate = 0;
    int[] histogram = new int[30];
    int[] binIndex = new int [120]; //number in array is position of closest number on histogram x axis
    Estimate stats = new Estimate();

    RateBuffer peaks = new RateBuffer(3, 0.2);

    SampleWindow intervals = new SampleWindow();
    double minValue;
    double maxValue;
    boolean ready=false;

    private int minBound = 200;
    private int maxBound = 2000;

    final SampleWindow.Accumulator fast;
    final SampleWindow.Accumulator slow;




    public BeatDetector(boolean secondary) {
        this.band = new Band(0.2);

        this.secondary = secondary;
        this.fast = new SampleWindow.Accumulator(this.intervals);
        this.slow = new SampleWindow.Accumulator(this.intervals);
        this.intervals.setAccumulators(new SampleWindow.Accumulator[]{this.fast, this.slow});
    }


    private double rateBetween(int start, int end){
        findExtremes(intervals,start,end);
        buildHistogram(intervals,start,end);
        // Sample share in percent; with 6 of 20 samples in the top buckets, m = 30.
        double m = (double) stats.samples / (end - start) * 100.0;
        double baseline = maxValue - minValue;
        baseline = baseline < 1 ? 1 : baseline;
        // This divides by twice the modal interval in seconds times the spread in seconds; spread
        // is at least 1 ms, so it never divides by zero.
        m = m / (stats.value * 2 * (baseline / 1000));
        return m;
    }

    /**
     * Builds up a histogram from the  buffer.
     */
    private void buildHistogram(SampleWindow intervals, int i1, int i2) {
        int range = i2 - i1;
        // buckets 50ms wide:  e.g. 850ms = 17; 880ms = 18 etc.
        //Maximum sample div 50, plus 2
        int buckets = (int) (maxValue / 50 + 2);
        //Number of buckets can not be higher than 512
        if (buckets > 512) {
            buckets = 512;
        }

        // When a reallocation happens, Java already zeroes the new array, so only an existing
        // array needs clearing.
        if (buckets < histogram.length) {
            Arrays.fill(histogram, 0);
        } else {
            histogram = new int[buckets];
        }


        if (binIndex.length < range) {
            // Doubled to give room, so most later calls need no reallocation.
            binIndex = new int[range * 2];
        }

        for (int i = i1; i < i2; i++) {
            // This division is on doubles, so values round to the nearest 50 ms: 870 gives 17 and
            // 880 gives 18.
            int bucket = (int) Math.round(intervals.samples[i] / 50);
            if (bucket < histogram.length) {
                //counts the values per bucket
                histogram[bucket]++;
                //remembers the bucket of each sample
                binIndex[i - i1] = bucket;
            }
        }

        int runningMax = 0;
        for (int i = 0; i < buckets; i++) {
            int c = histogram[i];
            if (runningMax < c) {
                runningMax = c;
            }
        }

/*
  Sums the samples of all buckets that contain the maximum number of samples
*/
        double averageRunningMax = 0;
        int runningMax2 = 0; //number of buckets with the maximum count
        for (int i = 0; i < buckets; i++) {
            if (histogram[i] == runningMax) {
                runningMax2++;
                // Adds every sample whose bucket has the top count; when buckets tie, they are all
                // included.
                for (int j = 0; j < range; j++) {
                    if (binIndex[j] == i) {
                        averageRunningMax += intervals.samples[j + i1];
                    }
                }
            }
        }

        // With a top count of 4 in 2 buckets, 8 samples are used; stats.value is their mean in
        // seconds.
        stats.samples = runningMax * runningMax2;
        stats.value = averageRunningMax / stats.samples / 1000;
    }

    //Finds minimum and maximum in interval window
    void findExtremes(SampleWindow samples, int start, int end){
        minValue = Double.MAX_VALUE; // More than anything we have measured
        maxValue = 0;
        for (int i = start; i < end; i++) {
            double value = samples.samples[i];
            if (value > maxValue) {
                maxValue = value;
            }

            if (value < minValue) {
                minValue = value;
            }
        }
    }


    public synchronized void addSample(int value, int startTime) {
        if (value < minBound || value > maxBound) {
            return; //outside bounds
        }

        //If value is in band accept it.
        //For the first time we set all for this value.
        if (band.accepts(value)) {
            band.update(value);
            intervals.add(value);
            peaks.clear();
        } else {
            // Out-of-band values are held only while they agree within 20% of each other;
            // otherwise the held ones are kept and this one is dropped.
            if (!peaks.isPlausible(value)) {
                return;
            }
            peaks.add(value);
            // Three agreeing values are added to intervals in their original order.
            if (peaks.isFull()) { //once peaks is full, all held peaks are accepted
                for (int i = 0; i < peaks.values.length; i++) {
                    intervals.add(peaks.values[i]);
                }
                peaks.clear();
            }
        }

        // After 30 s of fast-window data a new estimate is allowed; the fast window is kept at or
        // below 300 s.
        if (fast.sum >  30000) {
            ready = true;
        }
        while(fast.sum  > 300000 && fast.advance());

        // The slow accumulator covers the last 20 samples, and it feeds the band anchor.
        while(intervals.size - slow.start > 20){
            slow.advance();
        }

        if (secondary && intervals.windowSum  > 600000) {
            intervals.trimTo(300000);
        }

        double m = slow.mean();

        // When slow covers no samples, the mean is 0/0; it is rebuilt from the last 20 samples.
        if (Double.isNaN(m) || Double.isInfinite(m)) {
            slow.reset(20);
            m = slow.mean();
        }

        // Re-anchoring the band on the slow mean means later acceptance follows the recent
        // average, not the last value.
        band.update(m);


    }

    public synchronized double computeRate(){
        int size = intervals.size;
        if (size == 0) {
            return  0;
        }

        double m = rateBetween(0,size);
        // Makes the next getEstimate() recompute.
        this.ready = true;
        return m;
    }

    //Range sensitivity
    public void configure(Bounds bounds) {
        minBound = bounds.min;
        maxBound = bounds.max;

    }

    /**
     * Gets current estimate
     *
     * @return the estimate, at least 30 once computed
     */
    public synchronized double getEstimate() {
        if (ready) {
            estimate = rateBetween(fast.start, intervals.size);
            // Clamped to 30 only on recompute; before the first compute the value is 0.
            if (estimate < 30) estimate = 30;
            ready = false;
        }
        return estimate;
    }


    public int intervalCount() {
        return intervals.total();
    }
}
