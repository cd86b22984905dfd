/*
 * Checkbox whose text is bold while checked and normal otherwise. Its minimum width is fixed to
 * the wider of the two renderings, so a style change does not resize it.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class BoldCheckBox extends CheckBox {

    public BoldCheckBox(Context context) {
        this(context, null);
    }

    public BoldCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoldCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        setTypeface(null, Typeface.BOLD);
        // measure(0, 0) passes UNSPECIFIED specs, so getMeasuredWidth gives the natural width in
        // the current typeface.
        measure(0, 0);
        int boldMinWidth = getMeasuredWidth();
        setTypeface(null, Typeface.NORMAL);
        measure(0, 0);
        int normalMinWidth = getMeasuredWidth();

        // Both widths are measured before the typeface returns to normal, which matches the
        // unchecked start state.
        setMinWidth(Math.max(boldMinWidth, normalMinWidth));
    }

    private void applyBoldStyle() {
        if (isChecked()) {
            setTypeface(null, Typeface.BOLD);
        }
        else {
            setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        applyBoldStyle();
    }

    @Override
    public void toggle() {
        // toggle only moves a box from unchecked to checked; unchecking goes only through
        // setChecked.
        if (!isChecked()) {
            super.toggle();
            applyBoldStyle();
        }
    }

}
