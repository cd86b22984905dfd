/*
 * Holds registered dialogs in a WeakList and closes all of them on demand.
 */
package app.core;

import base.DialogHost;

import android.content.DialogInterface;

import ru.ixrevia.ecgdongle.model.WeakList;

public class DialogRegistry implements DialogHost {
    private final WeakList dialogs = new WeakList();

    public void dismissAll() {
        dialogs.removeCleared();
        // Each listed dialog is cancelled and then dismissed; null entries are skipped.
        for (DialogInterface obj : (Iterable<DialogInterface>) dialogs) {
            if (obj != null) {
                obj.cancel();
                obj.dismiss();
            }
        }
    }

    @Override
    public void register(DialogInterface dialog) {
        dialogs.add(dialog);
    }
}
