/*
 * Bundles a series' colors and drawing parameters. Each packed ARGB int is converted into a
 * four-float RGBA array in the 0 to 1 range.
 */
package lanlavik.data.layout;

import android.graphics.Color;

public class DataSeries {
    public final float inset;
    public final boolean enabled;
    public float strokeWidth = 3.5f;
    public final float opacity;
    public final float scale;
    public int[] gradientColors;
    public boolean highlighted = false;
    public float[] hoverColor;
    public float[] disabledColor;
    public float[] pressedColor;
    public float[] normalColor;
    public final int shade;
    public float[] outlineColor;

    /**
     * opacity, scale, enabled and inset are fixed at neutral values, and only the colors and shade
     * come from the caller. The gradient array is stored by reference, not copied.
     */
    public DataSeries(int normal, int pressed, int hovered, int disabled, int outline, int[] colors, int shade) {
        normalColor = toRgbaFloats(normal);
        pressedColor = toRgbaFloats(pressed);
        hoverColor = toRgbaFloats(hovered);
        disabledColor = toRgbaFloats(disabled);
        outlineColor = toRgbaFloats(outline);
        gradientColors = colors;
        this.shade = shade;
        this.opacity = 1;
        this.scale = 1;
        this.enabled = true;
        this.inset = 0;
    }

    /**
     * Each channel is divided by 255, so opaque red 0xFFFF0000 becomes {1, 0, 0, 1}. The result is
     * in red, green, blue, alpha order, unlike the packed int, which puts alpha first.
     */
    public static float[] toRgbaFloats(int c) {
        return new float[]{Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f, Color.alpha(c) / 255f};
    }
}
