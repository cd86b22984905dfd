/*
 * Fixed-capacity window of doubles appended at count; discard drops the oldest by shifting the
 * rest down.
 */
package ecg.qrs;

public class DoubleBuffer {
    protected volatile int count;
    public  double[]       samples;

    public DoubleBuffer(int size) {
        samples = new double[size];
    }

    public void push(double value) {
        samples[count++] = value;
    }

    public void clear() {
        count = 0;
    }

    public void copyFrom(DoubleBuffer buffer) {
        System.arraycopy(buffer.samples, 0, samples, 0, samples.length);
        this.count = buffer.count;
    }

    /**
     * Does nothing when fewer than num are held; count 5 and num 3 move old indices 3..4 to 0..1.
     */
    public void discard(int num) {
        if (count < num)
            return;
        count -= num;
        System.arraycopy(samples, num, samples, 0, count);
    }

    public int size() {
        return count;
    }
}
