/*
 * Builds and drives a patient profile form inflated from view_profile_form, pairing each
 * ProfileField with its on-screen view through getFieldView and, for text-validated fields,
 * getLayoutFor. A FieldConfig in fieldRules holds, per field, whether it is shown or required, its
 * input type, the form mode, and min/max/error-label specs keyed by unit position; the public
 * setters write these rules and validation and visibility read them. setProfile fills the inputs
 * from a PatientProfile, buildProfile copies shown inputs back into that same object, and
 * saveState/restoreState carry raw input across a Bundle under matching "srv." keys.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.material.textfield.TextInputLayout;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import app.ui3.AppDependencies;
import app.ui2.DateFormatUtils;
import form.FieldType2;
import form.FormMode;
import form.ProfileField;
import app.form.ErrorClearingWatcher;
import app.util.NumberFormatter;
import ru.rentavex.view.LinearLayoutFromResource;
import ru.ixrevia.common.model.UserProfile;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.BodyPosition;
import ru.ixrevia.ecgdongle.model.DurationUnit;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.model.WeightUnit;

public class ProfileFormView extends LinearLayoutFromResource implements View.OnTouchListener {
    private final TextInputLayout nameLayout,
            ownersSurnameLayout, heightLayout, emailLayout,
            commentLayout, prevDiagnosesLayout, medicationsLayout, breedLayout;

    private final ViewGroup weightContainer, stanceContainer;
    private final Spinner weightUnitsSpinner;
    /**
     * Holds the five spacer views in Spacer1..Spacer5 order; getFieldView indexes it by ordinal
     * offset from Spacer1.
     */
    private final View[] spacerViews = new View[5];

    /**
     * One shared error-clearing watcher; the constructor attaches it to the age, weight, height,
     * email and comment layouts.
     */
    private final ErrorClearingWatcher inputWatcher = new ErrorClearingWatcher();
    private final TextInputLayout weightLayout;
    private final ViewGroup ageContainer;
    private final TextInputLayout ageLayout;
    private final Spinner ageUnitsSpinner;
    private final BorneDiseasesView borneDiseasesView;
    private final Spinner stanceSpinner;
    private final Switch sexSwitch;
    private final DateInputView birthDateView;
    private final BioTypeInput bioTypeInput;
    /**
     * Per-field rules: visibility, required flag, input type, form mode and numeric/email specs
     * keyed by field and unit position.
     */
    private final FieldConfig fieldRules = new FieldConfig();
    private final MyDoctorIdView myDoctorIdView;
    private final PacemakerInputView pacemakerInputView;
    /**
     * Profile last passed to setProfile or loaded by buildProfile; buildProfile writes into this
     * same object rather than a new one.
     */
    PatientProfile profile;
    /**
     * Current name hint, kept so updateFieldHints re-applies it instead of the default after a
     * mode change.
     */
    private int nameLabelRes = R.string.form_name_hint;

    public ProfileFormView(Context context) {
        this(context, null);
    }

    public ProfileFormView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public ProfileFormView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        setContent(R.layout.view_profile_form);
        nameLayout= findViewById(R.id.nameLayout);
        ownersSurnameLayout= findViewById(R.id.ownersSurnameLayout);
        ageContainer =findViewById(R.id.ageContainer);
        ageLayout =findViewById(R.id.ageLayout);
        ageUnitsSpinner =findViewById(R.id.ageUnits);
        weightContainer =findViewById(R.id.weightContainer);
        weightLayout =findViewById(R.id.weightLayout);
        weightUnitsSpinner =findViewById(R.id.weightUnits);
        heightLayout =findViewById(R.id.heightLayout);
        birthDateView =findViewById(R.id.birthDateView);
        sexSwitch =findViewById(R.id.sexSwitch);
        borneDiseasesView =findViewById(R.id.diseasesFoldingView);
        emailLayout =findViewById(R.id.emailLayout);
        commentLayout =findViewById(R.id.commentLayout);
        stanceSpinner =findViewById(R.id.stanceSpinner);
        stanceContainer =findViewById(R.id.stanceContainer);
        myDoctorIdView =findViewById(R.id.myDoctorIdView);
        pacemakerInputView =findViewById(R.id.pacemakerInput);
        bioTypeInput =findViewById(R.id.bioTypeInput);
        breedLayout =findViewById(R.id.breedLayout);
        prevDiagnosesLayout =findViewById(R.id.prevDiagnosesLayout);
        medicationsLayout =findViewById(R.id.medicationsLayout);
        spacerViews[0]=findViewById(R.id.spacerView1);
        spacerViews[1]=findViewById(R.id.spacerView2);
        spacerViews[2]=findViewById(R.id.spacerView3);
        spacerViews[3]=findViewById(R.id.spacerView4);
        spacerViews[4]=findViewById(R.id.spacerView5);
        // Converts 16 dp to pixels, e.g. density 2.0 gives 32 px.
        final int px16 = (int) (getResources().getDisplayMetrics().density * 16);
        borneDiseasesView.setUnfoldedTextPadding(0, px16, 0, 0);
        borneDiseasesView.setFoldedTextPadding(0, px16, 0, px16);
        inputWatcher.attachTo(ageLayout);
        inputWatcher.attachTo(weightLayout);
        inputWatcher.attachTo(heightLayout);
        inputWatcher.attachTo(emailLayout);
        inputWatcher.attachTo(commentLayout);
        // Both views hide the soft keyboard on touch through onTouch.
        sexSwitch.setOnTouchListener(this);
        stanceSpinner.setOnTouchListener(this);
        // In the layout editor preview the form switches to Design mode, which also applies hints
        // and visibility.
        if (isInEditMode()) {
            setMode(FormMode.Design);
        }
        setFocusableInTouchMode(true);
        // Unit spinners start hidden; setAgeWeightUnitsVisible(true) shows them.
        ageUnitsSpinner.setVisibility(GONE);
        weightUnitsSpinner.setVisibility(GONE);
    }

    /**
     * Checks the email text against Android's EMAIL_ADDRESS pattern. Hidden fields and fields with
     * no spec at unit position 0 pass. Empty text passes when the field is not required; on a
     * required field it fails the pattern and the spec's label is shown as the error.
     */
    private boolean validateEmail(ProfileField field, boolean shouldShowErrors) {
        FieldSpec spec = fieldRules.findSpec(field, 0);
        if (!isFieldEnabled(field) || spec == null) {
            return true;
        } else {
            TextInputLayout layout = getLayoutFor(field);
            String text = layout.getEditText().getText().toString();
            if (!fieldRules.isEnabled(field) && text.length() == 0) {
                return true;
            }
            if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                return true;
            } else {
                if (shouldShowErrors) layout.setError(layout.getContext().getString(spec.labelRes));
                return false;
            }
        }
    }

    /**
     * Dispatches on the configured field type; hidden fields always pass. Any other type, and
     * Other fields besides MyDoctorId and BirthDate, fall through to true.
     */
    private boolean validateField(ProfileField field, boolean shouldShowErrors) {
        if (!fieldRules.isShown(field))
            return true;

        switch (fieldRules.getType(field)) {
            case Email:
                return validateEmail(field, shouldShowErrors);
            case Int:
            case Double:
                // Age and weight specs are looked up by the selected unit's ordinal, e.g. weight
                // in the second WeightUnit uses the spec added with unitPos 1; other numeric
                // fields use position 0.
                int unitPosition = 0;
                if (field == ProfileField.Age) {
                    unitPosition = getAgeUnits().ordinal();
                } else if (field == ProfileField.Weight) {
                    unitPosition = getWeightUnits().ordinal();
                }
                return validateNumeric(field, unitPosition, shouldShowErrors);
            case Other:
                if (field == ProfileField.MyDoctorId) {
                    return myDoctorIdView.validate(shouldShowErrors);
                }
                if (field == ProfileField.BirthDate) {
                    // Birth date is checked only when required: a missing date then fails, and the
                    // spec's label is shown if a spec exists.
                    if (fieldRules.isEnabled(field)) {
                        final LocalDate inputDate = birthDateView.getInputDate();
                        if (inputDate == null) {
                            if (shouldShowErrors) {
                                FieldSpec spec = fieldRules.findSpec(field, 0);
                                if (spec != null) {
                                    birthDateView.setErrorMessage(spec.labelRes);
                                }
                            }
                            return false;
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Parses the text as double or int per the field type and accepts it only within [spec.min,
     * spec.max] inclusive. Example: with spec 1..120, "150" fails, and "12.5" on an Int field
     * throws NumberFormatException and fails too. Empty text passes only for a non-required field;
     * on a required one the parse throws and the error is shown.
     */
    private boolean validateNumeric(ProfileField field, int unitPosition, boolean shouldShowErrors) {
        if (!isFieldEnabled(field))
            return true;
        FieldSpec spec = fieldRules.findSpec(field, unitPosition);
        if (spec == null)
            return true;
        TextInputLayout layout = getLayoutFor(field);
        final boolean isDoubleField = fieldRules.getType(field) == FieldType2.Double;
        String text = layout.getEditText().getText().toString();
        if (text.length() == 0 && !fieldRules.isEnabled(field))
            return true;
        try {
            double value;
            if (isDoubleField) {
                value = Double.parseDouble(text);
            } else {
                value = Integer.parseInt(text);
            }
            if (value >= spec.min && value <= spec.max) {
                return true;
            }
        } catch (NumberFormatException e) {
        }
        if (shouldShowErrors) layout.setError(getContext().getString(spec.labelRes));
        return false;
    }

    /**
     * Only the four fields validated as text have a layout here; any other field yields null.
     */
    private TextInputLayout getLayoutFor(ProfileField field) {
        switch (field) {
            case Age:
                return ageLayout;
            case Weight:
                return weightLayout;
            case Height:
                return heightLayout;
            case Email:
                return emailLayout;
            default:
                return null;
        }
    }

    /**
     * Here "enabled" means shown; fieldRules.isEnabled instead marks a field as required, as set
     * by setFieldRequired.
     */
    private boolean isFieldEnabled(ProfileField field) {
        return fieldRules.isShown(field);
    }

    /**
     * InputFilter body: if any inserted character lies outside printable ASCII 0x20-0x7E, the
     * whole insertion is replaced by an empty string, e.g. pasting "abé" inserts nothing;
     * returning null keeps the insertion unchanged.
     */
    private static CharSequence asciiFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            if (source.charAt(i) < 0x20 || source.charAt(i) > 0x7e) {
                return "";
            }
        }
        return null;
    }

    /**
     * In ASCII-only mode the hint gets the hyphen suffix, the ASCII filter is installed, and text
     * already in the field is stripped of non-ASCII characters, since filters act only on new
     * input. Otherwise the plain hint is used and every filter is removed.
     */
    private void applyHintAndFilter(TextInputLayout inputLayout, int stringId, boolean enusurekeyboardCanBeUsed) {
        final Resources resources = getResources();
        if (enusurekeyboardCanBeUsed) {
            inputLayout.setHint(resources.getString(stringId) + " " + resources.getString(R.string.form_hint_hyphen));
            InputFilter filter = (source, start, end, dest, dstart, dend) -> asciiFilter(source, start, end, dest, dstart, dend);
            inputLayout.getEditText().setFilters(new InputFilter[]{filter});
            if (inputLayout.getEditText().getText().length() > 0) {
                StringBuilder input = new StringBuilder(inputLayout.getEditText().getText());
                for (int i = 0; i < input.length(); ++i) {
                    char c = input.charAt(i);
                    if (c < 0x20 || c > 0x7e) {
                        input.replace(i, i + 1, "");
                        // Step back so the character that shifted into slot i is checked as well;
                        // e.g. "Aéb" becomes "Ab" with b still examined.
                        --i;
                    }
                }
                inputLayout.getEditText().setText(input.toString());
            }
        } else {
            inputLayout.setHint(resources.getString(stringId));
            inputLayout.getEditText().setFilters(new InputFilter[0]);
        }
    }

    /**
     * Shows or hides each ProfileField's view per fieldRules; getFieldView throws for an unmapped
     * field, so every enum value needs a view.
     */
    private void updateVisibility() {
        final ProfileField[] items = ProfileField.values();
        for (int i = 0; i < items.length; i++) {
            final ProfileField f = items[i];

            final View v = getFieldView(f);
            v.setVisibility(fieldRules.isShown(f) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Validates every field with no early exit, so all errors appear when requested.
     */
    public boolean validate(boolean shouldShowErrors) {
        return getFailedFields(shouldShowErrors).size() == 0;
    }

    /**
     * Returns a raw List of the failing ProfileField values, in enum declaration order.
     */
    public List getFailedFields(boolean shouldShowErrors) {
        List failed = new ArrayList();
        for (ProfileField f : ProfileField.values()) {
            if (!validateField(f, shouldShowErrors)) {
                failed.add(f);
            }
        }
        return failed;
    }

    /**
     * Maps the spinner position straight onto DurationUnit.values(), so the spinner entries must
     * follow the enum's declaration order.
     */
    public DurationUnit getAgeUnits() {
        int pos = ageUnitsSpinner.getSelectedItemPosition();
        return DurationUnit.values()[pos];
    }

    public ErrorClearingWatcher getInputWatcher() {
        return inputWatcher;
    }

    /**
     * Runs validation with errors shown and returns the view of the failed field with the smallest
     * Y; on a tie the earliest failed field in enum order wins. Returns null when every field
     * passes.
     */
    public View getTopmostFailedView() {
        final List failedFields = getFailedFields(true);
        if (failedFields.size() > 0) {
            View ret = getFieldView((ProfileField) failedFields.get(0));
            for (final Object field : failedFields) {
                View cand = getFieldView((ProfileField) field);
                if (cand.getY() < ret.getY())
                    ret = cand;
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Same position-to-ordinal mapping as getAgeUnits, against WeightUnit.
     */
    public WeightUnit getWeightUnits() {
        int pos = weightUnitsSpinner.getSelectedItemPosition();
        return WeightUnit.values()[pos];
    }

    public void clearAge() {
        ageLayout.getEditText().setText("");
    }

    /**
     * Returns the view shown for a field; for age, weight and stance this is the container holding
     * the spinner, not the text layout. Fields not listed throw RuntimeException.
     */
    public View getFieldView(ProfileField field) {
        switch (field) {
            case Age:
                return ageContainer;
            case Weight:
                return weightContainer;
            case Height:
                return heightLayout;
            case BirthDate:
                return birthDateView;
            case Sex:
                return sexSwitch;
            case BorneDiseases:
                return borneDiseasesView;
            case Email:
                return emailLayout;
            case Comment:
                return commentLayout;
            case Name:
                return nameLayout;
            case OwnersSurname:
                return ownersSurnameLayout;
            case MyDoctorId:
                return myDoctorIdView;
            case Stance:
                return stanceContainer;
            case BioType:
                return bioTypeInput;
            case Pacemaker:
                return  pacemakerInputView;
            case Breed:
                return breedLayout;
            case PrevDiagnoses:
                return prevDiagnosesLayout;
            case MedicationsTaken:
                return medicationsLayout;
            case Spacer1:
            case Spacer2:
            case Spacer3:
            case Spacer4:
            case Spacer5:
                // Relies on Spacer1..Spacer5 being consecutive in ProfileField: Spacer3 gives
                // offset 2 and reads spacerViews[2].
                return spacerViews[field.ordinal() - ProfileField.Spacer1.ordinal()];
            default:
                throw new RuntimeException("not implemented for field " + field.name());
        }
    }

    /**
     * Restores each value only if its key is present. Age is applied only when it parses to a
     * positive int, so "0", "" or non-numeric text leave the field as is; parse errors are
     * swallowed.
     */
    public void restoreState(Bundle savedState) {
        if (savedState.containsKey("srv.age")) {
            String ageStr = savedState.getString("srv.age");
            try {
                int age = Integer.parseInt(ageStr);
                if (age > 0) {
                    ageLayout.getEditText().setText(savedState.getString("srv.age"));
                }
            } catch (Exception e) {
            }
        }
        if (savedState.containsKey("srv.weight"))
            weightLayout.getEditText().setText(savedState.getString("srv.weight"));
        if (savedState.containsKey("srv.height"))
            heightLayout.getEditText().setText(savedState.getString("srv.height"));
        if (savedState.containsKey("srv.comment"))
            commentLayout.getEditText().setText(savedState.getString("srv.comment"));
        if (savedState.containsKey("srv.email"))
            emailLayout.getEditText().setText(savedState.getString("srv.email"));
        if (savedState.containsKey("srv.sex")) sexSwitch.setChecked(savedState.getBoolean("srv.sex"));
        if (savedState.containsKey("srv.diseases"))
            borneDiseasesView.setSelectedDiseases((EnumSet) savedState.getSerializable("srv.diseases"));
        if (savedState.containsKey("srv.stance")) {
            stanceSpinner.setSelection(savedState.getInt("srv.stance"), false);
        }
        if (savedState.containsKey("srv.name"))
            nameLayout.getEditText().setText(savedState.getString("srv.name"));
        if (savedState.containsKey("srv.date")) {
            LocalDate date = (LocalDate) savedState.getSerializable("srv.date");
            birthDateView.setBirthDate(date);
        }
        if (savedState.containsKey("srv.bt")) {
            // saveState writes srv.bt and srv.btt only when bio type is supported, so this block
            // runs only in that case.
            bioTypeInput.setBioType(savedState.getInt("srv.bt"), savedState.getString("srv.btt"));
        }
        if (savedState.containsKey("srv.owner")) {
            ownersSurnameLayout.getEditText().setText(savedState.getString("srv.owner"));
        }
    }

    /**
     * Re-applies the name, breed and bio-type hints with or without the ASCII filter for the
     * current mode, then refreshes visibility; setMode calls this after each mode change.
     */
    public void updateFieldHints() {
        applyHintAndFilter(nameLayout, nameLabelRes, fieldRules.getMode().isAsciiOnly());
        applyHintAndFilter(breedLayout, R.string.form_genus_hint, fieldRules.getMode().isAsciiOnly());
        applyHintAndFilter(bioTypeInput.getBioTypeEditText(), R.string.bio_type_hint, fieldRules.getMode().isAsciiOnly());
        updateVisibility();
    }

    /**
     * Age, weight, height, comment, sex and stance are always written; bio type only when
     * supported; email, diseases, name, birth date and owner surname only when shown. Keys must
     * match those read in restoreState.
     */
    public void saveState(Bundle outState) {
        outState.putString("srv.age",
                ageLayout.getEditText().getText().toString());
        outState.putString("srv.weight",
                weightLayout.getEditText().getText().toString());
        outState.putString("srv.height",
                heightLayout.getEditText().getText().toString());
        outState.putString("srv.comment",
                commentLayout.getEditText().getText().toString());
        outState.putBoolean("srv.sex", sexSwitch.isChecked());
        outState.putInt("srv.stance", stanceSpinner.getSelectedItemPosition());
        if (AppDependencies.instance.hasBioType()) {
            outState.putInt("srv.bt", bioTypeInput.getBioTypePos());
            outState.putString("srv.btt", bioTypeInput.getBioTypeInputText());
        }
        if (isFieldEnabled(ProfileField.Email))
            outState.putString("srv.email",
                    emailLayout.getEditText().getText().toString());
        if (isFieldEnabled(ProfileField.BorneDiseases))
            outState.putSerializable("srv.diseases", borneDiseasesView.getSelectedDiseases());
        if (isFieldEnabled(ProfileField.Name))
            outState.putString("srv.name",
                    nameLayout.getEditText().getText().toString());
        if (isFieldEnabled(ProfileField.BirthDate))
            outState.putSerializable("srv.date", birthDateView.getInputDate());
        if (isFieldEnabled(ProfileField.OwnersSurname)) {
            outState.putString("srv.owner", ownersSurnameLayout.getEditText().getText().toString());
        }
    }

    /**
     * Hides the keyboard when the finger lifts; returning false leaves the touch to the switch or
     * spinner so it still toggles or opens.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            LinkTextUtils.hideKeyboard(v);
        }
        return false;
    }

    /**
     * Copies shown inputs into profile, first loading the stored PatientProfile if none was set.
     * Age takes priority over birth date: with Age shown, the date is not read. Values of hidden
     * fields stay as they were in the profile.
     */
    public PatientProfile buildProfile() {
        if (profile == null) {
            profile = PatientProfile.load(getContext());
        }
        if (fieldRules.isShown(ProfileField.Age)) {
            final String ageStr = ageLayout.getEditText().getText().toString();
            // Empty age becomes -1; non-integer text throws NumberFormatException here, as nothing
            // checks it in this method.
            profile.age = ageStr.length() == 0 ? -1 : Integer.parseInt(ageStr);
            profile.ageUnit = getAgeUnits();
        } else if (fieldRules.isShown(ProfileField.BirthDate)) {
            final LocalDate inputDate = birthDateView.getInputDate();
            // A date yields its year, the formatted date and the age in whole years since it; no
            // date stores year 0, a null date and age -1.
            if (inputDate != null) {
                profile.birthYear = inputDate.getYear();
                profile.birthDate = DateFormatUtils.formatDate(inputDate);
                profile.age = DateFormatUtils.yearsSince(inputDate);
            } else {
                profile.birthYear = 0;
                profile.birthDate = null;
                profile.age = -1;
            }
        }
        if (fieldRules.isShown(ProfileField.Email)) {
            String email = emailLayout.getEditText().getText().toString();
            // Empty email is stored as null.
            if (email.length() == 0) {
                email = null;
            }
            profile.email = email;
        }
        if (isFieldEnabled(ProfileField.Stance)) {
            // Spinner position indexes BodyPosition.values(), so its entries must follow enum
            // order.
            profile.bodyPosition = BodyPosition.values()[stanceSpinner.getSelectedItemPosition()];
        }
        if (isFieldEnabled(ProfileField.MyDoctorId)) {
            profile.doctorId = myDoctorIdView.getMyDoctorId();
        }
        if (isFieldEnabled(ProfileField.Pacemaker)) {
            profile.pacemaker = pacemakerInputView.getPacemakerType();
        }
        if (isFieldEnabled(ProfileField.Weight)) {
            final String s = weightLayout.getEditText().getText().toString();
            // Empty weight becomes 0; decimal text parses here whether or not setDoubleWeight
            // allowed decimals.
            profile.weight = s.length() == 0 ? 0 : Double.parseDouble(s);
            profile.weightUnit = getWeightUnits();
        }
        if (isFieldEnabled(ProfileField.Breed)) {
            final String x = breedLayout.getEditText().getText().toString();
            // Empty text in this and the next two free-text fields is stored as null.
            profile.phone = x.length() == 0 ? null : x;
        }
        if (isFieldEnabled(ProfileField.PrevDiagnoses)) {
            final String x = prevDiagnosesLayout.getEditText().getText().toString();
            profile.address = x.length() == 0 ? null : x;
        }
        if (isFieldEnabled(ProfileField.MedicationsTaken)) {
            final String x = medicationsLayout.getEditText().getText().toString();
            profile.city = x.length() == 0 ? null : x;
        }
        if (isFieldEnabled(ProfileField.Height)) {
            String heightStr = heightLayout.getEditText().getText().toString();
            // Empty height becomes 0.
            profile.height = heightStr.length() == 0 ? 0 : Integer.parseInt(heightStr);
        }
        if (isFieldEnabled(ProfileField.Comment)) {
            String comment = commentLayout.getEditText().getText().toString();
            profile.description = comment.length() == 0 ? null : comment;
        }
        if (isFieldEnabled(ProfileField.Sex)) {
            // Switch on means Male, off means Female.
            profile.sex = sexSwitch.isChecked() ? UserProfile.Sex.Male : UserProfile.Sex.Female;
        }
        if (isFieldEnabled(ProfileField.BorneDiseases)) {
            profile.borneDiseases = borneDiseasesView.getSelectedDiseases();
        }
        if (isFieldEnabled(ProfileField.Name)) {
            profile.name = nameLayout.getEditText().getText().toString();
        }
        if (isFieldEnabled(ProfileField.OwnersSurname)) {
            profile.ownerSurname = ownersSurnameLayout.getEditText().getText().toString();
        }
        // Bio type is copied whenever the app supports it, regardless of field visibility.
        if (AppDependencies.instance.hasBioType()) {
            profile.btp = bioTypeInput.getBioTypePos();
            profile.medicalCard = bioTypeInput.getBioType();
            profile.btc = bioTypeInput.getBioTypeCode();
        }
        return profile;
    }

    /**
     * Toggles the unit spinners and swaps the age and weight hints between the unit and no-unit
     * strings. With spinners shown only start padding is set, relative on API 17 and up where
     * setPaddingRelative exists; without them both sides get 16 dp.
     */
    public void setAgeWeightUnitsVisible(boolean visible) {
        final int px16 = (int) (getResources().getDisplayMetrics().density * 16);
        if (visible) {
            ageUnitsSpinner.setVisibility(VISIBLE);
            weightUnitsSpinner.setVisibility(weightLayout.VISIBLE);
            if (Build.VERSION.SDK_INT >= 17) {
                ageContainer.setPaddingRelative(px16, 0, 0, 0);
                weightContainer.setPaddingRelative(px16, 0, 0, 0);
            } else {
                ageContainer.setPadding(px16, 0, 0, 0);
                weightContainer.setPadding(px16, 0, 0, 0);
            }
            ageLayout.getEditText().setHint(R.string.age_hint_no_units);
            ageLayout.setHint(getResources().getText(R.string.age_hint_no_units));
            weightLayout.getEditText().setHint(R.string.weight_hint_no_units);
            weightLayout.setHint(getResources().getText(R.string.weight_hint_no_units));
        } else {
            ageUnitsSpinner.setVisibility(GONE);
            weightUnitsSpinner.setVisibility(weightLayout.GONE);
            ageContainer.setPadding(px16, 0, px16, 0);
            weightContainer.setPadding(px16, 0, px16, 0);
            ageLayout.getEditText().setHint(R.string.age_hint);
            ageLayout.setHint(getResources().getText(R.string.age_hint));
            weightLayout.getEditText().setHint(R.string.weight_hint);
            weightLayout.setHint(getResources().getText(R.string.weight_hint));
        }
    }

    public void setComment(final CharSequence text) {
        commentLayout.getEditText().setText(text);
    }

    /**
     * Adds a min/max range and error label for a field at a unit position; validateNumeric looks
     * specs up by the selected unit, validateEmail and the birth date check always at position 0.
     */
    public void setConstraint(
            final ProfileField field, int unitPos, final double min, final double max, final int hintStringRes) {
        fieldRules.addField(field, unitPos, min, max, hintStringRes);
    }

    /**
     * Switches weight between decimal and integer parsing in validation, together with the
     * matching keyboard input type.
     */
    public void setDoubleWeight(boolean doubleWeight) {
        if (doubleWeight) {
            fieldRules.setType(ProfileField.Weight, FieldType2.Double);
            weightLayout.getEditText().setInputType(
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            fieldRules.setType(ProfileField.Weight, FieldType2.Int);
            weightLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * For a TextInputLayout both the floating hint and the EditText hint are set; for a container
     * only the first nested TextInputLayout's EditText hint changes. Other views are left
     * untouched.
     */
    public void setFieldLabel(final ProfileField field, final int resId) {
        final View view = getFieldView(field);
        if (view instanceof TextInputLayout) {
            TextInputLayout inputLayout = (TextInputLayout) view;
            inputLayout.getEditText().setHint(resId);
            inputLayout.setHint(getContext().getString(resId));
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                View v = vg.getChildAt(i);
                if (v instanceof TextInputLayout) {
                    TextInputLayout inputLayout = (TextInputLayout) v;
                    inputLayout.getEditText().setHint(resId);
                    break;
                }
            }
        }
    }

    /**
     * Required fields reject empty input in validateEmail, validateNumeric and the birth date
     * check.
     */
    public void setFieldRequired(ProfileField field, boolean required) {
        fieldRules.setEnabled(field, required);
    }

    /**
     * Updates the rule and the view together, so a later updateVisibility keeps the forced state.
     */
    public void setForceFieldVisibility(ProfileField field, boolean visible) {
        if (visible) {
            fieldRules.showField(field);
        } else {
            fieldRules.hideField(field);
        }
        getFieldView(field).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMode(FormMode newMode) {
        fieldRules.setMode(newMode);
        updateFieldHints();
    }

    /**
     * Stored so a later updateFieldHints does not revert the name label to the default.
     */
    public void setNameLabelStringId(final int nameLabelRes) {
        this.nameLabelRes = nameLabelRes;
        setFieldLabel(ProfileField.Name, nameLabelRes);
    }

    /**
     * Null is ignored. Age is written when 0 or more, weight and height only when positive, and
     * optional strings only when non-null, so other values leave the inputs as they were; sex,
     * email and doctor id are always overwritten. Unit spinners are selected by enum ordinal.
     */
    public void setProfile(PatientProfile p) {
        if (p == null) {
            return;
        }
        profile = p;
        if (p.age >= 0) {
            ageLayout.getEditText().setText(String.format(Locale.getDefault(), "%d", p.age));
        }
        if (p.weight > 0) {
            weightLayout.getEditText().setText(NumberFormatter.formatDecimal(p.weight, 3));
        }
        if (p.height > 0) {
            heightLayout.getEditText().setText(Integer.toString(p.height));
        }
        sexSwitch.setChecked(p.sex == UserProfile.Sex.Male);
        emailLayout.getEditText().setText(p.email);
        myDoctorIdView.setMyDoctorId(p.doctorId);
        final EnumSet diseases = p.borneDiseases;
        if (diseases != null) {
            borneDiseasesView.setSelectedDiseases(diseases);
        }
        if (AppDependencies.instance.hasBioType()) {
            bioTypeInput.setProfile(p);
        }
        if (p.ageUnit != null) {
            ageUnitsSpinner.setSelection(p.ageUnit.ordinal());
        }
        if (p.weightUnit != null) {
            weightUnitsSpinner.setSelection(p.weightUnit.ordinal());
        }
        if (p.name != null) {
            nameLayout.getEditText().setText(p.name);
        }
        if (p.phone != null) {
            breedLayout.getEditText().setText(p.phone);
        }
        if (p.address != null) {
            prevDiagnosesLayout.getEditText().setText(p.address);
        }
        if (p.city != null) {
            medicationsLayout.getEditText().setText(p.city);
        }
        if (p.description != null) {
            commentLayout.getEditText().setText(p.description);
        }
        if (p.birthDate != null) {
            birthDateView.setBirthDate(p.birthDate);
        }
        if (p.ownerSurname != null) {
            ownersSurnameLayout.getEditText().setText(p.ownerSurname);
        }

    }
}
