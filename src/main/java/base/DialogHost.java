/*
 * One-method contract through which each shown dialog is handed to its host.
 */
package base;

import android.content.DialogInterface;

/**
 * A host (usually the activity) that keeps the dialogs shown over it, so it can close them all.
 */
public interface DialogHost {
    void register(DialogInterface dialog);
}
