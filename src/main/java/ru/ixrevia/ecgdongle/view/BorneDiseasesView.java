/*
 * Foldable list with one checkbox per Disease constant. When folded, it shows a summary: the
 * checked diseases' names in bold after a prompt, or a highlighted message if none are checked.
 * The adapter creates checkboxes lazily in getView and stores them in an array indexed by ordinal,
 * which the view reads. setSelectedDiseases also keeps the set, so checkboxes created later start
 * with the right state.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.EnumSet;

import ru.rentavex.view.LinearLayoutList;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.Disease;

public class BorneDiseasesView extends FoldableLinearListView {

    /**
     * Its checkBoxes array is shared with this view; entries stay null until getView creates them.
     */
    final DiseaseCheckBoxAdapter diseaseAdapter = new DiseaseCheckBoxAdapter();
    /**
     * Null until setSelectedDiseases runs; getView reads it to pre-check checkboxes created after
     * that call.
     */
    private EnumSet selectedDiseases;

    public BorneDiseasesView(Context context) {
        this(context, null);
    }

    public BorneDiseasesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorneDiseasesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAdapter(diseaseAdapter);
        // Builds the first summary now; array entries that are still null count as unchecked.
        onFolded();
        unfoldedText.setText(R.string.select_diseases);

        setBackgroundColor(getResources().getColor(R.color.headerBackground));
    }

    @Override
    protected void collapse() {
        // Closes the soft keyboard before folding, as expand does below.
        LinkTextUtils.hideKeyboard(this);
        super.collapse();
    }

    @Override
    protected void expand() {
        LinkTextUtils.hideKeyboard(this);
        super.expand();
    }

    @Override
    protected void onFolded() {
        // set text describing state (names of the selected diseases)
        final SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getResources().getString(R.string.select_diseases));
        int selectedCount = 0;
        // Index i matches the ordinal because getItem maps position i to Disease.values()[i] and
        // getView stores at ordinal. With diseases 0 and 2 checked, the text reads prompt, then
        // name0, ", ", name2, each name bold.
        for (int i = 0; i < Disease.values().length; ++i) {
            CompoundButton checkBox = diseaseAdapter.checkBoxes[i];
            if (checkBox != null && checkBox.isChecked()) {
                if (selectedCount > 0) {
                    text.append(", ");
                }
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                String diseaseName = getResources().getString(Disease.values()[i].getNameResId());
                int spanStart = text.length();
                text.append(diseaseName);
                text.setSpan(boldSpan, spanStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                selectedCount++;
            }
        }
        if (selectedCount == 0) {
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            // Integer.MIN_VALUE as an ARGB int is 0x80000000, which is half-transparent black.
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Integer.MIN_VALUE);
            int spanStart = text.length();
            text.append(getContext().getString(R.string.no_bio_research_string));
            text.setSpan(colorSpan, spanStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(boldSpan, spanStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        foldedText.setText(text);
    }

    /**
     * Reads every array entry without a null check, so it relies on getView having created all
     * checkboxes.
     */
    public EnumSet<Disease> getSelectedDiseases() {
        EnumSet<Disease> list = EnumSet.noneOf(Disease.class);
        final CheckBox[] checkBoxes = diseaseAdapter.checkBoxes;
        for (int i = 0; i < checkBoxes.length; ++i) {
            if (checkBoxes[i].isChecked()) {
                list.add(Disease.values()[i]);
            }
        }

        return list;
    }

    public void setSelectedDiseases(EnumSet<Disease> selectedDiseases) {
        final CheckBox[] checkBoxes = diseaseAdapter.checkBoxes;
        for (int i = 0; i < checkBoxes.length; ++i) {
            // A checkbox not created yet is skipped; getView later checks it from the stored set.
            if (checkBoxes[i] == null) {
                continue;
            }
            final boolean checked = selectedDiseases.contains(Disease.values()[i]);
            checkBoxes[i].setChecked(checked);
        }
        // Stored so checkboxes that getView creates later start with this selection.
        this.selectedDiseases = selectedDiseases;
        // Rebuilds the folded summary to match the new selection.
        onFolded();
    }

    /**
     * Adapter with one checkbox row per Disease constant, in ordinal order, each followed by a
     * spacer.
     */
    private class DiseaseCheckBoxAdapter extends LinearLayoutList.SpacerAdapter {

        CheckBox[] checkBoxes = new CheckBox[Disease.values().length];

        @Override
        public boolean needsSpacerAfter(int position) {
            return true;
        }

        @Override
        public Disease getItem(int position) {
            return Disease.values()[position];
        }

        @Override
        public int getCount() {
            return Disease.values().length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Disease biologicalType = getItem(position);
            // convertView is ignored. Each call builds a fresh checkbox and replaces the array
            // entry for that ordinal.
            final CheckBox checkBox = new CheckBox(BorneDiseasesView.this.getContext());
            checkBox.setTag(biologicalType);
            checkBox.setText(biologicalType.getNameResId());

            // density times 16 is truncated to int, then tripled. Density 2.0 gives 32 * 3 = 96
            // px; density 1.5 gives 24 * 3 = 72 px.
            checkBox.setMinHeight((int) (BorneDiseasesView.this.getContext().getResources().getDisplayMetrics().density * 16)*3);
            checkBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            checkBoxes[biologicalType.ordinal()] = checkBox;
            // A new checkbox starts unchecked, so only the checked case needs setting.
            if (selectedDiseases != null) {
                if (selectedDiseases.contains(biologicalType))
                    checkBox.setChecked(true);
            }

            checkBox.setBackgroundColor(Color.TRANSPARENT);

            return checkBox;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
