package ecg.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import app.buffer.SampleBuffer;

/**
 * Paints the segments of a {@link WaveLayout} onto a canvas.
 * <p>
 * {@link #consume(int, SampleBuffer)} feeds samples from the buffer into the layout until the
 * requested count is reached or the buffer is empty, and {@link #drawSegment(int, Matrix)}
 * paints one segment with the line paint.
 */
public class WaveformPainter {

    /**
     * Number of lanes in the layout; 1 selects the single-lane consume path.
     */
    final int segmentCount;
    final WaveLayout layout;
    /**
     * Paces the sweep; its advance takes the samples due from the buffer.
     */
    final FrameClock clock;
    private final boolean reverse;
    private final int sampleSpan;
    RectF viewRect;
    Canvas canvas;
    ScaleConfig config;
    Paint linePaint = new Paint(), gridPaint = new Paint();
    float density;
    int startY;
    int startX;
    float zoom;

    public WaveformPainter(SampleBuffer sampleBuffer, ScaleConfig scaleConfig, int startX, int startY, boolean reverse, int sampleSpan) {
        layout = new WaveLayout(sampleBuffer, scaleConfig);
        layout.resize(scaleConfig, startX);
        segmentCount = layout.lanes.length;
        clock = new FrameClock(this, sampleBuffer);
        this.reverse = reverse;
        this.startX = startX;
        this.startY = startY;
        config = scaleConfig;
        updatePaints(scaleConfig.getDensity());
        this.sampleSpan = sampleSpan;
    }

    /**
     * Requires attach to have set the canvas first; save/restore keeps the matrix from leaking
     * into later draws.
     */
    public void drawSegment(int index, Matrix matrix) {
        canvas.save();
        canvas.concat(matrix);
        layout.segments[index].draw(canvas, linePaint);
        canvas.restore();
    }

    /**
     * New scale or view size: the traces are laid out again and start empty.
     */
    public void update(ScaleConfig scaleConfig, int width, int height) {
        config = scaleConfig;
        this.startX = width;
        this.startY = height;
        layout.resize(scaleConfig, width);
        updatePaints(scaleConfig.getDensity());
    }

    public void detachCanvas() {
        canvas = null;
    }

    void updatePaints(float density) {
        this.density = density;
        linePaint.setColor(0xFF000040);
        linePaint.setStrokeWidth(density * 1.5f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.MITER);
        linePaint.setAntiAlias(true);
        gridPaint.setColor(0xA0000040);
        gridPaint.setStrokeWidth((density * 2));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);
    }

    /**
     * Loops until budget is met or the buffer is empty, so the result can be below budget; it
     * stops when a step takes nothing, as the buffered estimate can stay above 0 with no samples.
     */
    public int consume(int budget, SampleBuffer sampleBuffer) {
        int consumed = 0;
        if (segmentCount == 1) {
            while (consumed < budget && sampleBuffer.getBufferedCount() > 0) {
                int step = layout.consumeSingle(budget - consumed);
                if (step == 0) break;
                consumed += step;
            }
            return consumed;
        }
        while (consumed < budget && sampleBuffer.getBufferedCount() > 0) {
            int step = layout.consume(budget - consumed);
            if (step == 0) break;
            consumed += step;
        }
        return consumed;
    }

    public void attach(Canvas canvas, RectF viewRect, float zoom) {
        this.canvas = canvas;
        this.zoom = zoom;
        // Stroke thins as zoom grows, by zoom^0.75; e.g. density 2 at zoom 16 gives 3.6 / 8 = 0.45
        // px.
        this.linePaint.setStrokeWidth((float) ((((double) this.density) * 1.8d) / Math.pow(zoom, 0.75d)));
        this.viewRect = viewRect;
    }
}
