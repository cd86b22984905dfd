/*
 * Wraps one Integer that computeOffsetValues overwrites to return both totalOffset and next.
 */
package ecg.qrs;

/**
 * A mutable integer holder class.
 */

public class MutableInteger {

    /**
     * Boxed, so it can hold null.
     */
    private Integer value;

    public MutableInteger(final Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }

    public void setValue(final Integer value) {
        this.value = value;
    }
}
