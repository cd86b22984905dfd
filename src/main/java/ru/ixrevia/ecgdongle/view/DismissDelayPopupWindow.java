/*
 * A focusable, outside-touchable popup that records the moment it was dismissed and shifts every
 * drop-down placement upward by a fixed amount. Dismissal stamps the time that
 * wasRecentlyDismissed compares against, and showAsDropDown adds the stored negative offset to the
 * caller's y offset.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import ru.ixrevia.ecgdongle.R;

public class DismissDelayPopupWindow extends PopupWindow {
    private int dropDownOffset;

    public DismissDelayPopupWindow(Context context) {
        // No content view yet; the true argument makes the popup focusable.
        super(null, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_background));
        setOutsideTouchable(true);
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(8.0f);
        }
        // Minus ten density-independent pixels: at density 2.0 this is -20 px, so each drop-down
        // appears 20 px higher.
        dropDownOffset = -(int) (context.getResources().getDisplayMetrics().density * 10);
    }

    // true within 500 ms after the popup was dismissed
    public boolean wasRecentlyDismissed() {
        return System.currentTimeMillis() - dismissedAt < 500;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Before the first dismiss dismissedAt is 0, so the recent-dismissal check returns false.
        dismissedAt = System.currentTimeMillis();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff + dropDownOffset);
    }

    private long dismissedAt;
}
