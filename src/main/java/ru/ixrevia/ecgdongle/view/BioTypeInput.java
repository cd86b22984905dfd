/*
 * Compound input that pairs a spinner of localized choices with a text field. Picking the
 * spinner's last entry means free text: the field becomes visible and the getters read the typed
 * text instead of the adapter. Any other entry hides the field. setBioType and setProfile restore
 * a spinner position and text, for example from a PatientProfile's btp and medicalCard.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import ru.rentavex.view.LinearLayoutFromResource;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.PatientProfile;

public class BioTypeInput extends LinearLayoutFromResource implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

    private final Spinner spinner;
    private final TextInputLayout bioTypeLayout;
    private final LocalizedStringAdapter adapter;

    public BioTypeInput(Context context) {
        this(context, null);
    }

    public BioTypeInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BioTypeInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must be inflated before the findViewById calls below can find the spinner and
        // text layout.
        setContent(R.layout.include_bio_type_input);
        setGravity(Gravity.CENTER_VERTICAL);

        spinner = findViewById(R.id.bioTypeSpinner);
        bioTypeLayout = findViewById(R.id.bio_type_layout);

        adapter = new LocalizedStringAdapter(getContext());
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        spinner.setOnTouchListener(this);
    }

    /**
     * Any position before the last returns the adapter item, and the last position returns the
     * typed text. For example, with 5 entries, positions 0 to 3 give adapter items and 4 gives the
     * field's text.
     */
    public String getBioType() {
        final int selectedItemPos = spinner.getSelectedItemPosition();
        if (selectedItemPos < adapter.getCount() - 1) {
            return (String) adapter.getItem(selectedItemPos);
        }
        else {
            return bioTypeLayout.getEditText().getText().toString();
        }
    }

    /**
     * Splits on the same rule as getBioType, but listed entries come from
     * adapter.getString(position) instead of getItem.
     */
    public String getBioTypeCode() {
        final int selectedItemPos = spinner.getSelectedItemPosition();
        if (selectedItemPos < adapter.getCount() - 1) {
            return adapter.getString(selectedItemPos);
        }
        else {
            return bioTypeLayout.getEditText().getText().toString();
        }
    }

    public TextInputLayout getBioTypeEditText() {
        return bioTypeLayout;
    }

    public String getBioTypeInputText() {
        return bioTypeLayout.getEditText().getText().toString();
    }

    public int getBioTypePos() {
        return spinner.getSelectedItemPosition();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.bioTypeSpinner) {
            // Only the last entry counts as selected. It shows the text layout and fixes the
            // spinner width to the chosen item's width plus horizontal padding. Other entries hide
            // the layout and let the spinner wrap its content.
            final boolean selected = position == adapter.getCount() - 1;
            bioTypeLayout.setVisibility(selected ? View.VISIBLE : View.GONE);
            final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
            if (selected) {
                layoutParams.width = view.getWidth() +
                        parent.getPaddingLeft() + parent.getPaddingRight();
            }
            else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            parent.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hides the keyboard when the finger lifts. Returning false lets the spinner still handle
        // the touch and open its dropdown.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            LinkTextUtils.hideKeyboard(v);
        }

        return false;
    }

    /**
     * Unlike setProfile, this writes the text whatever position is chosen.
     */
    public void setBioType(int bioTypePos, String medicalCard) {
        // The false argument selects without animation.
        spinner.setSelection(bioTypePos, false);
        bioTypeLayout.getEditText().setText(medicalCard);
    }

    public void setProfile(PatientProfile profile) {
        spinner.setSelection(profile.btp, false);
        // The medical card text is copied only for the free-text position; otherwise the field
        // keeps its current text.
        if (profile.btp == adapter.getCount() - 1) {
            bioTypeLayout.getEditText().setText(profile.medicalCard);
        }
    }
}
