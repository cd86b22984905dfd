package ecg.qrs;

public class MinMaxWindow extends DoubleBuffer {
    /** The min. */
    double min = Double.MAX_VALUE;

    /** The max. */
    double max = -Double.MAX_VALUE;

    /*
     * Creates an instance using the specified capacity
     */
    public MinMaxWindow(final int capacity) {
        super(capacity);
    }

    /*
     * Adds a value to the end of the buffer and updates the min and max.
     */
    @Override
    public void push(final double d) {
        // There is no capacity check, so adding to a full buffer throws
        // ArrayIndexOutOfBoundsException.
        this.samples[this.count++] = d;
        if (d < this.min) {
            this.min = d;
        }
        if (d > this.max) {
            this.max = d;
        }
    }

    @Override
    public void clear() {
        super.clear();
        this.min = Double.MAX_VALUE;
        this.max = -Double.MAX_VALUE;
    }

    @Override
    public void discard(final int howMany) {
        // Discarding count or more empties the window and resets min and max.
        if (this.count <= howMany) {
            this.clear();
        } else {
            // we will test for min or max value in removed data
            boolean recalc = false;
            for (int i = 0; i < howMany; i++) {
                // A full rescan happens only if a removed value equals the current min or max;
                // otherwise both stay valid.
                if (this.samples[i] == this.max || this.samples[i] == this.min) {
                    recalc = true;
                    break;
                }
            }
            this.count -= howMany;
            System.arraycopy(this.samples, howMany, this.samples, 0, this.count);
            if (recalc) {
                this.min = this.max = this.samples[0];
                for (int i = 1; i < this.count; i++) {
                    if (this.samples[i] < this.min) {
                        this.min = this.samples[i];
                    }
                    if (this.samples[i] > this.max) {
                        this.max = this.samples[i];
                    }
                }
            }
        }
    }

    // calculates the range in the window.
    public double range() {
        // On an empty window the sentinels remain, so the result is negative infinity.
        return this.max - this.min;
    }

    // test for the number of elements in the buffer.
    public boolean isFull() {
        return this.count == this.samples.length;
    }

    public void allocate(final int newSize) {
        // Min and max are not reset here; clear does that.
        this.samples = new double[newSize];
        this.count = 0;

    }
}
