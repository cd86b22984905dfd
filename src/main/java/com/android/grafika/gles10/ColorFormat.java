/*
 * Enumerates the per-channel bit depths that ConfigSpec.withColorFormat turns into EGL size
 * attributes.
 */
package com.android.grafika.gles10;

/**
 * A color format.
 */
public enum ColorFormat {
    /**
     * NONE makes withColorFormat add no size attributes at all.
     */
    NONE(0, 0, 0, 0),
    RGB_444(4, 4, 4, 0),
    RGB_565(5, 6, 5, 0),
    RGB_888(8, 8, 8, 0),
    RGBA_8888(8, 8, 8, 8);

    public final int red;
    public final int green;
    public final int blue;
    public final int alpha;

    ColorFormat(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
