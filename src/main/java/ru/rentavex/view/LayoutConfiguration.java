/*
 * Holds a FlowLayout's orientation. It is read once from the android:orientation attribute at
 * construction and changed afterwards only through setOrientation.
 */
package ru.rentavex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Settings of a FlowLayout: the axis along which its children flow (0 = horizontal, 1 =
 * vertical), read from android:orientation.
 */
class LayoutConfiguration {
    private int orientation;

    LayoutConfiguration(Context context, AttributeSet attributeSet) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.orientation});
        try {
            // A missing attribute reads as 0, horizontal. The value read here is kept as it is,
            // while setOrientation maps anything other than 1 to 0.
            orientation = a.getInt(0, 0);
        } finally {
            a.recycle();
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation == 1 ? 1 : 0;
    }
}
