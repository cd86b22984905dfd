/*
 * A CardView that reads a layout resource from its XML attributes and inflates that layout into
 * itself only when inflateLayout() is called.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import ru.ixrevia.ecgdongle.R;

public class LazyContainerCardView  extends CardView {
    private int layoutId;

    /**
     * Inflates at most once. It returns true only when the card was empty and a layout id is set;
     * later calls, or a card with children or no id, return false.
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

    public LazyContainerCardView(Context context) {
        this(context, null);
    }

    public LazyContainerCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LazyContainerCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // Index 0 is the first attribute of the styleable, and a missing attribute leaves the
            // id 0. Code-built instances with null attrs also keep 0.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyContainerCardView, defStyleAttr, 0);
            layoutId = a.getResourceId(0, 0);
            a.recycle();
        }
    }
}
