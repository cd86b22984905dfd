/*
 * Callback for an object that is told when a dialog is dismissed.
 */
package app.ui3;

import android.content.DialogInterface;

public interface DialogHost {
    void onDismiss(DialogInterface dialog);
}
