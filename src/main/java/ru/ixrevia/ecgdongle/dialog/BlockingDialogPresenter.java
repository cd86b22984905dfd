/*
 * Asks the user a yes/no question with an optional "remember" checkbox and hands the answer to a
 * waiting background thread as a FileConflictChoice. awaitResult posts this object to the main
 * looper, where run shows the dialog through AlertDialogHelper, and then waits on lock until
 * result is set. The button callbacks set result, and onDismiss, which runs when the dialog
 * closes, fills in Cancelled if no button was pressed and wakes the waiting thread.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.transport.ftp.FileConflictChoice;

public class BlockingDialogPresenter implements AlertDialogHelper.AlertDialogCallback, Runnable {
    private final CharSequence message;
    private final String title;
    private final String checkboxLabel;
    private final Context context;
    private final Object lock = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FileConflictChoice result;
    private CheckBox checkBox;

    public BlockingDialogPresenter(Context context, DialogSpec request) {
        this.context = context;
        this.message = request.message;
        this.title = request.title;
        this.checkboxLabel = request.checkboxLabel;
    }

    @Override
    public String getTitle(Context context) {
        return title;
    }

    @Override
    public void onDialogCreated(AlertDialog dialog) {
    }

    @Override
    public View createContentView(Context context) {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.alert_dialog_checkbox, null);
        TextView messageView = contentView.findViewById(android.R.id.message);
        checkBox = contentView.findViewById(android.R.id.checkbox);
        messageView.setText(message);
        if (checkboxLabel == null) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setText(checkboxLabel);
        }
        return contentView;
    }

    @Override
    public void onNegativeClick() {
        result = FileConflictChoice.No;
    }

    @Override
    public void onPositiveClick() {
        // Yes becomes YesAndRemember when the checkbox is ticked; when no label was given the
        // checkbox is hidden but its state is still read here.
        result = checkBox.isChecked() ? FileConflictChoice.YesAndRemember :
                FileConflictChoice.Yes;
    }

    // Shows the dialog on the main thread and blocks the caller until a choice is made.
    public FileConflictChoice awaitResult() {
        // Must not be called on the main thread: it blocks until the posted dialog is answered,
        // and only the main looper can show that dialog. Interrupts are swallowed and the wait
        // simply resumes.
        handler.post(this::run);
        synchronized (lock) {
            while (result == null) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            return result;
        }
    }

    @Override
    public void onDismiss() {
        if (result == null) {
            result = FileConflictChoice.Cancelled;
        }
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        new AlertDialogHelper(context, this).show();
    }
}
