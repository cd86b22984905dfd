/*
 * A ScrollView that inflates its content on demand from a layout id, taken either from its XML
 * attributes or from setLayoutId.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import ru.ixrevia.ecgdongle.R;

public class LazyContainerScrollView extends ScrollView {
    private int layoutId;

    /**
     * Inflation happens only while the view has no child and the id is nonzero, and the method
     * returns true only then, so repeated calls add nothing.
     */
    public boolean inflateLayout() {
        if (getChildCount() == 0) {
            if (layoutId != 0) {
                inflate(getContext(), layoutId, this);
                return true;
            }
        }
        return false;
    }

    public LazyContainerScrollView(Context context) {
        this(context, null);
    }

    /**
     * Lets code-created instances, whose id otherwise stays 0, supply a layout before
     * inflateLayout() is called.
     */
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public LazyContainerScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LazyContainerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyContainerScrollView, defStyleAttr, 0);
            layoutId = a.getResourceId(0, 0);
            a.recycle();
        }
    }
}
