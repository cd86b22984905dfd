/*
 * Checkbox-gated pacemaker entry: the constructors put a hinted text field inside a
 * TextInputLayout and add it to the inherited container, labelled by the pacemaker checkbox text.
 * When the content is toggled on, focus moves to the field, and getPacemakerType reports the typed
 * text only while the box is checked.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import ru.ixrevia.ecgdongle.R;

public class PacemakerInputView extends CheckHiddenContainerView {
    EditText pacemakerEditText;

    public PacemakerInputView(Context context) {
        this(context, null);
    }

    public PacemakerInputView(Context context, AttributeSet attr) {
        super(context, attr);
        initLayout(attr);
    }

    public PacemakerInputView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        initLayout(attr);
    }

    /**
     * Both two- and three-argument constructors run this, so the field and its layout exist before
     * any toggle or getter call.
     */
    private void initLayout(AttributeSet attr) {
        setAccentColor(getResources().getColor(R.color.accent));
        setCheckboxText(R.string.form_pacemaker_header);
        TextInputLayout inputLayout = new TextInputLayout(getContext());
        pacemakerEditText = new AppCompatEditText(getContext());
        pacemakerEditText.setHint(R.string.form_pacemaker);
        inputLayout.addView(pacemakerEditText);
        addView(inputLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onContentToggled() {
        if (isChecked()) {
            pacemakerEditText.requestFocus();
        }
    }

    public String getPacemakerType() {
        // An unchecked box yields null even if text was typed, so leftover input is never
        // reported.
        return isChecked() ? pacemakerEditText.getText().toString() : null;
    }
}
