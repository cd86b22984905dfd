/*
 * Owns one Segment per lead, stacks enabled segments downward from y = 0 and refreshes their
 * matrices.
 */
package lanlavik;

import java.util.Arrays;

public class SegmentLayout {
    public final Segment[] segments;
    final float minValue;
    final float maxValue;

    /**
     * At least one lead is required since segments[0] is read; minValue and maxValue come from the
     * initial offsets, -2 and 2, and never change.
     */
    public SegmentLayout(int leads) {
        segments = new Segment[leads];
        for (int i = 0; i < leads; i++) {
            segments[i] = new Segment(-2.0f, 2.0f);
        }

        Segment first = segments[0];
        float min = first.upperOffset;
        float max = first.lowerOffset;
        for (int i = 0; i < leads; i++) {
            if (min > segments[i].upperOffset) {
                min = segments[i].upperOffset;
            }
            if (max < segments[i].lowerOffset) {
                max = segments[i].lowerOffset;
            }
        }
        minValue = min;
        maxValue = max;
    }

    /**
     * Each placed segment's bottom is the previous top minus gap, e.g. 0 then -4.05 for gap 0.05;
     * disabled segments keep their old position.
     */
    public void layout(boolean[] enabled, float gap) {
        float bottom = 0.0f;
        if (enabled == null) {
            for (int i = 0; i < segments.length; i++) {
                segments[i].setBottom(bottom);
                bottom = segments[i].getTop() - gap;
            }
            return;
        }

        for (int i = 0; i < segments.length; i++) {
            if (enabled[i]) {
                segments[i].setBottom(bottom);
                bottom = segments[i].getTop() - gap;
            }
        }
    }

    /**
     * Returns -1 when no lead is enabled.
     */
    public float getLastTop(boolean[] enabled) {
        for (int i = enabled.length - 1; i >= 0; i--) {
            if (enabled[i]) {
                return segments[i].getTop();
            }
        }
        return -1.0f;
    }

    /**
     * enabled must be non-null and exactly as long as segments, as each loop indexes the other
     * array; disabled segments get an all-zero matrix.
     */
    public int updateSegments(boolean[] enabled, boolean scrolling, float[] projectionMatrix) {
        layout(enabled, scrolling ? 0.05f : 0.0f);
        int activeCount = 0;
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                activeCount++;
                segments[i].updateMatrix(projectionMatrix);
            } else {
                Arrays.fill(segments[i].matrix, 0.0f);
            }
        }
        return activeCount;
    }
}
