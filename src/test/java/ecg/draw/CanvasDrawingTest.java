/*
 * Checks the ECG canvas drawing end to end and in pieces. The first test feeds a square signal
 * into a SampleBuffer and lets DrawingLanlavikView draw it on its own thread onto a BitmapSurface.
 * It then reads pixels back at positions computed from display density, sweep speed and gain. The
 * other two tests drive FrameClock and WaveFrame directly and check sample counts and drawLines
 * ranges. BitmapSurface clears a Java2D raster to white on each lockCanvas, and on each post
 * copies that raster into an Android Bitmap and counts a frame; TextBounds supplies the text
 * bounds that label boxes are sized from, and WindowedView gives the view this surface as its
 * holder.
 */
package ecg.draw;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import app.buffer.SampleBuffer;
import app.ecg.RecordingSession;
import dongle.ecg.Lead;
import ru.ixrevia.common.lanlavik.LanlavikParams;
import ru.ixrevia.common.lanlavik.MadeSignal;
import ru.ixrevia.common.lanlavik.drawing.DrawingLanlavikView;

/**
 * The canvas pipeline: DrawingLanlavikView -> DrawThread -> ecg.draw.LanlavikRenderer
 * (GridBackground, lane GridRenderer, WaveformPainter over WaveLayout/WaveFrame, FrameClock)
 * drawing a made signal into the Bitmap of its surface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasDrawingTest.TextBounds.class)
public class CanvasDrawingTest {
    /**
     * Colours are compared as exact ARGB ints against Bitmap.getPixel, so a pixel matches only
     * where the raster holds exactly this colour with alpha FF.
     */
    static final int TRACE = 0xFF000040, GRID = 0xFFF29429, WIDTH = 480, HEIGHT = 640;

    @Test
    public void madeSignalIsDrawnIntoTheBitmap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordingSession session = MadeSignal.session(2);
        SampleBuffer buffer = new SampleBuffer(session);
        // 1 mV for 250 samples, 0 mV for 250, twice (1000 Hz: a quarter of a second each)
        MadeSignal.feed(buffer, MadeSignal.square(1000, 250, 1f));

        BitmapSurface surface = new BitmapSurface(WIDTH, HEIGHT);
        // The holder is handed over before the view exists, so the view's getHolder returns this
        // surface from inside its own constructor on.
        DrawingLanlavikView view = WindowedView.create(context, surface);
        // Six lead flags, all on; the checks below look only at lanes 0 and 1.
        boolean[] leads = new boolean[6];
        Arrays.fill(leads, true);
        // 25 mm/s, 10 mm/mV
        view.applyParams(new LanlavikParams(buffer, 25, 0.1f, null, leads, false, false, true));
        // Drawing happens on another thread from here on, so every wait below polls in real time.
        view.surfaceCreated(surface);
        // The three waits run in this order: first that frames are drawn at all, then that every
        // fed sample has been taken from the buffer, then three more frames so that the posted
        // picture includes the last samples taken. Reading the bitmap before the last wait could
        // miss the tail of the signal.
        assertTrue("frames drawn", surface.waitForFrames(20, 5000));
        assertTrue("samples taken", waitFor(() -> buffer.getAvailable() == 0, 5000));
        assertTrue(surface.waitForFrames(surface.frames() + 3, 5000));
        view.surfaceDestroyed(surface);
        Bitmap bitmap = surface.bitmap;

        float density = context.getResources().getDisplayMetrics().density;
        // Android's 160 dpi baseline times density gives dots per inch, and dividing by 25.4 mm
        // per inch gives pixels per mm: about 6.30 at density 1.
        float pxPerMm = density * 160 / 25.4f;
        // Lane height in whole pixels: at density 1, 40 mm × 6.2992 = 251.97 truncates to 251,
        // which puts the baseline at 125.5.
        float laneLength = (int) (40 * 0.1f * (pxPerMm / 0.1f)); // 40 mm lanes
        float baseline = laneLength / 2;
        // At 10 mm per mV, 1 mV at density 1 is about 63 px above the baseline.
        float oneMv = 10 * pxPerMm;
        // At 25 mm/s and 1000 Hz each sample advances 0.025 mm, about 0.157 px at density 1, so
        // sample 125 lands at x = round(19.7) = 20.
        float perSample = 25f / 1000 * pxPerMm;

        // lane 0 (lead I): high while the signal is 1 mV, on the baseline while it is 0
        for (int sample : new int[]{40, 125, 210, 540, 625}) {
            // The sampled positions lie well inside the 250-sample halves (1 mV on 0–249 and
            // 500–749), away from the vertical edges where the trace spans both levels.
            int x = Math.round(sample * perSample);
            // The 2-pixel tolerance either way absorbs rounding and stroke width; the assertFalse
            // makes sure the trace is not also on the baseline in this column.
            assertTrue("1 mV at sample " + sample, hasColour(bitmap, TRACE, x, baseline - oneMv, 2));
            assertFalse(hasColour(bitmap, TRACE, x, baseline, 2));
        }
        // The 0 mV halves are samples 250–499 and 750–999.
        for (int sample : new int[]{290, 375, 460, 790}) {
            int x = Math.round(sample * perSample);
            assertTrue("0 mV at sample " + sample, hasColour(bitmap, TRACE, x, baseline, 2));
            assertFalse(hasColour(bitmap, TRACE, x, baseline - oneMv, 2));
        }
        // nothing ahead of the sweep
        int ahead = Math.round(1100 * perSample);
        // The column at sample 1100 lies past the 1000 fed samples and must hold no trace pixel
        // anywhere in lane 0.
        for (int y = 0; y < laneLength; y++) assertNotEquals(TRACE, bitmap.getPixel(ahead, y));
        // the same signal in lane 1 (lead II), one lane (and its 2 dp gap) further down
        float lane1 = laneLength + (int) (2 * density);
        assertTrue(hasColour(bitmap, TRACE, Math.round(125 * perSample), lane1 + baseline - oneMv, 2));

        // the lane grid: lines 1 mm apart above and below the baseline
        int gx = Math.round(1500 * perSample);
        // The grid column at sample 1500 has no trace, so only grid pixels can match there; the
        // 1-pixel tolerance covers rounding of the mm positions.
        for (int mm = 1; mm <= 15; mm++) {
            assertTrue("grid " + mm + " mm below", hasColour(bitmap, GRID, gx, baseline + mm * pxPerMm, 1));
            assertTrue("grid " + mm + " mm above", hasColour(bitmap, GRID, gx, baseline - mm * pxPerMm, 1));
        }
        // Tolerance 0 at half a millimetre: no grid line may lie between the 1 mm lines.
        assertFalse(hasColour(bitmap, GRID, gx, baseline + 0.5f * pxPerMm, 0));
    }

    /**
     * The clock takes the samples due at the sample rate; a backlog of more than a second beyond
     * that is taken at once; a shortage is not carried over as debt.
     */
    @Test
    public void clockPacesTheSweep() {
        Context context = RuntimeEnvironment.getApplication();
        RecordingSession session = MadeSignal.session(2);
        SampleBuffer buffer = new SampleBuffer(session);
        ScaleConfig config = new ScaleConfig(false, session, context.getResources().getDisplayMetrics(), 25, 0.1f);
        WaveformPainter painter = new WaveformPainter(buffer, config, WIDTH, HEIGHT, true, 2);
        // This is the painter's own clock, and it takes samples from the buffer given to the
        // painter, as the getAvailable check below shows.
        FrameClock clock = painter.clock;
        MadeSignal.feed(buffer, MadeSignal.square(3000, 10, 1f));

        // The first call only sets the reference time and takes nothing.
        assertEquals(0, clock.advance(1000));
        // 10 ms later only 10 samples are due, but 3000 are waiting. Everything beyond one
        // second's worth (1000 samples) is taken at once: 3000 − 1000 = 2000.
        assertEquals(2000, clock.advance(1010));
        assertEquals(1000, buffer.getAvailable());
        // With the backlog down to one second, pacing resumes: 10 ms gives 10 samples.
        assertEquals(10, clock.advance(1020));
        // 1980 ms' worth is due, but only 990 samples remain, so 990 are taken.
        assertEquals(990, clock.advance(3000));
        MadeSignal.feed(buffer, MadeSignal.square(100, 10, 1f));
        // The 990-sample shortfall is not owed: of 100 new samples, only the 10 due in 10 ms are
        // taken.
        assertEquals(10, clock.advance(3010));
    }

    /**
     * A lead's sweep: each sample overwrites the next point from the left; after the right edge
     * it starts again at the left, and the older trace is drawn only from a gap ahead of the
     * newest point on.
     */
    @Test
    public void sweepWrapsAndLeavesAGap() {
        // Ten points with a 3-point gap; as the checks below show, y = 50 − 20 × value, so 1 gives
        // 30 and −0.5 gives 60.
        WaveFrame frame = new WaveFrame(10, 2f, 50f, 20f, 3);
        RangeCanvas canvas = new RangeCanvas();
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) frame.put(1f);
        frame.draw(canvas, paint);
        // points 0..3 joined: 3 segments from point 0
        assertEquals(Arrays.asList(0, 12), canvas.ranges);
        assertEquals(30f, frame.waveBuffer.getY(3), 0f);
        // Point 4 has not been written yet and still sits on the baseline.
        assertEquals(50f, frame.waveBuffer.getY(4), 0f);

        // That makes 12 puts on 10 points: the last two land on points 0 and 1, so head is 2 and
        // both ends hold −0.5 at y 60.
        for (int i = 0; i < 8; i++) frame.put(-0.5f);
        assertTrue(frame.wrapped);
        assertEquals(2, frame.head);
        assertEquals(60f, frame.waveBuffer.getY(1), 0f);
        assertEquals(60f, frame.waveBuffer.getY(9), 0f);
        canvas.ranges.clear();
        frame.draw(canvas, paint);
        // newest part: points 0..1; older part after the 3-point gap: points 5..9
        assertEquals(Arrays.asList(0, 4, 20, 16), canvas.ranges);
    }

    /** Records the (offset, count) of each drawLines call. */
    static class RangeCanvas extends Canvas {
        /**
         * A flat list of pairs, offset then count for each call; nothing is drawn.
         */
        final java.util.List<Integer> ranges = new java.util.ArrayList<>();

        @Override
        public void drawLines(float[] pts, int offset, int count, Paint paint) {
            ranges.add(offset);
            ranges.add(count);
        }
    }

    /**
     * Scans column x from round(y) − tolerance to round(y) + tolerance, skipping rows outside the
     * bitmap. It needs an exact colour match, and x itself is not range-checked.
     */
    static boolean hasColour(Bitmap bitmap, int colour, int x, float y, int tolerance) {
        int cy = Math.round(y);
        for (int yy = cy - tolerance; yy <= cy + tolerance; yy++) {
            if (yy >= 0 && yy < bitmap.getHeight() && bitmap.getPixel(x, yy) == colour) return true;
        }
        return false;
    }

    /**
     * Polls every 5 ms in wall-clock time. The condition is tested before the deadline, so it
     * returns true if the condition holds on the last poll, and false only once time has run out
     * with the condition still false.
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(5);
        }
        return true;
    }

    /**
     * Text bounds, which Robolectric's Paint leaves unset (native text metrics): the measured
     * width and the text size above the baseline. The label boxes are sized from them.
     */
    @Implements(Paint.class)
    public static class TextBounds extends ShadowPaint {
        @RealObject
        Paint paint;

        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            // The top is −textSize, so the box sits above the baseline at y 0; the right edge is
            // the width from measureText, and the start offset is ignored.
            bounds.set(0, -Math.round(paint.getTextSize()), Math.round(paint.measureText(text, start, end)), 0);
        }
    }

    /** The canvas view in a window: its holder is the window's surface. */
    static class WindowedView extends DrawingLanlavikView {
        /**
         * This is static because the holder must already be known while super(context) runs,
         * before the instance field holder is assigned.
         */
        private static SurfaceHolder next;
        private final SurfaceHolder holder;

        static WindowedView create(Context context, SurfaceHolder holder) {
            next = holder;
            return new WindowedView(context);
        }

        private WindowedView(Context context) {
            super(context);
            holder = next;
        }

        @Override
        public SurfaceHolder getHolder() {
            // While the superclass constructor runs, holder is still null, so calls made then fall
            // back to next.
            return holder != null ? holder : next;
        }
    }

    /**
     * The surface of a window, WIDTH x HEIGHT: lockCanvas gives a canvas over its buffer, posting
     * copies the frame into the Bitmap. The canvas rasterizes the strokes and fills the app draws
     * (lines, rects; shader fills and text are left out) with Java2D, through the canvas matrix.
     */
    static class BitmapSurface implements SurfaceHolder {
        final Bitmap bitmap;
        final BufferedImage raster;
        private final RasterCanvas canvas;
        /**
         * The drawing thread writes this in unlockCanvasAndPost and the test thread reads it while
         * waiting. Volatile makes each new count visible, and the synchronized post lets only one
         * writer in at a time.
         */
        private volatile int frames;

        BitmapSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            raster = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            canvas = new RasterCanvas(bitmap, raster);
        }

        int frames() {
            return frames;
        }

        boolean waitForFrames(int count, long timeoutMs) throws InterruptedException {
            return waitFor(() -> frames >= count, timeoutMs);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            canvas.begin();
            return canvas;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas c) {
            // Copies the whole raster as ARGB ints into the Bitmap; the Canvas passed in is not
            // read, and anything the base Canvas put into the bitmap is replaced.
            int[] pixels = raster.getRGB(0, 0, raster.getWidth(), raster.getHeight(), null, 0, raster.getWidth());
            bitmap.setPixels(pixels, 0, raster.getWidth(), 0, 0, raster.getWidth(), raster.getHeight());
            // The count goes up after the copy, so a thread that reads the new volatile count also
            // sees the copied pixels.
            frames++;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, raster.getWidth(), raster.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }

        /**
         * Callbacks are not kept; the test calls surfaceCreated and surfaceDestroyed on the view
         * directly.
         */
        @Override public void addCallback(Callback callback) {}
        @Override public void removeCallback(Callback callback) {}
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) {}
        @Override public void setFixedSize(int width, int height) {}
        @Override public void setSizeFromLayout() {}
        @Override public void setFormat(int format) {}
        @Override public void setKeepScreenOn(boolean screenOn) {}
    }

    /**
     * Keeps its own matrix and draws through Java2D onto the raster; the bitmap passed to super is
     * the one each post overwrites.
     */
    static class RasterCanvas extends Canvas {
        private final BufferedImage raster;
        private Graphics2D g;
        private final Matrix matrix = new Matrix();
        /**
         * A stack of matrix copies for save and restore; save returns the depth after its push.
         */
        private final Deque<Matrix> saved = new ArrayDeque<>();

        RasterCanvas(Bitmap bitmap, BufferedImage raster) {
            super(bitmap);
            this.raster = raster;
        }

        /**
         * A new Graphics2D per frame. The white fill, matrix reset and cleared stack mean that
         * nothing carries over between frames, not even an unbalanced save.
         */
        void begin() {
            g = raster.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, raster.getWidth(), raster.getHeight());
            matrix.reset();
            saved.clear();
        }

        /**
         * Maps Android's 3×3 values into AffineTransform's (m00, m10, m01, m11, m02, m12) order:
         * scaleX, skewY, skewX, scaleY, transX, transY; perspective values are dropped. The colour
         * keeps its alpha, and the stroke width comes straight from the paint.
         */
        private void apply(Paint paint) {
            float[] v = new float[9];
            matrix.getValues(v);
            g.setTransform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
            g.setColor(new java.awt.Color(paint.getColor(), true));
            g.setStroke(new BasicStroke(paint.getStrokeWidth()));
        }

        @Override public int save() { saved.push(new Matrix(matrix)); return saved.size(); }
        /**
         * Pops the most recent save; ArrayDeque.pop throws if none is pending.
         */
        @Override public void restore() { matrix.set(saved.pop()); }
        /**
         * preConcat applies m before the current matrix, as Canvas.concat does; preTranslate and
         * preScale below follow the same order.
         */
        @Override public void concat(Matrix m) { if (m != null) matrix.preConcat(m); }
        @Override public void setMatrix(Matrix m) { if (m == null) matrix.reset(); else matrix.set(m); }
        @Override public void translate(float dx, float dy) { matrix.preTranslate(dx, dy); }
        @Override public void scale(float sx, float sy) { matrix.preScale(sx, sy); }

        @Override
        public void drawLines(float[] pts, int offset, int count, Paint paint) {
            apply(paint);
            // Steps four floats at a time from offset; a trailing group of fewer than four floats
            // is ignored.
            for (int i = offset; i + 3 < offset + count; i += 4) {
                g.draw(new Line2D.Float(pts[i], pts[i + 1], pts[i + 2], pts[i + 3]));
            }
        }

        @Override
        public void drawLines(float[] pts, Paint paint) {
            drawLines(pts, 0, pts.length, paint);
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            apply(paint);
            g.draw(new Line2D.Float(x0, y0, x1, y1));
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint paint) {
            // Rects painted with a shader are skipped. Paint style is not read, so every other
            // rect is filled.
            if (paint.getShader() != null) return;
            apply(paint);
            g.fill(new Rectangle2D.Float(l, t, r - l, b - t));
        }

        @Override
        public void drawRect(RectF r, Paint paint) {
            drawRect(r.left, r.top, r.right, r.bottom, paint);
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            drawRect(r.left, r.top, r.right, r.bottom, paint);
        }

        /**
         * Text is not rasterized, so labels leave no pixels in the bitmap.
         */
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
        }
    }
}
