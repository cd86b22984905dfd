/*
 * Wraps one double that a method can overwrite, so minMax returns both its minimum and maximum
 * through arguments.
 */
package ecg.qrs;

/**
 * A mutable Double holder class.
 * 
 */
public class MutableDouble {

    private double value;

    public MutableDouble(final double value) {
        this.value = value;
    }

    public double getValue() {
        return this.value;
    }

    public void setValue(final double value) {
        this.value = value;
    }
}
