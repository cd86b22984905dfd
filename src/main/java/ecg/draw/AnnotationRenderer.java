package ecg.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import app.buffer.DataSnapshot;
import app.resources4.ColorPalette;
import ecg.qrs.BeatKind;

/**
 * Tracks beat annotations placed at grid-local sample positions, culls them to the
 * visible viewport, and draws labelled circles (P / Q / R / S / T) for each {@link BeatKind}.
 */
public class AnnotationRenderer {

    final SparseArray annotations = new SparseArray();
    private final float markRadius;
    private final float textSize;
    private final float padding;
    GridMetrics page;
    Paint textPaint = new Paint();
    Rect textBounds = new Rect();
    RectF labelBox = new RectF();  //reused object to avoid GC
    private int stride;
    private int totalWidth;
    private int limit;
    private float unitWidth;
    private final float density;
    private float xScale;

    public AnnotationRenderer(ScaleConfig scaleConfig) {
        this.density = scaleConfig.getDensity();
        this.markRadius = density * 3;
        this.textSize = density * 12;
        this.padding = density * 2;
        textPaint.setTextSize(textSize);
        textPaint.setStrokeWidth(density * 1.1f);
        textPaint.setAntiAlias(true);
    }

    /**
     * Merges a batch of annotations into the cache, replacing the earlier ones in the
     * batch's range.
     *
     * @param matches      batch whose non-null objects are annotations
     * @param targetRow    row the batch starts at
     * @param targetColumn column within the row the batch starts at
     */
    void mergeBatch(DataSnapshot matches, int targetRow, int targetColumn) {
        // Keys are flat positions: row * stride + column, wrapping at totalWidth.
        int start = targetRow * stride + targetColumn;
        int end = start + matches.copiedCount;
        int i;
        // Deleting during the scan steps i back so the shifted next entry isn't skipped.
        if (end < totalWidth) {
            // no wrap-around: drop the annotations in [start, end)
            for (i = 0; i < annotations.size(); i++) {
                int key = annotations.keyAt(i);
                if (key >= start && key < end) {
                    annotations.delete(key);
                    i--;
                }
            }
            for (i = 0; i < matches.copiedCount; i++) {
                if (matches.objects[i] != null)
                    annotations.append(start + i, matches.objects[i]);
            }
        } else {
            // wraps past the end: keep only the annotations in [end, start)
            end -= totalWidth;
            // Range [start, totalWidth) plus [0, end) is cleared; only keys in [end, start)
            // survive.
            for (i = 0; i < annotations.size(); i++) {
                int key = annotations.keyAt(i);
                if (key >= start || key < end) {
                    annotations.delete(key);
                    i--;
                }
            }
            for (i = 0; i < matches.copiedCount; i++) {
                if (matches.objects[i] != null) {
                    // Positions past totalWidth are folded back to the start.
                    int idx = start + i;
                    if (idx >= totalWidth)
                        idx = idx - totalWidth;
                    // append keeps the keys sorted only if each key exceeds the current largest;
                    // otherwise SparseArray falls back to sorted insertion.
                    annotations.append(idx, matches.objects[i]);
                }
            }
        }
    }

    /**
     * Draws the annotations that fall inside {@code rect}, skipping those in the rows
     * after {@code held} up to and including {@code received}.
     *
     * @param waveFrame {@link WaveFrame} supplying the y values
     * @param matrix    maps sample coordinates to the canvas
     */
    void drawAnnotations(Canvas canvas, WaveFrame waveFrame, int held,
                         int received, RectF rect,
                         Matrix matrix, int sampleUnitX) {

        // Converts the rect to page indices; the end gets one extra so a partly visible page
        // counts, capped at limit.
        int rectStart = (int) (rect.left/ unitWidth);
        int rectEnd = (int) (rect.right / unitWidth + 1);
        if (rectEnd > limit) rectEnd = limit;

        int start = rectStart * stride;
        int end = rectEnd * stride;

        int holderStart = held * stride;
        int holderEnd = received * stride;

        float[] pts = new float[2];

        WaveBuffer waveBuffer = waveFrame.waveBuffer;

        for (int i = 0; i < annotations.size(); i++) {
            int sampleIndex = annotations.keyAt(i);
            if (sampleIndex < start) continue;
            // Rows in (held, received] are skipped, so their annotations are not drawn.
            boolean inHolder = sampleIndex > holderStart && sampleIndex <= holderEnd;
            if (inHolder) continue;
            // Keys are sorted ascending, so the first key past the visible end ends the scan.
            if (sampleIndex > end) break;

            Object obj = annotations.valueAt(i);
            if (obj instanceof BeatKind) {
                pts[1] = waveBuffer.getY(sampleIndex);
                // Sample position to x using unitWidth/step pixels per sample, then mapped to the
                // canvas.
                pts[0] = (sampleIndex) * xScale;
                matrix.mapPoints(pts);
                BeatKind type = (BeatKind) obj;
                // Colour is picked by enum ordinal, so the palette must have an entry per
                // BeatKind.
                textPaint.setColor(ColorPalette.colors[type.ordinal()]);
                canvas.drawCircle(pts[0], pts[1], markRadius, textPaint);
                switch (type) {
                    case QPEAK_BIG:
                    case QPEAK_SMALL:
                        drawLabel(canvas, "Q", pts[0], pts[1],3);
                        break;
                    case RPEAK_BIG:
                    case RPEAK_SMALL:
                        drawLabel(canvas, "R", pts[0], pts[1],1);
                        break;
                    case PWAVE_PEAK:
                        drawLabel(canvas, "P", pts[0], pts[1],1);
                        break;
                    case TWAVE_PEAK:
                        drawLabel(canvas, "T", pts[0], pts[1],1);
                        break;
                    case SPEAK_BIG:
                    case SPEAK_SMALL:
                        drawLabel(canvas, "S", pts[0], pts[1],1);
                        break;
                }
            }
        }
    }

    /**
     * Draws a text label on a white rounded rectangle next to (x, y), placed according to
     * {@code alignment0mid}.
     */
    void drawLabel(Canvas canvas, String s, float xLeftAsPeakX, float yRightAsPeakY, int alignment0mid) {
        // Mode 3 moves the box left and down by the text size; modes 1 and unknown keep (x, y) as
        // the box's lower-left corner.
        textPaint.getTextBounds(s, 0, s.length(), textBounds);
        switch (alignment0mid) {
            case 1:  // label above and right of (x, y)
                break;
            case 3: // label below and left of (x, y)
                xLeftAsPeakX -= textBounds.width();
                yRightAsPeakY += textBounds.height();
                break;
            case 2: // label below and right of (x, y)
                yRightAsPeakY += textBounds.height();
                break;
            default: // same as 1
        }

        labelBox.left = xLeftAsPeakX;
        labelBox.right = xLeftAsPeakX + textBounds.width() + padding * 2;
        labelBox.bottom = yRightAsPeakY;
        labelBox.top = yRightAsPeakY - textBounds.height() - padding * 2;

        // textPaint is reused: the box fill and text colour overwrite the beat colour set by the
        // caller.
        textPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(labelBox, padding, padding, textPaint);
        textPaint.setColor(Color.BLACK);
        canvas.drawText(s, xLeftAsPeakX+padding, yRightAsPeakY - padding, textPaint);
    }

    /**
     * Must be called before merge or draw; it sets the key space and clears all cached
     * annotations, since old keys don't match the new layout.
     */
    public void setPage(GridMetrics page) {
        this.page = page;
        stride = page.step;
        totalWidth = stride * page.getPageCount();
        limit = page.pageCount;
        unitWidth = page.getPixelWidth();
        xScale = unitWidth / page.step;
        annotations.clear();
    }
}
