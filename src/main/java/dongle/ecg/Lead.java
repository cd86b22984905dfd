/*
 * Declares the leads in the order that positions rely on, plus shared arrays of them. ALL_LEADS is
 * the same array object as ALL, not a copy, so writing an element of one changes the other.
 */
package dongle.ecg;

/**
 * ECG leads. The order matters: the six limb leads come first (I, II, III, aVR, aVL, aVF), then
 * the chest leads and the raw device channels; exports label slots by position.
 */
public enum Lead {
    I,
    II,
    III,
    aVR,
    aVL,
    aVF,
    V1,
    V2,
    V3,
    V4,
    V5,
    V6,
    CH0,
    CH1,
    CH2;

    /**
     * The six limb leads, the ones that two stored leads can give.
     */
    public static final Lead[] ALL = {I, II, III, aVR, aVL, aVF};

    /**
     * Leads shown when no settings choose them.
     */
    public static final Lead[] ALL_LEADS = ALL;

    public static final Lead[] EMPTY = new Lead[0];
}
