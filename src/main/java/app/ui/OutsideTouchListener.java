/*
 * Builds the content rectangle from the window frame's offset plus the content view's position and
 * size, then tests each touch against it. Touches inside are not consumed; touches outside are
 * copied, rewritten and passed to Dialog.onTouchEvent.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Forwards touches that land outside the dialog content to the dialog as outside touches.
 */
public class OutsideTouchListener implements View.OnTouchListener {
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect windowFrame) {
        this.dialog = dialog;
        this.left = windowFrame.left;
        this.top = windowFrame.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View frame, MotionEvent event) {
        View content = frame.findViewById(android.R.id.content);
        int l = left + content.getLeft();
        int t = top + content.getTop();
        int r = l + content.getWidth();
        int b = t + content.getHeight();
        RectF contentRect = new RectF(l, t, r, b);
        if (contentRect.contains(event.getX(), event.getY())) {
            return false;
        } else {
            MotionEvent motionEvent = MotionEvent.obtain(event);
            // Action 1 is ACTION_UP and 4 is ACTION_OUTSIDE, so a release outside the content
            // reaches the dialog as an outside touch; working on the copy from obtain leaves the
            // original event unchanged.
            if (event.getAction() == 1) {
                motionEvent.setAction(4);
            }

            if (Build.VERSION.SDK_INT < 28) {
                // Older platforms: report a down event placed just beyond the touch slop
                motionEvent.setAction(0);
                // This overrides any outside action set above. With a slop of 16 pixels the event
                // lands at (-17, -17), beyond the window edge by more than the slop.
                motionEvent.setLocation(-((float) touchSlop) - 1.0F, -((float) touchSlop) - 1.0F);
            }

            frame.performClick();
            return dialog.onTouchEvent(motionEvent);
        }
    }
}
