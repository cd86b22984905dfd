/*
 * Fixed-size array of line segments, four floats each, filled in order by addSegment and passed
 * whole to Canvas.drawLines.
 */
package ecg.draw;

import android.graphics.Canvas;
import android.graphics.Paint;

public class LineBuffer {

    final int capacity;
    int writeIndex;
    float[] points;

    public LineBuffer(int numberPoints) {
        capacity = numberPoints;
        points = new float[capacity * 4];
    }

    /**
     * writeIndex advances by four per segment and is never reset here.
     */
    void addSegment(float x1, float y1, float x2, float y2) {
        points[writeIndex++] = x1;
        points[writeIndex++] = y1;
        points[writeIndex++] = x2;
        points[writeIndex++] = y2;
    }

    public void draw(Canvas canvas, Paint paint) {
        canvas.drawLines(points, 0, points.length, paint);
    }

}
