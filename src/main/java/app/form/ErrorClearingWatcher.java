/*
 * Clears a TextInputLayout's error once the user edits its text. One instance acts as both focus
 * and text listener: gaining focus records the enclosing layout, losing focus forgets it, and each
 * text change while a layout is recorded disables its error display.
 */
package app.form;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

public class ErrorClearingWatcher implements View.OnFocusChangeListener, TextWatcher {

    private TextInputLayout inputLayout;


    public ErrorClearingWatcher attachTo(TextInputLayout inputLayout) {
        inputLayout.getEditText().setOnFocusChangeListener(this);
        inputLayout.getEditText().addTextChangedListener(this);
        return this;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The edit text may sit directly in the layout or one level deeper, so both ancestors
            // are checked.
            if (v.getParent() instanceof TextInputLayout) {
                inputLayout = ((TextInputLayout) v.getParent());
            } else if (v.getParent().getParent() instanceof TextInputLayout) {
                inputLayout = ((TextInputLayout) v.getParent().getParent());
            }
        } else {
            inputLayout = null;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (inputLayout != null) {
            inputLayout.setErrorEnabled(false);
        }
    }
}
