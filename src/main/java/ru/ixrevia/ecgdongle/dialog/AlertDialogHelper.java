/*
 * Builds and shows an OK/Cancel AlertDialog whose title and content view come from an
 * AlertDialogCallback, and routes button clicks and dismissal back to that callback. The callback
 * is told once the dialog exists, and is told it was dismissed even when showing fails, so a
 * caller waiting on dismissal is released in that case too. If the context is a DialogHost, the
 * shown dialog is registered with it.
 */
package ru.ixrevia.ecgdongle.dialog;

import base.DialogHost;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogHelper {
    private final Context context;
    private final AlertDialogCallback callback;

    public AlertDialogHelper(Context context, AlertDialogCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void onPositiveButton(DialogInterface dialogInterface, int i) {
        callback.onPositiveClick();
    }

    private void onNegativeButton(DialogInterface dialogInterface, int i) {
        callback.onNegativeClick();
    }

    private void onDismissed(DialogInterface dialogInterface) {
        callback.onDismiss();
    }

    public void show() {
        AlertDialogHelper self = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(callback.createContentView(context))
                .setTitle(callback.getTitle(context))
                .setPositiveButton(android.R.string.ok, self::onPositiveButton)
                .setNegativeButton(android.R.string.cancel, self::onNegativeButton)
                .setOnDismissListener(self::onDismissed);
        final AlertDialog dialog;
        try {
            // builder.show() both creates and displays the dialog; if it throws, the error is
            // logged and onDismiss stands in for a real dismissal, and neither onDialogCreated nor
            // host registration happens.
            dialog = builder.show();
        } catch (Exception e) {
            Log.e("EcgDongle", e.getMessage(), e);
            callback.onDismiss();
            return;
        }
        callback.onDialogCreated(dialog);
        if (context instanceof DialogHost) {
            ((DialogHost) context).register(dialog);
        }
    }

    public interface AlertDialogCallback {
        String getTitle(Context context);

        void onDialogCreated(AlertDialog dialog);

        View createContentView(Context context);

        void onNegativeClick();

        void onPositiveClick();

        void onDismiss();
    }
}
