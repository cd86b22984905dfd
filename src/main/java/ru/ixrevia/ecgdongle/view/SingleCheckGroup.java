/*
 * Makes a set of CompoundButtons mutually exclusive. Each added button is unchecked and gets this
 * group as its listener; checking one unchecks every other button and then notifies the listener.
 * Unchecking a button sends no notification, so the group can end up with none selected.
 */
package ru.ixrevia.ecgdongle.view;

import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

public class SingleCheckGroup implements CompoundButton.OnCheckedChangeListener {
    public interface OnSelectionListener {
        void onSelected(SingleCheckGroup group, CompoundButton selectedButton);
    }

    private List buttons = new ArrayList<>();

    public void addButton(CompoundButton button) {
        buttons.add(button);
        // Unchecking before the listener is attached keeps the reset from reaching the group.
        button.setChecked(false);
        button.setOnCheckedChangeListener(this);
    }

    /**
     * Returns the group's own list, so changes to it affect the group.
     */
    public List getButtons() {
        return buttons;
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    OnSelectionListener listener;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            for (CompoundButton button : (List<CompoundButton>)buttons) {
                // Unchecking the others calls back into this method with isChecked false, which
                // does nothing, so there is no recursion.
                if (button != buttonView)
                    button.setChecked(false);
            }
            if (listener != null)
                listener.onSelected(this, buttonView);
        }
    }
}
