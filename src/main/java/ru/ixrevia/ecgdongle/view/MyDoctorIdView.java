/*
 * A check-controlled input for a five-digit numeric ID, built on CheckHiddenContainerView. The
 * edit field sits in a TextInputLayout added directly to the view. A help line goes into the
 * hidden container and, when tapped, opens an info dialog for SendDestination.MyDoctorId. Callers
 * read the ID with getMyDoctorId, check it with validate and restore it with setMyDoctorId.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.SendDestination;

public class MyDoctorIdView extends CheckHiddenContainerView implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
    EditText doctorIdEdit;
    TextView helpView;
    TextInputLayout inputLayout;

    public MyDoctorIdView(Context context) {
        this(context, null);
    }

    /**
     * Called from the three-argument constructor after the superclass is built; attrs is not read
     * here.
     */
    private void initViews2(AttributeSet attrs) {
        inputLayout = new TextInputLayout(getContext());
        doctorIdEdit = new AppCompatEditText(getContext());
        doctorIdEdit.setHint(R.string.doctor_id_hint);
        doctorIdEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A numeric keyboard and a five-character limit mean getMyDoctorId and validate only need
        // to test for length 5.
        doctorIdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        inputLayout.addView(doctorIdEdit);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(inputLayout, layoutParams);
        helpView = new TextView(getContext());
        if (Build.VERSION.SDK_INT >= 23) {
            helpView.setTextAppearance(R.style.AppearanceTextHelp);
        } else {
            helpView.setTextAppearance(getContext(), R.style.AppearanceTextHelp);
        }
        helpView.setText(R.string.my_doctor_id_tip);
        int pix = (int) (28 * getContext().getResources().getDisplayMetrics().density);
        int pixPadding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        helpView.setMinHeight(pix);
        helpView.setPadding(pixPadding, 0, pixPadding, 0);
        // The id lets onClick tell the help line apart from views handled by the superclass.
        helpView.setId(R.id.icon_help_my_doctor_id);
        helpView.setOnClickListener(this);
        helpView.setGravity(Gravity.CENTER_VERTICAL);
        helpView.setBackgroundResource(R.drawable.material_btn_bg);
        addToHiddenContainer(helpView);
        // The cast relies on addToHiddenContainer leaving MarginLayoutParams on helpView. The top
        // margin is a negated quarter of the 8 dp padding: at density 3.0, pixPadding is 24 and
        // the margin is -6 px.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) helpView.getLayoutParams();
        lp.topMargin = -pixPadding / 4;
        setAccentColor(getResources().getColor(R.color.accent));
        setCheckboxText(R.string.my_doctor_id_lbl);
    }

    @Override
    protected void onContentToggled() {
        if (isChecked()) {
            doctorIdEdit.requestFocus();
        }
    }

    public String getMyDoctorId() {
        if (isChecked() && doctorIdEdit.length() == 5) {
            return doctorIdEdit.getText().toString();
        } else {
            return null;
        }
    }


    /**
     * Unchecked or empty counts as valid. Otherwise exactly five characters must parse to a
     * positive int: "00123" passes as 123, "00000" fails as 0, and "123" fails on length. Failures
     * set the edit's error text only when showError is true.
     */
    public boolean validate(boolean showError) {
        if (!isChecked()) {
            return true;
        } else if (doctorIdEdit.length() == 0) {
            return true;
        } else if (doctorIdEdit.length() == 5) {
            try {
                int id = Integer.parseInt(doctorIdEdit.getText().toString());
                if (id > 0) {
                    return true;
                }
            } catch (NumberFormatException nfe) {
            }
        }
        if (showError) {
            doctorIdEdit.setError(getContext().getString(R.string.my_doctor_id_failed));
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        inputLayout.setErrorEnabled(false);
    }

    @Override
    public void onFocusChange(View view, boolean b) {

    }

    @Override
    public void onClick(View view) {
        // Other clicks fall through to the superclass handler.
        switch (view.getId()) {
            case R.id.icon_help_my_doctor_id:
                LinkTextUtils.showInfoDialog(SendDestination.MyDoctorId, getContext());
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * A non-empty id checks the box and fills the field; null or empty unchecks it and clears the
     * text.
     */
    public void setMyDoctorId(String id) {
        if (id != null && id.length() != 0) {
            setChecked(true, false);
            doctorIdEdit.setText(id);
        } else {
            setChecked(false, false);
            doctorIdEdit.setText("");
        }
    }

    public MyDoctorIdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyDoctorIdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews2(attrs);
    }
}
