package heartrate;

/**
 * Buffer of samples that keeps a running sum for each accumulator. Old data can be trimmed away.
 */
public class SampleWindow {
    double[] samples = new double[120];
    int size;
    /**
     * An int, so += with a double narrows the result implicitly.
     */
    int discardedSum = 0;
    double windowSum = 0;
    Accumulator[] accumulators;


    public static class Accumulator {
        SampleWindow owner;
        int start = 0;
        double sum = 0;

        public Accumulator(SampleWindow owner) {
            this.owner = owner;
        }


        //The advance() and mean() methods, respectively
        //used to update sum, by subtracting the contribution of the earliest samples,
        // and to calculate and return the coarse mean of current time slice.
        public boolean advance() {
            int index = start;
            if (index >= owner.size) return false;
            // Removing the oldest covered sample from the sum keeps sum equal to the samples from
            // start to size.
            sum -= owner.samples[index];
            start = index + 1;
            return true;
        }

        //arithmetic mean
        public double mean() {
            // When start equals size this is 0/0, which is NaN; addSample() handles that case.
            return (double) sum / (owner.size - start);
        }

        public void reset(int back) {
            sum = 0;
            // Covers at most the last back samples, starting at index 0 when fewer exist.
            start = owner.size - back;
            if (start < 0) start = 0;
            for (int i = start; i < owner.size; i++) {
                sum += owner.samples[i];
            }
        }
    }

    public void add(double value) {
        // Grows before the array is completely full, leaving one spare slot.
        if (size + 1 >= samples.length) {
            grow(size + 1);
        }
        samples[size++] = value;
        windowSum += value;
        // Every accumulator sums to size, so advance() only needs to subtract from the front.
        for(int i=0;i < accumulators.length;i++) {
            accumulators[i].sum += value;
        }

    }

    /**
     * Grows the buffer to twice minCapacity when minCapacity exceeds the current capacity.
     * @param minCapacity capacity that is needed
     */
    void grow(int minCapacity){
        int oldCapacity = this.samples.length;
        if (minCapacity <= oldCapacity){
            return;
        }
        double[] oldSamples = this.samples;

        // Copies only the old capacity; the rest starts as zero.
        this.samples = new double[minCapacity * 2];
        System.arraycopy(oldSamples, 0, this.samples, 0, oldCapacity);
    }

    public int total() {
        int sum = 0;
        for (int i = 0; i < size; i++) {
            double sample = samples[i];
            sum += sample;
        }
        return sum;
    }

    public void trimTo(int horizon) {
        if (horizon <= 0) {
            discardedSum += windowSum;
            size = 0;
            windowSum = 0;
            return;
        }
        // Nothing is dropped while the total fits the horizon.
        if (horizon >= windowSum) {
            return;
        }
        double discarded = windowSum - horizon;
        int di;
        double dd = 0;
        // Stops at the first sample that would take the remaining total below the horizon, so the
        // result can run slightly over it.
        for (di = 0; di < size; di++) {
            double d = samples[di];
            discarded -= d;
            if (discarded <= 0) {
                break;
            }
            dd += d;
        }


        for (int i=0;i < accumulators.length;i++) {
            Accumulator a = accumulators[i];
            // Accumulators are moved past the dropped samples first so their sums leave them out;
            // then start is shifted to the new indexes.
            while (a.start < di) {
                a.advance();
            }
            a.start -= di;
        }
        windowSum -=dd;
        discardedSum += dd;
        size -= di;
        // Moves the kept samples to the front; the slots past size keep stale values.
        System.arraycopy(samples, di, samples, 0, size);
    }

    public void setAccumulators(Accumulator[] accumulators) {
        this.accumulators = accumulators;
    }
}
