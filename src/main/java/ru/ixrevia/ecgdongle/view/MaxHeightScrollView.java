/*
 * A ScrollView whose measured height is capped at maxHeight pixels when that value is positive;
 * otherwise it measures like a plain ScrollView.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cap rewrites the height spec according to its mode. With maxHeight 300: UNSPECIFIED
        // becomes AT_MOST 300, EXACTLY 500 becomes EXACTLY 300, and AT_MOST 200 stays AT_MOST 200.
        int newHeightSpec = heightMeasureSpec;
        if (maxHeight > 0) {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            switch (MeasureSpec.getMode(heightMeasureSpec)) {
                case MeasureSpec.UNSPECIFIED:
                    newHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    newHeightSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), MeasureSpec.EXACTLY);
                    break;
                case MeasureSpec.AT_MOST:
                    newHeightSpec = MeasureSpec.makeMeasureSpec(Math.min(heightSize, maxHeight), MeasureSpec.AT_MOST);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }


    /**
     * The value is in pixels, and zero or less disables the cap. A new value applies at the next
     * measure pass, which this setter does not request.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
