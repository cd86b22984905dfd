/*
 * A FrameLayout that, when built from XML, reads a layout resource id from its styleable
 * attributes and keeps it in a private field.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.ixrevia.ecgdongle.R;

public class LazyContainerFrameLayout extends FrameLayout {
    private int layoutId;

    public LazyContainerFrameLayout(Context context) {
        this(context, null);
    }

    public LazyContainerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LazyContainerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // The first styleable attribute supplies the id; with no attribute set, or when
            // constructed from code, it stays 0.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyContainerFrameLayout, defStyleAttr, 0);
            layoutId = a.getResourceId(0, 0);
            a.recycle();
        }
    }
}
