/*
 * Adds nothing to AppCompatImageView: each constructor passes its arguments straight to the
 * matching super constructor, so it behaves exactly like that class.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view of the project's layouts (a tinted AppCompat image view).
 */
public class ImageView extends AppCompatImageView {
    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
