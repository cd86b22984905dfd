/*
 * One lead's vertical band in projection units: a center plus two offsets, where upperOffset gives
 * the top and lowerOffset the bottom. With the default offsets (-2, 2), top is center − 2 and
 * bottom is center + 2. setBottom moves the band without resizing it.
 */
package lanlavik;

import android.opengl.Matrix;

public class Segment {
    public final float[] matrix = new float[16];
    public float center;
    public float screenCenterY;
    public float screenTopY;
    public float upperOffset;
    public float lowerOffset;
    private float initialMin;
    private float initialMax;

    public Segment(float min, float max) {
        upperOffset = min;
        lowerOffset = max;
        initialMin = min;
        initialMax = max;
    }

    public float getTop() {
        return center + upperOffset;
    }

    public void updateMatrix(float[] projectionMatrix) {
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, 0, center, 0);
        float bottom = getBottom();
        float top = getTop();
        // screenCenterY holds the projected getBottom value and screenTopY the projected getTop
        // value.
        screenCenterY = projectionMatrix[5] * bottom + projectionMatrix[13];
        screenTopY = projectionMatrix[5] * top + projectionMatrix[13];
    }

    /**
     * setRange(0, -15.24) gives center -7.62, lowerOffset 7.62, upperOffset -7.62 and span 15.24.
     */
    public void setRange(float min, float max) {
        center = (min + max) / 2.0f;
        lowerOffset = min - center;
        upperOffset = max - center;
    }

    public float getSpan() {
        return lowerOffset - upperOffset;
    }

    public void setBottom(float bottom) {
        center = bottom - lowerOffset;
    }

    public float getBottom() {
        return center + lowerOffset;
    }
}
