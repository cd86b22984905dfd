/*
 * A ConstraintLayout that stores its own checked flag and reports it as state_checked in its
 * drawable state, so state-list backgrounds can show checked rows. setChecked and toggle both go
 * through the flag and then refresh the drawable state.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Implementation of ConstraintLayout, that supports view state_checked attribute.
 */
public class CheckableConstraintLayout extends ConstraintLayout implements Checkable {
    boolean checked = false;

    /**
     * {@link Checkable} support.
     */
    private final static int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    public CheckableConstraintLayout(Context context) {
        super(context);
    }

    public CheckableConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room for the single state_checked
        // entry.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked())
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);

        return drawableState;
    }

    /**
     * The drawable state is refreshed at once, so the checked background follows.
     */
    @Override
    public void setChecked(boolean isChecked) {
        // The refresh runs on every call, even when the value is unchanged.
        checked = isChecked;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
