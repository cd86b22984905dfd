/*
 * Keeps one lead's sweep as y values in a WaveBuffer, with a write position, head, that put
 * advances and wraps. draw shows the written part up to the head and, after the first wrap, the
 * older part beyond the gap.
 */
package ecg.draw;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The sweep trace of one lead across the lane: a polyline of one point per sample, overwritten
 * from left to right; a small gap is left blank ahead of the newest point.
 */
public class WaveFrame {
    final WaveBuffer waveBuffer;
    final int pointCount;
    private final float baseline;
    private final float amplitudeScale;
    private final int gap;
    int head;
    /**
     * False until the sweep first reaches the right edge: the part after the head holds nothing
     * yet.
     */
    boolean wrapped;

    /**
     * @param pointCount     points across the lane (at least 2)
     * @param dx             pixels between two samples
     * @param baseline       y of the zero line in lane pixels
     * @param amplitudeScale pixels per signal unit
     * @param gap            points left blank ahead of the newest one
     */
    public WaveFrame(int pointCount, float dx, float baseline, float amplitudeScale, int gap) {
        this.pointCount = pointCount;
        this.waveBuffer = new WaveBuffer(pointCount, dx);
        this.baseline = baseline;
        this.amplitudeScale = amplitudeScale;
        this.gap = gap;
        for (int i = 0; i < pointCount; i++) {
            // Every point starts on the zero line, so each point has a y before it is first
            // written.
            waveBuffer.setY(i, baseline);
        }
    }

    /**
     * Writes the next sample at the head and moves the head on, back to the left edge after the
     * last point.
     */
    public void put(float value) {
        // Canvas y grows downwards: with baseline 100 and scale 20, a value of 1.5 lands at y 70.
        waveBuffer.setY(head, baseline - value * amplitudeScale);
        head++;
        if (head >= pointCount) {
            head = 0;
            wrapped = true;
        }
    }

    public void draw(Canvas canvas, Paint paint) {
        // up to and including the newest point
        waveBuffer.drawRange(canvas, 0, head, paint);
        // the older part after the gap
        int start = head + gap;
        // Before the first wrap, the right part holds nothing written. Once head + gap reaches
        // pointCount, for example head 497 of 500 with gap 5, only the left part is drawn.
        if (wrapped && start < pointCount) {
            waveBuffer.drawRange(canvas, start, pointCount, paint);
        }
    }
}
