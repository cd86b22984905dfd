/*
 * Draws one frame of stacked lanes onto a Canvas. First comes a scrolling grid background. Then,
 * for each visible lead, it draws the lead's grid, its waveform segment from a WaveformPainter, a
 * separator strip and a label. Last come an optional FPS readout and overlay text. Frames arrive
 * through drawFrame from a drawing thread or through doFrame as a Choreographer callback. Nothing
 * is drawn until setSettings has sized everything from the surface frame. Viewport changes go
 * through setMatrix into pendingMatrix and apply at the next frame, with lock guarding that
 * hand-off.
 */
package ecg.draw;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import app.buffer.SampleBuffer;
import dongle.ecg.Lead;
import ru.ixrevia.common.lanlavik.gl.FrameStats;

public class LanlavikRenderer implements Choreographer.FrameCallback {

    /**
     * Gap between lanes in density-independent pixels; the constructor converts it to leadSpacing.
     */
    private final static int LEAD_MARGIN_DP = 2;

    boolean ready;
    private volatile boolean paused;
    FrameClock clock;
    int viewWidth, viewHeight;

    /**
     * sweepStep is pxPerUnit times msPerPixel, set in setSettings; it turns clock steps into a
     * grid scroll distance.
     */
    private float sweepRate, sweepStep;
    float offset, scale = 1;

    final SampleBuffer resources;
    private final SurfaceHolder holder;

    ScaleConfig settings;

    WaveformPainter traceRenderer;

    /**
     * currentMatrix maps content to view and is the one frames use. inverseMatrix maps the view
     * rectangle back into content space to give visibleRect. pendingMatrix holds the latest
     * setMatrix value until drawFrame copies it.
     */
    final Matrix currentMatrix = new Matrix(), inverseMatrix = new Matrix();
    final Matrix offsetMatrix = new Matrix(), pendingMatrix = new Matrix();
    final Matrix leadMatrix = new Matrix();
    final GridRenderer[] leadRenderers = new GridRenderer[Lead.ALL.length];
    final GridBackground background = new GridBackground();
    volatile boolean matrixDirty;
    /**
     * Guards pendingMatrix, settings reconfiguration, overlayText and the lead list.
     */
    private final Object lock = new Object();

    int leadSpacing;

    RectF visibleRect = new RectF();
    Paint labelPaint = new Paint(), separatorPaint = new Paint();

    float density;

    /**
     * Indices into Lead.ALL of the lanes to draw, top to bottom; it starts as every index and is
     * rebuilt by setLeadEnabled.
     */
    int[] visibleLeads = new int[Lead.ALL.length];
    boolean[] leadEnabled = new boolean[6];

    String overlayText;
    boolean showFps;

    /**
     * Подсчёт FPS
     */
    FrameStats frameStats = new FrameStats();

    /**
     * Конструктор рендеринга, тут происходит инициализация всех внутренних каналов.
     */
    public LanlavikRenderer(SurfaceHolder holder, SampleBuffer resources, DisplayMetrics metrics) {
        this.resources = resources;
        this.holder = holder;
        density = metrics.density;

        final int leadCount = Lead.ALL.length;

        //Для всех отведений
        for (int i = 0; i < leadCount; i++) {
            leadRenderers[i] = new GridRenderer(Lead.ALL[i], false, true);
        }

        labelPaint.setColor(0xFF000040);
        labelPaint.setStrokeWidth(1.1f * density);
        labelPaint.setTextSize(10 * density);
        labelPaint.setAntiAlias(true);

        currentMatrix.reset();

        leadSpacing = (int) (LEAD_MARGIN_DP * density);

        separatorPaint.setColor(0xC0000000);
        separatorPaint.setStrokeWidth(1 * density);

        for (int i = 0; i < visibleLeads.length; i++) {
            visibleLeads[i] = i;
        }

    }


    /**
     *
     * глобальный вызов на отрисовку
     *
     */
    void drawFrame(Canvas canvas, long nanoTime) {

        // ready is set only by setSettings, so settings, clock and traceRenderer are non-null past
        // this point.
        if (!ready) {
            return;
        }

        frameStats.beginRender();

        float scrollOffset = 0;
        int steps = 0;

        if (!paused) {

            // сколько элементов сдвигаем за прошедшее время
            steps = clock.advance(nanoTime / 1000000L);

        }

        // Applies the latest setMatrix value. scale becomes the matrix's vertical scale factor,
        // and visibleRect becomes the view rectangle mapped through the inverse, which is the
        // content region now on screen. The loop below uses visibleRect to skip off-screen lanes.
        if (matrixDirty) {
            synchronized (lock) {
                currentMatrix.set(pendingMatrix);

                currentMatrix.getValues(scratch);
                currentMatrix.invert(inverseMatrix);

                scale = scratch[Matrix.MSCALE_Y];
                visibleRect.set(0, 0, viewWidth, viewHeight);

                inverseMatrix.mapRect(visibleRect);

                matrixDirty = false;

            }
        }

        // The grid moves only when settings.isPaused() is true, which setFiltered sets. Otherwise
        // 0 is passed and the background keeps its accumulated offset.
        if (settings.isPaused()) {
            scrollOffset = steps * sweepStep;
        }

        background.draw(canvas, scrollOffset, scale, currentMatrix);

        traceRenderer.attach(canvas, visibleRect, scale);

        final int[] leads = visibleLeads;
        for (int i = 0; i < leads.length; i++) {
            // Lane i starts at i times (laneLength + leadSpacing) in content space; with
            // laneLength 200 and spacing 4, the third lane starts at 408.
            int y = i * (settings.getLaneLength() + leadSpacing);

            if (y + settings.getLaneLength() < visibleRect.top) {
                continue;
            }

            // Lane tops grow with i, so once one lane starts below the visible region, every later
            // lane does too.
            if (y > visibleRect.bottom) {
                break;
            }

            prepareLeadMatrix(i);

            int lead = leads[i];
            canvas.setMatrix(leadMatrix);

            final GridRenderer renderer = leadRenderers[lead];
            renderer.draw(canvas, offset, scale);

            // The painter applies the lane matrix itself.
            canvas.setMatrix(null);
            traceRenderer.drawSegment(lead, leadMatrix);

            canvas.setMatrix(leadMatrix);
            // In lane coordinates, the strip from laneLength to laneLength + leadSpacing is the
            // gap before the next lane.
            canvas.drawRect(0, settings.getLaneLength(), viewWidth, settings.getLaneLength()
                    + leadSpacing, separatorPaint);

            canvas.setMatrix(null);

            // offsetMatrix still holds only this lane's vertical offset from prepareLeadMatrix,
            // which is identity for lane 0; drawLeadLabel applies currentMatrix itself.
            drawLeadLabel(canvas, 0, Lead.ALL[lead], offsetMatrix);
        }

        traceRenderer.detachCanvas();

        canvas.setMatrix(null);

        if (showFps) {
            drawFps(canvas);
        }

        drawOverlayText(canvas);

        frameStats.endFrame();

    }

    void drawLeadLabel(Canvas canvas, int lane, Lead lead, Matrix canvasMatrix) {

        // point is pointBuffer, so both mapPoints calls below transform the same pair: the lane
        // origin goes through canvasMatrix and then currentMatrix, ending in view pixels.
        float[] point = pointBuffer;
        point[0] = 0;
        point[1] = 0;

        canvasMatrix.mapPoints(point);
        currentMatrix.mapPoints(pointBuffer);

        // Clamps the label into the view, with x held between 0 and viewWidth - 20 and y between 0
        // and viewHeight - 20, before moving it 3 dp down.
        if (point[0] < 0) {
            point[0] = 0;
        }

        if (point[0] > viewWidth - 20) {
            point[0] = viewWidth - 20;
        }

        if (point[1] < 0) {
            point[1] = 0;
        }

        if (point[1] > viewHeight - 20) {
            point[1] = viewHeight - 20;
        }

        point[1] += 3 * density;

        switch (lead) {
            case I:
                drawLabelText(canvas, "I", point[0], point[1], 16, Gravity.TOP | Gravity.LEFT, 15, 6);
                break;
            case II:
                drawLabelText(canvas, "II", point[0], point[1], 16, Gravity.TOP | Gravity.LEFT, 12, 6);
                break;
            case III:
                drawLabelText(canvas, "III", point[0], point[1], 16, Gravity.TOP | Gravity.LEFT, 9, 6);
                break;
            case aVR:
                drawLabelText(canvas, "aVR", point[0], point[1], 16, Gravity.TOP | Gravity.LEFT, 6, 6);
                break;
            case aVL:
                drawLabelText(canvas, "aVL", point[0], point[1], 16, Gravity.TOP | Gravity.LEFT, 6, 6);
                break;
            case aVF:
                drawLabelText(canvas, "aVF", point[0], point[1], 16, Gravity.TOP | Gravity.LEFT, 6, 6);
                break;
        }

    }

    void drawFps(Canvas canvas) {
        if (!settings.isReversed()) {
            drawLabelText(canvas, String.format("fps: %d ", frameStats.getFps()),
                    viewWidth, 0, 11, Gravity.TOP | Gravity.RIGHT, 0, 0);
        }
    }

    void drawOverlayText(Canvas canvas) {
        final String text = overlayText;
        if (text == null) {
            return;
        }
        drawBoxedText(canvas, 0x80FFFFFF, text, 0,
                viewHeight, 11, Gravity.BOTTOM | Gravity.LEFT, 3, 3);
    }

    @Override
    public void doFrame(long nanoTime) {
        // lockCanvas can return null when the surface is not ready; such a frame is skipped.
        Canvas canvas = holder.lockCanvas(null);
        if (canvas == null) {
            return;
        }
        drawFrame(canvas, nanoTime);
        holder.unlockCanvasAndPost(canvas);
    }

    void drawBoxedText(Canvas canvas, int color, String text, float x, float y,
                       int textSize, int gravity, int paddingDp, int marginDp) {
        labelPaint.setTextSize(textSize * density);

        int wp = (int)(paddingDp * density);
        int wp2 = (int)(marginDp * density);

        labelPaint.getTextBounds(text, 0, text.length(), textBounds);
        labelPaint.setColor(color);

        final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        int bh = -textBounds.top;

        // textBounds is reused as the box. LEFT starts it at x and widens it by the text's right
        // edge plus padding on both sides. RIGHT ends it at x and extends it left by the same
        // amount.
        switch (horizontalGravity) {
            case Gravity.LEFT:
                textBounds.left = (int)(x);
                textBounds.right = (int)(textBounds.right + (x + wp + wp));
                break;

            case Gravity.RIGHT:
                textBounds.left = (int)(x - wp - wp - textBounds.right);
                textBounds.right = (int)(x);
                break;
        }

        // Example for BOTTOM: bounds top -20, bottom 5, y 100 and a margin of 3 dp at density 2 (6
        // px) give bh 20, top = -20 + 100 - 12 - 5 = 63 and bottom 100. The baseline then lands at
        // 63 + 20 + 6 = 89.
        switch (verticalGravity) {
            case Gravity.TOP:
                textBounds.top = (int)(y);
                textBounds.bottom = (int)(textBounds.bottom + (bh + y + wp2 + wp2));
                break;

            case Gravity.BOTTOM:
                textBounds.top = (int)(textBounds.top + (y - wp2 - wp2 - textBounds.bottom));
                textBounds.bottom = (int)(y);
                break;
        }

        canvas.drawRect(textBounds, labelPaint);

        // The fill color was written into the shared labelPaint, so the text color is restored
        // before the text is drawn.
        labelPaint.setColor(0xFF000040);
        canvas.drawText(text, textBounds.left + wp, textBounds.top + bh + wp2, labelPaint);
    }

    void drawLabelText(Canvas canvas, String text, float x, float y, int textSize, int gravity,
                       int paddingDp, int marginDp) {
        // Color -1 is 0xFFFFFFFF, an opaque white box.
        drawBoxedText(canvas, -1, text, x, y, textSize, gravity, paddingDp, marginDp);
    }

    public int getContentHeight() {
        // Counts the visible lanes plus the gaps between them, with no trailing gap: six lanes of
        // 200 with spacing 4 give 6 * 204 - 4 = 1220.
        return (settings.getLaneLength() + leadSpacing) * visibleLeads.length - leadSpacing;
    }

    public void setSettings(ScaleConfig settings) {
        if (settings == null) {
            return;
        }

        if (settings.equals(this.settings)) {
            this.settings = settings;
            return;

        }

        synchronized (lock) {

            /**
             * Здесь происходит непосредственная настройка всего рендера
             */

            this.settings = settings;



            Rect frame = holder.getSurfaceFrame();

            viewWidth = frame.width();

            viewHeight = frame.height();

            //настраиваем дорожку
            if (clock == null) {

                // The first call builds the painter and takes its clock for frame timing; later
                // calls only update it with the new settings and size.
                traceRenderer = new WaveformPainter(resources, settings, viewWidth, viewHeight, true, leadSpacing);

                clock = traceRenderer.clock;

            } else {

                traceRenderer.update(settings, viewWidth, viewHeight);

            }


            sweepRate = settings.getPxPerUnit();
            double sr = settings.getMsPerPixel();
            sweepStep = (float)(sweepRate * sr);

            background.update(settings, viewHeight, viewWidth, density);

            for (int i = 0; i < leadRenderers.length; i++) {
                leadRenderers[i].update(settings, settings.getLaneLength(), viewWidth, density) ;
            }


            /**
             * Инициализация rect для прорисовки самой дорожки
             */
            visibleRect.set(0, 0, viewWidth, viewHeight);


            // Enables drawFrame and clears any pause set by togglePause.
            ready = true;
            paused = false;
        }
    }

    public void setOverlayText(String text) {
        synchronized (lock) {
            overlayText = text;
        }
    }



    public void setLeadEnabled(boolean[] enabled) {
        synchronized (lock) {
            // Copies exactly six flags, so enabled needs at least six entries. visibleLeads is
            // then rebuilt in order from the true ones: {true, false, true, false, false, true}
            // becomes [0, 2, 5].
            System.arraycopy(enabled, 0, leadEnabled, 0, leadEnabled.length);

            int count = 0;
            for (int i = 0; i < leadEnabled.length; i++) {
                if (leadEnabled[i]) {
                    count++;
                }
            }

            visibleLeads = new int[count];

            int index = 0;

            for (int i = 0; i < leadEnabled.length; i++) {
                if (leadEnabled[i]) {
                    visibleLeads[index++] = i;
                }
            }
        }
    }

    public void setFiltered(boolean value) {

        // Writes the paused flag into the shared settings object, which drawFrame reads to decide
        // whether the grid scrolls; settings must already be set.
        settings.setPaused(value);
        offset = 0;

    }

    public void setShowFps(boolean show) {
        showFps = show;
    }

    public void setMatrix(Matrix matrix) {
        synchronized (lock) {
            // The value is copied, so the caller may reuse its Matrix; it takes effect at the next
            // drawFrame.
            pendingMatrix.set(matrix);
            matrixDirty = true;
        }
    }

    public void togglePause() {
        // This only stops clock advancement in drawFrame; a later setSettings with different
        // settings clears it.
        paused = !paused;
    }

    void prepareLeadMatrix(int i) {
        leadMatrix.set(currentMatrix);
        offsetMatrix.reset();

        // leadMatrix becomes currentMatrix followed by a translation down to lane i. offsetMatrix
        // keeps that translation for the label and stays identity for lane 0.
        if (i > 0) {
            int y = i * (settings.getLaneLength() + leadSpacing);
            offsetMatrix.preTranslate(0, y);
            leadMatrix.preConcat(offsetMatrix);
        }
    }

    float[] scratch = new float[9];
    Rect textBounds = new Rect();
    int[] pixels = new int[9];
    float[] pointBuffer = new float[2];

}
