/*
 * Static tables of display scales and beat marker colours. The aliases point to the same arrays,
 * so a write through one name changes all of them.
 */
package app.resources4;

/**
 * The paper speeds (mm/s) and voltage scales offered for the ECG display and export. A voltage
 * scale is shown as its reciprocal, in mm/mV: 0.2, 0.1 and 0.05 show as 5, 10 and 20. Entry 1 of
 * each is the default.
 */
public final class ColorPalette {
    /**
     * Entry 1, 25 mm/s, is the default speed.
     */
    public static final int[] speedValues = {10, 25, 50, 100};
    /**
     * Float division, so 1f / 5 is 0.2f and not the integer 0.
     */
    public static final float[] voltageValues = {1f / 5, 1f / 10, 1f / 20};

    /** The same values under the names other callers use. */
    public static final int[] speeds = speedValues;
    public static final float[] voltageScales = voltageValues;
    /**
     * voltageScales and voltageDividers are the same array object as voltageValues.
     */
    public static final float[] voltageDividers = voltageValues;

    /**
     * Marker colour of each ecg.qrs.BeatKind, indexed by its ordinal: P blue, Q green, R red, S
     * orange, T purple (paler for the small and onset/offset marks), noise and artefacts grey,
     * ectopic yellow.
     */
    public static final int[] colors = {
            0xFF90CAF9, 0xFF1E88E5, 0xFF90CAF9, // P onset, peak, offset
            0xFFBDBDBD,                         // QRS onset
            0xFF43A047, 0xFF81C784,             // Q big, small
            0xFFE53935, 0xFFEF9A9A,             // R big, small
            0xFFFB8C00, 0xFFFFCC80,             // S big, small
            0xFFBDBDBD,                         // QRS offset
            0xFFCE93D8, 0xFF8E24AA, 0xFFCE93D8, // T onset, peak, offset
            0xFF757575, 0xFF424242,             // noise, artefact
            0xFFFDD835};                        // ectopic
    /**
     * The same colours as one pixel row of the GL texture atlas, where a beat dot takes its colour
     * by kind ordinal.
     */
    public static final int[] gradientColors = colors;

    /** The palette as a value, for callers that take one (PageScale.settingsFor). */
    public static final ColorPalette DEFAULT = new ColorPalette();

    /**
     * Private, so DEFAULT is the only instance.
     */
    private ColorPalette() {
    }
}
