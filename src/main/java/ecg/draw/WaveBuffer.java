/*
 * Stores a polyline of pointCount points as pointCount - 1 separate segments so Canvas.drawLines
 * can draw any run of them. Each interior point appears twice, as one segment's end and the next
 * one's start, and the setters keep both copies equal.
 */
package ecg.draw;

import android.graphics.Canvas;
import android.graphics.Paint;

public class WaveBuffer {

    final int pointCount;
    float[] points;

    public WaveBuffer(int numberPoints) {
        pointCount = numberPoints;
        points = new float[(pointCount - 1) * 4];
    }

    public void drawRange(Canvas canvas, int start, int end, Paint paint) {
        // Draws points start through end - 1; start 2 and end 5 draw two segments from float
        // offset 8.
        int len = (end - start - 1) * 4;
        if (len > 0) {
            canvas.drawLines(points, start * 4, len, paint);
        }
    }

    public float getY(int index) {
        if (index == 0) {
            return points[1];
        } else if (index == pointCount - 1) {
            return points[points.length - 1];
        } else {
            return points[index * 4 + 1];
        }
    }

    void spreadX(float dx) {
        for (int i = 0; i < pointCount; i++) {
            setX(i, i * dx);
        }
    }

    /**
     * For pointCount 3 the array is x0 y0 x1 y1 x1 y1 x2 y2. Index 1 writes slots 2 and 4 for x,
     * and setY writes slots 3 and 5.
     */
    public void setX(int index, float x) {
        if (index == 0) {
            points[0] = x;
        } else if (index == pointCount - 1) {
            points[points.length - 2] = x;
        } else {
            final int i = index * 4;
            points[i - 2] = x;
            points[i] = x;
        }
    }

    public void setY(int index, float y) {
        if (index == 0) {
            points[1] = y;
        } else if (index == pointCount - 1) {
            points[points.length - 1] = y;
        } else {
            final int i = index * 4;
            points[i - 1] = y;
            points[i + 1] = y;
        }
    }

    public WaveBuffer(int numberPoints, float dx) {
        this(numberPoints);
        spreadX(dx);
    }

}
