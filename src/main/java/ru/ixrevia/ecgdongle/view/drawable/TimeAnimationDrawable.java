/*
 * Animates a stopwatch icon by working out its whole picture from the time elapsed since start,
 * each time draw runs, so no frame counter is kept. start and stop switch running and the
 * self-scheduled run callback, which only invalidates and reschedules; draw then picks the phase
 * from elapsed time and the three phase lengths. Alpha and the color filter go to both paints on
 * every draw.
 */
package ru.ixrevia.ecgdongle.view.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import ru.ixrevia.ecgdongle.R;

/**
 * Stopwatch icon for the duration view, animated in three consecutive phases: during the start
 * phase a sector fills the dial, during the middle phase a hand sweeps once around the full dial,
 * during the end phase the full dial blinks; afterwards it stays full until stopped. A phase of
 * length 0 is skipped. Sized 24dp with its bounds already set, so it can go straight into
 * setCompoundDrawables.
 */
public class TimeAnimationDrawable extends Drawable implements Animatable, Runnable {
    /**
     * A redraw every 50 ms, that is 20 frames a second while frames are needed.
     */
    private static final long FRAME_MS = 50;
    /**
     * Length of each blink half-cycle in the end phase.
     */
    private static final long BLINK_MS = 500;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int size;

    /**
     * Defaults are 30 s, 10 min and 30 s, 660000 ms in all.
     */
    private int startMs = 30_000;
    private int middleMs = 600_000;
    private int endMs = 30_000;
    /**
     * Taken from uptimeMillis, so a change to the wall clock does not move the animation.
     */
    private long startedAt;
    private boolean running;
    private int alpha = 255;

    public TimeAnimationDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 3 the icon is 72 px square.
        size = (int) (24 * density);
        int color = context.getResources().getColor(R.color.accent);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color);
        setBounds(0, 0, size, size);
    }

    /**
     * Phase lengths in milliseconds; a running animation goes on with the new lengths from the
     * time it was started.
     */
    public void setDurations(int startMs, int middleMs, int endMs) {
        // Negative lengths are clamped to 0, which skips that phase.
        this.startMs = Math.max(0, startMs);
        this.middleMs = Math.max(0, middleMs);
        this.endMs = Math.max(0, endMs);
        invalidateSelf();
    }

    @Override
    public void start() {
        // A second start does not reset startedAt, so the animation is not restarted.
        if (running) {
            return;
        }
        running = true;
        startedAt = SystemClock.uptimeMillis();
        invalidateSelf();
        // Only the first frame is scheduled here; run schedules each one after it.
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Removes the pending frame, so run does not come back after stop.
        unscheduleSelf(this);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        invalidateSelf();
        // Frames are needed only until the end phase is over; the last state then stays drawn.
        if (SystemClock.uptimeMillis() - startedAt <= (long) startMs + middleMs + endMs) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float inset = ringPaint.getStrokeWidth();
        oval.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
        ringPaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        canvas.drawOval(oval, ringPaint);
        // When stopped only the empty ring is drawn.
        if (!running) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startedAt;
        if (elapsed < startMs) {
            // Start phase: the sector grows clockwise from 12 o'clock.
            canvas.drawArc(oval, -90f, 360f * elapsed / startMs, true, fillPaint);
            return;
        }
        // elapsed becomes the time inside the middle phase, and later inside the end phase.
        elapsed -= startMs;
        if (elapsed < middleMs) {
            // Middle phase: full dial with a hand making one turn.
            canvas.drawArc(oval, -90f, 360f, true, fillPaint);
            float angle = (float) Math.toRadians(-90f + 360f * elapsed / middleMs);
            float cx = oval.centerX();
            float cy = oval.centerY();
            // Subtracting the stroke width again keeps the hand's tip inside the ring.
            float r = oval.width() / 2 - inset;
            int fill = fillPaint.getColor();
            ringPaint.setColor(0xffffffff);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * r, cy + (float) Math.sin(angle) * r, ringPaint);
            // setColor also resets the alpha, so the alpha is set again after the original color
            // is restored.
            ringPaint.setColor(fill);
            ringPaint.setAlpha(alpha);
            return;
        }
        elapsed -= middleMs;
        // Example: 700 ms into the end phase gives 700 / 500 = 1, odd, so the dial is empty; at
        // 1200 ms it gives 2 and the dial is drawn.
        if (elapsed < endMs && (elapsed / BLINK_MS) % 2 == 1) {
            // End phase: every other half second the dial is left empty.
            return;
        }
        // Reached in the even blink half-cycles and after the end phase, so the dial stays full
        // until stop.
        canvas.drawArc(oval, -90f, 360f, true, fillPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        ringPaint.setColorFilter(colorFilter);
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Outside the circle the bounds are not drawn, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
