/*
 * Turns raw touches into one scale-and-translate matrix. onTouch feeds every event to a scale
 * detector and a gesture detector, whose callbacks call zoomBy and moveBy. Both change the scale
 * and translation and end in apply, which clamps the translation against the content size,
 * rebuilds the matrix under the object's lock and notifies the listener. Taps go to up to two tap
 * listeners. The content size comes from setContentSize, or from lead bounds in clip space through
 * onLeadsChanged.
 */
package gesture;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Pinch zoom, pan and double tap over a view whose content may be taller than the view. Keeps one
 * transform (scale, then translation, in view pixels) that never lets the content leave the view,
 * hands it to the listener on every change and gives a copy of it to a renderer thread.
 */
public class GestureHelper implements View.OnTouchListener {

    /**
     * Receives the transform each time a gesture changes it.
     */
    public interface GestureListener {
        void setTransform(Matrix transform);
    }

    private final View view;
    private final GestureListener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Only apply writes it, inside the object's lock, so getTransform copies a complete matrix.
     */
    private final Matrix transform = new Matrix();
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private GestureDetector.OnDoubleTapListener secondTapListener;
    private boolean zoomEnabled;
    /**
     * With the default of 1, zoom stays at 1 even when zoom is enabled, until setMaxScale raises
     * it.
     */
    private float maxScale = 1f;
    private float scale = 1f;
    private float translateX;
    private float translateY;
    private int contentWidth;
    private int contentHeight;

    /**
     * With attach the helper becomes the view's touch listener; otherwise the owner passes touch
     * events to onTouch itself.
     */
    public GestureHelper(View view, boolean attach, GestureListener listener) {
        this.view = view;
        this.listener = listener;
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true reports the down event as handled, so the rest of the gesture
                // keeps arriving for scrolls and taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the old position minus the new one, so they are negated to
                // move the content with the finger.
                moveBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Each listener sees every tap, the view's first; the result is true when either
                // listener handled it.
                boolean handled = doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e);
                return (secondTapListener != null && secondTapListener.onSingleTapConfirmed(e)) || handled;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean handled = doubleTapListener != null && doubleTapListener.onDoubleTap(e);
                return (secondTapListener != null && secondTapListener.onDoubleTap(e)) || handled;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                boolean handled = doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
                return (secondTapListener != null && secondTapListener.onDoubleTapEvent(e)) || handled;
            }
        });
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // When disabled, a pinch leaves the transform untouched.
                if (!zoomEnabled) {
                    return false;
                }
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        if (attach) {
            view.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors get every event: the gesture detector runs whatever the scale detector
        // returned.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        return handled;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * Taps go to this listener (the view's) and to the one set with setOnDoubleTapListener.
     */
    public void setDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    /**
     * Second tap listener, for the renderer behind the view.
     */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        secondTapListener = listener;
    }

    /**
     * Content size in unscaled view pixels; panning is limited to it.
     */
    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        apply();
    }

    /**
     * Bounds of the visible leads in clip space (top 1, bottom down to -1 or below for content
     * taller than the view): the content height follows them.
     */
    public void onLeadsChanged(RectF clipBounds) {
        int height = view.getHeight();
        // Clip space spans 2 units over the view height. Bounds from 1 down to -3 give (1 - (-3))
        // / 2 = 2 view heights.
        int content = (int) (height * (clipBounds.top - clipBounds.bottom) / 2f);
        // The content is never shorter than the view.
        setContentSize(view.getWidth(), Math.max(height, content));
    }

    public synchronized float getScale() {
        return scale;
    }

    /**
     * Copies the current transform, for a renderer on another thread.
     */
    public synchronized void getTransform(Matrix out) {
        out.set(transform);
    }

    void zoomBy(float factor, float focusX, float focusY) {
        // The scale is held between 1 and maxScale. At scale 1 with factor 3 and maxScale 2,
        // newScale is 2 and applied is 2. A focus at x 100 with translateX 0 gives 100 - 100 * 2 =
        // -100, so content point 100 stays under the finger.
        float newScale = Math.max(1f, Math.min(maxScale, scale * factor));
        float applied = newScale / scale;
        // The point under the fingers stays in place.
        translateX = focusX - (focusX - translateX) * applied;
        translateY = focusY - (focusY - translateY) * applied;
        scale = newScale;
        apply();
    }

    void moveBy(float dx, float dy) {
        translateX += dx;
        translateY += dy;
        apply();
    }

    private void apply() {
        // Content smaller than the view counts as the view's size, so at scale 1 the allowed range
        // is 0..0 and nothing pans.
        int width = Math.max(contentWidth, view.getWidth());
        int height = Math.max(contentHeight, view.getHeight());
        // For a 1000-pixel view and content at scale 2, translateX is held in -1000..0, so the
        // content's edges never come inside the view.
        translateX = clamp(translateX, view.getWidth() - width * scale, 0f);
        translateY = clamp(translateY, view.getHeight() - height * scale, 0f);
        // The lock covers only the matrix, so a reader never sees the scale set without the
        // matching translation.
        synchronized (this) {
            transform.setScale(scale, scale);
            transform.postTranslate(translateX, translateY);
        }
        if (listener != null) {
            // The listener receives the helper's own matrix object, which later gestures
            // overwrite.
            listener.setTransform(transform);
        }
    }

    private static float clamp(float v, float min, float max) {
        if (v < min) return min;
        return Math.min(v, max);
    }
}
