/*
 * A TextView whose measured width shrinks to its widest laid-out line, so wrapped text does not
 * keep the full width it was offered.
 */
package ru.rentavex.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class WrapWidthTextView extends TextView {
    public WrapWidthTextView(Context context) {
        super(context);
    }

    public WrapWidthTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapWidthTextView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, 
                             int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        // Before a layout exists, the normal measurement stands. Otherwise the height is kept and
        // the width becomes the widest line rounded up plus the compound paddings: lines of 120.3
        // and 95 with paddings of 8 and 8 give 121 + 16 = 137.
        if (layout != null) {
            int width = 
                (int) Math.ceil(getMaxLineWidth(layout)) 
                + getCompoundPaddingLeft()
                + getCompoundPaddingRight();
            int height = getMeasuredHeight();
            setMeasuredDimension(width, height);
        }
    }

    private float getMaxLineWidth(Layout layout) {
        // Zero lines give 0, which leaves the width equal to the paddings alone.
        float max_width = 0.0f;
        int lines = layout.getLineCount();
        for (int i = 0; i < lines; i++) {
            if (layout.getLineWidth(i) > max_width) {
                max_width = layout.getLineWidth(i);
            }
        }   
        return max_width;
    }
}
