/*
 * A Spinner that, when tapped, opens a multi-choice dialog over items and keeps the checked state
 * in the selection array that the dialog writes into. setItems must run first, because items and
 * selection stay null until then and the other methods index into them. The spinner itself shows a
 * single title string, not the chosen items.
 */
package ru.rentavex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * Спиннер с множественным выбором через диалог
 */
public class MyMultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener{
    private String[] items = null;
    private boolean[] selection = null;
    private int alertTheme = 0;
    private String title;

    public MyMultiSpinner(Context context) {
        super(context);
    }

    public MyMultiSpinner(Context arg0, AttributeSet arg1) {
        super(arg0, arg1);
    }

    public MyMultiSpinner(Context arg0, AttributeSet arg1, int arg2) {
        super(arg0, arg1, arg2);
    }

    /**
     * Returns the live array, not a copy, so later dialog choices show through it.
     */
    public boolean[] getSelection() {
        return selection;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // repair the text shown as selection;
        setAdapter(new ArrayAdapter<String>(getContext(), 
            android.R.layout.simple_spinner_item,
            new String[] { title }));
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the clicked item's index in both items and selection, and the two arrays share
        // one length.
        if (isChecked) {
            selection[which] = true;
        } else {
            selection[which] = false;
        }
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), 3);
        // The dialog's checkboxes start from selection, and each toggle is reported to onClick.
        builder.setMultiChoiceItems(items, selection, this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        
        builder.setOnCancelListener(this);
        builder.show();
        
        // Returning true reports the click as handled, without the Spinner's own dropdown.
        return true;
    }
    
    public void setAlertTheme(int res)
    {
    	alertTheme = res;
    }
    
    public void setAllChecked(boolean allChecked) {
        for (int i = 0; i < selection.length; i++) {
            selection[i] = allChecked;
        }
    }

    public void setItems(String[] items, String allText, 
        ItemsCallback listener) 
    {
        this.items = items;
        this.title = allText;
        
        // all selected by default
        selection = new boolean[this.items.length];
        for (int i = 0; i < selection.length; i++) {
            selection[i] = true;
        }
        
        // all text on the spinner
        setAdapter(new ArrayAdapter<String>(getContext(), 
            android.R.layout.simple_spinner_item,
            new String[] { allText }));
    }
    
    public void setSelection(boolean[] selection) {
        // An array of a different length is ignored without error; a matching one is copied
        // element by element, so the stored array stays the one the dialog uses.
        if(selection.length == this.selection.length) {
            for (int i = 0; i < this.selection.length; i++) {
                this.selection[i] = selection[i];
            }
        }
    }

    public static interface ItemsCallback {
    }
}
