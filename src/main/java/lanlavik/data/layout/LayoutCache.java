/*
 * Pairs a grid pattern with a stroke thickness, a count and a mirror flag, and offers named
 * presets. forStyle maps an integer style to one of them.
 */
package lanlavik.data.layout;

import android.opengl.GLES20;

public class LayoutCache {
    public final GridGeometry pattern;
    public final float thickness;
    public final int count;
    public final boolean mirrored;
    /**
     * GL draw mode for the pattern's indices: a plain line is drawn as one line strip.
     */
    public final int drawMode;

    public LayoutCache(GridGeometry pattern, float thickness, int count, boolean mirrored) {
        this.pattern = pattern;
        this.thickness = thickness;
        this.count = count;
        this.mirrored = mirrored;
        // Of the presets, only compactStyle uses the single-row pattern and therefore gets a line
        // strip. The rest keep GL_TRIANGLE_STRIP.
        this.drawMode = pattern.mode == GLES20.GL_LINES ? GLES20.GL_LINE_STRIP : pattern.mode;
    }


    public static LayoutCache defaultStyle() {
        return new LayoutCache(GridGeometry.createPattern4(), 1.9f, 5, false);
    }

    /**
     * Reachable only through style 6 in forStyle.
     */
    private static LayoutCache secondaryStyle() {
        return new LayoutCache(GridGeometry.createPattern1(), 1.9f, 5, false);
    }

    /**
     * Styles 1, 5 and any unlisted value, including negatives, fall through to wideStyle. Every
     * call builds a new instance, so results are never shared.
     */
    public static LayoutCache forStyle(int style) {
        switch (style) {
            case 0:
                return defaultStyle();
            case 1:
            case 5:
            default:
                return wideStyle();
            case 2:
                return slimStyle();
            case 3:
                return compactStyle();
            case 4:
                return mirroredStyle();
            case 6:
                return secondaryStyle();
        }
    }

    public static LayoutCache mirroredStyle() {
        return new LayoutCache(GridGeometry.createPattern5(), 1.7f, 5, true);
    }

    public static LayoutCache compactStyle() {
        // The only preset with a count of three rather than five, paired with the one-entry
        // pattern.
        return new LayoutCache(GridGeometry.createSingle(), 2f, 3, false);
    }

    public static LayoutCache wideStyle() {
        return new LayoutCache(GridGeometry.createPattern6(), 1.7f, 5, false);
    }

    public static LayoutCache slimStyle() {
        return new LayoutCache(GridGeometry.createPattern3(), 1.7f, 5, false);
    }
}
