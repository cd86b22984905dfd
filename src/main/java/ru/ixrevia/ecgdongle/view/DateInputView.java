/*
 * A date field with a calendar button. Typed text is masked to the shape of the formatter's
 * output, and getInputDate parses and reformats it whenever focus changes, an editor action fires
 * or the calendar button is pressed; a parse failure shows an error, and any later edit clears it.
 * The calendar dialog opens on the parsed date, or today, and the picked date is written back
 * through setBirthDate.
 */
package ru.ixrevia.ecgdongle.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;

import mask.MaskTextWatcher;
import ru.rentavex.view.LinearLayoutFromResource;
import ru.ixrevia.ecgdongle.R;
import app.ui2.DateFormatUtils;

public class DateInputView extends LinearLayoutFromResource implements View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener, View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private TextInputLayout inputLayout;
    private Button pickDateButton;
    /**
     * The same formatter builds the input mask, formats dates for display and parses typed text,
     * so all three follow one pattern.
     */
    private final DateTimeFormatter formatter;



    @Override
    public void afterTextChanged(Editable s){
        // Runs for programmatic setText calls too, so reformatting in getInputDate or setBirthDate
        // also clears the error.
        inputLayout.setErrorEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){
    }


    public DateInputView(Context context) {
        this(context, null);
    }

    public DateInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setContent(2131493027);
        this.pickDateButton=(Button)findViewById(R.id.calendarButton);
        this.inputLayout=(TextInputLayout)findViewById(R.id.dateInput);
        // The mask below formats a fixed date-time whose fields all have two or more digits and
        // turns every digit into '#', so if the formatter printed "11.11.2011" the mask would be
        // "##.##.####".
        this.formatter=DateFormatUtils.getDateFormatter(getContext());
        //create mask
        String maskStr = formatter.format(LocalDateTime.of(2011, 11, 11, 12, 0)).replaceAll("\\d", "#");
        inputLayout.getEditText().setOnFocusChangeListener(this);
        inputLayout.getEditText().addTextChangedListener(this);
        inputLayout.getEditText().addTextChangedListener(new MaskTextWatcher(maskStr));
        inputLayout.getEditText().setOnEditorActionListener(this);
        pickDateButton.setOnClickListener(this);

    }

    /**
     * When parseDate gives null the field is left unchanged, unlike the LocalDate overload, which
     * clears it on null.
     */
    public void setBirthDate(String birthDate) {
        LocalDate date = DateFormatUtils.parseDate(birthDate);
        if (date != null) {
            setBirthDate(date);
        }
    }

    /**
     * A null date empties the field; a date is shown in the formatter's pattern and any error is
     * cleared.
     */
    public void setBirthDate(LocalDate birthDate) {
        if (null == birthDate) {
            inputLayout.getEditText().setText("");
        } else {
            String birthDateStr = formatter.format(birthDate);
            inputLayout.getEditText().setText(birthDateStr);
            inputLayout.getEditText().setText(birthDateStr);
            inputLayout.setErrorEnabled(false);
        }
    }

    /**
     * Empty text returns null without an error. Parsed text is written back in the formatter's
     * canonical form before the date is returned, and unparseable text sets the error message and
     * returns null.
     */
    public LocalDate getInputDate(){
        String dateStr = inputLayout.getEditText().getText().toString();
        if(dateStr.length()>0) {
            try {
                TemporalAccessor temp = formatter.parse(dateStr);
                inputLayout.getEditText().setText(formatter.format(temp));
                inputLayout.setErrorEnabled(false);
                return LocalDate.from(temp);
            } catch (DateTimeParseException ex) {
                inputLayout.setError(getResources().getString(2131886359));
            }
        }
        return null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs on both gaining and losing focus, so the text is validated whenever the user leaves
        // the field.
        getInputDate();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns false in every case so the default editor handling, such as moving focus, still
        // happens after validation.
        if(actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_PREVIOUS){
            getInputDate();
            return false;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        LinkTextUtils.hideKeyboard(v);
        if(v.getId()==R.id.calendarButton){
            LocalDate date = getInputDate();
            if(null == date)
                date = LocalDate.now();
            int year = date.getYear();
            // DatePickerDialog months count from 0 while java.time counts from 1, so March (3) is
            // passed as 2.
            int month = date.getMonth().getValue()-1;
            int day = date.getDayOfMonth();
            DatePickerDialog datePicker = new DatePickerDialog(getContext(),this,year,month,day);
            // Limits the picker to dates up to now; typed dates are not limited this way.
            datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
            // Keeps the picker's inner fields from taking focus, so no keyboard opens inside the
            // dialog.
            datePicker.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
            datePicker.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Converts the 0-based picker month back, so 2 becomes March.
        this.setBirthDate(LocalDate.of(year,month+1,dayOfMonth));
    }

    public void setErrorMessage(int resId){
        inputLayout.setError(getResources().getString(resId));
    }
}
